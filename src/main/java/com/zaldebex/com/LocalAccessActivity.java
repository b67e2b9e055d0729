/*
 * Runs a seven-screen local access wizard that lives in a single ViewFlipper, whose screens are
 * intro, explanation, own number entry, SIM country, calling country, a fourth step and overview.
 * The nested Flipper keeps a static reference to that flipper, set in onCreate, and reaches a
 * screen by calling showNext or showPrevious once per index of difference. onCreate wires every
 * back and next control to Flipper.flipTo. onResume fills the country labels, the stored own
 * number and the optional receiver number from the intent. Finishing through wizardFinished marks
 * the wizard completed in mCommunicationControl and can start a local access call, while a
 * SOFTKEYBOARD broadcast hides or shows every screen header.
 */
package com.zaldebex.com;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.security.InvalidParameterException;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.UserControl;

public class LocalAccessActivity extends MobileApplicationActivity {

	/**
	 * Static holder, so the flipper registered by the most recent onCreate is the one that every
	 * flipTo call moves, whichever activity instance issued it.
	 */
	public static class Flipper {
		/**
		 * Each id is the child index of its screen inside the ViewFlipper, so the screens must
		 * appear in the layout in exactly this order for flipTo to land on the right one.
		 */
		private enum Flip
		{
			LocalAccessSetupIntro(0),
			LocalAccessExplained(1),
			LocalAccessSetupStep1(2),
			LocalAccessSetupStep2(3),
			LocalAccessSetupStep3(4),
			LocalAccessSetupStep4(5),
			LocalAccessOverview(6);
			private final int id;
			Flip(int id) { this.id = id; }
		    public int getId() {
				return id;
			}
		    /**
		     * Maps a displayed child index back to its Flip, e.g. 4 gives LocalAccessSetupStep3;
		     * any index outside 0..6 throws InvalidParameterException, so a flipper with extra
		     * children would make flipTo throw while one of them is shown.
		     */
		    public static Flip parse(int id)
		    {
		    	Flip flip = null;
		    	switch (id)
		    	{
					case 0: flip = LocalAccessSetupIntro; break;
					case 1: flip = LocalAccessExplained; break;
					case 2: flip = LocalAccessSetupStep1; break;
					case 3: flip = LocalAccessSetupStep2; break;
					case 4: flip = LocalAccessSetupStep3; break;
					case 5: flip = LocalAccessSetupStep4; break;
					case 6: flip = LocalAccessOverview; break;
					default: throw new InvalidParameterException();
		    	}
		    	return flip;
		    }
		}
		
		/**
		 * Null until setViewFlipper runs, and flipTo dereferences it without a check, so calling
		 * flipTo first throws NullPointerException.
		 */
		static ViewFlipper mVF;
		static void setViewFlipper (ViewFlipper vf)
		{
			mVF = vf;
		}
		/**
		 * Moves one step at a time from the current child to the target child and does not jump
		 * straight to the target index; a target id at or beyond the child count is ignored
		 * without any message.
		 */
		public static void flipTo (Flip eFlipTo)
		{
			if (eFlipTo.getId() < mVF.getChildCount())
			{
				Flip currentFlip = Flip.parse(mVF.getDisplayedChild());
				// Signed distance between the two screens: going from LocalAccessSetupStep1 (2) to
				// LocalAccessSetupStep4 (5) gives 3 and three showNext calls, while going from
				// LocalAccessExplained (1) to the intro (0) gives -1 and one showPrevious call.
				int iNrOfFlips = eFlipTo.id - currentFlip.id;
				// A distance of zero falls through both branches, so flipping to the screen
				// already shown does nothing.
				if (iNrOfFlips < 0)
					for (int i=0; i>iNrOfFlips; i--)
						mVF.showPrevious ();
				else
				if (iNrOfFlips > 0)
					for (int i=0; i<iNrOfFlips; i++)
						mVF.showNext ();
			}
		}
	}
	/**
	 * Same ViewFlipper instance handed to Flipper.setViewFlipper in onCreate.
	 */
	ViewFlipper mVF;
	
	//all elements on the intro screen
	RelativeLayout f1_relative_layout_header;		//f1_...
	ImageView f1_imageview_next;
	TextView f1_textview_next;
	TextView f1_textview_more_information;
	
	//all elements on the local access explanation screen
	RelativeLayout f2_relative_layout_header;		//f2_..., textfield explaining the Localaccess
	ImageView f2_imageview_back;
	TextView f2_textview_back;
	
	//all elements on the phone number wizard screen
	RelativeLayout f3_relative_layout_header;		//f3_..., edittext field for typing the local phone number
	ImageView f3_imageview_back;
	TextView f3_textview_back;
	ImageView f3_imageview_next;
	TextView f3_textview_next;
	/**
	 * Source of the user's own number: prefilled in onResume from the stored value and checked and
	 * saved by validateInputWizardStep1.
	 */
	EditText f3_edittext_phonenumber;

