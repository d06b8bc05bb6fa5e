/*
 * Gives IExistUpload access to one endpoint through an ExUpExistClient. Put, delete and get pass
 * straight through and return the client's status or response unchanged. runXquery returns the
 * buffered body of the query response.
 */
package info.textgrid.common.existupload;

import info.textgrid.common.existupload.httpclients.ExUpExistClient;
import info.textgrid.utils.httpclient.TGHttpResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;

public class ExistSimpleUpload implements IExistUpload {

	
	private String endpoint;
	private ExUpExistClient existClient;
	private Log log = LogFactory.getLog(ExistSimpleUpload.class);
	
	public ExistSimpleUpload(String endpoint ) {
		this.endpoint = endpoint;
		this.existClient = new ExUpExistClient(endpoint);
	}
	
	@Override
	public int putDocument(String collection, String document,
			HttpEntity entity, String authString ) {
		log.debug("put: " + collection + "/" + document);
		
		return existClient.putDocument(collection, document, entity, authString);

	}

	@Override
	public int deleteDocument(String collection, String document, String authString) {
		log.debug("delete: " + collection + "/" + document);
		return existClient.deleteDocument(collection, document, authString);
	}

	@Override
	public TGHttpResponse getDocument(String collection, String document, String authString) {
		return existClient.getDocument(collection, document, authString);
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public InputStream runXquery(String xquery) {

		// The body is read from the buffered entity. Null is returned if its content cannot be
		// opened.
		TGHttpResponse dr = existClient.xquery(xquery);
		try {
			return dr.getBuffEntity().getContent();
		} catch (IOException e) {
			log.error("error getting inputstream from bufentity", e);
			return null;
		}
	}
}
