/*
 * Shows one forum topic's posts and sends new posts to it over the forum web service. onCreateView
 * builds the views and starts loadPosts unless the topic is still new. The GET callback turns the
 * reply into ForumMessage rows through showPosts. sendPost POSTs the text, and its callback
 * reloads the posts and informs MainActivity. Both paths share topicId, name, the loading flag and
 * one ProgressDialog. initNoData must run before showNoData or hideNoData.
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
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The posts of one forum topic, oldest first, and a box to reply. Topic id 0 composes a new topic:
 * a title field shows above the box, and the sent post creates the topic, which is shown from then
 * on.
 */
public class ForumTopicFragment extends SherlockFragment {

	/**
	 * 0 until the first post creates the topic; after that it holds the id from the send reply and
	 * ends every later GET and POST URL.
	 */
	int topicId;
	/**
	 * Topic title; replaced by the sent title when a new topic is created, then handed to
	 * MainActivity.setForumTitle.
	 */
	String name;
	boolean fromList;
	int imageTimestamp;
	int fromNotification;
	/**
	 * False hides the send row and shows the chat_disabled text instead, so sendPost cannot be
	 * reached from the button.
	 */
	boolean enabled;

	View main;
	LayoutInflater inflater;
	ViewGroup postsList;
	ScrollView scroll;
	EditText titleText;
	EditText messageText;
	/**
	 * Set by loadPosts and cleared by both load callbacks, so only one GET runs at a time; a
	 * loadPosts call made while one is pending does nothing.
	 */
	boolean loading = false;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;
	/**
	 * Rounded default avatar drawn while ImageManager fetches an author's picture; built once per
	 * view creation.
	 */
	private Bitmap placeholder;
	private Resources res;

