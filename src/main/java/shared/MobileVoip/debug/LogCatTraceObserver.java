/*
 * Sends every trace line to Android logcat at verbose level under the tag "trc"; its lifecycle
 * hooks do nothing.
 */
package shared.MobileVoip.debug;

import android.util.Log;

class LogCatTraceObserver implements ITraceObserver {
	
	public LogCatTraceObserver() {}
	@Override
	public void Start() {}
	@Override
	public void Stop() {}
	@Override
	public void VccbInitialized() {}
	@Override
	public void Trace(final String text) {
		Log.v("trc", text);
	}

}
