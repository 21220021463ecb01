/*
 * Loads and shows the private messages with one person and posts new ones to the same messages
 * URL. onCreateView builds the views and always calls loadMessages. Its GET callback hands the
 * parsed Message list to showMessages, which rebuilds every row. sendMessage POSTs the text, and
 * its callback clears the box, reloads, and asks MainActivity to refresh its message list. The
 * loading flag and one ProgressDialog are shared by these calls.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The private messages exchanged with one person, oldest first, and a box to send a new one. Own
 * messages stand on the right, received ones on the left with the sender's picture. When the
 * person takes no messages (enabled false) the box is replaced by the chat-disabled text.
 */
public class PrivateConversationFragment extends SherlockFragment {

	/**
	 * The other person's id; it ends both the GET and the POST URL and names the avatar picture of
	 * every received message.
	 */
	public int recipientId;
	String name;
	boolean fromList;
	/**
	 * Passed to ImageManager with the recipient's avatar URL on each received message.
	 */
	int imageTimestamp;
	int fromNotification;
	/**
	 * False hides the send row, so sendMessage cannot be reached from the button.
	 */
	boolean enabled;

	View main;
	LayoutInflater inflater;
	ViewGroup messagesList;
	ScrollView scroll;
	EditText messageText;
	/**
	 * Set by loadMessages and cleared by both load callbacks, so a reload requested while a GET is
	 * pending is dropped.
	 */
	boolean loading = false;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;
	private Bitmap placeholder;
	private Resources res;

	public PrivateConversationFragment(String name, int recipientId, boolean fromList,
			int imageTimestamp, int fromNotification, boolean enabled) {
		this.name = name;
		this.recipientId = recipientId;
		this.fromList = fromList;
		this.imageTimestamp = imageTimestamp;
		this.fromNotification = fromNotification;
		this.enabled = enabled;
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.private_conversation, container, false);
		this.inflater = inflater;
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res,
				R.drawable.user_picture_placeholder));
		progressDialog = new ProgressDialog(getActivity());
		initNoData(main);

		messagesList = (ViewGroup) main.findViewById(R.id.conversation_list);
		scroll = (ScrollView) main.findViewById(R.id.conversation_scroll);
		messageText = (EditText) main.findViewById(R.id.conversation_edit_text);

		if (!enabled) {
			main.findViewById(R.id.conversation_send_ll).setVisibility(View.GONE);
			TextView disabled = (TextView) main.findViewById(R.id.conversation_disabled);
			disabled.setText(StringManager.getString(getActivity(), "chat_disabled"));
			disabled.setVisibility(View.VISIBLE);
		}

		main.findViewById(R.id.conversation_send_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendMessage();
					}
				});

		// Unlike a new forum topic, a conversation is known by the recipient alone, so loading
		// always starts here.
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_messages_));
		loadMessages();

		return main;
	}

	/**
	 * Fetches the whole thread again; also called when a push brings a message from this person.
	 */
	public void loadMessages() {
		if (!loading) {
			loading = true;
			// For recipient 7 the URL is MESSAGES_SERVICE followed by "7"; the same URL is used
			// for sending.
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	}

	private void showMessages(List<Message> messages) {
		// All rows are rebuilt from the list each time, so a reload never duplicates them.
		messagesList.removeAllViews();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				res.getDisplayMetrics());
		// Taken once per call, so every row's age is measured from the same moment.
		long now = Calendar.getInstance().getTime().getTime();
		for (Message m : messages) {
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.element_message_row,
					messagesList, false);
			ImageView avatar = (ImageView) row.findViewById(R.id.element_message_avatar);
			View bubble = row.findViewById(R.id.element_message_bubble);
			((TextView) row.findViewById(R.id.element_message_text)).setText(m.getMessage());
			// Age in whole seconds; a message 90,500 ms old gives 90. It is cast to int before
			// being formatted.
			int seconds = (int) ((now - m.getTime().getTime()) / 1000);
			((TextView) row.findViewById(R.id.element_message_time)).setText(Calculation
					.changeSecondsToDate(seconds, getActivity()));
			// Received messages stand on the left with the recipient's picture, since they all
			// come from that one person; own messages stand on the right with no avatar on
			// cell_selected.
			if (m.isToMe()) {
				bubble.setBackgroundColor(res.getColor(R.color.cell_normal));
				String url = Customization.STATIC_USER + recipientId + "/" + px + "x" + px
						+ ".jpg";
				ImageManager.getInstance().getImage(avatar, url, imageTimestamp, placeholder,
						true);
			} else {
				row.setGravity(Gravity.RIGHT);
				avatar.setVisibility(View.GONE);
				bubble.setBackgroundColor(res.getColor(R.color.cell_selected));
			}
			messagesList.addView(row);
		}
		// No messages shows the no_messages text without the image.
		if (messages.size() > 0) {
			hideNoData();
		} else {
			showNoData(getString(R.string.no_messages), false);
		}
		// Posted so the scroll to the newest message runs after the new rows are laid out.
		scroll.post(new Runnable() {

			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * An empty message is not sent.
	 */
	private void sendMessage() {
		String text = messageText.getText().toString().trim();
		// Trimmed, so whitespace alone counts as empty.
		if (text.length() == 0) {
			Toast.makeText(getActivity(), R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.MESSAGES_SERVICE + recipientId;
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", text);
		// The callback keeps url and params so a retry resends the same message.
		WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, params));
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Cleared before the isAdded check, so a later loadMessages still runs when this reply
			// is dropped.
			loading = false;
			progressDialog.dismiss();
			// The pane may have been replaced while the request ran.
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			// A null list means the reply was not a message list; the parser's error is shown.
			List<Message> messages = parser.getMessages(response);
			if (messages != null) {
				showMessages(messages);
			} else {
				Toast.makeText(getActivity(), parser.getError(response).getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();
			if (!isAdded()) {
				return;
			}
			// Reload calls loadMessages again after showing the progress dialog, which
			// loadMessages does not do itself.
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progressDialog.show();
					loadMessages();
					dialog.dismiss();
				}
			});
		}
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
			progressDialog.dismiss();
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			// A non-negative id means the message was stored; the box is cleared only then, so a
			// failed text stays for another try.
			if (parser.getSentMessageId(response) >= 0) {
				messageText.setText("");
				loadMessages();
				// Lets MainActivity's message list show the new latest message.
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).refreshMessages();
				}
			} else {
				Toast.makeText(getActivity(), parser.getError(response).getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			if (!isAdded()) {
				return;
			}
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progressDialog.show();
					// Resends the same message with a fresh callback, which can offer the retry
					// again.
					WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, params));
					dialog.dismiss();
				}
			});
		}
	}

}
