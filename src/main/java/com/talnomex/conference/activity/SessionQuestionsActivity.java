/*
 * Opens the question list of one session. It sets up theme, orientation and action bar itself,
 * then puts SessionQuestionsFragment, built from the "id" and "name" extras, into the layout's
 * fragment container. The name serves both as the bar title and as the fragment's argument.
 * Analytics runs from onStart to onStop.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.fragment.SessionQuestionsFragment;
import com.talnomex.webrtc2014.R;

/**
 * A session's questions on phones: hosts SessionQuestionsFragment (recent and popular tabs in the
 * action bar) for the "id" and "name" extras. The fragment shows the push banner.
 */
public class SessionQuestionsActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate; every other device stays in portrait.
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The theme must be set before super.onCreate so the window is built with it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_category);

		// -1 when no id extra is passed.
		int sessionId = getIntent().getIntExtra("id", -1);
		String sessionName = getIntent().getStringExtra("name");
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(sessionName);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");

		// replace rather than add, so a recreated activity swaps out any fragment already in the
		// container instead of stacking a second one.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, new SessionQuestionsFragment(sessionId, sessionName))
				.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Both home ids close the screen; false is returned for every item.
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;

		default:
			break;
		}
		return false;
	}
}
