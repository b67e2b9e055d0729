/*
 * Shows a mobile top-up web page in a WebView created in code, for the number passed in the
 * "phoneNumber" extra. The page URL comes back asynchronously: GetMobileTopUpUrl is issued in
 * onCreate and again in every onResume, its reference is kept so onPause, onStop and onDestroy can
 * cancel it, and the IGetUrl callbacks reset it to -1, with success loading the URL. Lifecycle and
 * back-key handling run under the global CLock, and the back key steps through the WebView history
 * before falling back to the default behaviour.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.UserControl;

@SuppressLint("SetJavaScriptEnabled")
public class MobileTopUpActivity extends MobileApplicationActivity implements UserControl.IGetUrl {

    private WebView webView;
    private TextView textViewTitle;
    private Button btnExitTopup;
	/**
	 * Reference of the outstanding URL request, with -1 meaning none. It is 0 until the first
	 * request assigns it.
	 */
	private int getUrlReference;
	private String phoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mobile_top_up);
		
		phoneNumber = getIntent().getStringExtra("phoneNumber");		
		
        btnExitTopup = (Button) findViewById(R.id.MobileTopTextViewBtnBack);
        btnExitTopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Calling onDestroy directly cancels any outstanding request before finish; when
                // the system later calls onDestroy again, the -1 guard prevents a second cancel.
                onDestroy();
                finish();
			}
		});
        
        textViewTitle = (TextView) findViewById(R.id.MobileTopTextViewTitle);
		LinearLayout mobileTopUpPlaceholder = (LinearLayout) findViewById(R.id.MobileTopUpPlaceholder);		
		Activity lActivity = this;
		//find the top-level parent activity so the wv is created in its context
		while (lActivity.getParent() != null)
			lActivity = lActivity.getParent();
		
		webView = new WebView(lActivity);
		
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);		
		
		mobileTopUpPlaceholder.addView(webView, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.MATCH_PARENT));
        
		// request the top-up url; the result arrives via IGetUrlSuccess/IGetUrlFailed
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			if (webView.getWindowToken() != null)
				Debug.Trace(this, "WebView WindowToken is valid");
			else
				Debug.Trace(this, "WebView WindowToken is null");
			// Reference kept so a later lifecycle callback can cancel the request if no callback
			// has arrived yet.
			getUrlReference = getApp().mUserControl.GetMobileTopUpUrl(this, phoneNumber);
		}
		finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {	
			// Requests the URL again on every resume, which also re-issues a request cancelled by
			// an earlier onPause.
			getUrlReference = getApp().mUserControl.GetMobileTopUpUrl(this, phoneNumber);
		}
		finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// A cancel happens only while a request is outstanding, and resetting to -1 keeps
			// onStop and onDestroy from cancelling the same reference again.
			if (getUrlReference != -1) {
				getApp().mUserControl.CancelGetUrl(getUrlReference);
				getUrlReference = -1;
			}
		}
		finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
    protected void onStop() {
		super.onStop();
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			if (getUrlReference != -1) {
				getApp().mUserControl.CancelGetUrl(getUrlReference);
				getUrlReference = -1;
			}
		}
		finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	try {
			if (getUrlReference != -1) {
				getApp().mUserControl.CancelGetUrl(getUrlReference);
				getUrlReference = -1;
			}
    	}
    	finally {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
	}

	@Override
	protected void saveVisibleState(Bundle outState) {
	}

	@Override
	protected void restoreVisibleState(Bundle savedInstanceState) {
	}

	@Override
	public void IGetUrlSuccess(String url) {
		Debug.EnterFunction();
		try {
			getUrlReference = -1;
			Debug.Trace(this, "UserAgent: %s", webView.getSettings().getUserAgentString());
	        webView.loadUrl(url);
		}
		finally {
			Debug.ExitFunction();
		}
	}

	@Override
	public void IGetUrlFailed() {
		Debug.EnterFunction();
		try {
			getUrlReference = -1;
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	/**
	 * Returns true when the WebView consumed the back key by going back one page; CLock is
	 * released in the finally block before the default handling in super runs.
	 */
	@Override
	public boolean onBackKeyPressed() {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			if (webView.canGoBack()) {
				Debug.Trace("WebView can go back");
				webView.goBack();
				return true;
			}
		}
		finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}		
		return super.onBackKeyPressed();
	}
}
