/*
 * Shows three feedback entry buttons that stay inert until the feedback service answers with
 * something the parser accepts. onCreate wires the buttons, disables them and starts the GET.
 * WebServiceCallback then either re-enables the buttons and closes the progress dialog, or routes
 * to onError. That dialog's Reload button shows the progress dialog again and repeats the same GET
 * with a fresh callback. The overall and additional buttons both open QuestionsActivity and differ
 * only in the "type" extra they pass.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

/**
 * FeedbackFragment's screen on phones, titled with the "name" extra (the feedback service takes no
 * category, so "categoryId" is not read): the feedback is fetched, then the buttons open the overall
 * questions, the rates and the additional questions.
 */
public class FeedbackActivity extends BannerActivity {

	/**
	 * Held as fields so the callback, which runs after onCreate has returned, can switch their
	 * clickability.
	 */
	Button overall, ratepanels, additional;

	/**
	 * One dialog for the whole screen, shown at start and again on each reload; both callback
	 * paths dismiss it.
	 */
	private ProgressDialog progressDialog;

	public FeedbackActivity() {
		super(R.layout.feedback_activity, "Feedback view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getIntent().getStringExtra("name"));

		overall = (Button) findViewById(R.id.feedback_overall);
		ratepanels = (Button) findViewById(R.id.feedback_rate);
		ratepanels.setText(StringManager.getString(this, "rate_panels_sessions"));
		additional = (Button) findViewById(R.id.feedback_additional);

		// Setting a listener marks a view clickable, so the disabling calls below have to follow
		// these three listener calls or the buttons would work before the data arrives.
		overall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				// QuestionsActivity reads type 1 as the overall assessment (rate_event title) and
				// type 2 as the additional questions.
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		ratepanels.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FeedbackActivity.this, RatesActivity.class));
			}
		});
		additional.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
		});
		// The buttons stay disabled until the feedback parses.
		overall.setClickable(false);
		additional.setClickable(false);
		ratepanels.setClickable(false);

		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));
		// The request takes no parameters; the url is kept in the callback so a reload can repeat
		// it.
		String url = NetworkUtils.FEEDBACK_SERVICE;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Only a non-null parse result counts as success; the parsed feedback itself is not
			// kept here, it only unlocks the buttons.
			if (parser.getFeedback(response) != null) {
				overall.setClickable(true);
				additional.setClickable(true);
				ratepanels.setClickable(true);
				progressDialog.dismiss();
			} else {
				// A response that fails to parse is handled exactly like a network failure, so the
				// user gets the same reload dialog.
				onError(new WebServiceClient.WebServiceException("response error", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(FeedbackActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reload repeats the request with a new callback holding the same url; the
					// buttons stay disabled meanwhile.
					progressDialog.show();
					WebServiceClient.doGet(url, new WebServiceCallback(url));
					dialog.dismiss();
				}
			});
		}
	}
}
