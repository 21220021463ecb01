/*
 * Displays one Page, given through setPage before the fragment is shown, by loading its body as a
 * URL in a WebView. onCreate opens a progress dialog, onCreateView finds the views, and initGui
 * requests the full page list; WebServiceCallback copies the body of the entry whose id matches
 * and loads it. A response the parser rejects becomes a toast with the parsed error message. A
 * failed request falls back to the cached pages.json and, if that fails too, offers a retry
 * dialog, while the loading flag stops a second request while one is pending.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class PageFragment extends SherlockFragment {

	View main;
	
	/**
	 * Must be set through setPage before the reply arrives; its body is overwritten by the
	 * matching entry.
	 */
	Page page;
	
	WebView webView;
	
	/**
	 * True while a request is out; set by initGui and the retry button, cleared on every reply,
	 * error and cache path.
	 */
	boolean loading = false;
	
	private ProgressDialog progressDialog;

	private LinearLayout noDataLL;

	private View noDataImg;

	private TextView noDataText;
	
	public void setPage(Page page) {
		this.page = page;
	}
	
	public Page getPage() {
		return this.page;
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
		main = inflater.inflate(R.layout.page, container, false);
		
		initNoData(main);
		
		initGui();

		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
			
		// Shown from onCreate, before the view exists. It is dismissed when the WebView finishes
		// loading, when the reply brings no page to load, or when the request fails.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		progressDialog.show();	
	}
	
	private void initGui() {
		// Found before the request starts because the callback loads into it.
		webView = (WebView) main.findViewById(R.id.webView);
		// While a request is pending nothing new is sent.
		if (!loading) {
			loading = true;
			String url = NetworkUtils.PAGES_SERVICE;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	}
	
	private boolean readOfflineState() {
		boolean ok = false;

		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/pages.json";
		File file = new File(filename);

		if (file.exists()) {

			FileInputStream fis;
			try {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum); 
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}

				byte[] bytes = bos.toByteArray();
				
				JSonParser parser = new JSonParser();

				List<Page> resultList = parser.getPages(bytes);
				// An unreadable cache counts as none.
				if (resultList == null) {
					return false;
				}

				loading = false;

				// If no entry matches the id, page keeps whatever body it already had, so a body
				// from setPage is still loaded.
				for (Page p : resultList) {
					if (p.getId() == page.getId()) {
						page.setBody(p.getBody());
						break;
					}
				}

				if (!TextUtils.isEmpty(page.getBody())) {
					// The body is used as the address to load; onError already closed the progress
					// dialog, so no WebViewClient is set here.
					webView.loadUrl(page.getBody());
					hideNoData();
				} else {
					showNoData(getString(R.string.no_places), false);
				}

				// True once the file opened and parsed, whether or not a body was found.
				ok = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}

		return ok;
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // No active network gives false; a network still connecting counts as online.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			
			// The parser decides between a page list and an error reply; only the first path loads
			// content.
			if(parser.isValid(response)) {
				List<Page> resultList = parser.getPages(response);
	
				loading = false;
	
				for (Page p : resultList) {
					if (p.getId() == page.getId()) {
						page.setBody(p.getBody());
						break;
					}
				}
	
				if (!TextUtils.isEmpty(page.getBody())) {
					// Dismisses the dialog when the page load finishes; later finish events find
					// it already closed.
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					});
					webView.loadUrl(page.getBody());
					hideNoData();
				} else {
					// no page load follows to close the dialog
					progressDialog.dismiss();
					showNoData(getString(R.string.no_places), false);
				}
			}
			else {
				loading = false;
				progressDialog.dismiss();
				ConnectionError error = parser.getError(response);
				// The message comes from the parsed error response and is shown as a short toast.
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			if (exception instanceof Exception) {
				
				loading = false;
				
				// Closed before the isAdded check, so it is closed even when the screen has been
				// left.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					System.err.println("progress dismiss");
				}
				// A screen left meanwhile shows nothing; coming back loads again.
				if (!isAdded()) {
					return;
				}
				
				// A cache that opens and parses means no retry dialog; its body, if any, is loaded
				// instead.
				boolean readOffline = readOfflineState();
				if (!readOffline) {
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Ignores taps while a request is pending; the retry reuses the
							// original URL with a fresh callback.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}	
}
