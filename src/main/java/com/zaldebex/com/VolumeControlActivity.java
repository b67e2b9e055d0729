/*
 * Lets the user set microphone gain, call speaker volume and speaker boost, keeping each control
 * in step with where its value is stored. The microphone seekbar feeds AudioController a gain
 * percentage from 0 to 400 and swaps the microphone icon at 0. The speaker seekbar writes straight
 * to AudioManager's voice call stream, and the checkbox toggles boost. onResume and the volume key
 * handlers read current values back into the controls, while the Default button resets them and
 * relies on each control's listener to push the new value on.
 */
package com.zaldebex.com;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import shared.Media.AudioController;
import shared.Media.DeviceDefault;
import shared.Media.DeviceSpecific;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.PermissionControl;

public class VolumeControlActivity extends MobileApplicationActivity {

	private SeekBar mMicrophoneVolumeSeekbar;
	private SeekBar mSpeakerVolumeSeekbar;
	private CheckBox chbBoostSpeakerVolume;
	private Button ButtonDefault;
	private ImageView ivMicrophone;
	private AudioManager cAudioManager;
	
	/**
	 * Gain bounds in percent: 0 is muted and 400 is the top of the bar. When dragging stops, a
	 * value at or below 60 or at or above 350 raises a warning toast.
	 */
	final int MutedMicrophoneVolumeValue = 0;
	final int MaximumMicrophoneVolumeValue = 400;
	final int WarningLowVolumeValue = 60;
	final int WarningHighVolumeValue = 350;
	
	/**
	 * Records whether the mute drawable is showing, so repeated zero readings do not set it again.
	 */
	boolean MutedImageMicShown = false;
	
	@Override
	protected void onSetupReceivers( BroadcastSubscription broadcastSubscription ) {
	}

	@Override
	protected void saveVisibleState( Bundle savedInstanceState ) {
	}
	
