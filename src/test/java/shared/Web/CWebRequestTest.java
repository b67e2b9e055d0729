/*
 * Tests CWebRequest as its listener against an in-process HTTP server on a free loopback port,
 * started and stopped around each test. IWebRequestResult copies its arguments into fields and
 * releases a latch, so a test waits up to ten seconds and then reads them. /moved answers 301 to
 * /seeother, which answers 303 with a relative Location to /page, which serves a nine-byte body.
 */
package shared.Web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CWebRequest against a loopback HTTP server: the body, the redirects it follows, the failure path. */
@RunWith(RobolectricTestRunner.class)
public class CWebRequestTest implements IWebRequest
{
	private HttpServer mServer;
	private final CountDownLatch mDone = new CountDownLatch(1);
	private int mReference;
	private int mStatusCode;
	private byte[] mData;
	private int mDataLength;
	private String mBaseUrl;

	@Before
	public void startServer() throws Exception
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", url("/seeother"));
			// A response length of -1 sends the headers with no body.
			ex.sendResponseHeaders(301, -1);
			ex.close();
		});
		mServer.createContext("/seeother", ex -> {
			// a relative location, taken against the address of the request
			ex.getResponseHeaders().add("Location", "/page");
			ex.sendResponseHeaders(303, -1);
			ex.close();
		});
		mServer.createContext("/page", ex -> {
			byte[] body = "page body".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		mServer.start();
	}

	@After
	public void stopServer()
	{
		mServer.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	@Override
	public void IWebRequestResult(int iClientReference, int iStatusCode, byte[] abData, int iDataLength, String sBaseUrl)
	{
		mReference = iClientReference;
		mStatusCode = iStatusCode;
		mData = abData;
		mDataLength = iDataLength;
		mBaseUrl = sBaseUrl;
		mDone.countDown();
	}

	@Test
	public void followsRedirectsToTheBody() throws Exception
	{
		CWebRequest.Instance().Get(7, url("/moved"), this);
		assertTrue(mDone.await(10, TimeUnit.SECONDS));
		assertEquals(7, mReference);
		assertEquals(200, mStatusCode);
		assertArrayEquals("page body".getBytes(StandardCharsets.UTF_8), mData);
		assertEquals(9, mDataLength);
		// After the redirects, the base URL reported is the scheme and host only, without the port
		// or path.
		assertEquals("http://127.0.0.1", mBaseUrl);
	}

	@Test
	public void unreachableServerReportsMinusOne() throws Exception
	{
		String sUrl = url("/page");
		// Stopping the server frees the port, so the request cannot connect.
		mServer.stop(0);
		CWebRequest.Instance().Get(8, sUrl, this);
		assertTrue(mDone.await(10, TimeUnit.SECONDS));
		assertEquals(-1, mStatusCode);
		assertNull(mData);
		// On failure the base URL is the requested one in full, unlike the host-only form after
		// success.
		assertEquals(sUrl, mBaseUrl);
	}
}
