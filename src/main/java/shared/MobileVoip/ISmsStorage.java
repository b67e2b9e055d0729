package shared.MobileVoip;

import java.util.ArrayList;

// Results of the SmsStorage requests, called back on their worker threads
public interface ISmsStorage
{
	// smsArrayList is null when the fetch failed
	void ISmsStorageFetchSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList);
	/**
	 * Each result carries the reference object handed in with the request it answers.
	 */
	void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList);
	void ISmsStorageInsertSmsResult(Object reference, boolean success, long id);
	void ISmsStorageUpdateSmsResult(Object reference, boolean success);
	void ISmsStorageDeleteSmsResult(Object reference, int deleted);
}
