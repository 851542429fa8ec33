/*
 * Synchronous counterpart of AsyncHttpRequest.get: builds an Apache HttpClient GET with optional
 * params and headers, runs it on the calling thread and returns an HttpResult holding the body
 * bytes, status code and reason phrase, or the exception that was caught.
 */
package com.ixvovo.commons.http;

import com.ixvovo.commons.log.Log;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpRequest {
	
	public static HttpResult get(String uri, HttpParams params, Map<String,String> headers) {
		Log.v(null,"HttpRequest: GET %s",uri);
		
		HttpRequestBase request = new HttpGet(uri);
		// These params apply to this request only; the client gets fresh BasicHttpParams with no
		// timeout set here, so the call blocks for as long as the client defaults allow.
		if (params != null) request.setParams(params);
		
		if ( (headers != null) && (!headers.isEmpty()) ) {
			for (Iterator<Map.Entry<String,String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String,String> header = it.next();
				request.addHeader(header.getKey(), header.getValue());
			}
		}
		
		HttpResult result = new HttpResult();
		result.setUri(uri);

		try {
			HttpParams httpParameters = new BasicHttpParams();
			
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    	HttpResponse httpResponse = httpclient.execute(request);
	    	
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	// A response without an entity leaves the content empty and keeps the status code.
	    	if (httpResponse.getEntity() != null) httpResponse.getEntity().writeTo(baos);
	    	result.setContent(baos.toByteArray());
	    	result.setStatusCode(httpResponse.getStatusLine().getStatusCode());
	    	result.setStatusMessage(httpResponse.getStatusLine().getReasonPhrase());
		} catch (Exception e) {
			// Any exception is caught and recorded rather than thrown, so callers must check the
			// exception flag before relying on the status.
			Log.e(null,e,"HttpRequest: Got %s %s while querying %s... Returning exception in HttpResult.",e.getClass().getSimpleName(),e.getMessage(),request.getURI());
			result.setHasException(true);
			result.setException(e);
		}
		
		return result;
	}

}
