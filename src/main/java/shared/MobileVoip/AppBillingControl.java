/*
 * Binds to the market billing service and relays purchase outcomes to the application's user
 * control. The two-argument constructor stores the context and user control in static fields and
 * starts the bind. onServiceConnected or a failed bind then reports whether billing is supported,
 * always under the shared CLock. Broadcasts arrive through onReceive, which matches response codes
 * to pending request IDs and forwards purchase state changes to UserAccount. Disconnects clear the
 * service so the next purchase request binds again.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zaldebex.com.MobileVoipApplication;
import com.zaldebex.com.R;

import java.lang.reflect.Method;
import java.util.HashSet;

/*
Class to handle Google In-App payment
 */
public class AppBillingControl extends BroadcastReceiver implements ServiceConnection {

    /**
     * Static state is shared by every instance, so instances built with the no-argument
     * constructor see the context, service and user control set by the two-argument one.
     */
    private static IInAppBillingService mService;
    private static Method mStartIntentSender;
    private static Object[] mStartIntentSenderArgs = new Object[5];
    private static final String TAG = "in-app billing";
    private static Context mContext;
    /**
     * IDs of requests still waiting for a response; a response is reported only when its ID is
     * removed from here, so a repeated broadcast for the same ID is ignored.
     */
    private static HashSet<Long> mHashSet = new HashSet<Long>();
    private static AppUserControl mAppUserControl;
    
    
    /**
     * Localized messages indexed by response code ordinal, 0 through 6.
     */
    private String ErrorMessages[] = new String[7];

