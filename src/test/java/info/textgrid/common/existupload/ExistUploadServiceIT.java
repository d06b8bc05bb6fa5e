/*
 * Integration tests that send real HTTP requests to the upload service on port 8080 and then check
 * the two REST stores: the one on 8087 keeps every revision, and the one on 8088 keeps the latest
 * revision under the name without its ".N" suffix. Before each upload or delete, a test writes the
 * revision triples straight into an in-memory Fuseki dataset on port 3030, which the service asks
 * to find the newest revision. The stores and Fuseki are started once for the whole class and are
 * shared by all tests, so each test uses its own document names.
 */
package info.textgrid.common.existupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.system.Txn;
import org.apache.jena.update.UpdateAction;
import org.junit.BeforeClass;
import org.junit.Test;

import exist.ExistRestStub;

/**
 * real requests to the web application that the build starts from web.xml and
 * beans.xml on port 8080, with the eXist stand-ins for all revisions (8087)
 * and the latest revisions (8088), and Fuseki as the Sesame store (3030)
 */
public class ExistUploadServiceIT {

	private static final String SERVICE = "http://localhost:8080";
	private static final String ALL = "http://localhost:8087/exist/rest/db/test/";
	private static final String LATEST = "http://localhost:8088/exist/rest/db/test/";
	/**
	 * A transactional in-memory dataset lets revision() write inside a Txn while Fuseki answers
	 * queries on the same data.
	 */
	private static DatasetGraph store = DatasetGraphFactory.createTxnMem();

	@BeforeClass
	public static void startStandIns() throws Exception {
		ExistRestStub.start(8087);
		ExistRestStub.start(8088);
		FusekiServer.create().loopback(true).port(3030).add("/repo", store)
				.build().start();
	}

	private static HttpResponse<String> send(String method, String url,
			String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
				.method(method, body == null ? BodyPublishers.noBody()
						: BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
	}

	private static String get(String url) throws Exception {
		HttpResponse<String> res = send("GET", url, null);
		// A non-200 answer comes back as its status code in text, so an absent document compares
		// equal to "404".
		return res.statusCode() == 200 ? res.body() : "" + res.statusCode();
	}

	/** INSERT or DELETE the triple of a revision in the store */
	private static void revision(String op, String uri) {
		String update = op + " DATA { <textgrid:" + uri
				+ "> <http://purl.org/dc/terms/title> \"t\" }";
		Txn.executeWrite(store, () -> UpdateAction.parseExecute(update, store));
	}

	@Test
	public void infoGetAndConnectionFigures() throws Exception {
		assertEquals("exist upload here. - 09.05.2011", get(SERVICE + "/"));
		assertEquals("path x.1", get(SERVICE + "/rest/db/test/x.1"));
		// Connection figures come back as one line per route: eight routes, the first idle with a
		// maximum of 2, and the last on port 8088.
		String[] lines = get(SERVICE + "/cmstat").split("\n");
		assertEquals(8, lines.length);
		assertEquals("ws3.example: leased 0, pending 0, available 0, max 2", lines[0]);
		assertEquals("203.0.113.76:8088", lines[7].split(": ")[0]);
	}

	@Test
	public void putKeepsNewestRevisionOnLatest() throws Exception {
		revision("INSERT", "put.0");
		revision("INSERT", "put.1");
		assertEquals(201, send("PUT", SERVICE + "/rest/db/test/put.1", "<d>1</d>").statusCode());
		assertEquals("<d>1</d>", get(ALL + "put.1"));
		assertEquals("<d>1</d>", get(LATEST + "put"));
		// A successful upload leaves no file for put.1 in the service's temporary upload
		// directory.
		assertFalse(Arrays.stream(new File("/tmp/existUpload").list())
				.anyMatch(f -> f.contains("-put.1")));
		// put.0 is older than put.1, so the 8088 store keeps put.1's content.
		assertEquals(201, send("PUT", SERVICE + "/rest/db/test/put.0", "<d>0</d>").statusCode());
		assertEquals("<d>0</d>", get(ALL + "put.0"));
		assertEquals("<d>1</d>", get(LATEST + "put"));
	}

	@Test
	public void putRefused() throws Exception {
		assertEquals(400, send("PUT", SERVICE + "/rest/db/test/bad.1", "no xml").statusCode());
		assertEquals("404", get(ALL + "bad.1"));
		assertEquals(400, send("PUT", SERVICE + "/rest/db/test/a%2Fb.1", "<d/>").statusCode());
		// Content-Length promises 100 bytes but only 4 are sent before output is shut. Reading to
		// the end waits, for up to 10 s, until the service has answered, and only then is the
		// store checked.
		try (Socket s = new Socket("localhost", 8080)) {// the body ends before its length
			s.getOutputStream().write(("PUT /rest/db/test/cut.1 HTTP/1.1\r\nHost: localhost\r\n"
					+ "Content-Length: 100\r\n\r\n<d/>").getBytes());
			s.shutdownOutput();
			s.setSoTimeout(10000);
			s.getInputStream().readAllBytes();
		}
		assertEquals("404", get(ALL + "cut.1"));
	}

	@Test
	public void deleteKeepsNewestRemainingRevisionOnLatest() throws Exception {
		for (int i = 0; i < 3; i++) {
			revision("INSERT", "del." + i);
			send("PUT", SERVICE + "/rest/db/test/del." + i, "<d>" + i + "</d>");
		}
		// The triple goes first, so the newest remaining revision is 1, and del.1's content
		// replaces del.2's on the 8088 store.
		revision("DELETE", "del.2");
		HttpResponse<String> res = send("DELETE", SERVICE + "/rest/db/test/del.2", null);
		assertEquals("path del.2", res.body());
		assertEquals("404", get(ALL + "del.2"));
		assertEquals("<d>1</d>", get(LATEST + "del"));
		// Deleting an older revision leaves the latest one untouched.
		revision("DELETE", "del.0");
		assertEquals(200, send("DELETE", SERVICE + "/rest/db/test/del.0", null).statusCode());
		assertEquals("<d>1</d>", get(LATEST + "del"));

		// major.0 is the only revision, so once it is gone none remains and the latest copy is
		// removed.
		revision("INSERT", "major.0");
		send("PUT", SERVICE + "/rest/db/test/major.0", "<d/>");
		revision("DELETE", "major.0");
		assertEquals(200, send("DELETE", SERVICE + "/rest/db/test/major.0", null).statusCode());
		assertEquals("404", get(LATEST + "major"));
	}

	@Test
	public void deleteFailsOnEndpoint() throws Exception {
		// The document is missing on both stores, so the answer is 404 and the body has one line
		// for each failed endpoint.
		HttpResponse<String> res = send("DELETE", SERVICE + "/rest/db/test/never.1", null);
		assertEquals(404, res.statusCode());
		assertEquals("http://localhost:8087/exist/rest failed with 404\n"
				+ "http://localhost:8088/exist/rest failed with 404\n", res.body());
		// norev is put on the 8087 store directly, without a revision suffix. Deleting it succeeds
		// there, and only the 8088 endpoint reports a failure, with 500.
		send("PUT", ALL + "norev", "<d/>");
		res = send("DELETE", SERVICE + "/rest/db/test/norev", null);
		assertEquals("http://localhost:8088/exist/rest failed with 500\n", res.body());
	}
}
