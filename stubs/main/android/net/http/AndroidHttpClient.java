/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the Android SDK (removed in API 23)
 * and is in no jar here. Like the framework class it is an HttpClient that does not follow redirects
 * (CWebRequestThread follows them itself), sends the given user agent and times out after 60 seconds;
 * the work is done by httpclient's DefaultHttpClient. Only what CWebRequestThread calls
 * (newInstance, execute, close) plus the methods of the HttpClient interface.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient
{
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	/**
	 * The framework class builds its client on a thread-safe connection manager; DefaultHttpClient
	 * keeps its default single-connection manager, so one instance serves one request at a time.
	 */
	private final DefaultHttpClient mDelegate = new DefaultHttpClient();

	/**
	 * The framework client also turns off stale-connection checks and sets an 8 KB socket buffer;
	 * this constructor sets neither.
	 */
	private AndroidHttpClient(String userAgent)
	{
		HttpParams params = mDelegate.getParams();
		params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
	}

	public static AndroidHttpClient newInstance(String userAgent)
	{
		return new AndroidHttpClient(userAgent);
	}

	public void close()
	{
		mDelegate.getConnectionManager().shutdown();
	}

	public HttpParams getParams()
	{
		return mDelegate.getParams();
	}

	public ClientConnectionManager getConnectionManager()
	{
		return mDelegate.getConnectionManager();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(request, context);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(target, request);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(target, request, context);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(request, responseHandler);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(request, responseHandler, context);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(target, request, responseHandler);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException
	{
		return mDelegate.execute(target, request, responseHandler, context);
	}
}
