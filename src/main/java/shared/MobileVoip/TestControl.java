package shared.MobileVoip;

import GarleLin.Test.ITest;

import java.security.InvalidParameterException;

public interface TestControl extends ITest {
	public static class FailedInfo {
		public boolean mConnectionPossible;
		public boolean mAudioPossible;
		public String mEmailAddress;
		public String mReportDataSubject;
		public String mReportDataBody;
		
		/**
		 * Package-private, so only code in this package creates FailedInfo.
		 */
		FailedInfo(boolean connectionPossible, boolean audioPossible, String emailAddress, String reportDataSubject, String reportDataBody) {
			mConnectionPossible = connectionPossible;
			mAudioPossible = audioPossible;
			mEmailAddress = emailAddress;
			mReportDataSubject = reportDataSubject;
			mReportDataBody = reportDataBody;
		}
	}
	
	/**
	 * Fixed ids rather than ordinals, so getId values stay the same if the constants are
	 * reordered.
	 */
	public static enum ETestState {
		idle(0),
		inStep(1),
		finished_failed(2),
		finished_success(3),
		;
		
		private final int id;
		
		ETestState(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
		
		/**
		 * Inverse of getId. Any id outside 0 to 3 throws InvalidParameterException, so a new state
		 * needs a case added here.
		 */
		public static ETestState parse(int id) throws InvalidParameterException {
			ETestState retVal;
			
			switch (id) {
			case 0: retVal = idle; break;
			case 1: retVal = inStep; break;
			case 2: retVal = finished_failed; break;
			case 3: retVal = finished_success; break;
			default:
				throw new InvalidParameterException();
			}
			
			return retVal;
		}
	};

	public static final String BROADCASTID_TEST_CHANGED = "com.zaldebex.com.BroadCastId.TEST_CHANGED";

	// values
	public static final String VALUE_TEST_STATE = "com.zaldebex.com.Value.TEST_STATE";

	
	/**
	 * Starts single test
	 * @param name name of test to start
	 */
	public void StartTest(String name);

	/**
	 * Returns current running test name
	 */
	public String getTestInfo();
	
	/**
	 * Informs which failure was found in test, and what the service can do about it
	 */
	public FailedInfo getFailedInfo();
	
	/**
	 * Cancels currently running test
	 */
	public void Cancel();
}
