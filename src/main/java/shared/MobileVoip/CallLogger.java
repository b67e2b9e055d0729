package shared.MobileVoip;

import java.util.Date;

/**
 * Stores calls in the device call log
 */
public interface CallLogger {
	
	/**
	 * Charge and duration may be null. Returns whether the call was stored.
	 */
	boolean InsertCallLogCall(Date date, int type, String label, String phoneNumber, String name, Long charge, Long duration);
	
}