	@Override
	protected void restoreVisibleState( Bundle savedInstanceState ) {
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Inflate the layout file and make it visible
		LayoutInflater Inflater = LayoutInflater.from(getParent());
    	View viewToLoad = Inflater.inflate( R.layout.layout_volume_control, null );
    	setContentView( viewToLoad );

    	cAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	
    	ivMicrophone = (ImageView) findViewById(R.id.imageviewMicrophone);
    	
    	ButtonDefault = (Button) findViewById(R.id.Btn_MicrophoneVolumeDefault);
    	// The listener uses fields that are assigned further down, but clicks can only arrive
    	// after onCreate has set them. setProgress and setChecked call their listeners when the
    	// value changes, and those listeners apply the defaults.
    	ButtonDefault.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mMicrophoneVolumeSeekbar.setProgress(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(false));
				chbBoostSpeakerVolume.setChecked(DeviceSpecific.Instance().getEnableBoostSpeakerVolume(false));
				
				mSpeakerVolumeSeekbar.setProgress(DeviceDefault.Instance().getDefaultAppVolumeMusic());
				mSpeakerVolumeSeekbar.setProgress(DeviceDefault.Instance().getDefaultAppVolumeCall());
				
			}
    	});
    	
    	// Setup event handler for Microphone Volume Seekbar
    	mMicrophoneVolumeSeekbar = (SeekBar) findViewById(R.id.MicrophoneVolumeSeekbar);
    	mMicrophoneVolumeSeekbar.setMax(MaximumMicrophoneVolumeValue);
    	// The stored gain is set before the listener is attached, so opening the screen does not
    	// write it back.
    	mMicrophoneVolumeSeekbar.setProgress(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true));
    	mMicrophoneVolumeSeekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) {
					toastWarings();
			}

			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Runs for user drags and for programmatic setProgress alike, because arg2 is not
				// checked.
				AudioController.Instance().setWantedMicrophoneGainPercentage(arg1);	
				updateImageViewMicrophone(arg1==MutedMicrophoneVolumeValue);
			}
    	});

    	// Set Speaker Volume System seekbar change handler and default progress level
    	mSpeakerVolumeSeekbar = (SeekBar) findViewById(R.id.SpeakerVolumeSeekbar);
		// The bar spans 0 to the stream's own maximum, so each progress step maps onto one voice
		// call volume step.
		int maxSpeakerVolume = cAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		mSpeakerVolumeSeekbar.setMax( maxSpeakerVolume );
		mSpeakerVolumeSeekbar.setProgress( cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) );
		mSpeakerVolumeSeekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) {
				
			}

			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// A flags value of 0 changes the volume without showing the system volume panel.
				cAudioManager.setStreamVolume( AudioManager.STREAM_VOICE_CALL, arg1, 0 );
			}
    	});

    	// Setup event handler for checkbox
    	chbBoostSpeakerVolume = (CheckBox) findViewById(R.id.CheckBox_BoostSpeakerVolume);
    	chbBoostSpeakerVolume.setChecked(DeviceSpecific.Instance().getEnableBoostSpeakerVolume(true));
    	chbBoostSpeakerVolume.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AudioController.Instance().setboostSpeakerVolume( isChecked );
			}	
    	});
	}
	
	@Override
	protected void onResume() {
		// Values may have changed while the screen was hidden, so both bars are refreshed here.
		super.onResume();

		// set the Speaker volume progress
		mSpeakerVolumeSeekbar.setProgress(cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		
		// set the Microphone volume progress
		mMicrophoneVolumeSeekbar.setProgress(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true));
		// setProgress calls the listener only when the value changes, so the icon is updated
		// directly for the case where the gain is unchanged.
		updateImageViewMicrophone(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true)==MutedMicrophoneVolumeValue);
		
		// Show the volume control title in the title bar when permitted
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext)) {
			getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.LayoutSettings_ButtonVolumeControl));
		}
	}
	
	@Override
	public boolean onVolumeUp() {
		// AudioController changes the volume first, then the bar is read back from the stream so
		// it shows the new level. The controller's return value is passed through.
		boolean response = AudioController.Instance().onVolumeUp(this, false);
		mSpeakerVolumeSeekbar.setProgress( cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) );
		return response;
	}
	
	@Override
	public boolean onVolumeDown() {
		boolean response = AudioController.Instance().onVolumeDown(this, false);
		mSpeakerVolumeSeekbar.setProgress( cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) );
		return response;
	}

	/**
	 * The mute drawable is set only when it is not already showing, while the normal drawable is
	 * set on every unmuted call.
	 */
	private void updateImageViewMicrophone(boolean muted){
		if(muted){
			if(!MutedImageMicShown){
				ivMicrophone.setBackgroundResource(R.drawable.microphone_mute);
				MutedImageMicShown = true;
			}
		}else{
			ivMicrophone.setBackgroundResource(R.drawable.microphone);	
			MutedImageMicShown = false;
		}	
	}
	
	/*****
	 * method called when the user stops dragging the microphone volume seekbar.
	 * 
	 * - displays toasts warning messages for certain volumes. 
	 * 
	 */
	private void toastWarings() {
		// Checks run in order, so 0 gives only the muted toast. For example, 45 shows the low
		// warning, 360 shows the high one, and 200 shows none.
		int CurentVolume = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
		if(CurentVolume == MutedMicrophoneVolumeValue) {
			getApp().mUserControl.PopupToast(getResources().getString(R.string.VolumeControlActivity_ToastMuted),3000);
		} else if(CurentVolume <= WarningLowVolumeValue) {
			getApp().mUserControl.PopupToast(getResources().getString(R.string.VolumeControlActivity_ToastLowVolume),3000);
		} else if(CurentVolume >= WarningHighVolumeValue) {
			getApp().mUserControl.PopupToast(getResources().getString(R.string.VolumeControlActivity_ToastHighVolume),3000);
		}	
	}
}
