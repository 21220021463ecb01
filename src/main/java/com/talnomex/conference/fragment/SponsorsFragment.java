/*
 * Loads event information from the event service and fills a list of lead sponsor groups. onCreate
 * shows a progress dialog and issues the request. WebServiceCallback parses the reply and builds
 * the list through initGui. On failure it falls back to a cached eventinfo.json before offering a
 * reload dialog. initGui reads sponsors from App.getEventInfo() and, in two-pane mode, opens the
 * first sponsor's details. A broadcast receiver shows an animated banner for private-message and
 * news broadcasts, and the banner hides itself after five seconds.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SponsorsFragment extends SherlockFragment {

	ViewGroup coList;
	ViewGroup leadList;
	TextView text;
	LayoutInflater inflater;
	View main;

	private Bitmap placeholder;
	private ProgressDialog progressDialog;
	private Resources res;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		main = inflater.inflate(R.layout.event_info_sponsors, container, false);

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		// The dialog is shown here and dismissed only by the web service callback, on success or
		// on error.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.getting_data_));

		// placeholder used for ImageManager
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.schedule_star_empty);

		loadData();
	}

	private void loadData() {
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT) {
			PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}

		// the list is always requested with version 1
		int timestamp = 1;

		// With the fixed version the request URL ends in ?list_version=1.
		String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + timestamp;

		// loading marks a request in flight so the error dialog's reload button does not send a
		// second one; onError clears it.
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private void initGui() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Here main is still the field holding the root view; the local MainActivity declared
		// below shadows it for the rest of the method.
		ListView listView = (ListView) main.findViewById(R.id.schedule_list);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		MainActivity main = ((MainActivity) getActivity());

		// The third constructor flag and the xlarge field are both set from whether contentDetails
		// exists, that is, whether the two-pane layout is in use.
		SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(),
				false, dm, main.contentDetails != null, false);

		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		adapter.setMainActivity((MainActivity) getActivity());
		listView.setAdapter(adapter);

		// Copies each lead sponsor group into a new list and drops empty groups; groups
		// [[A,B],[],[C]] become [[A,B],[C]].
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();

		for (int i = 0; i < App.getEventInfo().getLeadSponsors().size(); i++) {
			List<Sponsor> l = new ArrayList<Sponsor>();
			for (int j = 0; j < App.getEventInfo().getLeadSponsors().get(i)
					.size(); j++) {

				l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
			}

			if (l.size() > 0)
				list.add(l);
		}

		adapter.setItems(list);

		inflater = LayoutInflater.from(getActivity());

		// In two-pane mode with at least one item, the first sponsor's details replace the detail
		// pane, and the transaction goes on the back stack under SponsorDetails.
		if (getActivity() instanceof MainActivity
				&& ((MainActivity) getActivity()).contentDetails != null
				&& App.getEventInfo() != null && adapter.getCount() > 0) {
			main
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.content_main_details,
							new EventInfoSponsorDetailsFragment(adapter
									.getFirst().getId())).addToBackStack("SponsorDetails")
					.commit();
		}
	}

	private void initSessionGui() {

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		leadList.removeAllViews();

		for (List<Sponsor> sponsorList : App.getEventInfo().getLeadSponsors()) {

			if (sponsorList.size() < 0) {
				break;
			}

			View sponsorHeader = inflater.inflate(R.layout.sponsors_header,
					null);
			TextView sponsorHeaderTv = (TextView) sponsorHeader
					.findViewById(R.id.sponsors_header_title);

			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());

			leadList.addView(sponsorHeader);

			for (final Sponsor sponsor : sponsorList) {

				View view = inflater.inflate(R.layout.element_sponsors_row,
						null);

				final ImageButton avatar = (ImageButton) view
						.findViewById(R.id.element_sponsors_row_image);

				final ViewTreeObserver vto = avatar.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						String url = Customization.STATIC_SPONSOR
								+ sponsor.getId() + "/" + +avatar.getWidth()
								+ "x" + avatar.getHeight() + ".jpg";
						ImageManager.getInstance().getImage(avatar, url,
								1, placeholder);

						if (vto.isAlive()) {
							vto.removeGlobalOnLayoutListener(this);
						}
					}
				});

				leadList.addView(view);
			}

		}

	}

	/**
	 * Reads the cached eventinfo.json fully into memory in 1024-byte chunks and parses it,
	 * building the list only when parsing gives an EventInfo. It returns true whenever the file
	 * exists and opens, even when parsing yields null, and onError then shows no dialog.
	 */
	private boolean readOfflineState() {
		String path = SDCardUtil.getContentDir(App.getContext())
				+ "/eventinfo.json";
		File file = new File(path);
		if (file.exists()) {
			try {

				FileInputStream in = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// this is storage overwritten on each iteration with bytes
				byte[] buffer = new byte[1024];
				int len;
				// read bytes from the input stream and store them
				try {
					// An IOException ends the loop, and whatever bytes were read so far are still
					// parsed.
					while ((len = in.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
						System.out.println("read " + len + " bytes,");
					}
				} catch (IOException e) {
				}
				byte[] result = bos.toByteArray();
				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(result);
				if (eventInfo != null) {
					initGui();
				}
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	boolean loading = false;

	/**
	 * Hides its view when any message arrives; the receiver posts one 5000 ms after showing a
	 * banner.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		/**
		 * An unparsable reply takes the error path, so it too can fall back to the cached file.
		 */
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			EventInfo eventInfo = parser.getEventInfo(response);

			if (eventInfo != null) {
				initGui();
				// The progress dialog is dismissed only after initGui has built the list.
				progressDialog.dismiss();
			} else {
				// A reply the parser cannot read is handled like a failed request.
				onError(new WebServiceClient.WebServiceException("response error", false));
			}
		}

		@Override
		public void onError(final Exception exception) {
			// Clears loading first so the reload button can start a new request, then dismisses
			// the progress dialog before the offline fallback is tried.
			loading = false;
			progressDialog.dismiss();
			if (!readOfflineState() && exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload reuses the same URL with a fresh callback; the loading check ignores
				// repeated taps while a request runs, and the dialog stays open until a request is
				// actually sent.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url, new WebServiceCallback(
									url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Type 1 is a private message carrying the sender's id, name and image timestamp; type
			// 3 is a news item; any other type does nothing.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);

				// Tapping the banner hides it and opens the conversation with that person, passing
				// along the id, name and image timestamp from the broadcast.
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp",
								imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(anim);

				// Schedules the banner to hide 5000 ms after it appears; a tap hides it sooner.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// News banners use a fixed header string as the title and the broadcast message as
				// the body.
				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(anim);

				// Same five-second auto-hide as for private messages.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}
		}
	};

}
