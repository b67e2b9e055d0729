package com.zaldebex.com;

import GarleLin.UserAccount.IUserAccount;

import java.security.InvalidParameterException;
import java.util.Date;

/** Common application interface: call control, account information, audio
 * settings and tab control.
 */
public interface VoipCommonApplication {
	/** Feature: start outgoing call */
	public void StartCall(String sPhoneNumber);

	/** Feature: stop call, irrespective of whether it is an outgoing or
	 * incoming call
	 */
	public void StopCall();

	/** Feature: used to send Dual Tone Multi Frequency tones */
	public void SendDTMF(String sPhoneNumber);

	public ECallState GetCurrentCallState();

	public Date GetCallStartTime();

	/** Feature: information about the user account owner */
	public IUserAccount.UserAccountInfo GetCurrentAccountInfo();

	/** Feature: allow user to change the account. */
	public boolean SetChangedUserAccount(String AccountID, String AccountChosenPassword);

	/** Feature: show user balance information */
	public String GetUserBalanceInformation();

	/** Feature: get the current audio information */
	public CAudioSettings GetAudioSettings();

	/** Feature toggle speakerphone (on to off, off to on) */
	public void ToggleSpeakerPhone();

	/** Feature: Toggle microphone mute (mute to unmute, unmute to mute) */
	public void ToggleMicrophoneMute();

	/** Feature: activate the Numpad Tab Group */
	public void ActivateNumpadTab();
	
	/** Feature: activate the Favorites Tab Group */
	public void ActivateFavoritesTab();
	
	/** Feature: activate the Contacts Tab Group */
	public void ActivateContactsTab();
	
	/** Feature: activate the Web Tab Group */
	public void ActivateWebTab();

	/** Feature: activate the Setting Tab Group */	
	public void ActivateSettingTab();

	/** getter for the stored logged-on state */
	public boolean GetWasLoggedOn();
	
	/** getter for storing the phone number of the call being carried out by the user.
	 */
	public String GetSelectedPhoneNumber();
	
	/** setter for storing the phone number of the call being carried out by the user.
	 */
	public void SetSelectedPhoneNumber(String phoneNumber);
	

	public void EnableNumpadTab(boolean bTabEnabled);
	public void EnableFavoritesTab(boolean bTabEnabled);
	public void EnableContactsTab(boolean bTabEnabled);
	public void EnableWebTab(boolean bTabEnabled);
	public void EnableSettingTab(boolean bTabEnabled);

	/** setter for storing the logged-on state */
	public void SetWasLoggedOn( boolean bWantedMakeLoggedInStateInvisible );

	/**
	 * Call states with fixed integer ids, 0 to 4. parse is the inverse of getId, so ids must stay
	 * unique and match the switch.
	 */
	static enum ECallState {
		Idle(0),
		Dialing(1),
		Ringing(2),
		Connected(3),
		Ended(4);

		private final int id; 
		private ECallState(int id) { this.id = id; }
		public int getId() { return id; }
		
		/**
		 * Any id outside 0 to 4 throws InvalidParameterException; it never returns null. A new
		 * constant needs a new case here.
		 */
		public static ECallState parse( int id ) {
			ECallState result = null;

			switch( id ) {
			case 0:
				result = Idle;
				break;
			case 1:
				result = Dialing;
				break;
			case 2:
				result = Ringing;
				break;
			case 3:
				result = Connected;
				break;
			case 4:
				result = Ended;
				break;
			default:
				throw new InvalidParameterException();
			}

			return result;
		}
	}

	/**
	 * Same id scheme as ECallState: ids 0 to 4 map both ways, and parse throws
	 * InvalidParameterException for any other value.
	 */
	static enum EVCCBState {
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);

		private final int id;

		private EVCCBState(int id) { this.id = id; }

		public int getId() { return id; }

		public static EVCCBState parse(int id) {
			EVCCBState result = null;

			switch(id) {
			case 0:
				result = Unstarted;
				break;
			case 1:
				result = Starting;
				break;
			case 2:
				result = Started;
				break;
			case 3:
				result = Stopping;
				break;
			case 4:
				result = Stopped;
				break;
			default:
				throw new InvalidParameterException();
			}

			return (result);
		}
	}

	/**
	 * Plain mutable holder. Both flags start false, so a fresh instance means speakerphone off and
	 * microphone unmuted.
	 */
	class CAudioSettings {
		/** State whether the telephone is in Speakerphone mode */
		public boolean bSpeakerPhone = false;

		/** state whether the microphone is muted */
		public boolean bMicrophoneMuted = false;

		public CAudioSettings() {
		}
	}
}
