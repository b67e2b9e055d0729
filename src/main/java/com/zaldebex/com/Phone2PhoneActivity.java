/*
 * Screen for a phone-to-phone call between an A number and a B number, which onCreate reads from
 * intent extras and passes to StartPhone2PhoneCall. The display is filled by
 * updatePhone2PhoneState, which pulls CallInformation from the communication control and shows,
 * for each side, the number, a state label, a connected-time string and, when a charge is present,
 * tariff and setup charge. That refresh runs on every resume and on the UPDATE and END broadcasts,
 * and finishes the activity once the control returns no information. The disconnect button and the
 * back key end the call through the same control.
 */
package com.zaldebex.com;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class Phone2PhoneActivity extends MobileApplicationActivity {
	private ImageButton buttonEndCall;

	private TextView textviewPhoneNumberA;
	private TextView textviewCallStateA;
	private TextView textviewDurationA;
	private TextView textviewChargeA;
	private TextView textviewSetupA;
	private TextView textviewPhoneNumberB;
	private TextView textviewCallStateB;
	private TextView textviewDurationB;
	private TextView textviewChargeB;
	private TextView textviewSetupB;
	private TextView textViewBSide;

	// Used to post the finishing of the activity instead of finishing it
	// directly.
    private Handler mFinishHandler = new Handler();
    
    // The actual runnable code to run to finish the activity.
    private Runnable FinishRunnable = new Runnable() {
            @Override
            public void run() {
            	finish();
            }
    };	
	
	/**
	 * Shared buffer reused by getDurationDescription; it is cleared at the start of each use, so
	 * its contents are only valid until the next call.
	 */
	private StringBuilder m_cStrBuild = new StringBuilder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phone2phone);

		// disconnect button
		buttonEndCall = (ImageButton) findViewById(R.id.imagebuttondisconnectPh2Ph);
		buttonEndCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The call is ended first and the screen closed directly, without waiting for an
				// END broadcast.
				getApp().mCommunicationControl.EndPhone2PhoneCall();
				
				finish();
			}
		});

		// b side info
		textViewBSide = (TextView) findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);
		
		// a side info
		textviewPhoneNumberA = (TextView) findViewById(R.id.textviewtelephonenumberPh2PhA);
		textviewCallStateA = (TextView) findViewById(R.id.textviewcallstatePh2PhA);
		textviewDurationA = (TextView) findViewById(R.id.textviewdurationPh2PhA);
		textviewChargeA = (TextView) findViewById(R.id.textviewCallingChargePh2PhA);
		// Charge and setup views start hidden on both sides and are shown only once
		// updatePhone2PhoneState finds a Charge for that side.
		textviewChargeA.setVisibility(View.GONE);
		textviewSetupA = (TextView) findViewById(R.id.textviewCallingSetupPh2PhA);
		textviewSetupA.setVisibility(View.GONE);
		
		// b side, if appropriate
		textviewPhoneNumberB = (TextView) findViewById(R.id.textviewtelephonenumberPh2PhB);
		textviewCallStateB = (TextView) findViewById(R.id.textviewcallstatePh2PhB);
		textviewDurationB = (TextView) findViewById(R.id.textviewdurationPh2PhB);
		textviewChargeB = (TextView) findViewById(R.id.textviewCallingChargePh2PhB);
		textviewChargeB.setVisibility(View.GONE);
		textviewSetupB = (TextView) findViewById(R.id.textviewCallingSetupPh2PhB);
		textviewSetupB.setVisibility(View.GONE);
		
		// start
		getApp().mCommunicationControl.StartPhone2PhoneCall(
				getIntent().getStringExtra("com.zaldebex.com.Phone2Phone.ANR"),
				getIntent().getStringExtra("com.zaldebex.com.Phone2Phone.BNR"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // Each resume re-reads the call information, which also closes the screen if no call
        // remains.
        updatePhone2PhoneState ();
	}

	private void updatePhone2PhoneState() {
		// get the call state
		Debug.Trace(this, "GetPhone2PhoneInformation");
		// A null result means no phone-to-phone call is known, and is the signal to close this
		// screen.
		IPhone2PhoneControl.CallInformation callInformation = getApp().mCommunicationControl.GetPhone2PhoneInformation();
		Debug.Trace(this, "callInformation=%s", callInformation);

		// end execution of activity
		if (callInformation == null)
		{
			Finish ();
		}
		else
		{
			// update screen
			textViewBSide.setText(callInformation.BSideInfo.Nr);
			
			textviewPhoneNumberA.setText(callInformation.ASideInfo.Nr);
			textviewCallStateA.setText(getStateDescription(callInformation.ASideInfo.State));
			textviewDurationA.setText(getDurationDescription(callInformation.ASideInfo.ConnectedSecs));
			// Without a Charge both cost views of side A are hidden; otherwise the tariff with its
			// interval and the setup charge are formatted by the communication control and shown.
			if (callInformation.ASideInfo.Charge == null)
			{
				textviewChargeA.setVisibility(View.GONE);
				textviewSetupA.setVisibility(View.GONE);
			}
			else
			{
				textviewChargeA.setText(getApp().mCommunicationControl.FormatCharge (callInformation.ASideInfo.Charge.Tariff, callInformation.ASideInfo.Charge.Interval));
				textviewSetupA.setText(getApp().mCommunicationControl.FormatSetupCharge (callInformation.ASideInfo.Charge.SetupCharge));
				textviewChargeA.setVisibility(View.VISIBLE);
				textviewSetupA.setVisibility(View.VISIBLE);
			}
			
			textviewPhoneNumberB.setText(callInformation.BSideInfo.Nr);
			textviewCallStateB.setText(getStateDescription(callInformation.BSideInfo.State));
			textviewDurationB.setText(getDurationDescription(callInformation.BSideInfo.ConnectedSecs));
			// Same handling for side B, independent of side A, so one side can show costs while
			// the other does not.
			if (callInformation.BSideInfo.Charge == null)
			{
				textviewChargeB.setVisibility(View.GONE);
				textviewSetupB.setVisibility(View.GONE);
			}
			else
			{
				textviewChargeB.setText(getApp().mCommunicationControl.FormatCharge (callInformation.BSideInfo.Charge.Tariff, callInformation.BSideInfo.Charge.Interval));
				textviewSetupB.setText(getApp().mCommunicationControl.FormatSetupCharge (callInformation.BSideInfo.Charge.SetupCharge));
				textviewChargeB.setVisibility(View.VISIBLE);
				textviewSetupB.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	/**
	 * From Honeycomb on, finishing is posted to the handler with zero delay, so it runs after the
	 * current callback returns instead of inside it; on older versions the activity is finished
	 * immediately.
	 */
	private void Finish ()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
 	       mFinishHandler.postDelayed(FinishRunnable, 0);
        }
        else
        {
        	finish();
        }		
	}
	
	private String getStateDescription(IPhone2PhoneControl.CallInformation.PhoneState phoneState) {
		String stateDescription = "";
		// psIdle yields an empty label, and so does any state not listed, since the default stays
		// "".
		switch (phoneState) {
		case psDialing:
			stateDescription = getResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
			break;
		case psRinging:
			stateDescription = getResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);
			break;
		case psConnected:
			stateDescription = getResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
			break;
		case psIdle:
			stateDescription = "";
			break;
		}

		return stateDescription;
	}

	/**
	 * Zero seconds gives an empty string. Example: 3725 seconds is 3725000 ms, so hours = 1,
	 * minutes = 62 - 60 = 2, seconds = 3725 - 3600 - 120 = 5, giving the label text followed by "
	 * 1:02:05".
	 */
	private String getDurationDescription(int iConnectedSecs) {
		String durationStr;
		if (iConnectedSecs == 0) {
			durationStr = "";
		} else {
			long lElapsedms = 1000 * iConnectedSecs;
			int iHours = (int) lElapsedms / 3600000;
			int iMinutes = (int) lElapsedms / 60000 - iHours * 60;
			int iSeconds = (int) lElapsedms / 1000 - iHours * 3600 - iMinutes * 60;

			m_cStrBuild.setLength(0);
			m_cStrBuild.append(getResources().getString(R.string.Phone2PhoneActivity_DurationDescriptionTime) + " ");
			m_cStrBuild.append(iHours);
			m_cStrBuild.append(':');
			// Minutes and seconds are padded to two digits; hours are not padded.
			if (iMinutes < 10) {
				m_cStrBuild.append('0');
			}
			m_cStrBuild.append(iMinutes);
			m_cStrBuild.append(':');
			if (iSeconds < 10) {
				m_cStrBuild.append('0');
			}
			m_cStrBuild.append(iSeconds);

			durationStr = m_cStrBuild.toString();
		}
		return durationStr;
	}	
	
	@Override
	protected void onSetupReceivers(BroadcastSubscription subscription) {
		// Broadcast names must match those sent by the communication side exactly, or the screen
		// stops updating.
		subscription.Add("com.zaldebex.com.Phone2Phone.UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				updatePhone2PhoneState ();
			}
		});		

		// END gets the same refresh; the activity closes only if the call information then comes
		// back null.
		subscription.Add("com.zaldebex.com.Phone2Phone.END", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// update view if call state is notified
				updatePhone2PhoneState();
			}
		});		
	}	
	
	/**
	 * Nothing is saved or restored, since the whole screen is rebuilt from the call information on
	 * resume.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle) {
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the call and finishes; for every key, back included, false is returned, so the
		// event stays unconsumed and default handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// End phone to phone call
			getApp().mCommunicationControl.EndPhone2PhoneCall();
			
			finish();
		}
		
		return false;
	}
	
	/**
	 * This path ends the call but does not finish the activity itself, and returns false.
	 */
	@Override
	public boolean onBackKeyPressed ()
	{
		// End phone to phone call
		getApp().mCommunicationControl.EndPhone2PhoneCall();
		
		return false;
	}
	
}
