/*
 * Shows one of two web pages in a WebView, chosen by the "social_type" extra. A value of 1 loads
 * the address stored under STARPIN_URL, and 2 loads the one under FACEBOOK_URL. onCreate sets up
 * the WebView and shows a progress dialog, which the WebViewClient dismisses when a page finishes.
 * The refresh item calls the matching load method again, which shows the dialog once more and
 * reloads the same url. Any other type leaves url unset and loads nothing.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.webrtc2014.R;

public class SocialWebViewActivity extends SherlockActivity {
	
	/**
	 * These values are matched against the "social_type" extra in onCreate and by the refresh
	 * item.
	 */
	public static final int socialWebStarpin = 1;
	public static final int socialWebFacebook = 2;
	private ProgressDialog progressDialog;
	String url;
	AlertDialog dialog;
	WebView mWebView;

	/**
	 * Defaults to 0 when the extra is missing, a value that matches neither constant.
	 */
	int type = 0;
	
			@Override
			public void onBackPressed() {
			
				this.finish();
				
				super.onBackPressed();
			}

    @SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "SetJavaScriptEnabled" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// force device orientation
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_webview);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
        
		mWebView =(WebView)findViewById(R.id.webview);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Every request from this WebView sends this fixed user agent string instead of the
		// platform default.
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		mWebView.setWebViewClient(new WebViewClient()
		{
		@Override
		public void onPageFinished(WebView view, String url) {
			// Any exception from dismissing the dialog or from the superclass is swallowed, so
			// finishing a page never throws out of the client.
			try{
			progressDialog.dismiss();
			}catch(Exception e){
			}
			try{
			super.onPageFinished(view, url);
			}catch(Exception e)
			{
				
			}
		}
		
		    @Override  
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		        
		    	// Returning the default, which is false once a client is set, keeps followed links
		    	// loading inside this WebView.
		    	return super.shouldOverrideUrlLoading(view,  url);
		    }
		    
		});
		 // The dialog exists and is showing before any load begins, so the load methods and
		 // onPageFinished can rely on it being non-null.
		 progressDialog=new ProgressDialog(this);
		 progressDialog.show();
		 progressDialog.setMessage(getString(R.string.loading_));
		
		// The url is read from preferences once, here; refresh reloads this value and does not
		// read preferences again.
		type = getIntent().getIntExtra("social_type", 0);
		if(type == socialWebStarpin){
				url = PreferencesUtil.getString("STARPIN_URL");
		loadStarpin();
    	FlurryAgent.onPageView();
		FlurryAgent.logEvent("Starpin view");
    	
		}else if(type == socialWebFacebook){
			url = PreferencesUtil.getString("FACEBOOK_URL");
	    	loadFacebook();
	    	FlurryAgent.onPageView();
			FlurryAgent.logEvent("Facebook view");
	    	
		}
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    public void loadFacebook(){
		 getSupportActionBar().setTitle(R.string.facebook_title);
		 // The dialog is shown only when it is not already up, because refresh may run while it is
		 // still visible from an earlier load.
		 if(!progressDialog.isShowing())
			  progressDialog.show();
		 progressDialog.setMessage(getString(R.string.loading_));
		 
			mWebView.loadUrl(url);
		
    }
	
public void loadStarpin(){
		getSupportActionBar().setTitle(R.string.starpin_title);
		if(!progressDialog.isShowing())
			  progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));
		
			mWebView.loadUrl(url);
		
		
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.socials_menu, menu);
		menu.findItem(R.id.social_refresh).setIcon(ActionBarUtil.getRefreshIcon());
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		// Refresh picks the load method by the same type value used in onCreate, does nothing for
		// an unknown type, and returns true as handled.
		case R.id.social_refresh:
			if(type == socialWebFacebook){
				loadFacebook();
			}else if(type == socialWebStarpin){
				loadStarpin();
			}
			return true;
		}
		return false;
	}
}
