/*
 * Gets a push registration id from Google Cloud Messaging on a worker thread, stores it in
 * preferences and then posts it to the server through WebServiceClient, whose callbacks only log
 * the outcome. The id is stored before the post, so it is kept even when the post fails.
 */
package com.jalvito.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the device for pushes: the registration id from GCM is kept as GCM_TOKEN and sent to
 * SERVER_URL in the form field "regId". Logout deletes it again under DELETE_DEVICE + id.
 */
public class GCMUtilities {

	public static final String PARAM_REG_ID = "regId";

	private Context context;

	public GCMUtilities(Context context) {
		this.context = context;
	}

	/**
	 * Registers on a background thread. A failed registration is only logged.
	 */
	public void initGCM() {
		// register blocks on the network, so it runs on its own thread and not on the caller's,
		// which may be the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(CommonUtilities.SENDER_ID);
					PreferencesUtil.putString("GCM_TOKEN", regId);
					// Only reached when register succeeded; an IOException skips both storing and
					// sending.
					sendRegistrationId(regId);
				} catch (IOException e) {
					LogUtil.logI("GCM registration failed: " + e.getMessage());
				}
			}
		}).start();
	}

	private void sendRegistrationId(String regId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_REG_ID, regId);
		WebServiceClient.doPost(CommonUtilities.SERVER_URL, params, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				LogUtil.logI("device registered");
			}

			@Override
			public void onError(Exception exception) {
				LogUtil.logI("device registration failed: " + exception.getMessage());
			}
		});
	}
}
