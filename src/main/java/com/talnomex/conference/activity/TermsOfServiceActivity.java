/*
 * Shows the terms-of-service layout under the app's themed action bar, with phones locked to
 * portrait, and reports the page view and session to Flurry. The home button and the back key both
 * close it.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.webrtc2014.R;

public class TermsOfServiceActivity extends SherlockActivity{	
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		
		// Relies on the xlarge flag that StartLoginActivity stored, since this screen has no
		// layout test of its own.
		if(Util.isIfXlarge())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The theme is applied before super.onCreate and setContentView so the window and views
		// are built with it.
		ActionBarUtil.setTheme();
    	setTheme(ActionBarUtil.THEME);
    	
    	super.onCreate(savedInstanceState);

		setContentView(R.layout.terms_of_service);	
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.terms_of_service_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Terms of service view");
	}
	
	@Override
    protected void onStart()
    {
       super.onStart();
       // start the Flurry session
       FlurryAgent.onStartSession(this, "FLURRY_API_KEY");       
    }
	
	@Override   
	protected void onStop()
	{
	   super.onStop();
	   
	   // The session opened in onStart is closed here, so each visible period counts as one Flurry
	   // session.
	   FlurryAgent.onEndSession(this);
	}
	
	private void initGui()
	{
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}
}
