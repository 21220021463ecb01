/*
 * Runs GET, POST and DELETE over HttpURLConnection and hands the raw reply body to a callback.
 * request reads the token and builds a main-looper Handler on the calling thread, then starts a
 * thread that runs send and posts the body or the exception back through that Handler. Only doPost
 * passes params, so only POST writes a form body.
 */
package com.jalvito.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends each request on its own background thread and reports back on the main thread, always
 * after the calling method has returned. A reply with an error status still goes to
 * onResponseReceived with its body; only a failed exchange goes to onError. The stored user token,
 * when there is one, goes with every request in the X-User-Token header.
 */
public class WebServiceClient {

	public static final String USER_TOKEN_HEADER = "X-User-Token";

	public interface IWebserviceCallback {
		void onResponseReceived(byte[] response);

		void onError(Exception exception);
	}

	public static class WebServiceException extends Exception {

		public WebServiceException(String message, boolean flag) {
			super(message);
		}
	}

	public static void doGet(String url, IWebserviceCallback callback) {
		request("GET", url, null, callback);
	}

	/**
	 * The params go in the body, form-encoded; a null value is sent empty.
	 */
	public static void doPost(String url, Map<String, String> params, IWebserviceCallback callback) {
		request("POST", url, params, callback);
	}

	public static void doDelete(String url, IWebserviceCallback callback) {
		request("DELETE", url, null, callback);
	}

	/**
	 * Decodes the reply as UTF-8, whatever charset the server declared.
	 */
	public static String convertResponseToString(byte[] response) throws UnsupportedEncodingException {
		return new String(response, "UTF-8");
	}

	private static void request(final String method, final String url, final Map<String, String> params,
			final IWebserviceCallback callback) {
		// Read here, before the thread starts, so a request carries the token stored at the moment
		// it was made.
		final String token = PreferencesUtil.getString(PreferencesUtil.USER_TOKEN);
		// Bound to the main looper, so callbacks run on the main thread even when request is
		// called from a worker thread, as GCMUtilities does.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final byte[] response = send(method, url, params, token);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResponseReceived(response);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(e);
						}
					});
				}
			}
		}).start();
	}

	private static byte[] send(String method, String url, Map<String, String> params, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			if (token.length() > 0) {
				conn.setRequestProperty(USER_TOKEN_HEADER, token);
			}
			if (params != null) {
				// Encoded to bytes first because fixed-length streaming mode needs the exact byte
				// count before anything is written.
				byte[] body = encodeForm(params).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			// Codes 400 and up are read from the error stream, which can be null when there is no
			// body; the reply is then an empty array.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					bos.write(buf, 0, n);
				}
				in.close();
			}
			return bos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	private static String encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			// Keys and values are URL-encoded as UTF-8: regId "a b&c" gives regId=a+b%26c. Pairs
			// follow the map's iteration order, which a HashMap does not fix.
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			if (entry.getValue() != null)
				sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
