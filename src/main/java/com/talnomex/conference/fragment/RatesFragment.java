/*
 * Lists every session marked for feedback with a rating bar and posts the new rates. setViewsList
 * builds the rows from App's session list and App's feedback, and it keeps the editable bars in
 * ratingViews by session id. sendRates posts those bars. WebServiceCallbackSend then rebuilds the
 * rows from the reply's feedback or shows its error, and on a network failure it offers to post
 * the same params again.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Rates (1-5) of the sessions and panels that are in the feedback; the rates go to the feedback
 * service, whose reply is the whole feedback again.
 */
public class RatesFragment extends SherlockFragment {

	ViewGroup list;
	LayoutInflater inflater;
	/**
	 * Holds the bars of unrated sessions only, keyed by session id; rated sessions are shown
	 * read-only and never sent again.
	 */
	Map<Integer, RatingBar> ratingViews = new HashMap<Integer, RatingBar>();
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.feedback_list, container, false);
		this.inflater = inflater;
		list = (ViewGroup) v.findViewById(R.id.feedback_list);
		// Shared by sendRates and each callback, including retries.
		progressDialog = new ProgressDialog(getActivity());
		v.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendRates();
			}
		});
		setViewsList();
		return v;
	}

	/**
	 * One row per session in the feedback, with its rate from App's feedback. A rated session
	 * shows its rate and takes no new one.
	 */
	private void setViewsList() {
		// Cleared first because this method runs again after each successful send; otherwise rows
		// would repeat and rated sessions would stay in ratingViews.
		list.removeAllViews();
		ratingViews.clear();
		// After the system ended the app, the sessions and the feedback come back from their
		// cached files.
		if (App.getSessionList() == null)
			new JSonParser().getSessionListFromFile();
		if (App.getFeedback() == null)
			new JSonParser().getFeedbackFromFile();
		// Both App values must be set by this point, since they are iterated without null checks.
		for (Session s : App.getSessionList()) {
			if (!s.isInFeedback()) {
				continue;
			}
			// 0 means unrated, and it stays 0 when no rate panel has this session's id.
			int rate = 0;
			// Each session scans all rate panels, and the last panel with a matching id wins.
			// Example: session 7 with a panel of id 7 and rate 4 shows 4 stars, read-only, with
			// the rated text.
			for (Rate r : App.getFeedback().getRatePanels()) {
				if (r.getId() == s.getId()) {
					rate = r.getRate();
				}
			}
			View row = inflater.inflate(R.layout.element_feedback_row, list, false);
			((TextView) row.findViewById(R.id.feedback_row_text)).setText(s.getTitle());
			RatingBar rating = (RatingBar) row.findViewById(R.id.feedback_row_rating);
			rating.setVisibility(View.VISIBLE);
			if (rate > 0) {
				rating.setRating(rate);
				rating.setIsIndicator(true);
				TextView rated = (TextView) row.findViewById(R.id.feedback_row_answered);
				rated.setText(R.string.rated);
				rated.setVisibility(View.VISIBLE);
			} else {
				ratingViews.put(s.getId(), rating);
			}
			list.addView(row);
		}
	}

	/**
	 * Sends every new rate at once as rate_<session id> fields; with none, nothing is sent.
	 */
	private void sendRates() {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<Integer, RatingBar> e : ratingViews.entrySet()) {
			if (e.getValue().getRating() > 0) {
				// The float rating is cast down, so 4.5 is sent as "4" under rate_<id>; a bar
				// still at 0 is skipped.
				params.put("rate_" + e.getKey(), String.valueOf((int) e.getValue().getRating()));
			}
		}
		if (params.isEmpty()) {
			Toast.makeText(getActivity(), R.string.feedback_nothing_to_send, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.FEEDBACK_SERVICE;
		// The callback keeps url and params so that a retry posts this same request.
		WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, params));
	}

	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		String url;
		Map<String, String> params;

		public WebServiceCallbackSend(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Dismissed first, so it closes on both branches.
			progressDialog.dismiss();
			// getFeedback also sets App's feedback, so the rows are rebuilt with the rates kept.
			if (parser.getFeedback(response) != null) {
				setViewsList();
			} else {
				Toast.makeText(getActivity(), parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			// Reload posts the same params with a fresh callback, so repeated failures come back
			// here.
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progressDialog.show();
					WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, params));
					dialog.dismiss();
				}
			});
		}
	}
}
