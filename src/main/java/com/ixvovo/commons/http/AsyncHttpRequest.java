/*
 * Runs an Apache HttpClient GET or POST on an AsyncTask and hands the HttpResult to an observer
 * when it completes. get and post build the request with optional params and headers and start a
 * new task; doInBackground executes it and captures the body, status or exception; onPostExecute
 * passes the result with this object's id to the observer. The id, observer and tag are read while
 * the task runs and finishes, not when the request starts, so changing them on the same instance
 * during a request changes what that request reports.
 */
package com.ixvovo.commons.http;

import android.os.AsyncTask;

import com.ixvovo.commons.log.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncHttpRequest {

	/**
	 * A caller-chosen number passed back to the observer so one observer can tell requests apart;
	 * nothing here generates it.
	 */
	private int id;
	private HttpRequestResultObserver observer;
	private Object tag;
	
	public AsyncHttpRequest() {
		
	}
	
	public AsyncHttpRequest(HttpRequestResultObserver observer) {
		this.observer = observer;
	}

	public HttpRequestResultObserver getObserver() {
		return observer;
	}
	/**
	 * The setters for observer and id return this so they can be chained before get or post;
	 * setTag returns nothing.
	 */
	public AsyncHttpRequest setObserver(HttpRequestResultObserver observer) {
		this.observer = observer;
		return this;
	}
	
	public int getId() {
		return id;
	}
	public AsyncHttpRequest setId(int id) {
		this.id = id;
		return this;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void get(String uri, HttpParams params, Map<String,String> headers) {
		Log.v(this,"GET %s",uri);
		
		HttpRequestBase request = new HttpGet(uri);
		// When given, params replace the request's own parameters; the client's connect timeout is
		// set separately in doInBackground.
		if (params != null) request.setParams(params);

		// Each map entry becomes one header through addHeader.
		if ( (headers != null) && (!headers.isEmpty()) ) {
			for (Iterator<Map.Entry<String,String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String,String> header = it.next();
				request.addHeader(header.getKey(), header.getValue());
			}
		}
		
		// Every call starts a new task, so several requests from one instance can run at once and
		// finish in any order.
		AsyncHttpRequest.HttpAsyncTask task = new HttpAsyncTask();
		task.execute(request);
	}
	
	public void post(String uri, HttpParams params, Map<String,String> headers, StringEntity entity) {
		Log.v(this,"POST %s",uri);
		
		HttpRequestBase request = new HttpPost(uri);
		if (params != null) request.setParams(params);
		
		if ( (headers != null) && (!headers.isEmpty()) ) {
			for (Iterator<Map.Entry<String,String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String,String> header = it.next();
				request.addHeader(header.getKey(), header.getValue());
			}
		}
		
		((HttpPost)request).setEntity(entity);
		
		AsyncHttpRequest.HttpAsyncTask task = new HttpAsyncTask();
		task.execute(request);
	}
	
	private class HttpAsyncTask extends AsyncTask<HttpRequestBase, Integer, HttpResult>{
		
		@Override
		protected HttpResult doInBackground(HttpRequestBase... request) {
			HttpResult result = new HttpResult();
			// The tag is read here at execution time, not when get or post was called.
			result.setUri(request[0].getURI().toString());
			result.setTag(tag);
			try {
    			HttpParams httpParameters = new BasicHttpParams();
    			// Any URI whose text contains "auth" anywhere, host and query included, gets a 15
    			// second connect timeout; other URIs use the client defaults.
    			if( request[0].getURI().toString().contains("auth"))
                {
                    // Set the timeout in milliseconds until a connection is established.
    				int timeoutConnection = 15000;
    		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
              } 
    			 
    			HttpClient httpclient = new DefaultHttpClient(httpParameters);
    	    	HttpResponse httpResponse = httpclient.execute(request[0]);

    	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	    	HttpEntity entity = httpResponse.getEntity();
    	    	// With no entity the content is left unset, whereas HttpRequest.get stores an
    	    	// empty array in that case.
    	    	if (entity != null) {
    		    	entity.writeTo(baos);
    		    	result.setContent(baos.toByteArray());
    	    	}
    	    	result.setStatusCode(httpResponse.getStatusLine().getStatusCode());
    	    	result.setStatusMessage(httpResponse.getStatusLine().getReasonPhrase());
			} catch (Exception e) {
				// Any exception, runtime ones included, is caught here; the result then carries
				// the exception flag and the status fields are not set.
				Log.e(AsyncHttpRequest.this,e,"Got %s %s while querying %s... Returning exception in HttpResult.",e.getClass().getSimpleName(),e.getMessage(),request[0].getURI());
				result.setHasException(true);
				result.setException(e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			
			// Without an observer the result is dropped.
			if (observer != null) {
				try {
					// The method is looked up reflectively by name on the observer interface.
					// Exceptions thrown by the observer are logged and swallowed.
					Method obsMethod = HttpRequestResultObserver.class.getMethod("onRequestFinished", new Class[]{int.class,HttpResult.class});
					// id is read at this moment on the main thread, where AsyncTask runs
					// onPostExecute.
					if (obsMethod != null) obsMethod.invoke(observer, id, result);
				} catch (NoSuchMethodException e) {
					Log.i(AsyncHttpRequest.this,e,"Observer %s did not implement onRequestFinished(int requestId, CsHttpResult result)... Ignoring.",observer.getClass().getSimpleName());
				} catch (InvocationTargetException e) {
					Log.w(AsyncHttpRequest.this,e,"InvocationTargetException while sending results to observer %s (onRequestFinished(int requestId, CsHttpResult result))... Ignoring.",observer.getClass().getSimpleName());
				} catch (IllegalAccessException e) {
					Log.w(AsyncHttpRequest.this,e,"IllegalAccessException while sending results to observer %s (onRequestFinished(int requestId, CsHttpResult result))... Ignoring.",observer.getClass().getSimpleName());
				}
			}
		}

	
	}
	
	/**
	 * Receives every finished request with the sender's id, on the main thread, including failed
	 * ones, whose result carries the exception.
	 */
	public interface HttpRequestResultObserver {
		void onRequestFinished(int requestId, HttpResult result);
	}
	
}
