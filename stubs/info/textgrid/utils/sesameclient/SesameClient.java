/*
 * Stand-in for the TextGrid Sesame client library (not served by any
 * registry): asks one repository's SPARQL endpoint over HTTP.
 */
package info.textgrid.utils.sesameclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SesameClient {

	private String url;
	private String auth;

	public SesameClient(String url, String user, String password) {
		this.url = url;
		this.auth = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * runs a SPARQL query, returns the results as SPARQL XML; throws
	 * IOException when the store cannot be asked or answers an error
	 */
	public InputStream sparql(String query) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url + "?query="
				+ URLEncoder.encode(query, StandardCharsets.UTF_8)).openConnection();
		con.setRequestProperty("Accept", "application/sparql-results+xml");
		con.setRequestProperty("Authorization", auth);
		return con.getInputStream();
	}
}
