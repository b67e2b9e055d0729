/*
 * Stand-in for the device's clock under Robolectric (the app's host) for threads other than the main one. Robolectric's
 * paused clock moves on for every SystemClock.sleep, whichever thread calls it; on a device a worker thread's sleep
 * only waits and the clock goes on at its own pace. The app's audio threads wait in SystemClock.sleep loops, which here
 * would run the clock of the main Looper away (timers, call durations); with this they wait as on a device.
 */
package host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock
{
	@Implementation
	protected static void sleep(long millis)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Unlike Android's SystemClock.sleep, which sleeps on through interrupts, an interrupt
			// ends this wait early.
			Thread.currentThread().interrupt();
		}
	}
}
