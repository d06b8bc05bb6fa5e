/*
 * Sends document PUT, DELETE and GET requests, and GET requests that carry an XQuery, to one REST
 * endpoint through the shared pooled client from TGHttpConnection. Each public method builds its
 * URL from the endpoint and passes the request to execute. execute adds the Authorization header
 * when one is given, reads the status and buffers any body. An IOException is logged and turned
 * into a 502 response rather than thrown, so callers only ever handle status codes.
 */
package info.textgrid.common.existupload.httpclients;

import info.textgrid.utils.httpclient.TGHttpConnection;
import info.textgrid.utils.httpclient.TGHttpResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * client for the REST interface of one eXist database
 */
public class ExUpExistClient {

	private static Log log = LogFactory.getLog(ExUpExistClient.class);
	private String endpoint;

	public ExUpExistClient(String endpoint) {
		this.endpoint = endpoint;
	}

	public int putDocument(String collection, String document,
			HttpEntity entity, String authString) {
		HttpPut put = new HttpPut(url(collection, document));
		put.setHeader("Content-Type", "application/xml");
		put.setEntity(entity);
		return execute(put, authString).getStatusCode();
	}

	public int deleteDocument(String collection, String document,
			String authString) {
		return execute(new HttpDelete(url(collection, document)), authString)
				.getStatusCode();
	}

	public TGHttpResponse getDocument(String collection, String document,
			String authString) {
		return execute(new HttpGet(url(collection, document)), authString);
	}

	/**
	 * The query is URL-encoded as UTF-8 into the _query parameter and is sent with no
	 * Authorization header.
	 */
	public TGHttpResponse xquery(String xquery) {
		return execute(new HttpGet(endpoint + "?_query="
				+ URLEncoder.encode(xquery, StandardCharsets.UTF_8)), null);
	}

	private String url(String collection, String document) {
		return endpoint + "/" + collection + "/" + document;
	}

	private TGHttpResponse execute(HttpUriRequest request, String authString) {
		if (authString != null) {
			request.setHeader("Authorization", authString);
		}
		// try-with-resources closes the response, so the body must be copied into a
		// BufferedHttpEntity first to stay readable for the caller.
		try (CloseableHttpResponse res = TGHttpConnection.getHttpClient()
				.execute(request)) {
			HttpEntity entity = res.getEntity();
			return new TGHttpResponse(res.getStatusLine().getStatusCode(),
					entity == null ? null : new BufferedHttpEntity(entity));
		} catch (IOException e) {
			log.error("error sending " + request.getMethod() + " "
					+ request.getURI(), e);
			return new TGHttpResponse(HttpStatus.SC_BAD_GATEWAY, null);
		}
	}
}
