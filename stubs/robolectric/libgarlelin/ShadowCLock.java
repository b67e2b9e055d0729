/*
 * Stand-in for the native engine libGarleLin (not in the source): the engine's lock behind GarleLin.CLock.
 * A recursive mutex, as the app nests it (MobileApplication.Start holds it while CGarleLin.Init locks again).
 */
package libgarlelin;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.CLock;

@Implements(value = CLock.class, isInAndroidSdk = false)
public class ShadowCLock
{
	private static final ReentrantLock mLock = new ReentrantLock();

	@Implementation
	protected void Lock() throws InterruptedException
	{
		if (!mLock.tryLock(30, TimeUnit.SECONDS))
		{
			throw new IllegalStateException("CLock held too long by another thread");
		}
	}

	@Implementation
	protected void Unlock()
	{
		// the native mutex ignores an unlock by a thread that does not hold it; some paths unlock twice
		if (mLock.isHeldByCurrentThread())
		{
			mLock.unlock();
		}
	}
}