	//all elements on the SIMcard check screen
	RelativeLayout f4_relative_layout_header;		//f4_..., textfield for simcard country name
	ImageView f4_imageview_back;
	TextView f4_textview_back;
	ImageView f4_imageview_next;
	TextView f4_textview_next;
	TextView f4_textview_simcard_country;

	//all elements on the calling country check screen
	RelativeLayout f5_relative_layout_header;		//f5_..., textfield for called country name
	ImageView f5_imageview_back;
	TextView f5_textview_back;
	ImageView f5_imageview_next;
	TextView f5_textview_next;
	TextView f5_textview_calling_country;

	//all elements on the overview screen
	RelativeLayout f6_relative_layout_header;		//f6_...
	ImageView f6_imageview_back;
	TextView f6_textview_back;
	ImageView f6_imageview_next;
	TextView f6_textview_next;
	ImageView f6_imageview_call;

	/**
	 * Holds the number from the "phonenumber" intent extra, and its text is what
	 * wizardFinished(true) passes to StartLocalAccessCall.
	 */
	TextView f6_textview_receiver;
	TextView f6_textview_receiver_label;
	TextView f6_textview_phonenumber;
	TextView f6_textview_sim_country;
	TextView f6_textview_call_country;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           	
        // Every id looked up below must exist in this layout, since findViewById would return null
        // and the setOnClickListener calls that follow would throw.
        setContentView(R.layout.layout_local_access_wizard1);

        //initialize static Flipper class
        mVF = (ViewFlipper) findViewById(R.id.layout_local_access_view_flipper);
        // Must run before any click handler can fire, because every navigation goes through the
        // static Flipper.
        Flipper.setViewFlipper(mVF);
        
        //init all relative layouts in each view for showing/hiding when
        //the softkeyboard shows/hides (we still want to be able to edit
        //the text fields in edit state.
        f1_relative_layout_header = (RelativeLayout) findViewById(R.id.layout_local_access_relative_layout_header_f1);
        f2_relative_layout_header = (RelativeLayout) findViewById(R.id.layout_local_access_relative_layout_header_f2);
        f3_relative_layout_header = (RelativeLayout) findViewById(R.id.layout_local_access_relative_layout_header_f3);
        f4_relative_layout_header = (RelativeLayout) findViewById(R.id.layout_local_access_relative_layout_header_f4);
        f5_relative_layout_header = (RelativeLayout) findViewById(R.id.layout_local_access_relative_layout_header_f5);
        f6_relative_layout_header = (RelativeLayout) findViewById(R.id.layout_local_access_relative_layout_header_f6);
        
