/*
 * Keeps a "latest" store that holds only the newest revision of each object, under its base URI
 * without the revision suffix. Document names must have the form base.revision, and the newest
 * revision number is asked from a Sesame repository through TGSparqlUtils. A put goes through only
 * when its revision is at least the newest known one. A delete either removes the base document or
 * replaces it with the newest remaining revision, fetched from existAllClient. Writes go to
 * existLatestClient, which the constructor creates on the same endpoint.
 */
package info.textgrid.common.existupload;

import info.textgrid.utils.httpclient.TGHttpResponse;
import info.textgrid.utils.sesameclient.SesameClient;
import info.textgrid.utils.sesameclient.TGSparqlUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * upload only if version is the latest version in the repository
 */
public class ExistLatestUpload implements IExistUpload {

	private String endpoint; 
	private IExistUpload existLatestClient;
	private IExistUpload existAllClient;
	private SesameClient sesameClient;
	/**
	 * Read once at class load; the system property sesame.host overrides the default.
	 */
	private static final String SESAME_HOST = System.getProperty("sesame.host", "http://sesame.example/openrdf-sesame/repositories/repo");
	private static Log log = LogFactory.getLog(ExistLatestUpload.class);

	public ExistLatestUpload(String endpoint, IExistUpload exist) {
		this.endpoint = endpoint;
		existLatestClient = new ExistSimpleUpload(endpoint);
		existAllClient = exist;
		log.info("setting sesame endpoint to " + SESAME_HOST);
		sesameClient = new SesameClient(SESAME_HOST, "a", "b");
	}
	
	@Override
	public int putDocument(String collection, String document,
			HttpEntity entity, String authString) {
		log.debug("put: " + collection + "/" + document);
		// Needs a dot followed by an integer. Otherwise ArrayIndexOutOfBoundsException or
		// NumberFormatException reaches the caller. Example: "abc.3" gives baseUri "abc" and
		// revision 3; for "a.1.x" only "1" is used.
		String[] arr = document.split("\\.");
		String baseUri = arr[0];
		int revision = Integer.parseInt(arr[1]);
		
		// Is -1 when the lookup fails, so any revision then passes the check below.
		int latestRevision = getLatestRevisionForUri(baseUri);

		log.debug("this rev: " + revision + " - latest rev: "
				+ latestRevision);
		
		if (revision >= latestRevision) {
			log.debug("putting " + baseUri + " to "
					+ existLatestClient.getEndpoint());
			return existLatestClient.putDocument(collection, baseUri,
					entity, authString);
		} 
		// Older revisions are skipped but still reported as 201, so ExistClients.put treats them
		// as success.
		return 201;
	}

	@Override
	public int deleteDocument(String collection, String document,
			String authString) {
			log.debug("delete: " + collection + "/" + document);
			String[] arr = document.split("\\.");
			String baseUri = arr[0];
			// Example: deleting "abc.3". If Sesame reports 2, then 3 >= 2, so "abc.2" is copied
			// from existAllClient to "abc". If Sesame reports 5, nothing changes.
			int revision = Integer.parseInt(arr[1]);

			int latestRevision = getLatestRevisionForUri(baseUri);

			log.debug("this rev: " + revision + " - latest rev: "
					+ latestRevision);

			if (revision >= latestRevision) {// we should have on exist-latest
												// the revison that is deleted
												// now, so delete the baseuri

				if (revision == 0) {// major deleted results in document removal
									// -> just delete document on latest
					log.debug("no update of exist-latest needed, just delete");
					return existLatestClient.deleteDocument(collection, baseUri, authString);
				} else {// minor deleted - update document on exist-latest
					log.debug("updating exist latest with minor rev");
					// Rebuilds the full name of the newest remaining revision, e.g. "abc" and 2
					// give "abc.2".
					String latestAvailable = baseUri + "." + latestRevision;
					TGHttpResponse res = existAllClient.getDocument(collection,
							latestAvailable, authString);
					int status = res.getStatusCode();
					// A failed fetch returns its status unchanged, and the latest store is left as
					// it was.
					if (status != 200) {
						log.error("Error getting " + latestAvailable + " from exist-all");
						return status;
					}
					BufferedHttpEntity entity = res.getBuffEntity();
					log.debug("putting " + baseUri + " to " + existLatestClient.getEndpoint());
					status = existLatestClient.putDocument( collection, baseUri, entity, authString);
					if (status != 201) {
						log.error("Error putting " + baseUri + " to exist-latest");
						return status;
					}
				}

			} else {// do nothing cause there is a newer revision already in exist latest!
				log.debug("rev on exist latest newer than deleted one, no change");
			}
			// Returns 200 both after a successful update and when no change was needed.
			return 200;
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public InputStream runXquery(String xquery) {
		return existLatestClient.runXquery(xquery);
	}
	
	/**
	 * Adds the "textgrid:" prefix when it is missing, so "abc" is looked up as "textgrid:abc".
	 * Returns -1 if the lookup throws IOException.
	 */
	protected int getLatestRevisionForUri(String uri) {
		if ( ! uri.startsWith("textgrid:")) {
			uri = "textgrid:" + uri;
		}
		int revision = -1;
		
		try {
			revision = TGSparqlUtils.getLatestRevision(sesameClient,uri);
		} catch (IOException e) {
			log.error("no valid revision found", e);
		}
		return revision;
	}
	/**
	 * Scans every element named revision, and the last one parsed wins. Returns -1 when none is
	 * found or parsing fails. Non-numeric text stops the scan and keeps the value read so far.
	 */
	protected static int getRevFromStream( InputStream in) {
		int revision = -1;
		try {
			
			XMLStreamReader r = XMLInputFactory.newInstance()
					.createXMLStreamReader(in);
			while (r.hasNext()) {
				if (r.next() == XMLEvent.START_ELEMENT) {
					if (r.getLocalName().equals("revision")) {
						revision = Integer.parseInt(r.getElementText());
					}
				}
			}

		} catch (XMLStreamException e) {
			log.error("error parsing result stream", e);
		} catch (NumberFormatException e) {
			log.error("no valid revision found");
		}

		return revision;
	}
	/**
	 * Builds an XQuery that wraps the maximum revision of generated entries whose textgridUri
	 * starts with baseuri plus "." in a revision element. That is the shape getRevFromStream
	 * reads.
	 */
	protected String queryString4LatestRev(String baseuri) {
		return "declare default element namespace \"http://textgrid.info/namespaces/metadata/core/2010\";\n"
				+ "<revision>{max(//generated[fn:starts-with(textgridUri, \"" + baseuri + ".\")]/revision)}</revision>";
	}

	/**
	 * Always returns null.
	 */
	@Override
	public TGHttpResponse getDocument(String collection, String document,
			String authString) {
		return null;
	}
}
