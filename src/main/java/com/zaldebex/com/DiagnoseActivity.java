/*
 * Runs a diagnostic test, shows its progress and offers to mail a report when it fails. onCreate
 * hides both buttons and opens a progress dialog, and TEST_CHANGED broadcasts then drive the
 * screen: in-step updates refresh the text, success shows only OK, and failure shows the result
 * text with only the send button. Both outcomes cancel the progress dialog, whose cancel handler
 * also cancels any pending buy-credit request under the shared lock. The mail body joins the
 * failure info with user, client-server and device default settings and recent events, and onPause
 * cancels the test.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import shared.Media.DeviceDefault;
import shared.Media.DeviceSpecific;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TestControl;
import shared.MobileVoip.UserControl;

public class DiagnoseActivity extends MobileApplicationActivity
{
	private TextView textViewDiagnose;
	private Button buttonSendEmail;
	private Button buttonOk;
	/**
	 * Progress dialog shown while the test runs; set back to null on cancel, so
	 * showBuyCreditProgress can create a new one.
	 */
	private ProgressDialog progressBarBuyCredit;


	/**
	 * Writes each entry of the phone-specific settings map as one indented line, so key "x" with
	 * value 5 becomes "  - x : 5".
	 */
	private String GetAllSettingsPhoneSpecific()
	{
		Map<String, ?> list = this.getRunningApp().mConfigurationControl.GetAllSettingsPhoneSpecific();
		
		String OutString = "\n" + "CLIENT SERVER SETTINGS" + "\n\n";
		
		for (Map.Entry<String, ?> entry : list.entrySet()) 
		{
		    String key = entry.getKey();
		    Object value = entry.getValue();
		    OutString += "  - "+key + " : " + value.toString() + "\n";
		}
		
		return OutString;
	}

	/**
	 * Boolean device defaults are printed as 1 or 0, other values in their string form; proximity
	 * inversion is looked up by the sensor name from the configuration.
	 */
	private String GetPhoneDefaultSpecific()
	{
		String OutString = "\n" + "PHONE DEFAULT SETTINGS" + "\n\n";
		
		String ProximitySensorName = this.getRunningApp().mConfigurationControl.IConfigurationStorageGetDeviceInfoProximitySensorName();
		
		OutString += "  - UseSpecialSamsungAudioMangerFix : " + ( (DeviceDefault.useSpecialSamsungAudioManagerFix())?"1":"0") + "\n";
		OutString += "  - OverruleVolumeControl : " + ((DeviceDefault.Instance().OverruleVolumeControl())?"1":"0") + "\n";
		OutString += "  - BoostSpeakerVolume : " + ((DeviceDefault.Instance().getEnableBoostSpeakerVolume())?"1":"0") + "\n";
		OutString += "  - AudioManagerForRinging : " + DeviceDefault.Instance().getAudioManagerForRinging() + "\n";
		OutString += "  - 16kHzMicrophone : " + ((DeviceDefault.Instance().androidEnable16kHzMicrophone())?"1":"0") + "\n";
		OutString += "  - MicrophoneGainPercentage : " + DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true) + "\n";
		OutString += "  - PreferredAudioMethod : " + DeviceDefault.Instance().getPreferredAudioMethod() + "\n";
		
		OutString += "  - InvertProximitySensorValues : " + DeviceDefault.Instance().invertProximitySensorValues(ProximitySensorName) + "\n";
		OutString += "  - AudioManagerForSpeakerPhone : " + DeviceDefault.Instance().getAudioManagerForSpeakerPhone(true) + "\n";
		OutString += "  - RequestAudioFocus : " + DeviceDefault.Instance().getDefaultAppRequestAudioFocus() + "\n";
		OutString += "  - AudioManagerForCall : " + DeviceDefault.Instance().getAudioManagerForCall() + "\n";

		return OutString;
	}

	private String GetAllSettingsPhoneUserOverride()
	{
		Map<String, ?> list = this.getRunningApp().mConfigurationControl.GetAllSettingsPhoneUserOverride();
		
		String OutString = "\n" + "USER SETTINGS" + "\n\n";
		
		for (Map.Entry<String, ?> entry : list.entrySet()) 
		{
		    String key = entry.getKey();
		    Object value = entry.getValue();
		    OutString += "  - "+key + " : " + value.toString() + "\n";
		}
		
		return OutString;
	}

	/**
	 * Asks EventDbs for 70 events, matching the heading; a null list leaves only the heading.
	 */
	private String getEvents()
	{
		ArrayList<EventDbs.Event> events = EventDbs.instance.GetEvents(70);
		
		StringBuilder sb = new StringBuilder();

		sb.append("\n" + "LAST 70 EVENTS:" + "\n\n");
		if (events != null)
		{
			for (EventDbs.Event e : events)
			{
				sb.append(e.Info+"\n");
			}
		}
		return sb.toString();
	}

	// EVENT HANDLERS

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_diagnose);

		this.textViewDiagnose = (TextView)findViewById(R.id.LayoutDiagnoseTextViewDiagnose); 
		this.textViewDiagnose.setText("");
		this.textViewDiagnose.setMovementMethod(new ScrollingMovementMethod());
		this.buttonSendEmail = (Button)findViewById(R.id.LayoutDiagnoseButtonSendDiagnose); 
		this.buttonSendEmail.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				// Recipient, subject and the opening of the body come from the failure info; the
				// settings sections and the event list follow in that order.
				TestControl.FailedInfo info = getApp().mTestControl.getFailedInfo();

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				emailIntent.setType("plain/text");   
		
				// Each section's "\n" is replaced with the platform line separator before the
				// parts are joined.
				String from = info.mReportDataBody.replace("\n", System.getProperty("line.separator"));
		
				String userSettings =  GetAllSettingsPhoneUserOverride().replace("\n", System.getProperty("line.separator"));

				String specialSettings = GetAllSettingsPhoneSpecific().replace("\n", System.getProperty("line.separator"));
				String deviceSettings = GetPhoneDefaultSpecific().replace("\n", System.getProperty("line.separator"));
		
				String events = getEvents().replace("\n", System.getProperty("line.separator"));
		
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,            
						new String[]{info.mEmailAddress});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,          
						info.mReportDataSubject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						from+userSettings+specialSettings+deviceSettings+events);
		
				// When no app can handle the send, a toast is shown instead; the screen finishes
				// in both cases.
				try
				{
				  startActivity(Intent.createChooser(emailIntent, 
						  getResources().getString(R.string.DiagnoseActivity_TextSendMail)));
				}
				catch (ActivityNotFoundException ex)
				{
				  	Toast.makeText(DiagnoseActivity.this, 
				  					R.string.DiagnoseActivity_NoMailClient, 
				  					8000).show();
				}		
				finish();
			}
		});
		this.buttonOk = (Button)findViewById(R.id.LayoutDiagnoseButtonOk); 
    	this.buttonOk.setOnClickListener(new View.OnClickListener() 
    	{
            public void onClick(View view) 
            {
	    		finish();
            }
    	});
    	
    	// Both buttons stay hidden until a test state broadcast reveals one of them.
    	setButtons( false, false);
    	showBuyCreditProgress(getResources().getString(R.string.DiagnoseActivity_LoadingTitle), getResources().getString(R.string.Global_DialogTextPleaseWait)); 
	}

	private void showBuyCreditProgress(String title, String message)
	{		
		// Only one dialog exists at a time; it is shown on the parent activity and can be
		// cancelled by the user, which runs the listener below.
		if(this.progressBarBuyCredit == null)
		{
			this.progressBarBuyCredit = ProgressDialog.show(this.getParent(), 
	                title, 
	                message, 
	                true, 
	                true,
	                new DialogInterface.OnCancelListener()
					{
			            public void onCancel(DialogInterface dialog)
			            {
			            	// The shared lock is held while the field is cleared and any open
			            	// buy-credit request is cancelled; the finally block releases it even
			            	// if that throws.
			            	CLock.getInstance().myLock();
							try
							{
			            		progressBarBuyCredit = null;
				
			            		UserControl.BuyCreditRequest request = getApp().mUserControl.GetBuyCredit();
								if(request != null && !request.IsCancelled())
								{
									request.Cancel();
								}
							}
							finally
							{
								CLock.getInstance().myUnlock();
							}
			            }
					}
				);
		}
	}	

	@Override
	protected void onResume() 
	{
	    super.onResume();

	    if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
	    	this.getApp().mTabControl.SetTitleBarTitle(this.getResources().getString(R.string.TitleBar_TitleText_Diagnose) );
	}

	@Override
	protected void onPause() 
	{
	    super.onPause();
	    	    
	    // Leaving the screen cancels the running test.
	    this.getApp().mTestControl.Cancel();
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription PBroadcastReceivers) 
	{
		// Mobile values
		PBroadcastReceivers.Add("com.zaldebex.com.BroadCastId.TEST_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver(){public void receive(Intent intent) 
			{
				// -1 marks a missing state extra; such broadcasts are ignored.
				int iCurrentTestState = intent.getIntExtra("com.zaldebex.com.Value.TEST_STATE", -1);

				if(iCurrentTestState != -1)
				{
					TestControl.ETestState testState = TestControl.ETestState.parse(iCurrentTestState);
					
					switch( testState )
					{
						// Success hides the send button and shows only OK.
						case finished_success:
							buttonSendEmail.setVisibility(View.GONE);
							setButtons( true, false);
							
							// Test has finished. Auto close the buy credit progress dialogue
							if (progressBarBuyCredit != null)
								progressBarBuyCredit.cancel();	
							break;
							
						case inStep:
							textViewDiagnose.setText(getApp().mTestControl.getTestInfo());
							break;
							
						// Failure appends the result text to the test info and shows only the send
						// button.
						case finished_failed:
							textViewDiagnose.setText(getApp().mTestControl.getTestInfo() + "\n\n" + getResources().getString(R.string.DiagnoseActivity_ResultText));
							buttonSendEmail.setVisibility(View.VISIBLE);
							setButtons( false, true);
							// Test has finished. Auto close the buy credit progress dialogue
							if (progressBarBuyCredit != null)
								progressBarBuyCredit.cancel();	
							break;
							
						default:
							// Ignore all other test states  

					}
				}
		}});
	}

	@Override
	protected void saveVisibleState(Bundle outState)
	{
		// Button visibility is stored under the localized button captions as keys, so
		// restoreVisibleState must read the same resource strings.
		outState.putBoolean(getResources().getString(R.string.Global_ButtonTextOk), getButtonOk() ); 
		outState.putBoolean(getResources().getString(R.string.DiagnoseActivity_ButtonTextSendMail), getButtonSendEmail() );
	}

	@Override
	protected void restoreVisibleState(Bundle outState)
	{
		setButtons(	outState.getBoolean(getResources().getString(R.string.Global_ButtonTextOk)), 
					outState.getBoolean(getResources().getString(R.string.DiagnoseActivity_ButtonTextSendMail)) );
	}

	/**
	 * true makes a button visible, false removes it from the layout with GONE.
	 */
	void setButtons( boolean buttonOkState, boolean buttonSendEmailState )
	{
		buttonSendEmail.setVisibility((buttonSendEmailState)?View.VISIBLE:View.GONE);
		buttonOk.setVisibility((!buttonOkState)?View.GONE:View.VISIBLE);
	}

	boolean getButtonOk()
	{
		return buttonOk.getVisibility() == View.VISIBLE;
	}
	
	boolean getButtonSendEmail()
	{
		return buttonSendEmail.getVisibility() == View.VISIBLE;
	}
	
}
