/*
 * Stand-in for the TextGrid Sesame client library's SPARQL helpers (not
 * served by any registry).
 */
package info.textgrid.utils.sesameclient;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TGSparqlUtils {

	/**
	 * the highest revision N among the resources &lt;uri.N&gt; in the store,
	 * -1 if there is none
	 */
	public static int getLatestRevision(SesameClient client, String uri)
			throws IOException {
		String prefix = uri.replace("\\", "\\\\").replace("\"", "\\\"") + ".";
		String query = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
				+ "SELECT (MAX(xsd:integer(STRAFTER(STR(?s), \"" + prefix
				+ "\"))) AS ?rev) WHERE { ?s ?p ?o FILTER STRSTARTS(STR(?s), \""
				+ prefix + "\") }";
		try (InputStream in = client.sparql(query)) {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
			while (r.hasNext()) {
				if (r.next() == XMLStreamReader.START_ELEMENT
						&& r.getLocalName().equals("literal")) {
					return Integer.parseInt(r.getElementText());
				}
			}
			return -1;
		} catch (XMLStreamException | NumberFormatException e) {
			throw new IOException("no valid answer from the store", e);
		}
	}
}
