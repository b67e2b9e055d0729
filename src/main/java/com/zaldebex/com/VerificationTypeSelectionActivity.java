/*
 * Lets the user choose how a phone number gets verified: by text message, by phone call, or by
 * typing a code they already have. The number arrives as the "phonenumber" extra. The text and
 * call choices first ask the application's user control to start the matching request, then every
 * choice opens the code entry screen through the parent tab group with a numeric type id. When
 * that screen returns, a success is passed up with the number under "nr", and a cancel that
 * carries data is passed up unchanged.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

public class VerificationTypeSelectionActivity extends MobileApplicationActivity 
{	
	RelativeLayout relLayoutVerificationTypeSelectionText;
	RelativeLayout relLayoutVerificationTypeSelectionPhonecall;
	RelativeLayout relLayoutVerificationTypeSelectionHavecode;
	String mPhoneNumber;

	@Override
	protected void onSetupReceivers( BroadcastSubscription broadcastSubscription ) 
	{
	}

    @Override
    protected void saveVisibleState( Bundle savedInstanceState ) 
    {
    }

    @Override
    protected void restoreVisibleState( Bundle savedInstanceState ) 
    {
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        LayoutInflater inflater = LayoutInflater.from( getParent() );
    	View viewToLoad = inflater.inflate( R.layout.layout_verification_type_selection, null );
    	
    	setContentView( viewToLoad );
    	
    	mPhoneNumber = getIntent().getStringExtra( "phonenumber" );
    	
    	relLayoutVerificationTypeSelectionText = (RelativeLayout) findViewById(R.id.RelLayoutVerificationTypeSelectionText);
		relLayoutVerificationTypeSelectionText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phoneNumber = getIntent().getStringExtra("phonenumber");
				if(phoneNumber != null){
					// The request runs while CLock is held. The unlock sits in finally, so an
					// exception from StartSmsRequest still releases the lock before it propagates;
					// the code screen opens only if the request returned normally.
					CLock.getInstance().myLock();
					try
					{
						getApp().mUserControl.StartSmsRequest(phoneNumber);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
					startEnterVerificationCodeActivity(phoneNumber, UserControl.VerificationRequest.Type.Text.getId());
				}
			}
		});
		
		relLayoutVerificationTypeSelectionPhonecall = (RelativeLayout) findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
		relLayoutVerificationTypeSelectionPhonecall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phoneNumber = getIntent().getStringExtra("phonenumber");
				if(phoneNumber != null){
					CLock.getInstance().myLock();
					try
					{
						getApp().mUserControl.StartNarratorRequest(phoneNumber);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
					startEnterVerificationCodeActivity(phoneNumber, UserControl.VerificationRequest.Type.PhoneCall.getId());
				}
			}
		});
		
		relLayoutVerificationTypeSelectionHavecode = (RelativeLayout) findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
		relLayoutVerificationTypeSelectionHavecode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No request is started here because the user already has a code, so the entry
				// screen opens straight away with the Validate type.
				String phoneNumber = getIntent().getStringExtra("phonenumber");
				if(phoneNumber != null){
					startEnterVerificationCodeActivity(phoneNumber, UserControl.VerificationRequest.Type.Validate.getId());
				}
			}
		});
    }
    
    /**
     * Hands the number and the verification type id to EnterVerificationCodeActivity, started as a
     * named child of the tab group that hosts this screen.
     */
    private void startEnterVerificationCodeActivity(String phoneNumber, int type){
    	final Intent nextIntent = new Intent( getParent(), EnterVerificationCodeActivity.class );
    	nextIntent.putExtra("phonenumber", phoneNumber);
    	nextIntent.putExtra("type", type);
	    ((TabGroupActivity)getParent()).startChildActivityForResult( "EnterVerificationCodeActivity", nextIntent, -1 );
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent i )
    {
    	// Success returns the number saved in onCreate under the "nr" key and closes this screen.
    	if( resultCode == Activity.RESULT_OK )
    	{
            final Intent outputIntent = new Intent();
            outputIntent.putExtra( "nr", mPhoneNumber );
            setResult( RESULT_OK, outputIntent );
            finish();
    	}
    	
    	// A cancel is forwarded with the child's own data. A cancel with no data, or any other
    	// result code, leaves this screen open so the user can choose again.
    	if( resultCode == Activity.RESULT_CANCELED && i != null )
    	{
    		setResult( RESULT_CANCELED, i );
    		finish();
    	}
    }
}
