/*
 * Tests SmsStorage as its listener: each result callback puts one object on a queue, an id for an
 * insert, a list for a fetch, a count for a delete or a marker string for a failed insert, and
 * next waits up to ten seconds for it. The test stores three outgoing messages for two numbers,
 * then checks one number's thread, the overview with one entry per number, and that deleting the
 * number empties its thread.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SmsStorage on SQLite: messages stored per number, the overview per thread, deleting a thread. */
@RunWith(RobolectricTestRunner.class)
public class SmsStorageTest implements ISmsStorage
{
	private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<Object>();

	@Override
	public void ISmsStorageFetchSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList)
	{
		mResults.add(smsArrayList);
	}

	@Override
	public void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList)
	{
		mResults.add(smsArrayList);
	}

	@Override
	public void ISmsStorageInsertSmsResult(Object reference, boolean success, long id)
	{
		mResults.add(success ? Long.valueOf(id) : "insert failed");
	}

	@Override
	public void ISmsStorageUpdateSmsResult(Object reference, boolean success)
	{
		mResults.add(Boolean.valueOf(success));
	}

	@Override
	public void ISmsStorageDeleteSmsResult(Object reference, int deleted)
	{
		mResults.add(Integer.valueOf(deleted));
	}

	private Object next() throws InterruptedException
	{
		return mResults.poll(10, TimeUnit.SECONDS);
	}

	private void insert(SmsStorage cStorage, String sBnr, long lDate, String sText) throws InterruptedException
	{
		cStorage.insertSms(null, new SmsStorage.Sms(new PhoneAddress(sBnr), new Date(lDate), sText,
				SmsStorage.Sms.Result.sendRequestSuccess, SmsStorage.Sms.Direction.outgoing));
		// Taking each insert's result here keeps the next result on the queue the one that the
		// following call produces.
		assertTrue(next() instanceof Long);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void storesFetchesAndDeletesPerNumber() throws Exception
	{
		SmsStorage cStorage = new SmsStorage(RuntimeEnvironment.getApplication(), this);
		insert(cStorage, "+31201234567", 1000, "first");
		insert(cStorage, "+31201234567", 2000, "second");
		insert(cStorage, "+442079460000", 3000, "other");

		cStorage.getSmsHistory(null, new PhoneAddress("+31201234567"));
		ArrayList<SmsStorage.Sms> cThread = (ArrayList<SmsStorage.Sms>) next();
		assertEquals(2, cThread.size());
		// The order of messages within the thread is not checked, only that the first one is in
		// it.
		assertTrue(cThread.get(0).mSms.equals("first") || cThread.get(1).mSms.equals("first"));

		cStorage.getSmsHistory(null);
		ArrayList<SmsStorage.Sms> cOverview = (ArrayList<SmsStorage.Sms>) next();
		// Two entries, one per number, though the first number has two messages.
		assertEquals(2, cOverview.size());

		cStorage.deleteSms(null, new PhoneAddress("+31201234567"));
		// The count is of messages, so both of the first number's messages are deleted.
		assertEquals(2, next());
		cStorage.getSmsHistory(null, new PhoneAddress("+31201234567"));
		assertEquals(0, ((ArrayList<SmsStorage.Sms>) next()).size());
	}
}
