/*
 * Tracks one connection test run by the test engine. StartTest starts it and keeps the returned
 * reference for Cancel. The engine's callbacks then append step lines, record failure details or
 * mark success, and each callback broadcasts the new state id so listeners can read getTestInfo
 * and getFailedInfo.
 */
package shared.MobileVoip;

import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

public class AppTestControl implements TestControl
{

	Context mContext;
	private int mSystemReference = 0;
	ETestState mTestState = ETestState.idle;
	String mTestInfo = null;
	FailedInfo mFailedInfo = null;

	public AppTestControl(Context context)
	{
		mContext = context;
	}

	@Override
	public void StartTest(String sAdditionalInfo)
	{
		// After this reset the text is non-null, so every step line, including the first, is
		// appended with a leading newline. The null branch only serves steps arriving before any
		// start.
		mTestInfo = "";
		// A one-element array receives the reference the engine writes back, which Cancel later
		// passes in.
		int[] tempInt = new int[1];
		Test.getInstance().Start(tempInt, sAdditionalInfo);
		mSystemReference = tempInt[0];
		mTestState = ETestState.inStep;
	}

	@Override
	public void Cancel()
	{
		Test.getInstance().Cancel(mSystemReference);
		// Cancel changes the state without sending a broadcast.
		mTestState = ETestState.idle;
	}

	@Override
	public void ITestResultOk(int iSystemReference)
	{
		mTestState = ETestState.finished_success;
		sendChangedBroadcast();
	}

	@Override
	public void ITestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible,
			String sEmailAddress, String sReportDataSubject, String sReportDataBody)
	{
		mFailedInfo = new FailedInfo(bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject,
				sReportDataBody);
		mTestState = ETestState.finished_failed;
		sendChangedBroadcast();
	}

	@Override
	public void ITestTestDataEachStep(int iSystemReference, String sTest, String sResult)
	{
		if (mTestInfo == null)
		{
			mTestInfo = String.format("%s ...%s", sTest, sResult);
		} else
		{
			mTestInfo += String.format("\n%s ...%s", sTest, sResult);
		}
		mTestState = ETestState.inStep;
		sendChangedBroadcast();
	}

	private void sendChangedBroadcast()
	{
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.TEST_CHANGED");
		iIntent.putExtra("com.zaldebex.com.Value.TEST_STATE", mTestState.getId());
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public FailedInfo getFailedInfo()
	{
		return mFailedInfo;
	}

	@Override
	public String getTestInfo()
	{
		return mTestInfo;
	}

}
