/*
 * Builds a test and diagnostics screen and links its widgets to stored settings. It reads and
 * writes the echo-canceller mode and preferred audio method in DeviceSpecific, and the LogCat,
 * file and network trace switches in the configuration store, toggling Trace after each change. It
 * also covers the test-connection server and service-processor overrides in Connections, the
 * test-call UDP disruption values in CommunicationControl, and a disconnect countdown timer.
 * onCreate must run first, because it assigns every view field that loadCurrentStates and
 * saveCurrentStates later read. Most handlers that touch shared state run between CLock myLock and
 * myUnlock, with the unlock in a finally block.
 */
package com.zaldebex.com;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.Connections.Connections;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import shared.Media.DeviceSpecific;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.debug.Trace;

/**
 * Holds the view references of one inflated testconnection layout so that the load and save
 * methods can reach them after onCreate returns.
 */
public class TestConnection {
	
  /**
   * One shared instance: its view fields belong to the activity that last called onCreate, so
   * calls to loadCurrentStates or saveCurrentStates must come after that call.
   */
  public static final TestConnection instance = new TestConnection();
	
	/**
	 * Set in onCreate and used for view lookup, for mailing the loggings and as the context that
	 * starts the Overview activity.
	 */
	private Activity parentActivity;
	private MobileApplication theApp;
  private EditText inputAddress;
  private EditText inputPort;
  private CheckBox checkbox_address;
  private CheckBox checkbox_port;
  private EditText inputAddressSP;
  private CheckBox checkbox_address_sp;
  private EditText inputGateway;
  private CheckBox checkbox_gateway;
  private EditText inputVTPProxy;
  private CheckBox checkbox_vtp_proxy;
	private EditText inputSetTime;
	private CheckBox checkbox_ssl;
  private CheckBox checkbox_use_settings;
  private CheckBox checkbox_ssl_vtp;
  private CheckBox checkbox_vtp;
	private RadioButton RadioButton_SLESAudioMethode;
	private RadioButton RadioButton_JavaAudioMethode;
	private RadioButton RadioButton_UnknownAudioMethode;  
	private RadioGroup RadioGroup_AudioMethode;
	private RadioButton RadioButton_EchoCancellerOff;
	private RadioButton RadioButton_EchoCancellerVccb;
	private RadioButton RadioButton_EchoCancellerAndroidNative;
	private RadioGroup RadioGroup_EchoCanceller; 
	private Button buttonMailLoggings;
	private Button buttonTestAudio;
	private Button buttonTimerStart;
	/**
	 * Replaced on each press of the timer start button; onFinish cancels whatever timer this field
	 * holds at that moment.
	 */
	private CountDownTimer mTimer;
  private CheckBox checkbox_LogCatTrace;
  private CheckBox checkbox_FileTrace;
  private CheckBox checkbox_NetworkTrace;  
  private EditText inputNetworkTracesAdress;
  private EditText inputNetworkTracesPort;
  private EditText inputUdpDisruptionDelay;
  private EditText inputUdpDisruptionDuration;
	
