/*
 * Stand-in for the TextGrid HTTP utility library's response class (not served
 * by any registry): a response's status and its body read into a buffer.
 */
package info.textgrid.utils.httpclient;

import org.apache.http.entity.BufferedHttpEntity;

public class TGHttpResponse {

	private int statusCode;
	private BufferedHttpEntity buffEntity;

	public TGHttpResponse(int statusCode, BufferedHttpEntity buffEntity) {
		this.statusCode = statusCode;
		this.buffEntity = buffEntity;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public BufferedHttpEntity getBuffEntity() {
		return buffEntity;
	}
}
