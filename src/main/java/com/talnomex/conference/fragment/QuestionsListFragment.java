/*
 * Shows one part of the feedback form as a list of rows and posts the user's new answers.
 * onCreateView reads the part type from the arguments, wires the send button and calls
 * setViewsList. setViewsList builds the rows from App's feedback and keeps the editable inputs in
 * closedViews and openViews by question id. sendAnswers reads only those maps and posts them.
 * WebServiceCallbackSend then rebuilds the rows from the feedback in the reply or shows its error,
 * and on a network failure it offers to post the same params again.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The feedback questions of one part: type 1 the overall assessment, type 2 the additional
 * questions. Closed questions take a rate (1-5), open ones a text; the answers go to the feedback
 * service, whose reply is the whole feedback again.
 */
public class QuestionsListFragment extends SherlockFragment {

	/**
	 * The value 1 selects the overall assessment lists; any other value selects the additional
	 * ones.
	 */
	int type;
	ViewGroup list;
	LayoutInflater inflater;
	/**
	 * Holds the rating bars of unanswered closed questions only, keyed by question id; answered
	 * ones are left out so they are never sent again.
	 */
	Map<Integer, RatingBar> closedViews = new HashMap<Integer, RatingBar>();
	/**
	 * Holds the text fields of unanswered open questions only, keyed by question id, filled in the
	 * same pass as closedViews.
	 */
	Map<Integer, EditText> openViews = new HashMap<Integer, EditText>();
	/**
	 * Created once per view and shared by sendAnswers and every callback, including retries, which
	 * show and dismiss it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * For the system, which re-creates the fragment with this constructor; onCreateView then takes
	 * the type kept in the arguments.
	 */
	public QuestionsListFragment() {
	}

	/**
	 * Keeps the type in the arguments rather than only in a field, so it survives the system
	 * re-creating the fragment.
	 */
	public QuestionsListFragment(int type) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.feedback_list, container, false);
		// Read before setViewsList runs, since that method picks its lists by it.
		type = getArguments().getInt("type");
		this.inflater = inflater;
		list = (ViewGroup) v.findViewById(R.id.feedback_list);
		progressDialog = new ProgressDialog(getActivity());
		v.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendAnswers();
			}
		});
		// Runs last, after list and inflater are set, because it inflates rows into list.
		setViewsList();
		return v;
	}

	/**
	 * One row per question of this part, from App's feedback. An answered question shows its
	 * answer and takes no new one.
	 */
	private void setViewsList() {
		// After the system ended the app, the feedback comes back from its cached file.
		if (App.getFeedback() == null)
			new JSonParser().getFeedbackFromFile();
		Feedback feedback = App.getFeedback();
		// Example: type 2 takes getAdditionalClosedQuestions here and getAdditionalOpenQuestions
		// on the next line.
		List<QuestionClosed> closed = type == 1 ? feedback.getOverallAssessmentClosedQuestions() : feedback.getAdditionalClosedQuestions();
		List<QuestionOpen> open = type == 1 ? feedback.getOverallAssessmentOpenQuestions() : feedback.getAdditionalOpenQuestions();
		// This method runs again after each successful send, so the old rows and input maps are
		// dropped first; without this the list would double and inputs of now-answered questions
		// would be sent again.
		list.removeAllViews();
		closedViews.clear();
		openViews.clear();
		for (QuestionClosed q : closed) {
			View row = inflater.inflate(R.layout.element_feedback_row, list, false);
			((TextView) row.findViewById(R.id.feedback_row_text)).setText(q.getText());
			RatingBar rating = (RatingBar) row.findViewById(R.id.feedback_row_rating);
			rating.setVisibility(View.VISIBLE);
			// An answer above 0 counts as given; 0 leaves the bar editable and records it for
			// sending.
			if (q.getAnswer() > 0) {
				rating.setRating(q.getAnswer());
				// Makes the bar read-only while it shows the stored rate.
				rating.setIsIndicator(true);
				row.findViewById(R.id.feedback_row_answered).setVisibility(View.VISIBLE);
			} else {
				closedViews.put(q.getId(), rating);
			}
			list.addView(row);
		}
		for (QuestionOpen q : open) {
			View row = inflater.inflate(R.layout.element_feedback_row, list, false);
			((TextView) row.findViewById(R.id.feedback_row_text)).setText(q.getText());
			EditText answer = (EditText) row.findViewById(R.id.feedback_row_answer);
			answer.setVisibility(View.VISIBLE);
			// getAnswer must not be null here; an empty text marks an unanswered question.
			if (q.getAnswer().length() > 0) {
				answer.setText(q.getAnswer());
				answer.setEnabled(false);
				row.findViewById(R.id.feedback_row_answered).setVisibility(View.VISIBLE);
			} else {
				openViews.put(q.getId(), answer);
			}
			list.addView(row);
		}
	}

	/**
	 * Sends every new answer at once as question_<id> fields; with none, nothing is sent.
	 */
	private void sendAnswers() {
		// A closed and an open question with the same id write the same key, and the open answer,
		// put later, wins.
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<Integer, RatingBar> e : closedViews.entrySet()) {
			if (e.getValue().getRating() > 0) {
				// RatingBar gives a float and the cast truncates it, so 3.5 stars is sent as "3";
				// a bar left at 0 is skipped.
				params.put("question_" + e.getKey(), String.valueOf((int) e.getValue().getRating()));
			}
		}
		for (Map.Entry<Integer, EditText> e : openViews.entrySet()) {
			// Trimmed, so a field holding only spaces counts as empty and is not sent.
			String text = e.getValue().getText().toString().trim();
			if (text.length() > 0) {
				params.put("question_" + e.getKey(), text);
			}
		}
		if (params.isEmpty()) {
			Toast.makeText(getActivity(), R.string.feedback_nothing_to_send, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.FEEDBACK_SERVICE;
		// The callback keeps url and params so that a retry after a failure posts exactly this
		// request.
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
			// Dismissed before parsing, so the dialog closes on both the success and the error
			// branch.
			progressDialog.dismiss();
			// getFeedback also sets App's feedback, so the rows are rebuilt with the answers kept.
			if (parser.getFeedback(response) != null) {
				setViewsList();
			} else {
				// When the reply holds no feedback, it is read as an error object and its message
				// is shown.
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
			// Reload posts the same params again with a fresh callback, so a repeated failure
			// opens this dialog once more.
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
