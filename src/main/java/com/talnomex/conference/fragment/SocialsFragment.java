/*
 * Shows up to three social rows (starpin, Facebook, Twitter), and hides each row whose URL
 * preference is empty. When MainActivity hosts it, a tap on a row does one of two things. If the
 * activity has a non-null contentDetails, the matching fragment replaces the content_main_details
 * pane. Otherwise a separate activity is started. In the two-pane case the three arrow images mark
 * the selected row, and each tap shows exactly one arrow; onCreateView also preselects a row, so
 * the detail pane is filled as soon as the view is built.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SocialWebViewActivity;
import com.talnomex.conference.activity.TwitterActivity;
import com.talnomex.webrtc2014.R;

public class SocialsFragment extends SherlockFragment {

	RelativeLayout starpin;
	ImageView starpinArrow;
	RelativeLayout facebook;
	ImageView facebookArrow;
	RelativeLayout twitter;
	ImageView twitterArrow;

	LinearLayout socialsLayout;

	int idFromNotification = -1;

	public SocialsFragment() {
		idFromNotification = -1;
	}

	public SocialsFragment(int id) {
		idFromNotification = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps this fragment object, and so its fields, across configuration
		// changes instead of recreating it.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		// Resets the MSG_EXCLAMATION preference to 0 each time the fragment comes to the front,
		// before the superclass resumes.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.socials, container, false);

		// Only a MainActivity host gets its rows looked up and wired; any other host receives the
		// inflated layout with no listeners and no preselection.
		if (getActivity() instanceof MainActivity) {
			final MainActivity main = (MainActivity) getActivity();

			socialsLayout = (LinearLayout) v.findViewById(R.id.socials_layout);

			starpinArrow = (ImageView) v
					.findViewById(R.id.social_starpin_arrow);
			facebookArrow = (ImageView) v
					.findViewById(R.id.social_facebook_arrow);
			twitterArrow = (ImageView) v
					.findViewById(R.id.social_twitter_arrow);

			twitter = (RelativeLayout) v.findViewById(R.id.social_twitter);
			// An empty stored URL removes the row and lowers the layout's weight sum by one so the
			// remaining rows stretch to fill it; for example, three rows of weight 1 with a sum of
			// 3 drop to a sum of 2 when one row is hidden.
			if (PreferencesUtil.getString("TWITTER_URL").length() == 0) {
				twitter.setVisibility(View.GONE);
				socialsLayout.setWeightSum(socialsLayout.getWeightSum() - 1f);
			}
			twitter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A non-null contentDetails marks the two-pane layout: the detail pane is
					// replaced in place and the arrows move to this row; without it a full-screen
					// activity is started instead.
					if (main.contentDetails != null) {
						TwitterFragment fragment = new TwitterFragment();
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();
						starpinArrow.setVisibility(View.GONE);
						facebookArrow.setVisibility(View.GONE);
						twitterArrow.setVisibility(View.VISIBLE);
					} else {
						startActivity(new Intent(getActivity(),
								TwitterActivity.class));
					}
				}
			});

			facebook = (RelativeLayout) v.findViewById(R.id.social_facebook);
			if (PreferencesUtil.getString("FACEBOOK_URL").length() == 0) {
				facebook.setVisibility(View.GONE);
				socialsLayout.setWeightSum(socialsLayout.getWeightSum() - 1f);
			}
			facebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (main.contentDetails != null) {
						SocialWebViewFragment fragment = new SocialWebViewFragment(
								SocialWebViewFragment.socialWebFacebook);
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();
						starpinArrow.setVisibility(View.GONE);
						facebookArrow.setVisibility(View.VISIBLE);
						twitterArrow.setVisibility(View.GONE);
					} else {
						Intent intent = new Intent(getActivity(),
								SocialWebViewActivity.class);
						// The social_type extra carries SocialWebViewActivity's own constant for
						// the Facebook page, while the two-pane branch passes the fragment's
						// constant.
						intent.putExtra("social_type", SocialWebViewActivity.socialWebFacebook);
						startActivity(intent);
					}
				}
			});

			starpin = (RelativeLayout) v.findViewById(R.id.social_starpin);
			if (PreferencesUtil.getString("STARPIN_URL").length() == 0) {
				starpin.setVisibility(View.GONE);
				socialsLayout.setWeightSum(socialsLayout.getWeightSum() - 1f);
			}
			starpin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (main.contentDetails != null) {
						SocialWebViewFragment fragment = new SocialWebViewFragment(
								SocialWebViewFragment.socialWebStarpin);
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();
						starpinArrow.setVisibility(View.VISIBLE);
						facebookArrow.setVisibility(View.GONE);
						twitterArrow.setVisibility(View.GONE);
					} else {
						Intent intent = new Intent(getActivity(),
								SocialWebViewActivity.class);
						intent.putExtra("social_type", SocialWebViewActivity.socialWebStarpin);
						startActivity(intent);
					}
				}
			});

			// Preselects one row in two-pane mode, trying starpin, then Facebook, then Twitter;
			// Twitter is the fallback even when its own row was hidden, so the pane always
			// receives a fragment.
			if (main.contentDetails != null) {
				if (starpin.getVisibility() == View.VISIBLE) {
					SocialWebViewFragment fragment = new SocialWebViewFragment(
							SocialWebViewFragment.socialWebStarpin);
					main.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main_details, fragment)
							.commit();
					starpinArrow.setVisibility(View.VISIBLE);
					facebookArrow.setVisibility(View.GONE);
					twitterArrow.setVisibility(View.GONE);
				} else if (facebook.getVisibility() == View.VISIBLE) {
					SocialWebViewFragment fragment = new SocialWebViewFragment(
							SocialWebViewFragment.socialWebFacebook);
					main.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main_details, fragment)
							.commit();
					starpinArrow.setVisibility(View.GONE);
					facebookArrow.setVisibility(View.VISIBLE);
					twitterArrow.setVisibility(View.GONE);
				} else {
					TwitterFragment fragment = new TwitterFragment();
					main.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main_details, fragment)
							.commit();
					starpinArrow.setVisibility(View.GONE);
					facebookArrow.setVisibility(View.GONE);
					twitterArrow.setVisibility(View.VISIBLE);
				}
			}
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
