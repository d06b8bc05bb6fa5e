/*
 * Stand-in for an eXist database's REST interface, for runs and tests: keeps
 * each XML document PUT to a path in memory, answers it to GET and removes it
 * on DELETE. Start: java stubs/exist/ExistRestStub.java PORT
 */
package exist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

public class ExistRestStub {

	public static HttpServer start(int port) throws IOException {
		Map<String, byte[]> documents = new ConcurrentHashMap<String, byte[]>();
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			int status = 405;
			if (exchange.getRequestMethod().equals("PUT")) {
				byte[] document = exchange.getRequestBody().readAllBytes();
				status = 201;
				try { // eXist refuses a document that is not well-formed XML
					DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(document));
					documents.put(path, document);
				} catch (Exception e) {
					status = 400;
				}
			} else if (exchange.getRequestMethod().equals("GET")) {
				body = documents.get(path);
				status = body == null ? 404 : 200;
			} else if (exchange.getRequestMethod().equals("DELETE")) {
				status = documents.remove(path) == null ? 404 : 200;
			}
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
