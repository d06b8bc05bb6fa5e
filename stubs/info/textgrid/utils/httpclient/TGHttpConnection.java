/*
 * Stand-in for the TextGrid HTTP utility library's connection holder (not
 * served by any registry): the one pooled connection manager and its figures.
 */
package info.textgrid.utils.httpclient;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;

public class TGHttpConnection {

	private static PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
	private static CloseableHttpClient httpClient = HttpClients.custom()
			.setConnectionManager(manager).build();

	public static CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * one line for each route ("host" or "host:port") with its pool figures
	 */
	public static String generateInfoString(String[] routes) {
		StringBuilder info = new StringBuilder();
		for (String route : routes) {
			HttpHost host = HttpHost.create(route);
			if (host.getPort() < 0) {
				host = new HttpHost(host.getHostName(), 80);
			}
			PoolStats stats = manager.getStats(new HttpRoute(host));
			info.append(route + ": leased " + stats.getLeased() + ", pending "
					+ stats.getPending() + ", available " + stats.getAvailable()
					+ ", max " + stats.getMax() + "\n");
		}
		return info.toString();
	}
}
