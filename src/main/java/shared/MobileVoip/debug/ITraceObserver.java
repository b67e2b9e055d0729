/*
 * Contract that every trace sink implements: lifecycle hooks, an initialization notice, and
 * per-line output.
 */
package shared.MobileVoip.debug;

public interface ITraceObserver {
	
	public void Start();
	public void Stop();
	public void VccbInitialized();
	public void Trace(final String textToBeTraced);

}