	public ForumTopicFragment(String name, int topicId, boolean fromList, int imageTimestamp,
			int fromNotification, boolean enabled) {
		this.name = name;
		this.topicId = topicId;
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
		// Uses the same layout as the private conversation; the title field in it is made visible
		// only for a new topic.
		main = inflater.inflate(R.layout.private_conversation, container, false);
		this.inflater = inflater;
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res,
				R.drawable.user_picture_placeholder));
		progressDialog = new ProgressDialog(getActivity());
		initNoData(main);

		postsList = (ViewGroup) main.findViewById(R.id.conversation_list);
		scroll = (ScrollView) main.findViewById(R.id.conversation_scroll);
		titleText = (EditText) main.findViewById(R.id.conversation_title);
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
						sendPost();
					}
				});

		// A new topic has nothing to load yet, so no request is made and no progress dialog is
		// shown.
		if (topicId == 0) {
			titleText.setVisibility(View.VISIBLE);
		} else {
			// Either load callback dismisses this dialog, on success or on error.
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.getting_messages_));
			loadPosts();
		}

		return main;
	}

	/**
	 * For topic 12 the URL is FORUM_SERVICE followed by "12".
	 */
	public void loadPosts() {
		if (!loading) {
			loading = true;
			String url = NetworkUtils.FORUM_SERVICE + topicId;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	}

	/**
	 * Removes every row and rebuilds them from the list, so a reload after sending never shows a
	 * post twice.
	 */
	private void showPosts(List<ForumMessage> posts) {
		postsList.removeAllViews();
		// 40dp in pixels, used as the requested avatar size; on a density of 2.0 this gives 80, so
		// the URL ends in "/80x80.jpg".
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				res.getDisplayMetrics());
		// Posts whose author id matches the stored user id are drawn as the user's own.
		int userId = PreferencesUtil.getInt(PreferencesUtil.USER_ID);
		for (ForumMessage post : posts) {
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.element_message_row,
					postsList, false);
			ImageView avatar = (ImageView) row.findViewById(R.id.element_message_avatar);
			View bubble = row.findViewById(R.id.element_message_bubble);
			TextView author = (TextView) row.findViewById(R.id.element_message_name);
			author.setText(post.getAuthor().getFirstName() + " " + post.getAuthor().getLastName());
			author.setVisibility(View.VISIBLE);
			((TextView) row.findViewById(R.id.element_message_text)).setText(post.getMessage());
			((TextView) row.findViewById(R.id.element_message_time)).setText(Calculation
					.changeSecondsToDate((int) post.getSecondsAgo(), getActivity()));
			// Own posts are right-aligned with no avatar on cell_selected; others use cell_normal
			// and load the author's picture, keyed by that author's image timestamp.
			if (post.getAuthor().getId() == userId) {
				row.setGravity(Gravity.RIGHT);
				avatar.setVisibility(View.GONE);
				bubble.setBackgroundColor(res.getColor(R.color.cell_selected));
			} else {
				bubble.setBackgroundColor(res.getColor(R.color.cell_normal));
				String url = Customization.STATIC_USER + post.getAuthor().getId() + "/" + px + "x"
						+ px + ".jpg";
				ImageManager.getInstance().getImage(avatar, url,
						post.getAuthor().getImageTimestamp(), placeholder, true);
			}
			postsList.addView(row);
		}
		// An empty topic shows the no_messages text without the image.
		if (posts.size() > 0) {
			hideNoData();
		} else {
			showNoData(getString(R.string.no_messages), false);
		}
		// Posted so the scroll runs after the new rows are laid out; an immediate fullScroll would
		// use the old content height.
		scroll.post(new Runnable() {

			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * An empty post is not sent; a new topic needs its title too.
	 */
	private void sendPost() {
		String text = messageText.getText().toString().trim();
		String title = titleText.getText().toString().trim();
		// Input is trimmed, so whitespace alone counts as empty; the title is checked only for a
		// new topic, where its field is visible.
		if (text.length() == 0 || (topicId == 0 && title.length() == 0)) {
			Toast.makeText(getActivity(), topicId == 0 ? R.string.fill_in_all_fields
					: R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		// A new topic posts to FORUM_SERVICE itself with a title and a message; a reply posts to
		// FORUM_SERVICE plus the topic id with only a message.
		String url = NetworkUtils.FORUM_SERVICE + (topicId == 0 ? "" : String.valueOf(topicId));
		Map<String, String> params = new HashMap<String, String>();
		if (topicId == 0) {
			params.put("title", title);
		}
		params.put("message", text);
		// The callback keeps url and params so its retry dialog can resend exactly the same
		// request.
		WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, params));
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Cleared before the isAdded check, so a later loadPosts still goes out even when this
			// reply is dropped.
			loading = false;
			progressDialog.dismiss();
			// The pane may have been replaced while the request ran.
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			// A null list means the reply was not a post list; the parser's error message is shown
			// instead.
			List<ForumMessage> posts = parser.getForumMessages(response);
			if (posts != null) {
				showPosts(posts);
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
			// Reload calls loadPosts again; Cancel closes the dialog and leaves the rows already
			// shown.
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// loadPosts does not show the dialog itself, so it is shown here before the
					// retry.
					progressDialog.show();
					loadPosts();
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * For a new topic the reply's id is the topic's; for a reply it is the post's.
	 */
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
			int id = parser.getSentMessageId(response);
			// A negative id means the post failed, and the parser's error is shown.
			if (id >= 0) {
				// The box is cleared only after a successful send, so a failed text stays in place
				// for another try.
				messageText.setText("");
				// On the first successful post of a new topic, the returned id becomes the topic,
				// the sent title becomes its name, and the title field is hidden; inside
				// MainActivity the title goes through setForumTitle instead of the action bar.
				if (topicId == 0) {
					topicId = id;
					name = params.get("title");
					titleText.setVisibility(View.GONE);
					if (!(getActivity() instanceof MainActivity)) {
						getSherlockActivity().getSupportActionBar().setTitle(name);
					}
				}
				// Reloads so the new post shows as the server stores it.
				loadPosts();
				// In MainActivity the topic list is refreshed and the current topic id and title
				// are recorded there.
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.refreshForum(topicId);
					main.setForumTopicId(topicId);
					main.setForumTitle(name);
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
					// Resends the same params with a fresh callback, which can offer the retry
					// again.
					WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, params));
					dialog.dismiss();
				}
			});
		}
	}

}
