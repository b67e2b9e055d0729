/*
 * Tests CAsyncTcp by acting as its listener: each callback becomes one text line on a blocking
 * queue, which next reads with a ten-second wait, so a missing callback gives null instead of a
 * hang. One test runs a one-shot peer that echoes four bytes and closes; the other connects to a
 * port that was just freed.
 */
package shared.Connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CAsyncTcp against a loopback echo peer: connect, write, data back, close by the peer, and a refused connect. */
@RunWith(RobolectricTestRunner.class)
public class CAsyncTcpTest implements IAsyncTcp
{
	private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

	@Override
	public void IAsyncTcpConnectionError(int iClientReference, String sErrorText)
	{
		mEvents.add(iClientReference + " error");
	}

	@Override
	public void IAsyncTcpConnectionConnected(int iClientReference)
	{
		mEvents.add(iClientReference + " connected");
	}

	@Override
	public void IAsyncTcpConnectionClosed(int iClientReference)
	{
		mEvents.add(iClientReference + " closed");
	}

	@Override
	public void IAsyncTcpConnectionData(int iClientReference, byte[] abBuffer, int iSize)
	{
		// Only the first iSize bytes of the buffer count as data.
		mEvents.add(iClientReference + " data " + new String(abBuffer, 0, iSize, StandardCharsets.US_ASCII));
	}

	private String next() throws InterruptedException
	{
		return mEvents.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void exchangesDataWithAPeer() throws Exception
	{
		try (ServerSocket cServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread cPeer = new Thread(() -> {
				try (Socket s = cServer.accept())
				{
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] buf = new byte[4];
					int n = 0;
					// A read can return fewer bytes than asked, so it loops until all four bytes
					// of "ping" are in.
					while (n < 4)
					{
						n += in.read(buf, n, 4 - n);
					}
					out.write(("echo " + new String(buf, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				catch (Exception e)
				{
					// A peer failure goes onto the same queue, so one of the asserts below fails
					// and shows its text.
					mEvents.add("peer " + e);
				}
			});
			cPeer.start();

			CAsyncTcp.Instance().Connect(3, "127.0.0.1", cServer.getLocalPort(), this);
			assertEquals("3 connected", next());
			CAsyncTcp.Instance().Write(3, "ping".getBytes(StandardCharsets.US_ASCII));
			StringBuilder sData = new StringBuilder();
			String sEvent = next();
			// The echo can arrive split over several data events, so they are joined up to the
			// first other event, which must be the close that follows the peer ending its socket.
			while (sEvent != null && sEvent.startsWith("3 data "))
			{
				sData.append(sEvent.substring(7));
				sEvent = next();
			}
			assertEquals("echo ping", sData.toString());
			assertEquals("3 closed", sEvent);
			cPeer.join(10000);
		}
	}

	@Test
	public void refusedConnectionReportsAnError() throws Exception
	{
		int iPort;
		// Opening and closing a server socket gives a loopback port on which nothing listens, so
		// the connect below is refused.
		try (ServerSocket cFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			iPort = cFree.getLocalPort();
		}
		CAsyncTcp.Instance().Connect(4, "127.0.0.1", iPort, this);
		String sEvent = next();
		assertTrue(sEvent, "4 error".equals(sEvent));
	}
}
