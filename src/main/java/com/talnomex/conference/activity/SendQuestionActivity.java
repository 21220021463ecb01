/*
 * Lets the user type a question and posts it to the questions url of the session given by the "id"
 * extra. The send button trims the text and calls sendQuestion, which shows the shared progress
 * dialog and starts the POST. WebServiceCallbackSend closes the screen when the server accepts the
 * question and shows the server's error otherwise. On a network failure it offers a reload that
 * posts the same url and params again.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks a question in the session of the "id" extra; closes once the server has it.
 */
public class SendQuestionActivity extends BannerActivity {

	int sessionId;
	private ProgressDialog progressDialog;

	public SendQuestionActivity() {
		super(R.layout.send_question, "Send question view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 when the extra is missing; the value goes into the url as it is.
		sessionId = getIntent().getIntExtra("id", -1);
		getSupportActionBar().setTitle(R.string.add_question);

		// Created once and reused for every send and reload.
		progressDialog = new ProgressDialog(this);
		final EditText question = (EditText) findViewById(R.id.send_question_text);
		findViewById(R.id.send_question_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming means a question of only spaces counts as empty and is never sent.
				String text = question.getText().toString().trim();
				if (text.length() > 0) {
					sendQuestion(text);
				} else {
					Toast.makeText(SendQuestionActivity.this, R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void sendQuestion(String text) {
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		// For session 42 this is SESSION_SERVICE + "/42/questions".
		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions";
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", text);
		WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, params));
	}

	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		String url;
		/**
		 * The same map instance is posted again on reload, so a retry sends the text of the first
		 * attempt even if the field has changed since.
		 */
		Map<String, String> params;

		public WebServiceCallbackSend(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// Closing only on a valid reply keeps the typed text on screen after a rejected one.
			if (parser.isValid(response)) {
				finish();
			} else {
				Toast.makeText(SendQuestionActivity.this, parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(SendQuestionActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {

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
