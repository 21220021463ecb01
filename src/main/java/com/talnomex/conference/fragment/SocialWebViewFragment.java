/*
 * Shows one of two social pages in a JavaScript-enabled WebView, taking its URL from preferences
 * according to the type. The type comes from the constructor or, after the fragment is re-created,
 * from the arguments read in onCreate, which runs before onCreateView loads the page. A progress
 * dialog opened in onCreateView is dismissed by the WebViewClient when the page finishes. The
 * refresh menu item reloads the same URL, and Flurry gets page views plus a session bound to
 * onStart and onStop.
 */
package com.talnomex.conference.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.flurry.android.FlurryAgent;
import com.talnomex.webrtc2014.R;

public class SocialWebViewFragment extends SherlockFragment {
	
	/**
	 * Used when the fragment is re-created; onCreate then restores the type from the arguments.
	 */
	public SocialWebViewFragment() {
	}

	/**
	 * The type is kept in the arguments too, so a fragment that the system re-creates through the
	 * empty constructor shows the same page.
	 */
	public SocialWebViewFragment(int type) {
		super();
		this.type = type;
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}
	
	private ProgressDialog progressDialog;
	AlertDialog dialog;
	String url;
	WebView mWebView;
	View view;
	
	/**
	 * The values the type is compared against. Any other type, including the default 0, loads no
	 * page.
	 */
	public static final int socialWebStarpin = 1;
	public static final int socialWebFacebook = 2;
	
	int type = 0;
	

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.social_webview, container, false);
		
		mWebView = (WebView)view.findViewById(R.id.webview);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		
		mWebView.setWebViewClient(new WebViewClient(){
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	try {
            		// Errors while dismissing are ignored so that the default page-finished
            		// handling still runs.
            		progressDialog.dismiss();
            	} catch (Exception e) {
					
				}
            	 
                try {
                    super.onPageFinished(view, url);
                } catch (Exception e) {

                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning the default result leaves link loading to the WebView's standard
                // handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
		
		// Shown before the load begins, and closed in onPageFinished.
		progressDialog = new ProgressDialog(getSherlockActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));

		if(type == socialWebStarpin) {
			url = PreferencesUtil.getString("STARPIN_URL");
			

			loadStarpin();
			
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Starpin view");
		} else if(type == socialWebFacebook) {
			url = PreferencesUtil.getString("FACEBOOK_URL");
			
			
			loadFacebook();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Facebook view");
		}

		return view;
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores the type set by the constructor, before onCreateView picks the URL from it.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
    }
	
	@Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getSherlockActivity(), "YOUR_FLURRY_API_KEY");
    }
	@Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getSherlockActivity());
    }
	
	public void loadFacebook() {
		
		// Shown again only if the dialog is closed, as on a refresh after the page has finished.
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage(getString(R.string.loading_));
		
		mWebView.loadUrl(url);
	}
	
	public void loadStarpin() {
		
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage(getString(R.string.loading_));
		
		mWebView.loadUrl(url);
	}
	
	@Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.socials_menu, menu);
        menu.findItem(R.id.social_refresh).setIcon(ActionBarUtil.getRefreshIcon());
    }
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the refresh item is handled here, returning true. All other items, including both
		// home ids, go to the default handling.
		boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            result = super.onOptionsItemSelected(item);
            break;
        case com.slidingmenu.lib.R.id.abs__home:
            result = super.onOptionsItemSelected(item);
            break;
        case R.id.social_refresh:
		if(type == socialWebFacebook) {
			loadFacebook();
		} else if(type == socialWebStarpin) {
			loadStarpin();
		}
        break;
        default:
        	result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
