/*
 * Contract each back end meets. Put and delete return HTTP-style status codes, which ExistClients
 * checks against 201 and 200. getEndpoint labels the back end in logs and error maps.
 */
package info.textgrid.common.existupload;

import info.textgrid.utils.httpclient.TGHttpResponse;

import java.io.InputStream;

import org.apache.http.HttpEntity;

public interface IExistUpload {

	public abstract int putDocument(String collection, String document,
			HttpEntity entity, String authString);

	public abstract int deleteDocument(String collection, String document,
			String authString);

	public abstract TGHttpResponse getDocument(String collection,
			String document, String authString);

	public abstract InputStream runXquery(String xquery);

	public abstract String getEndpoint();

}
