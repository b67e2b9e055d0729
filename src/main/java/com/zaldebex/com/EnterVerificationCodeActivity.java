/*
 * Screen where the user enters a verification code for the phone number given in the launching
 * intent. onCreate builds the view and wires three actions to UserControl under CLock: resending
 * an SMS, redialing a narrator call, and submitting the code. The intent's type picks which texts
 * and buttons are shown. Outcomes arrive through broadcasts that call update(), which reads the
 * last verification and validation requests and closes the screen with a result code.
 * staleValidationRequest holds the validation request already present on entry, so an old finished
 * result does not close the screen.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.UserControl;

public class EnterVerificationCodeActivity extends MobileApplicationActivity 
{
	private EditText mInputVerifyCode;
	private TextView mTextViewExtraInfo;
	private TextView mTextViewTopInfo;
	private Button mButtonResend;
	private Button mButtonRedial;
	private String phoneNumber;
	private Button mButtonSubmitVerifyCode;
	/**
	 * Created lazily by showProgress and set back to null by clearProgress, so the next
	 * showProgress builds a new dialog.
	 */
	ProgressDialog progressBarWait;	
	private CountDownTimer mCountDownTimer;
	/**
	 * Holds the validation request seen when the screen opened for call or existing-code types;
	 * update ignores that object until SubmitCode clears this field.
	 */
	private UserControl.VerificationRequest staleValidationRequest;
	private UserControl.VerificationRequest.Type verificationType;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The parent activity is the inflater context, as it is for the progress dialog in
		// showProgress.
		LayoutInflater inflater = LayoutInflater.from(this.getParent());
		View viewToLoad = inflater.inflate(R.layout.layout_enter_verification_code, null);
		this.setContentView(viewToLoad);		

		// Must run before the type-dependent setup at the end of onCreate, which reads
		// verificationType.
		GetIntentValues();
		staleValidationRequest = null;
		
		// Get text view
		mTextViewExtraInfo = (TextView)findViewById(R.id.TextView_ExtraInfo);
		mTextViewTopInfo = (TextView)findViewById(R.id.TextView_TopInfo);		
		
		// Configure the resend button
		mButtonResend = (Button)findViewById(R.id.Button_Resend);
		mButtonResend.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				CLock.getInstance().myLock();

				try
				{
					// Sends a new SMS request; the resend button stays disabled until the timer's
					// onFinish re-enables it 20 seconds later.
					getApp().mUserControl.StartSmsRequest(phoneNumber);
					// Disable resend button.
					mButtonResend.setEnabled(false);
					// Show progress and start timer.
					showProgress();
					StartDialogSMSTimer();
				}
				finally
				{
					CLock.getInstance().myUnlock();										
				}				
			}
		});
		
		// Configure the redial button
		mButtonRedial =(Button)findViewById(R.id.Button_Redial);
		mButtonRedial.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Request to start narrator.
				CLock.getInstance().myLock();
				try
				{
					// No progress dialog or timer here, so redial can be pressed again at once.
					getApp().mUserControl.StartNarratorRequest(phoneNumber);
				}
				finally
				{
					CLock.getInstance().myUnlock();										
				}
			}
		});
		
		// Enter verify code edit box.
		mInputVerifyCode = (EditText)findViewById(R.id.Input_VerifyCode);
		mInputVerifyCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Gaining focus shows the soft keyboard and losing focus hides it.
				if (hasFocus) 
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mInputVerifyCode, InputMethodManager.SHOW_IMPLICIT);
				}
				else
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mInputVerifyCode.getWindowToken(), 0);
				}
			}
		});

		mInputVerifyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Any editor action submits; returning false lets the default handling of that
				// action run too.
				SubmitCode();
				return false;
			}
		});
		
		// Submit verify code button.
		mButtonSubmitVerifyCode = (Button)findViewById(R.id.Button_SubmitVerifyCode);
		mButtonSubmitVerifyCode.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				SubmitCode();
			}
		});				
		
		// When parse yields null, none of the branches run and the layout's own texts and button
		// visibility stay as they are.
		if(verificationType != null)
		{
			if (verificationType == UserControl.VerificationRequest.Type.Text)
			{
				mTextViewTopInfo.setText(getResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
				mButtonResend.setVisibility(View.VISIBLE);
				mTextViewExtraInfo.setVisibility(View.VISIBLE);
				// The initial text shows 20 to match the 20000 ms timer started just below.
				mTextViewExtraInfo.setText(String.format(getResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), 20));
				mButtonResend.setEnabled(false);
				showProgress();
				StartDialogSMSTimer();
			}
			else if (verificationType == UserControl.VerificationRequest.Type.PhoneCall)
			{
				mTextViewTopInfo.setText(getResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
				mTextViewExtraInfo.setVisibility(View.VISIBLE);
				mTextViewExtraInfo.setText(getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo));
				mButtonRedial.setVisibility(View.VISIBLE);
				
				CLock.getInstance().myLock();
				{
					// Captures the validation request that already exists, so update does not
					// treat an old finished result as the answer to this screen.
					staleValidationRequest = MobileApplication.instance.mUserControl.GetLastValidationRequest();
				}
				CLock.getInstance().myUnlock();	
			}
			else
			{
				// Covers any non-null type other than Text and PhoneCall.
				mTextViewTopInfo.setText(getResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));
				
				CLock.getInstance().myLock();
				{
					staleValidationRequest = MobileApplication.instance.mUserControl.GetLastValidationRequest();
				}
				CLock.getInstance().myUnlock();	
			}
		}
	}

	private void SubmitCode()
	{
		// An empty code or a missing phone number shows a 4000 ms toast and returns focus to the
		// input instead of sending a request.
		if (mInputVerifyCode.getText().toString().length() == 0 || phoneNumber == null)
		{
			getApp().mUserControl.PopupToast(getResources().getString(R.string.EnterVerificationCodeActivity_MissingFields), 4000);
			mInputVerifyCode.requestFocus();
		}
		else
		{
			// hide keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputVerifyCode.getWindowToken(), 0);

			CLock.getInstance().myLock();

			try
			{
				// With the stale reference cleared, update acts on whichever validation request is
				// last once it finishes.
				staleValidationRequest = null;
				getApp().mUserControl.StartValidateRequest(phoneNumber, mInputVerifyCode.getText().toString());
			}
			finally
			{
				CLock.getInstance().myUnlock();										
			}
		}
	}
	
	private void StartDialogSMSTimer()
	{
		// Runs 20000 ms with a 1000 ms tick; onTick shows the whole seconds left, so 14500 ms
		// remaining displays 14.
		mCountDownTimer = new CountDownTimer(20000L, 1000)
		{
			@Override
			public void onFinish()
			{
				CLock.getInstance().myLock();

				try
				{
					// Any exception here is swallowed, so the lock is still released and the
					// progress dialog still cleared.
					mCountDownTimer.cancel();
					mButtonResend.setEnabled(true);
					mTextViewExtraInfo.setText(String.format(getResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo),0));
				}catch (Throwable e0){}
				finally
				{
					CLock.getInstance().myUnlock();										
				}
				
				clearProgress();
			}

			@Override
			public void onTick(long millisUntilFinished)
			{
				mTextViewExtraInfo.setText(String.format(getResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo),millisUntilFinished / 1000));
			}
		};

		mCountDownTimer.start();
	}
	
	private void GetIntentValues()
	{
		phoneNumber = getIntent().getStringExtra("phonenumber");
		// Yields -1 when the extra is absent, and that value is what parse receives.
		int intType = getIntent().getIntExtra("type", -1);
		verificationType = UserControl.VerificationRequest.Type.parse(intType);
	}
	
	private void update()
	{
		CLock.getInstance().myLock();

		try
		{
			UserControl.VerificationRequest myVerificationRequest = getApp().mUserControl.GetLastVerificationRequest();
			UserControl.VerificationRequest myValidateRequest = getApp().mUserControl.GetLastValidationRequest();			
			
			// Requires a finished request that is not the exact object captured at startup; the
			// comparison is by reference.
			if(myValidateRequest != null && 
					(staleValidationRequest == null || staleValidationRequest != myValidateRequest) && //and not caught on startup
					myValidateRequest.isFinished()) 
			{
				clearProgress();

				if(myValidateRequest.isSuccess()) 
				{
					final Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
				else if (myValidateRequest.getResultCode() == UserControl.VerificationRequest.ResultCode.rcValidateInvalidCode)
				{
					// An invalid code keeps the screen open and shows a 7000 ms toast so the user
					// can try again.
					getApp().mUserControl.PopupToast(getResources().getString(R.string.PhoneNumbersActivity_Errorcode_rcValidateInvalidCode), 7000);
				}
				else //Optionally inform user about the error.
				{
					final Intent intent = new Intent();
					// Any other failure closes the screen with RESULT_CANCELED and passes the
					// result code id back to the caller.
					intent.putExtra("resultcodeid", myValidateRequest.getResultCode().getId());
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}	

			// Only a failed verification request closes the screen here; a successful one is left
			// for the user to enter the code.
			if(myVerificationRequest != null && myVerificationRequest.isFinished() && 
					!myVerificationRequest.isSuccess()) //Optionally inform user about the error.
			{
				final Intent intent = new Intent();
				intent.putExtra("resultcodeid", myVerificationRequest.getResultCode().getId());
				setResult(RESULT_CANCELED, intent);
				finish();
			}

		}
		finally
		{
			CLock.getInstance().myUnlock();										
		}
	}
	
    private void showProgress()
    {
		if (progressBarWait == null)
		{
			// Indeterminate and cancelable; the message is formatted with the phone number.
			progressBarWait = ProgressDialog.show(this.getParent(), 
              			  getResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle),
              			  String.format(getResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), phoneNumber),
              			  true,
              			  true);
		}

		// A dialog that exists but was hidden is shown again rather than rebuilt.
		if (!progressBarWait.isShowing())
		{
			progressBarWait.show();
		}    	
    }     
   
    private void clearProgress()
    {
    	if (progressBarWait != null)
    	{	
    		if (progressBarWait.isShowing())
    			progressBarWait.dismiss();
    		
    		// Dropping the reference makes the next showProgress create a fresh dialog.
    		progressBarWait = null; 
    	}
    }      
    
    @Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		// Refresh on verification and validation request updates
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.VERIFICATION_REQUEST_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() 
		{
			@Override
			public void receive(Intent intent) {
				update();
			}
		});
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.VALIDATION_REQUEST_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() 
		{
			@Override
			public void receive(Intent intent) {
				update();
			}
		});
	}    

	@Override
	protected void onResume() 
	{
		super.onResume();

		// Intent values are re-read on each resume, and update picks up results that finished
		// while the screen was paused.
		GetIntentValues();
		
		update();
	}

	@Override
	protected void onPause() {
    	super.onPause();
    	// The dialog is dismissed whenever the screen leaves the foreground; only a later
    	// showProgress brings it back.
    	clearProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		CLock.getInstance().myLock();

		try
		{
			// mCountDownTimer is null when no timer was ever started, as with the call types, and
			// the catch covers that case.
			mCountDownTimer.cancel();
		}catch (Throwable e0){}
		finally
		{
			CLock.getInstance().myUnlock();										
		}		
	}

	@Override
	protected void saveVisibleState(Bundle bundle) {
		// No Visible Entries
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
		// No Visible Entries
	}
}
