package shared.MobileVoip;

/**
 * Each tone has its own start and stop pair; stopping one tone does not stop another.
 */
public interface ToneControl {
	/**
	 * Starts busy sound
	 */
	public void StartBusyTone();
	
	/**
	 * Stops busy sound
	 */
	public void StopBusyTone();
	
	/**
	 * Starts error sound
	 */
	public void StartErrorTone();
	
	/**
	 * Stops error sound
	 */
	public void StopErrorTone();
	
	/**
	 * Starts end tone
	 */
	public void StartEndTone();
	
	/**
	 * Stops end tone
	 */
	public void StopEndTone();
	
	/**
	 * Starts outgoing ringing tone
	 */
	public void StartOutgoingRingingTone();
	
	/**
	 * Stops outgoing ringing tone
	 */
	public void StopOutgoingRingingTone();
	
	/**
	 * Start ringing for incoming call
	 */
	public void StartIncomingRingtone();
	
	/**
	 * stop ringing for incoming call
	 */
	public void StopIncomingRingtone();
}
