/*
 * Handles incoming push messages on a background worker thread. Each intent is parsed into a
 * Notification and broadcast to the app. A type 1 message (private conversation) or type 3 message
 * (news) also sets an unread flag in preferences. A system notification is posted only when
 * another app's activity is on top. After handling, the wake lock held by GcmBroadcastReceiver is
 * released.
 */
package com.talnomex.webrtc2014;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvito.gcm.CommonUtilities;
import com.jalvito.util.PreferencesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.parser.JSonParser;

import java.util.List;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	private static final String TAG = "GCMIntentService";

	@Override
	protected void onHandleIntent(Intent intent) {
		intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		gcm.getMessageType(intent);
		
		// onMessage runs on the IntentService worker thread, so its parsing and notification work
		// stays off the main thread.
		onMessage(App.getContext(), intent);
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Handles a message pushed to the device.
	 */

	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// The 'message' extra carries JSON. If the parser yields null, the message is dropped with
		// no broadcast, no flag and no notification.
		String message = intent.getExtras().getString("message");
		JSonParser jSonParser = new JSonParser();
		Notification notif = jSonParser.getNotification(message);
		if (notif != null) {
			CommonUtilities.displayMessage(context, notif);
			// Type 1 text is the header string followed by the sender's name. When the app is in
			// front, no system notification is posted, but the flag is still set.
			if(notif.getType() == 1){
				if (isApplicationBroughtToBackground(context)) {
					String msg_notif = new StringBuilder(context.getString(R.string.msg_notif_header)).append(notif.getPersonName()).toString();
					generateNotification(context, msg_notif, notif);
				}
				PreferencesUtil.putInt("MSG_EXCLAMATION", 1);
			}
			// Type 3 text is the news header followed by the notification body.
			if(notif.getType() == 3){
				if (isApplicationBroughtToBackground(context)) {
					String msg_notif = new StringBuilder(context.getString(R.string.news_notif_header)).append(notif.getBody()).toString();
					generateNotification(context, msg_notif , notif);
				}
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
			}
			
		}
	}

	/**
	 * Logs that pending messages were deleted.
	 */
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");

	}

	/**
	 * Inspects only the most recent task. Returns true when its top activity belongs to another
	 * package, and false when it belongs to this app or when no task is returned.
	 */
	private boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Logs a GCM error.
	 */

	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);

	}

	/**
	 * Builds a notification for type 1 or type 3 only, and other types post nothing. Both branches
	 * notify with id 0, so each new notification replaces the one before it.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message, Notification notification) {
		
		int messageIcon = R.drawable.notification_icon_msg;
		int newsIcon = R.drawable.notification_icon_news;
		
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notification.getType() == 1){
			android.app.Notification noti = new android.app.Notification(
				messageIcon, message, when);
		String title = context.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
		notificationIntent.putExtra("id", notification.getPersonId());
		notificationIntent.putExtra("name", notification.getPersonName());
		notificationIntent.putExtra("image_timestamp", notification.getImageTimestamp());
		notificationIntent.putExtra("NOTIFICATION", 1);
		// CLEAR_TOP with SINGLE_TOP reuses a conversation activity already on top of the stack
		// instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// A fresh request code per message keeps each PendingIntent distinct, because
		// PendingIntents that differ only in extras count as the same; for example, the first
		// message uses code 0 and the next uses 1.
		PendingIntent intent = PendingIntent.getActivity(context, notifId, notificationIntent, 0);
		notifId++;
		noti.setLatestEventInfo(context, title, message, intent);
		noti.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
		noti.defaults |= android.app.Notification.DEFAULT_SOUND;
		notificationManager.notify(0, noti);
		}
		
		if(notification.getType() == 3){
			android.app.Notification noti = new android.app.Notification(
					newsIcon, message, when);
			String title = context.getString(R.string.app_name);
			
			Intent notificationIntent = new Intent(context, NewsActivity.class);
			notificationIntent.putExtra("NOTIFICATION", 1);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 0 is fixed, so news notifications share one PendingIntent.
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
			noti.setLatestEventInfo(context, title, message, intent);
			noti.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			noti.defaults |= android.app.Notification.DEFAULT_SOUND;
			notificationManager.notify(0, noti);
			}
		
	}
	
	/**
	 * Shared static counter for message request codes; it starts again at 0 whenever the process
	 * starts.
	 */
	private static int notifId = 0;
}