        //initialize all components from layout1
        f1_imageview_next = (ImageView)findViewById(R.id.layout_local_access_image_view_next_f1);
        f1_imageview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		// Without the LocalAccess permission the tap is ignored and the user stays on the
        		// intro with no feedback; the text view next to it applies the same check.
        		if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
        			Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep1);
			}
		});
        f1_textview_next = (TextView)findViewById(R.id.layout_local_access_text_view_next_f1);
        f1_textview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
        			Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep1);
			}
		});
        f1_textview_more_information = (TextView)findViewById(R.id.layout_local_access_text_view_more_information_f1);
        f1_textview_more_information.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessExplained);
			}
		});
        
		//initialize all components from layout2
        f2_imageview_back = (ImageView)findViewById(R.id.layout_local_access_image_view_back_f2);
        f2_imageview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupIntro);

			}
		});
        f2_textview_back = (TextView)findViewById(R.id.layout_local_access_text_view_back_f2);
        f2_textview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupIntro);
			}
		});
        
		//initialize all components from layout3
        f3_imageview_back = (ImageView)findViewById(R.id.layout_local_access_image_view_back_f3);
        f3_imageview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupIntro);
			}
		});
        f3_textview_back = (TextView)findViewById(R.id.layout_local_access_text_view_back_f3);
        f3_textview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupIntro);
			}
		});

        f3_imageview_next = (ImageView)findViewById(R.id.layout_local_access_image_view_next_f3);
        f3_imageview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves focus onto this view when it can take focus, so the phone number field
				// runs its lose-focus branch, which hides the keyboard and restores the tabs,
				// before validation.
				LocalAccessActivity.this.f3_imageview_next.requestFocus();
            	// Validation also stores the own number and copies it to the overview screen, so
            	// it has to run before the flip to the next step.
            	if (validateInputWizardStep1())
                    Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep2);
			}
		});
        f3_textview_next = (TextView)findViewById(R.id.layout_local_access_text_view_next_f3);
        f3_textview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	if (validateInputWizardStep1())
                    Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep2);
			}
		});

        f3_edittext_phonenumber = (EditText)findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        // Gaining focus asks for the soft keyboard; losing focus hides it using the field's window
        // token and makes the tab buttons visible again.
        f3_edittext_phonenumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput (f3_edittext_phonenumber, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow (f3_edittext_phonenumber.getWindowToken(), 0);
                    // make all available tab buttons visible
                    getApp().mTabControl.SetTabsVisibility(true);
                }
            }
        });
        
		//initialize all components from layout4
        f4_imageview_back = (ImageView)findViewById(R.id.layout_local_access_image_view_back_f4);
        f4_imageview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep1);
			}
		});
        f4_textview_back = (TextView)findViewById(R.id.layout_local_access_text_view_back_f4);
        f4_textview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep1);
			}
		});

        f4_imageview_next = (ImageView)findViewById(R.id.layout_local_access_image_view_next_f4);
        f4_imageview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                	// The SIM country screen only displays a value, so moving forward needs no
                	// validation.
                	Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep3);
			}
		});
        f4_textview_next = (TextView)findViewById(R.id.layout_local_access_text_view_next_f4);
        f4_textview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                	Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep3);
			}
		});

        // Text is set in onResume from GetSIMCountryName, not here.
        f4_textview_simcard_country = (TextView)findViewById(R.id.layout_local_access_text_view_simcard_country_f4);
        
		//initialize all components from layout5
        f5_imageview_back = (ImageView)findViewById(R.id.layout_local_access_image_view_back_f5);
        f5_imageview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep2);
			}
		});
        f5_textview_back = (TextView)findViewById(R.id.layout_local_access_text_view_back_f5);
        f5_textview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep2);
			}
		});

        f5_imageview_next = (ImageView)findViewById(R.id.layout_local_access_image_view_next_f5);
        f5_imageview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                	Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep4);
			}
		});
        f5_textview_next = (TextView)findViewById(R.id.layout_local_access_text_view_next_f5);
        f5_textview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                	Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep4);
			}
		});

        // Text is set in onResume from GetCallIsoCountryName.
        f5_textview_calling_country = (TextView)findViewById(R.id.layout_local_access_text_view_calling_country_f5);
        
		//initialize all components from layout6
        f6_imageview_back = (ImageView)findViewById(R.id.layout_local_access_image_view_back_f6);
        f6_imageview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep3);
			}
		});
        f6_textview_back = (TextView)findViewById(R.id.layout_local_access_text_view_back_f6);
        f6_textview_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep3);
			}
		});

        f6_imageview_next = (ImageView)findViewById(R.id.layout_local_access_image_view_next_f6);
        f6_imageview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                	// Completes the wizard without placing a call; the call icon below takes the
                	// calling path.
                	wizardFinished(false);
			}
		});
        f6_textview_next = (TextView)findViewById(R.id.layout_local_access_text_view_next_f6);
        f6_textview_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                	wizardFinished(false);
			}
		});

        // Shown only when the intent carried a "phonenumber" extra, as decided in onResume.
        f6_imageview_call = (ImageView)findViewById(R.id.layout_local_access_image_view_call_f6);
        f6_imageview_call.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		wizardFinished (true);
			}
		});

        f6_textview_receiver = (TextView) findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        f6_textview_receiver_label = (TextView) findViewById(R.id.layout_local_access_text_view_receiver_f6);
        f6_textview_phonenumber = (TextView) findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        f6_textview_sim_country= (TextView) findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        f6_textview_call_country = (TextView) findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);


	}
	/**
	 * Completes the wizard in a fixed order: hide the keyboard, restore the tabs, show the
	 * thank-you toast, record completion, optionally start the call, then close the activity
	 * whatever bCall is.
	 */
	void wizardFinished (boolean bCall)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow (f3_edittext_phonenumber.getWindowToken(), 0);
		
		//make all available tab buttons visible
        getApp().mTabControl.SetTabsVisibility(true);
        //show the user that he has finished the wizard
    	Toast.makeText(this, R.string.LocalAccessActivity_ThankLocalAccessWizard, 8000).show();
    	// Completion is recorded for both the finish buttons and the call button, and before the
    	// call is started.
    	getApp().mCommunicationControl.SetLocalAccessWizardCompleted();
		//initiate the call to the local access number
		if (bCall)
		{
            // Calls the receiver number set in onResume, with the parent activity as the argument;
            // this path is only reachable from the call icon, which onResume shows only when a
            // receiver number exists.
            getRunningApp().mCommunicationControl.StartLocalAccessCall(getParent(), f6_textview_receiver.getText().toString());
		}
		finish();
	}
	/**
	 * Accepts any input longer than two characters without checking that it is digits, e.g. "12"
	 * is rejected with a toast and "123" is accepted. On success the number is saved through
	 * SetOwnNumber and copied to the overview screen; it returns false otherwise.
	 */
	boolean validateInputWizardStep1 ()
	{
		boolean isValid = false;
		if (f3_edittext_phonenumber.getText().length() > 2)
		{
			getApp().mCommunicationControl.SetOwnNumber(f3_edittext_phonenumber.getText().toString());
			f6_textview_phonenumber.setText(f3_edittext_phonenumber.getText());
			isValid = true;
		}
		else
	    	Toast.makeText(this, R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, 8000).show();
		
		return isValid;
	}
	
	/**
	 * Runs on every return to the screen, so the receiver, own number and country labels are
	 * refreshed each time, not only on first creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        String receiver = null;
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras at all, so the bundle has to be
        // checked before reading the key.
        if(bundle != null) {
            receiver = bundle.getString("phonenumber");
        }
        if(receiver != null) {
            f6_textview_receiver.setText(getIntent().getExtras().getString("phonenumber"));
            f6_textview_receiver.setVisibility(View.VISIBLE);
            f6_imageview_call.setVisibility(View.VISIBLE);
            f6_textview_receiver_label.setVisibility(View.VISIBLE);
        } else {
            // Without a receiver number the overview hides the receiver row and the call icon,
            // leaving only the finish controls.
            f6_textview_receiver.setText("");
            f6_textview_receiver.setVisibility(View.GONE);
            f6_imageview_call.setVisibility(View.GONE);
            f6_textview_receiver_label.setVisibility(View.GONE);
        }

		// Called before the country names are read below.
		getApp().mCommunicationControl.SetNewCallAndSimCountry();

        String sOwnNumber = getApp().mCommunicationControl.GetOwnNumber();
        // A null or empty stored number leaves the field as it is, so text already typed there is
        // kept.
        if (sOwnNumber != null && sOwnNumber.length() > 0)
            f3_edittext_phonenumber.setText(sOwnNumber);

        // The same SIM and calling country names are shown both on their own steps and on the
        // overview.
        f4_textview_simcard_country.setText(getApp().mCommunicationControl.GetSIMCountryName());
        f6_textview_sim_country.setText(getApp().mCommunicationControl.GetSIMCountryName());
        f5_textview_calling_country.setText(getApp().mCommunicationControl.GetCallIsoCountryName());
        f6_textview_call_country.setText(getApp().mCommunicationControl.GetCallIsoCountryName());

        // The title bar text changes only when that permission is granted; otherwise the title is
        // left alone.
        if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
        {
            getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_LocalAccess));
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * On each SOFTKEYBOARD broadcast all six headers are hidden or shown together, based on
	 * TabControl's isSoftKeyboardShown state and not on the intent's contents, which frees room
	 * for the input fields.
	 */
	@Override
	protected void onSetupReceivers (BroadcastSubscription broadcastSubscription) {
		broadcastSubscription.Add("finarae.MobileVoip.SOFTKEYBOARD", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive (Intent intent) {
                if (getApp().mTabControl.isSoftKeyboardShown()) {
                    f1_relative_layout_header.setVisibility(View.GONE);
                    f2_relative_layout_header.setVisibility(View.GONE);
                    f3_relative_layout_header.setVisibility(View.GONE);
                    f4_relative_layout_header.setVisibility(View.GONE);
                    f5_relative_layout_header.setVisibility(View.GONE);
                    f6_relative_layout_header.setVisibility(View.GONE);
                }
                else {
                    f1_relative_layout_header.setVisibility(View.VISIBLE);
                    f2_relative_layout_header.setVisibility(View.VISIBLE);
                    f3_relative_layout_header.setVisibility(View.VISIBLE);
                    f4_relative_layout_header.setVisibility(View.VISIBLE);
                    f5_relative_layout_header.setVisibility(View.VISIBLE);
                    f6_relative_layout_header.setVisibility(View.VISIBLE);
                }
            }
        });
	}

    /**
     * Left empty, so no wizard state is written to outState.
     */
    @Override
    protected void saveVisibleState(Bundle outState) {



    }

    @Override
    protected void restoreVisibleState(Bundle savedInstanceState) {
    }

    @Override
	public void onStart () {
		super.onStart();
	}

	@Override
	public void onStop () {
        super.onStop();
	}

    /**
     * Clears the title bar to no icon, a disabled state and an empty title, through
     * getApp().mTabControl and not the tabControl argument.
     */
    @Override
    protected void updateTitleBar(TabControl tabControl) {
        getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null);
    }
}