	/**
	 * Inflates the layout, then for each setting group looks up its views, sets their state from
	 * stored values and only then attaches listeners, so the initial state does not write back or
	 * toggle any trace.
	 */
	public void onCreate(Activity activity){
		parentActivity = activity;
		
		theApp = (MobileApplication) parentActivity.getApplication();
		parentActivity.setContentView(R.layout.testconnection);
    
    inputAddress = (EditText)parentActivity.findViewById(R.id.Input_Address);
		inputPort = (EditText)parentActivity.findViewById(R.id.Input_Port);
		inputAddressSP = (EditText)parentActivity.findViewById(R.id.Input_Address_SP);
		inputGateway = (EditText)parentActivity.findViewById(R.id.Input_Gateway);
		inputVTPProxy = (EditText)parentActivity.findViewById(R.id.Input_VTP_Proxy);
		
		inputSetTime = (EditText)parentActivity.findViewById(R.id.inputSetTime);
		checkbox_ssl = (CheckBox)parentActivity.findViewById(R.id.SSL_checkbox);
		checkbox_vtp = (CheckBox)parentActivity.findViewById(R.id.VTP_checkbox);
		
		RadioGroup_EchoCanceller = (RadioGroup)parentActivity.findViewById(R.id.RadioGroup_EchoCanceller);
		// Mode values map 1 to native, 0 to VCCB and -1 to off; any other value leaves no button
		// checked. The group is set before the button listeners exist, so this check does not call
		// setEchoCancellerMode.
		int EchoCancellerMode = DeviceSpecific.Instance().getEchoCancellerMode();
		switch (EchoCancellerMode) {
		  case 1: RadioGroup_EchoCanceller.check(R.id.RadioButton_EC_Native); break;
		  case 0: RadioGroup_EchoCanceller.check(R.id.RadioButton_EC_VCCB); break;
		  case -1: RadioGroup_EchoCanceller.check(R.id.RadioButton_EC_Off); break;
		}
		RadioButton_EchoCancellerOff = (RadioButton)parentActivity.findViewById(R.id.RadioButton_EC_Off);
		RadioButton_EchoCancellerOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(isChecked){
        	DeviceSpecific.Instance().setEchoCancellerMode(-1);
        }
      }
    });
    RadioButton_EchoCancellerVccb = (RadioButton)parentActivity.findViewById(R.id.RadioButton_EC_VCCB);
    RadioButton_EchoCancellerVccb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(isChecked){
        	DeviceSpecific.Instance().setEchoCancellerMode(0);
        }
      }
    });
    RadioButton_EchoCancellerAndroidNative = (RadioButton)parentActivity.findViewById(R.id.RadioButton_EC_Native);
    // On SDK levels below 11 the native button is disabled and gets no listener, so this screen
    // can never select mode 1 there, though a stored 1 is still shown as checked by the switch
    // above.
    if (Build.VERSION.SDK_INT >= 11) {
      RadioButton_EchoCancellerAndroidNative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
          if(isChecked){
          	DeviceSpecific.Instance().setEchoCancellerMode(1);
          }
        }
      });
    }
    else{
      RadioButton_EchoCancellerAndroidNative.setEnabled(false);
    }
    
		// Same pattern as the echo canceller: -1 unknown, 1 SLES, 0 Java, with the selection
		// applied before the listeners are attached so that showing it stores nothing.
		int LAST_AUDIO_METHOD = DeviceSpecific.Instance().getPreferredAudioMethod();
		
		RadioGroup_AudioMethode = (RadioGroup)parentActivity.findViewById(R.id.RadioGroup_AudioMethode);
		if (LAST_AUDIO_METHOD == -1) {
      RadioGroup_AudioMethode.check(R.id.RadioButton_UnknownAudioMethode);
		}
    if(LAST_AUDIO_METHOD == 1){
      RadioGroup_AudioMethode.check(R.id.RadioButton_SLESAudioMethode);
    }
    
    if(LAST_AUDIO_METHOD == 0){
      RadioGroup_AudioMethode.check(R.id.RadioButton_JavaAudioMethode);
    }
		
    RadioButton_UnknownAudioMethode = (RadioButton)parentActivity.findViewById(R.id.RadioButton_UnknownAudioMethode);
    RadioButton_UnknownAudioMethode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(isChecked){
        	DeviceSpecific.Instance().setPreferredAudioMethod(-1);
        }
      }
    });        
    RadioButton_SLESAudioMethode = (RadioButton)parentActivity.findViewById(R.id.RadioButton_SLESAudioMethode);
    RadioButton_SLESAudioMethode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(isChecked){
        	DeviceSpecific.Instance().setPreferredAudioMethod(1);
        }
      }
    });    
    RadioButton_JavaAudioMethode = (RadioButton)parentActivity.findViewById(R.id.RadioButton_JavaAudioMethode);
    RadioButton_JavaAudioMethode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(isChecked){
        	DeviceSpecific.Instance().setPreferredAudioMethod(0);
        }
      }
    });    
    
		checkbox_LogCatTrace = (CheckBox)parentActivity.findViewById(R.id.checkbox_logcattrace);
		checkbox_FileTrace = (CheckBox)parentActivity.findViewById(R.id.checkbox_filetrace);		
		
		checkbox_NetworkTrace = (CheckBox)parentActivity.findViewById(R.id.checkbox_networktrace);
		inputNetworkTracesAdress = (EditText) parentActivity.findViewById(R.id.edittext_networktraces_adress);
		inputNetworkTracesPort = (EditText)parentActivity.findViewById(R.id.edittext_networktraces_port);

		// Fields are filled from stored settings, with defaults of an empty address, port 7600 and
		// disabled, before any TextWatcher or checkbox listener is added, so this initial setText
		// and setChecked trigger no saving or trace toggling.
		inputNetworkTracesAdress.setText(theApp.mConfigurationControl.GetGeneralSetting("NetworkTraces_IP",""));
		inputNetworkTracesPort.setText(Integer.toString(theApp.mConfigurationControl.GetGeneralSetting("NetworkTraces_port",7600)));
		checkbox_NetworkTrace.setChecked(theApp.mConfigurationControl.GetGeneralSetting("NetworkTraces_enabled",false));

		
		// Turning network traces on validates the inputs first: an empty address, an empty port or
		// a port that is not an int (for example "76a") shows a toast, unchecks the box and
		// returns, with finally still unlocking.
		checkbox_NetworkTrace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      
      @Override
      public void onCheckedChanged(CompoundButton arg0,boolean isChecked){
        CLock lock = CLock.getInstance();
        lock.myLock();
        Debug.EnterFunction();
        try{          
          if(isChecked)
          {
            if(inputNetworkTracesAdress.getText().toString().isEmpty()){
              theApp.mUserControl.PopupToast("Before enabling network traces fill in the IP-adress field",2000);
              // Unchecking from inside this listener changes the state from true to false, so the
              // listener runs again with isChecked false and stores NetworkTraces_enabled false
              // before this return is reached.
              checkbox_NetworkTrace.setChecked(false);
              return;
            }
            if(inputNetworkTracesPort.getText().toString().isEmpty()){
              theApp.mUserControl.PopupToast("Before enabling network traces fill in the port field",2000);
              checkbox_NetworkTrace.setChecked(false);
              return;
            }
            int port;
            try{
              port = Integer.parseInt(inputNetworkTracesPort.getText().toString());
            }catch(NumberFormatException e){
              theApp.mUserControl.PopupToast("Before enabling network traces fill in a valid port field",2000);
              checkbox_NetworkTrace.setChecked(false);
              return;
            }
            // Address, port and the enabled flag are all stored before ToggleNetworkTrace is
            // called. A valid port such as "7600" is stored as the int 7600.
            theApp.mConfigurationControl.SetGeneralSetting("NetworkTraces_IP", inputNetworkTracesAdress.getText().toString());
            theApp.mConfigurationControl.SetGeneralSetting("NetworkTraces_port", port);
            theApp.mConfigurationControl.SetGeneralSetting("NetworkTraces_enabled", true);
            Trace.getInstance().ToggleNetworkTrace();
          }
          else
          {
            // Reached only after the box is already unchecked, so this setChecked(false) causes no
            // change and fires no second callback.
            checkbox_NetworkTrace.setChecked(false);
            theApp.mConfigurationControl.SetGeneralSetting("NetworkTraces_enabled", false);
            Trace.getInstance().ToggleNetworkTrace();
          }
        }
        finally{
          Debug.ExitFunction();
          lock.myUnlock();
        }
      }
    });
		
		
		// LogCat traces default to enabled and file traces, below, to disabled when no setting is
		// stored yet; both listeners store the new state and then toggle the matching trace.
		checkbox_LogCatTrace.setChecked(theApp.mConfigurationControl.GetGeneralSetting("LogCatTraces_enabled",true));
		checkbox_LogCatTrace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        CLock lock = CLock.getInstance();
        lock.myLock();
        Debug.EnterFunction();
        try{
          theApp.mConfigurationControl.SetGeneralSetting("LogCatTraces_enabled", isChecked);
          Trace.getInstance().ToggleLogCatTrace();
        }
        finally{
          Debug.ExitFunction();
          lock.myUnlock();
        }
      }
    });
		

    checkbox_FileTrace.setChecked(theApp.mConfigurationControl.GetGeneralSetting("FileTraces_enabled",false));
    checkbox_FileTrace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        CLock lock = CLock.getInstance();
        lock.myLock();
        Debug.EnterFunction();
        try{
          theApp.mConfigurationControl.SetGeneralSetting("FileTraces_enabled", isChecked);
          Trace.getInstance().ToggleFileTrace();
        }
        finally{
          Debug.ExitFunction();
          lock.myUnlock();
        }
      }
    });
    
    

    // Each edit to the address stores the full text, including an empty string, and toggles the
    // network trace, whether or not the network trace box is checked.
    inputNetworkTracesAdress.addTextChangedListener(new TextWatcher(){
      
      @Override
      public void onTextChanged(CharSequence s,int start,int before,int count){
      }
      
      @Override
      public void beforeTextChanged(CharSequence s,int start,int count,int after){
      }
      
      @Override
      public void afterTextChanged(Editable s){
        CLock lock = CLock.getInstance();
        lock.myLock();
        Debug.EnterFunction();
        try{          
          theApp.mConfigurationControl.SetGeneralSetting("NetworkTraces_IP", inputNetworkTracesAdress.getText().toString());
          Trace.getInstance().ToggleNetworkTrace();
        }
        finally{
          Debug.ExitFunction();
          lock.myUnlock();
        }
      }
    });
    
    
    // Port edits are stored only when the whole text parses as an int: "7600" stores 7600, while
    // "" or "76x" returns early, and the finally block still unlocks.
    inputNetworkTracesPort.addTextChangedListener(new TextWatcher(){
      
      @Override
      public void onTextChanged(CharSequence arg0,int arg1,int arg2,int arg3){
      }
      
      @Override
      public void beforeTextChanged(CharSequence arg0,int arg1,int arg2,int arg3){
      }
      
      @Override
      public void afterTextChanged(Editable arg){
        CLock lock = CLock.getInstance();
        lock.myLock();
        Debug.EnterFunction();
        try{
          int port;
          try{
            port = Integer.parseInt(inputNetworkTracesPort.getText().toString());            
          }catch(NumberFormatException e){
            return;
          }
          theApp.mConfigurationControl.SetGeneralSetting("NetworkTraces_port",port);
          Trace.getInstance().ToggleNetworkTrace();
        }
        finally{
          Debug.ExitFunction();
          lock.myUnlock();
        }
      }
    });
    

    inputUdpDisruptionDelay = (EditText)parentActivity.findViewById(R.id.inputSetUdpDiruptionDelay);
    inputUdpDisruptionDuration = (EditText)parentActivity.findViewById(R.id.inputSetUdpDiruptionDuration);
		
		// Master switch for the connection overrides. Off disables every override input and
		// checkbox. On re-enables the override checkboxes, enables each input only when its own
		// checkbox is checked, and lets checkbox_ssl and checkbox_vtp follow checkbox_ssl_vtp.
		checkbox_use_settings = (CheckBox)parentActivity.findViewById(R.id.use_custom_settings_checkbox);
    // This listener uses checkbox fields that are assigned only further down in onCreate; it is
    // safe only because it fires on a checked-state change, from the user or loadCurrentStates,
    // after onCreate has finished.
    checkbox_use_settings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(!isChecked){
          inputAddress.setEnabled(false);
          inputPort.setEnabled(false);
          inputAddressSP.setEnabled(false);
          inputGateway.setEnabled(false);
          inputVTPProxy.setEnabled(false);
          checkbox_address.setEnabled(false);
          checkbox_port.setEnabled(false);
          checkbox_address_sp.setEnabled(false);
          checkbox_gateway.setEnabled(false);
          checkbox_vtp_proxy.setEnabled(false);
          checkbox_ssl_vtp.setEnabled(false);
          checkbox_ssl.setEnabled(false);
          checkbox_vtp.setEnabled(false);
        }
        else{
          checkbox_address.setEnabled(true);
          checkbox_port.setEnabled(true);
          checkbox_address_sp.setEnabled(true);
          checkbox_gateway.setEnabled(true);
          checkbox_vtp_proxy.setEnabled(true);
          checkbox_ssl_vtp.setEnabled(true);
          inputAddress.setEnabled(checkbox_address.isChecked());
          inputPort.setEnabled(checkbox_port.isChecked());
          inputAddressSP.setEnabled(checkbox_address_sp.isChecked());
          inputGateway.setEnabled(checkbox_gateway.isChecked());
          inputVTPProxy.setEnabled(checkbox_vtp_proxy.isChecked());
          checkbox_ssl.setEnabled(checkbox_ssl_vtp.isChecked());
          checkbox_vtp.setEnabled(checkbox_ssl_vtp.isChecked());
        }
      }
    });
    
		// Each override checkbox enables or disables its own input field. These listeners do not
		// consult the master switch, but the master switch disables these checkboxes while it is
		// off.
		checkbox_address = (CheckBox)parentActivity.findViewById(R.id.Input_Address_checkbox);
    checkbox_address.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(!isChecked){
          inputAddress.setEnabled(false);
        }
        else{
          inputAddress.setEnabled(true);
        }        
      }
    });

    checkbox_port = (CheckBox)parentActivity.findViewById(R.id.Input_Port_checkbox);
    checkbox_port.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){      
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(!isChecked){
          inputPort.setEnabled(false);
        }
        else{
          inputPort.setEnabled(true);
        }        
      }
    });

    checkbox_address_sp = (CheckBox)parentActivity.findViewById(R.id.Input_Address_SP_checkbox);
    checkbox_address_sp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){      
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(!isChecked){
          inputAddressSP.setEnabled(false);
        }
        else{
          inputAddressSP.setEnabled(true);
        }        
      }
    });
    
    checkbox_gateway = (CheckBox)parentActivity.findViewById(R.id.Input_Gateway_checkbox);
    checkbox_gateway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(!isChecked){
          inputGateway.setEnabled(false);
        }
        else{
          inputGateway.setEnabled(true);
        }        
      }
    });

    checkbox_vtp_proxy = (CheckBox)parentActivity.findViewById(R.id.Input_VTP_Proxy_checkbox);
    checkbox_vtp_proxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(!isChecked){
          inputVTPProxy.setEnabled(false);
        }
        else{
          inputVTPProxy.setEnabled(true);
        }        
      }
    });
		// Enables checkbox_ssl and checkbox_vtp only while this box is checked. The master-switch
		// listener and loadCurrentStates apply the same rule.
		checkbox_ssl_vtp = (CheckBox)parentActivity.findViewById(R.id.Input_SSL_VTP_checkbox);
    checkbox_ssl_vtp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
        if(!isChecked){
          checkbox_ssl.setEnabled(false);
          checkbox_vtp.setEnabled(false);
        }
        else{
          checkbox_ssl.setEnabled(true);
          checkbox_vtp.setEnabled(true);
        }        
      }
    });
    
    
    
    
		
	  // Starts a one-shot disconnect countdown whose length in milliseconds comes from
	  // inputSetTime through Integer.decode, so "5000", "0x1388" and "#1388" all give 5000 ms,
	  // while "010" is read as octal, giving 8 ms.
	  buttonTimerStart = (Button)parentActivity.findViewById(R.id.ButtonTimerStart);
		buttonTimerStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CLock lock = CLock.getInstance();
				lock.myLock();
				try {
					// The 1 ms tick interval has no effect because onTick is empty. Any Throwable,
					// such as a NumberFormatException from bad text, is swallowed, so no timer
					// starts and the disconnect flag keeps its previous value.
					mTimer = new CountDownTimer(Integer.decode(inputSetTime.getText().toString()).intValue(), 1) {
					
						@Override
						public void onFinish() {
							CLock lock = CLock.getInstance();
							lock.myLock();
							try {
								
								// Clears the flag that the start click set to true, which ends the
								// disconnect window when the countdown expires.
								theApp.mConnectivityControl.SetDisconnectTimerBoolean(false);
								mTimer.cancel();
							} catch (Throwable t) {
								
							} finally {
								lock.myUnlock();
							}
							
						}
						
						@Override
						public void onTick(long arg0) {
							
							
							
						}
					};
					// The timer starts before the flag is set to true. This order is still safe
					// because CountDownTimer delivers onFinish through the main looper, which
					// cannot run it until this click handler returns.
					mTimer.start();
					theApp.mConnectivityControl.SetDisconnectTimerBoolean(true);
				} catch (Throwable t) {
				} finally {
					lock.myUnlock();
				}
			}
		});
		
    // Runs CGarleLin TestFunction while holding the lock, with Debug entry and exit markers around
    // it.
    buttonTestAudio = (Button)parentActivity.findViewById(R.id.ButtonTestAudio);    
    buttonTestAudio.setOnClickListener(new View.OnClickListener(){
      public void onClick(View arg0){
        CLock lock = CLock.getInstance();
        lock.myLock();
        Debug.EnterFunction();
        try{          
          CGarleLin.getInstance().TestFunction();
        }
        finally{
          Debug.ExitFunction();
          lock.myUnlock();
        }
      }
    });
		
		// Passes the parent activity to Debug.MailLoggings while holding the lock.
		buttonMailLoggings = (Button)parentActivity.findViewById(R.id.ButtonMailLoggings);
		buttonMailLoggings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CLock lock = CLock.getInstance();
				lock.myLock();
				try{
					Debug.MailLoggings(parentActivity);
				}
				finally{
					lock.myUnlock();
				}
			}
		});
		
		// Wrapped in try so that if the layout has no ButtonShowOverview, the null view throws on
		// setOnClickListener, the error is logged with Log.wtf and onCreate goes on to wire the
		// remaining buttons.
		try{
		  Button ShowOverview = (Button)parentActivity.findViewById(R.id.ButtonShowOverview);
		  
		  ShowOverview.setOnClickListener( new View.OnClickListener(){
		    @Override
		    public void onClick(View arg0) {
		      try{
		        parentActivity.startActivity(new Intent(parentActivity, Overview.class));
		      }
		      catch(Throwable t)
		      {
		        Log.e("MobileVoip", "", t);
		      }		      
		    }
		  } );
		}
		catch(Throwable t)
		{
		  Log.wtf("mobilevoip", t);
		}
		
		// Reads the delay and duration fields with Integer.decode and passes both to
		// SetTestCallUdpDisruption. If either field does not parse, the error is logged and the
		// setting is left unchanged.
		Button ButtonetUdpDiruptionSet = (Button)parentActivity.findViewById(R.id.ButtonetUdpDiruptionSet);
		  
		  ButtonetUdpDiruptionSet.setOnClickListener( new View.OnClickListener(){
		    @Override
		    public void onClick(View arg0) {
		      CLock lock = CLock.getInstance();
	        lock.myLock();
	        try{
	          
		        theApp.mCommunicationControl.SetTestCallUdpDisruption(
	              Integer.decode(inputUdpDisruptionDelay.getText().toString()),
	              Integer.decode(inputUdpDisruptionDuration.getText().toString())
	            );		        
	        }
	        catch(Throwable t)
	        {
	          Log.wtf("SetTestCallUdpDisruption", t);
	        }
	        finally{
	          lock.myUnlock();
	        }        
		    }
		  } );
        
    // Clears the disruption by passing 0 and 0, the same values loadCurrentStates shows when no
    // disruption setting exists.
    Button ButtonetUdpDiruptionClear = (Button)parentActivity.findViewById(R.id.ButtonetUdpDiruptionClear);
      
    ButtonetUdpDiruptionClear.setOnClickListener( new View.OnClickListener(){
      @Override
      public void onClick(View arg0) {
        CLock lock = CLock.getInstance();
        lock.myLock();
        try{
                    
          theApp.mCommunicationControl.SetTestCallUdpDisruption(
            0,0
            );
        }
        catch(Throwable t)
        {
          Log.wtf("SetTestCallUdpDisruption CLEAR", t);
        }
        finally{
          lock.myUnlock();
        }        
      }
    } );		
	}
	
	/**
	 * Writes the override widgets back to Connections only when at least one value differs from
	 * the current server or processor settings, and then always writes both. The gateway input and
	 * checkbox are not compared or saved here.
	 */
	public void saveCurrentStates() {
		CLock lock = CLock.getInstance();
		lock.myLock();
		try {
      Connections.TestConnectionServer Server = Connections.getInstance().GetTestConnectionServer();
      Connections.TestServiceProcessor Processor = Connections.getInstance().GetTestServiceProcessor();      
      
      int port;
      try {
        // Integer.decode accepts forms such as "8080" or "0x1F90". Text that fails, such as "",
        // falls back to the current Server.port, so an invalid port counts as no change.
        port = Integer.decode(inputPort.getText().toString()).intValue();
      } catch (NumberFormatException e) {
        port = Server.port;
      }
      if (checkbox_use_settings.isChecked() != Server.use_custom_settings ||
          inputAddress.getText().toString().compareTo(Server.address) != 0 ||
          checkbox_address.isChecked() != Server.overrule_address ||
          port != Server.port ||
          checkbox_port.isChecked() != Server.overrule_port ||
          inputAddressSP.getText().toString().compareTo(Processor.address) != 0 ||
          checkbox_address_sp.isChecked() != Processor.overrule_address ||
          inputVTPProxy.getText().toString().compareTo(Server.vtpProxy) != 0 ||
          checkbox_vtp_proxy.isChecked() != Server.overrule_vtpProxy ||
          checkbox_ssl.isChecked() != Server.ssl ||
          checkbox_vtp.isChecked() != Server.vtp ||
          checkbox_ssl_vtp.isChecked() != Server.overrule_ssl_vtp              
          )
		  {
        // A change in any compared field, even one that belongs only to the processor, rewrites
        // both the server and the processor settings together.
        Connections.getInstance().SetTestConnectionServer(checkbox_use_settings.isChecked(), 
            inputAddress.getText().toString(), checkbox_address.isChecked(), 
            port, checkbox_port.isChecked(), inputVTPProxy.getText().toString(), 
            checkbox_vtp_proxy.isChecked(), checkbox_ssl.isChecked(), checkbox_vtp.isChecked(), checkbox_ssl_vtp.isChecked());
        
        Connections.getInstance().SetTestServiceProcessor(checkbox_use_settings.isChecked(), 
            inputAddressSP.getText().toString(), checkbox_address_sp.isChecked());

        
			}
		} finally {
			lock.myUnlock();
		}
	}
	
	/**
	 * Copies the current server, processor and UDP disruption settings into the widgets while
	 * holding the lock, then sets the enabled states after the lock is released.
	 */
	public void loadCurrentStates() {
		CLock lock = CLock.getInstance();
		lock.myLock();
		try {
		  Connections.TestConnectionServer Server = Connections.getInstance().GetTestConnectionServer();
      Connections.TestServiceProcessor Processor = Connections.getInstance().GetTestServiceProcessor();           
      // setChecked here fires the listeners installed in onCreate whenever the checked state
      // actually changes, so the master switch and the override checkboxes may already adjust
      // enabled states during this block.
      checkbox_use_settings.setChecked(Server.use_custom_settings);
      inputAddress.setText(Server.address);
      checkbox_address.setChecked(Server.overrule_address);
      inputPort.setText(Integer.toString(Server.port));
      checkbox_port.setChecked(Server.overrule_port);
      inputAddressSP.setText(Processor.address);
      checkbox_address_sp.setChecked(Processor.overrule_address);
      inputVTPProxy.setText(Server.vtpProxy);
      checkbox_vtp_proxy.setChecked(Server.overrule_vtpProxy);
      checkbox_ssl.setChecked(Server.ssl);
      checkbox_vtp.setChecked(Server.vtp);
      checkbox_ssl_vtp.setChecked(Server.overrule_ssl_vtp);
      
      CommunicationControl.CallUdpDisruptionSetting setting = theApp.mCommunicationControl.GetTestCallUdpDisruptionSetting();
      // When no disruption setting exists, both fields show "0", the same values the clear button
      // sends.
      if(setting != null)
      {
        inputUdpDisruptionDelay.setText(Integer.toString(setting.GetDelay()));
        inputUdpDisruptionDuration.setText(Integer.toString(setting.GetDuration()));
      }
      else
      {
        inputUdpDisruptionDelay.setText("0");
        inputUdpDisruptionDuration.setText("0");
      }
		} finally {
			lock.myUnlock();
		}
    // Listeners fire only on a real change, so enabled states are applied here again without
    // exception. In the on branch the override checkboxes and inputGateway keep whatever enabled
    // state they already had, and the master-switch listener re-enables the checkboxes only when
    // it fires.
    if (checkbox_use_settings.isChecked()) {
      inputAddress.setEnabled(checkbox_address.isChecked());
      inputPort.setEnabled(checkbox_port.isChecked());
      inputAddressSP.setEnabled(checkbox_address_sp.isChecked());
      inputVTPProxy.setEnabled(checkbox_vtp_proxy.isChecked());
      checkbox_ssl.setEnabled(checkbox_ssl_vtp.isChecked());
      checkbox_vtp.setEnabled(checkbox_ssl_vtp.isChecked());
    }
    else {
      inputAddress.setEnabled(false);
      inputPort.setEnabled(false);
      inputAddressSP.setEnabled(false);
      inputGateway.setEnabled(false);
      inputVTPProxy.setEnabled(false);
      checkbox_address.setEnabled(false);
      checkbox_port.setEnabled(false);
      checkbox_address_sp.setEnabled(false);
      checkbox_vtp_proxy.setEnabled(false);
      checkbox_ssl_vtp.setEnabled(false);
      checkbox_ssl.setEnabled(false);
      checkbox_vtp.setEnabled(false);
    }
		
	}
}
