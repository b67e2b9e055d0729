/*
 * Runs at application start-up to point shared library code at this package's generated resource
 * IDs, then registers the app through the inherited Init. The quick-action popup and tab control
 * classes receive IDs through static fields, and all of these are assigned before Init is called.
 * The application type passed to Init is chosen from the app_name string resource, defaulting to
 * MobileVoip. Init also receives the main, call and splash activity classes, the event-row layout
 * and view IDs, the numpad menu and the app icon; the -1 arguments fill slots this app leaves
 * without a resource.
 */
package com.zaldebex.com;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import shared.MobileVoip.AppTabControl;
import shared.MobileVoip.MobileApplication;
import shared.QuickAction.QuickActionResource;

public class MobileVoipApplication extends MobileApplication {

	@Override
	protected void init() {
		// locate resources 
		QuickActionResource.anim.rail = R.anim.rail;
		// These fields on QuickActionResource are static, so every quick-action popup built
		// afterwards in the process resolves its layouts, views, rail animation and
		// pop-up/pop-down styles through the values set here.
		QuickActionResource.id.arrow_down = R.id.arrow_down;
		QuickActionResource.id.arrow_up = R.id.arrow_up;
		QuickActionResource.id.icon = R.id.icon;
		QuickActionResource.id.title = R.id.title;
		QuickActionResource.id.tracks = R.id.tracks;
		QuickActionResource.layout.action_item = R.layout.action_item;
		QuickActionResource.layout.quickaction = R.layout.quickaction;
		QuickActionResource.style.Animations_PopDownMenu = R.style.Animations_PopDownMenu;
		QuickActionResource.style.Animations_PopDownMenu_Center = R.style.Animations_PopDownMenu_Center;
		QuickActionResource.style.Animations_PopDownMenu_Left = R.style.Animations_PopDownMenu_Left;
		QuickActionResource.style.Animations_PopDownMenu_Right = R.style.Animations_PopDownMenu_Right;
		QuickActionResource.style.Animations_PopUpMenu = R.style.Animations_PopUpMenu;
		QuickActionResource.style.Animations_PopUpMenu_Center = R.style.Animations_PopUpMenu_Center;
		QuickActionResource.style.Animations_PopUpMenu_Left = R.style.Animations_PopUpMenu_Left;
		QuickActionResource.style.Animations_PopUpMenu_Right = R.style.Animations_PopUpMenu_Right;
		
		// use tab control resources
		AppTabControl.R_drawable_btn_action_plus_act = R.drawable.btn_action_plus_act;
		// Each of the five tab buttons (plus, logout, spec, message, tool) gets three drawables:
		// the _act, _dis and plain variants, all set before Init runs.
		AppTabControl.R_drawable_btn_action_plus_dis = R.drawable.btn_action_plus_dis;
		AppTabControl.R_drawable_btn_action_plus = R.drawable.btn_action_plus;
		AppTabControl.R_drawable_btn_action_logout_act = R.drawable.btn_action_logout_act;
		AppTabControl.R_drawable_btn_action_logout_dis = R.drawable.btn_action_logout_dis;
		AppTabControl.R_drawable_btn_action_logout = R.drawable.btn_action_logout;
		AppTabControl.R_drawable_btn_action_spec_act = R.drawable.btn_action_spec_act;
		AppTabControl.R_drawable_btn_action_spec_dis = R.drawable.btn_action_spec_dis;
		AppTabControl.R_drawable_btn_action_spec = R.drawable.btn_action_spec;
		AppTabControl.R_drawable_btn_action_message_act = R.drawable.btn_action_message_act;
		AppTabControl.R_drawable_btn_action_message_dis = R.drawable.btn_action_message_dis;
		AppTabControl.R_drawable_btn_action_message = R.drawable.btn_action_message;
		AppTabControl.R_drawable_btn_action_tool_act = R.drawable.btn_action_tool_act;
		AppTabControl.R_drawable_btn_action_tool_dis = R.drawable.btn_action_tool_dis;
		AppTabControl.R_drawable_btn_action_tool = R.drawable.btn_action_tool;
		
		// determine special application type based on the resource value of app_name, (SipGo), 
		// for customization.
		IConfigurationStorage.ApplicationType appType = IConfigurationStorage.ApplicationType.MobileVoip;
		// The same string is later passed to Init twice, once read again from resources and once
		// as this local.
		final String app_name = getResources().getString(R.string.app_name);
		// A null name, or one matching none of the four tests, keeps the MobileVoip default.
		if (app_name != null)
		{
			// The tests ignore case; for example "Mobicalls" fails the first three and matches the
			// last, giving MobiCalls, while "SipGo2" matches nothing and stays MobileVoip.
			if (app_name.equalsIgnoreCase("SipGo"))
			{
				appType = IConfigurationStorage.ApplicationType.SipGo;
			}
			else if (app_name.equalsIgnoreCase("YourDialer"))
			{
				appType = IConfigurationStorage.ApplicationType.YourDialer;
			}
			else if (app_name.equalsIgnoreCase("SoftDialer"))
			{
				appType = IConfigurationStorage.ApplicationType.SoftDialer;
			}
			else if (app_name.equalsIgnoreCase("mobicalls"))
			{
				appType = IConfigurationStorage.ApplicationType.MobiCalls;
			}
		}
		
        // init!
		Init(
				-1, 
				appType, 
				IConfigurationStorage.Platform.platformAndroid, 
				getResources().getString(R.string.app_name), 
				app_name, 
				MobileVoipActivity.class,
				CallActivity.class, 
				-1,
				-1,
				-1,
				R.id.custom_content_text, 
				R.id.custom_content_image, 
				R.layout.eventrow, 
				R.id.event_when, 
				R.id.event_type, 
				R.id.event_info, 
				R.id.event_row, 
				R.menu.menu_numpad_activity, 
				-1, 
				R.id.menu_exit, 
				R.string.app_name,
				R.drawable.icon,
				SplashScreen.class);
		        
	}

}
