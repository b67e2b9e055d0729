/*
 * Starts the app's tab activity as a new task and then stays behind to watch the VCCB state
 * broadcast. It finishes itself when that state becomes Stopping or Stopped, or when it is resumed
 * a second time. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.zaldebex.com;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;

public class EntryActivity extends Activity {
    
    @Override 
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        
        // When VCCB becomes stopping or stopped, we finish(), so we start with a clean(fresh) VCCB
        IntentFilter iFil = new IntentFilter("com.zaldebex.com.Value.VCCB_STATE");
        registerReceiver(mReceiver, iFil);

        // The target activity class is read from a static field of MobileApplication.
        Intent newActivity = new Intent(this, MobileApplication.mAppTabActivityClass);
        newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newActivity);
    }
    
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent != null && intent.getAction() != null) { 

    			if (intent.getAction().contentEquals("com.zaldebex.com.Value.VCCB_STATE") ) {
    				// Defaults to -1 when the extra is absent; the parsed state is then compared
    				// only against Stopping and Stopped.
    				int s = intent.getIntExtra("com.zaldebex.com.Value.CURRENT_STATE", -1);
    				
        			VoipCommonApplication.EVCCBState vccbState = VoipCommonApplication.EVCCBState.parse(s);   			
        			if (vccbState == VoipCommonApplication.EVCCBState.Stopping || vccbState == VoipCommonApplication.EVCCBState.Stopped) {
        		        Debug.Trace(this, "onReceive - FINISH after VCCBState became stopping or idle");
        		        EntryActivity.this.finish();
        			}
    			}
    		}
    	}
    };
    
    private int mResumed = 0;
    
    /*
     * If we ever get resumed more than once, finish()
     * We only ever want to resume once during our lifetime.
     */
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after creation brings the count to 1 and is allowed; coming back to
		// this activity brings it to 2 and finishes it.
		mResumed++;
		if (mResumed > 1) { 
			Debug.Trace(this, "onResume - FINISH after mResumed > 1");
			finish(); 
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset as the activity is torn down, together with removing the receiver registered in
        // onCreate.
        mResumed = 0;
        unregisterReceiver(mReceiver);
    }
    
}
