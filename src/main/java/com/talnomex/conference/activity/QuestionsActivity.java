/*
 * Shows one of two feedback question lists chosen by the "type" extra, which defaults to 1 when
 * missing. Any value other than 1 gets the additional-comments title, but is still passed to
 * QuestionsListFragment unchanged.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.talnomex.conference.fragment.QuestionsListFragment;
import com.talnomex.webrtc2014.R;

/**
 * The feedback questions on phones: hosts QuestionsListFragment for the "type" extra (1 the
 * overall assessment, 2 the additional questions).
 */
public class QuestionsActivity extends BannerActivity {

	public QuestionsActivity() {
		super(R.layout.places_category, "Feedback questions view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra("type", 1);
		getSupportActionBar().setTitle(type == 1 ? R.string.rate_event : R.string.additional_comments);
		showFragment(new QuestionsListFragment(type));
	}
}