	/**
	 * Requires mContext to have been set by an earlier two-argument construction; otherwise
	 * reading the strings throws a NullPointerException.
	 */
	public AppBillingControl(){
		   ErrorMessages[0] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_OK);
		   ErrorMessages[1] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_USER_CANCELED);
		   ErrorMessages[2] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_SERVICE_UNAVAILABLE);
		   ErrorMessages[3] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_BILLING_UNAVAILABLE);
		   ErrorMessages[4] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_ITEM_UNAVAILABLE);
		   ErrorMessages[5] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_DEVELOPER_ERROR);
		   ErrorMessages[6] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_ERROR);
	}

	public AppBillingControl(Context context, AppUserControl appUserControl) {

		   mContext = context;
		   mAppUserControl = appUserControl;

		   bindToMarketBillingService();
	}

	/**
	 * Every request carries the method name, API version 1 and this package's name; mContext must
	 * already be set.
	 */
	protected static Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME",
            mContext.getPackageName());
        return request;
    }

    private boolean Check_Billing_Supported() {
       return false;
    }
    
    public static class PurchaseResult {
    	boolean success;
    	long requestId;
    }
    
    /**
     * Starts from a failed result with request ID 0. With no service yet it only starts a bind and
     * returns that result, so the caller must request again after the connection arrives.
     */
    public PurchaseResult request_purchase(String ProductId, String DeveloperPayload)
    {
    	PurchaseResult opres = new PurchaseResult();
    	opres.success = false;
    	opres.requestId = 0;
    	

    	if (mService == null)
    		bindToMarketBillingService();
    	else {
    		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
    		Bundle response = null;
    		request.putString("ITEM_ID", ProductId);
    		request.putString("DEVELOPER_PAYLOAD", DeveloperPayload);

    		Log.i("BILLING", String.format("BILLING_REQUEST_ITEM_ID='%s', BILLING_REQUEST_DEVELOPER_PAYLOAD='%s'",ProductId, DeveloperPayload));

    		PendingIntent pendingIntent = response != null ? (PendingIntent) response.getParcelable("PURCHASE_INTENT") : null;
    		if (pendingIntent == null) {
    			opres.success = false;
    			Log.e(TAG, "Error with requestPurchase");
    		}
    		else {
    			Intent intent = new Intent();
    			startBuyPageActivity(pendingIntent, intent);
    		}
         }
    	
    	return opres;
    }
    
    public void confirmNotifications(String[] notifyIds) {
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds);
    }

    private void GetPurchaseInformation(String[] notifyIds) {
    }

    /**
     * When a reflected start-intent-sender method is available, it is invoked on mContext with the
     * intent sender, the fill-in intent and three zero flag values. Otherwise the pending intent
     * is sent directly with code 0. Failures in either path are only logged.
     */
    private static void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
            }
            catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
        else {
            try {
                pendingIntent.send(mContext, 0 /* code */, intent);
            }
            catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    /**
     * The binder is wrapped first so request_purchase sees a service; billing support is then
     * resolved under the lock with the result of Check_Billing_Supported.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "Billing service connected");
        mService = IInAppBillingService.Stub.asInterface(service);
        
        
        CLock clock = CLock.getInstance();
        clock.myLock();

        try {
		       mAppUserControl.SetBillingSupportResolved(Check_Billing_Supported());
        }
        finally {
        	clock.myUnlock();
        }
    }

    public void unbind() {
        // Swallowing the exception lets unbind be called whether or not a bind is active.
        try {
            mContext.unbindService(this);
        }
        catch (IllegalArgumentException e) {
            // Thrown when the service isn't bound
        }
    }

    /**
     * Returns true only when bindService accepts the request; the connection itself arrives later
     * through onServiceConnected. A refused bind or a SecurityException marks billing unsupported
     * under the lock and returns false.
     */
    private boolean bindToMarketBillingService() {
        try {
            Log.i("in-app billing", "binding to Market billing service");
            boolean bindResult = mContext.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
            		this, // ServiceConnection.
                Context.BIND_AUTO_CREATE); // flags
            if (bindResult) {
                return true;
            } else {
                Log.e("in-app billing", "Could not bind to service.");
                CLock clock = CLock.getInstance();
                clock.myLock();

                try {
                	   mAppUserControl.SetBillingSupportResolved(false);
                }
                finally {
                	clock.myUnlock();
                }

            }
        } catch (SecurityException e) {
            Log.e("in-app billing", "Security exception: " + e);
            CLock clock = CLock.getInstance();
            clock.myLock();

            try {
            	   mAppUserControl.SetBillingSupportResolved(false);
            }
            finally {
            	clock.myUnlock();
            }

        }
        return false;
    }

    // This is the broadcast receiver for the InApp Android BroadcastReceiver  
    public void onReceive(Context context, Intent intent) {
    	MobileVoipApplication application = (MobileVoipApplication)context.getApplicationContext();
        String action = intent.getAction();
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            GetPurchaseInformation(new String[] { notifyId });
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing response code defaults to the RESULT_ERROR ordinal; the value indexes both
            // the enum values and ErrorMessages, so it must lie within both.
            int responseCodeIndex = intent.getIntExtra("response_code", AppBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
            long requestId = intent.getLongExtra("request_id", -1L);
            
            String ResponseCode_String = AppBillingConsts.ResponseCode.values()[responseCodeIndex].toString();
 
            if (mHashSet.remove(Long.valueOf(requestId))) {
                CLock clock = CLock.getInstance();
                clock.myLock();

                try {
            		  // RESULT_OK reports success with the code name; any other code reports
            		  // failure with the localized message at the same index.
            		  if ("RESULT_OK".equals(ResponseCode_String))
            			application.mUserControl.RequestPurchaseResult(requestId, true, ResponseCode_String);
            		  else
           				application.mUserControl.RequestPurchaseResult(requestId, false, ErrorMessages[responseCodeIndex]);

                }
                finally {
                	clock.myUnlock();
                }

            }

        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            // The signed data and signature are passed on as received.
            UserAccount.getInstance().SendPurchaseStateChanged(signedData, signature);
        } else {
            Log.w("in-app billing", "unexpected action: " + action);
        }
    }

    protected static void onRemoteException(RemoteException e) {
        Log.w("in-app billing", "remote billing service crashed");
        // Clearing the service makes the next request_purchase rebind instead of using a dead
        // binder.
        mService = null;
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.w("in-app billing", "billing service disconnected");
        // Same reset as onRemoteException, so the next purchase attempt binds again.
        mService = null;
    }
}
