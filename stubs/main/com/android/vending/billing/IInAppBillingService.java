/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the Play/Market billing interface that
 * apps generate from an AIDL file (not part of the Android SDK). The app only calls Stub.asInterface()
 * and never calls a method of the service, so the interface has none. The Market billing service
 * that the app binds to does not exist here, so asInterface is not reached with a real binder.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface
{
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		/**
		 * As in an AIDL stub: null for a null binder, otherwise a proxy for the remote service.
		 */
		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			// Unlike generated AIDL code, a same-process binder is not returned through
			// queryLocalInterface.
			return new Proxy(obj);
		}

		private static class Proxy implements IInAppBillingService
		{
			private final IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}
		}
	}
}
