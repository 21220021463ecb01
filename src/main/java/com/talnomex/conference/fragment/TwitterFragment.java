/*
 * Shows a Twitter feed page in a WebView and lets the user post a tweet, prefixed with a stored
 * tag, through the Scribe OAuth library. At view creation the stored token and secret decide
 * whether an access token already exists. If it does not, pressing send fetches a request token on
 * a background task and loads the sign-in page in the same WebView. The WebViewClient then catches
 * the redirect to CALLBACK, trades the verifier for an access token, stores it and posts. One
 * ProgressDialog is shared by every step, and mService, mRequestToken and accessToken are fields
 * written on background threads and read by later steps.
 */
package com.talnomex.conference.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.flurry.android.FlurryAgent;
import com.talnomex.webrtc2014.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterFragment extends SherlockFragment {

	WebView mWebView;
	private ProgressDialog progressDialog;
	Button tweetsSend;
	EditText tweetsEditText;
	RelativeLayout tweetsText;
	ImageView tweetsTextShadow; 
	View view;
	/**
	 * Put in front of every status text with a space, e.g. tag "#conf" and text "hello" give
	 * "#conf hello".
	 */
	String tweetTag;
	/**
	 * Feed page shown at start, after a denied sign-in, on refresh and after each sign-in or post
	 * attempt.
	 */
	String twitterUrl;
	
	// Twitter
	public static final String APIKEY = "YOUR_TWITTER_API_KEY";
	public static final String APISECRET = "YOUR_TWITTER_API_SECRET";
	public static final String CALLBACK = "oauth://twitter";
	/**
	 * Preference keys for the stored access token; a blank value under either one counts as not
	 * signed in.
	 */
	public static final String TWITTER_TOKEN = "twitter_token";
	public static final String TWITTER_SECRET = "twitter_secret";
	
	/**
	 * Built without a callback in onCreateView and rebuilt with CALLBACK before sign-in; the
	 * current instance signs every post.
	 */
	OAuthService mService;
	/**
	 * Written by TwitterAuthTask and needed later by the callback exchange, so sign-in must get
	 * this far before the redirect can succeed.
	 */
	Token mRequestToken;
	AlertDialog dialog;
	/**
	 * Null means no credentials, so the send button starts sign-in instead of posting.
	 */
	Token accessToken;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both preferences are read once for each view creation.
		view = inflater.inflate(R.layout.tweets, container, false);
		tweetTag = PreferencesUtil.getString("TWEET_TAG");
		twitterUrl = PreferencesUtil.getString("TWITTER_URL");
				
		mWebView = (WebView) view.findViewById(R.id.tweets_webview);
	      mWebView.setScrollbarFadingEnabled(false);
	      
	      mWebView.setHorizontalScrollBarEnabled(false);
	      mWebView.getSettings().setJavaScriptEnabled(true);
	      mWebView.getSettings().setUserAgentString("AndroidWebView");
	  
	      tweetsText = (RelativeLayout)view.findViewById(R.id.tweets_text);
		  tweetsTextShadow = (ImageView)view.findViewById(R.id.tweets_text_shadow);
	      tweetsEditText = (EditText)view.findViewById(R.id.tweets_edit_text);
	      tweetsSend = (Button)view.findViewById(R.id.tweets_send_btn);
	      
	      // The compose box stays hidden until the first loadTweets call shows it.
	      tweetsText.setVisibility(View.GONE);
	      tweetsTextShadow.setVisibility(View.GONE);
	      
	      
	      mWebView.setWebViewClient(new WebViewClient() {
		    	@Override
		    	public void onPageFinished(WebView view, String url) {
				 try {
					progressDialog.dismiss();
				} catch (Exception e) { }
				 
				    try {
				    	super.onPageFinished(view, url);
		    		} catch (Exception e) { }
				}
		    	
		    	@Override
		    	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		    		
		    		System.err.println("asd");
		    		// Every navigation reuses the shared dialog, and the guard avoids calling show
		    		// on a dialog already on screen.
		    		if(!progressDialog.isShowing()){
		    			progressDialog.show();
		    		}
		    		progressDialog.setMessage(getString(R.string.loading_));
		    		
		    		// The sign-in page redirects to CALLBACK. It is caught here and never loaded,
		    		// because the return below is true for it.
		    		if(url.startsWith(CALLBACK)) {
		    			
		    			// A denied sign-in also starts with CALLBACK, so it is kept out of the
		    			// WebView too; no token is exchanged and the feed is loaded instead.
		    			if (url.startsWith("oauth://twitter?denied")) {
		        			System.err.println("asd denied " );
		        			mWebView.loadUrl(twitterUrl);
		        		} else {
		        					
			    			// Exchange the callback for an access token
				    		new AsyncTask<Void, Void, Void>() {
				                @Override
				                protected Void doInBackground(Void... params) {
				                	
				                	// The captured url is parsed on the background thread; its
				                	// oauth_verifier parameter is paired with mRequestToken from
				                	// TwitterAuthTask.
				                	Uri uri = Uri.parse(url);
				                	// Verifier code from the callback
				                	String oauthVerifier = uri.getQueryParameter("oauth_verifier");
				                	// Verifier
				                	Verifier v = new Verifier(oauthVerifier);
				                	// If the exchange throws, accessToken is left as it was;
				                	// sign-in only starts from the send button while it is null,
				                	// so onPostExecute then takes the failure branch.
				                	try {
		                            // New Token
				                		accessToken = mService.getAccessToken(mRequestToken, v);
				                	} catch (OAuthException e) {
				                		e.printStackTrace();
				                	}
				                	
				                    return null;
				                }
				                @Override
				                protected void onPostExecute(Void result) {
				                	progressDialog.dismiss();
				                	if (accessToken == null) {
				                		// The exchange failed: nothing is stored and the feed is shown again.
				                		Toast.makeText(getSherlockActivity(), R.string.tweet_not_sent, Toast.LENGTH_SHORT).show();
				                	} else {
		                            	// Store credentials
				                		PreferencesUtil.putString(TWITTER_TOKEN, accessToken.getToken());
										PreferencesUtil.putString(TWITTER_SECRET, accessToken.getSecret());
				                		// Try to send tweet, here on the UI thread, as it reads the box and may show a toast
				                		sendTweet(false);
				                	}

				                	// Runs in both branches. After a successful exchange this load
				                	// begins before the asynchronous post ends, and sendTweet
				                	// loads the feed again when it finishes.
				                	loadTweets();
				                    super.onPostExecute(result);
				                }
				            }.execute();
		        		}
		    		}	    		
		    		// Returning false lets the WebView load any other address itself, and
		    		// onPageFinished then dismisses the dialog.
		    		return url.startsWith(CALLBACK);
		    	}
		    });
		        
	      // A saved pair from an earlier sign-in lets the user post at once without signing in
	      // again.
	      String token = PreferencesUtil.getString(TWITTER_TOKEN);
	      String secret= PreferencesUtil.getString(TWITTER_SECRET);
	      
	      if(token.equalsIgnoreCase("") || secret.equalsIgnoreCase("")) {
	    	  accessToken = null;
	      } else {
	    	  accessToken = new Token(token, secret);
	      }
	      
	      // No callback is needed here, because this service only signs posts with an existing
	      // access token.
	      mService = new ServiceBuilder()
	                .provider(TwitterApi.class)
	                .apiKey(APIKEY)
	                .apiSecret(APISECRET)
	                .build();
	      
	      tweetsSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				
	      			// With a token the post goes out straight away and shows the sending message.
	      			if(accessToken != null) {
	      				sendTweet(true);
	      			} else {
	      				if(! progressDialog.isShowing()) {
	            			progressDialog.show();
	            		}
	            		progressDialog.setMessage(getString(R.string.loading_));
	      				
		                mService = new ServiceBuilder().provider(
		        				TwitterApi.class).apiKey(APIKEY).apiSecret(
		        				APISECRET).callback(CALLBACK).build();
		                
		                TwitterAuthTask authTask = new TwitterAuthTask();
		                authTask.execute();
	      				
	      			}
				}
		 });
	     
	    // The dialog is created here, after the listeners are set but before loadTweets, which
	    // calls isShowing on it. The listeners only run later.
	    progressDialog = new ProgressDialog(getSherlockActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));
	    
	    loadTweets();
	    
	    return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate.
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
				
		// A page view and an event are logged each time the fragment is created.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Twitter view");
	}
	
	@Override
  	public void onStart() {
    	super.onStart();
      	
      	// The analytics session starts here and ends in onStop, one pair for each visible period.
      	FlurryAgent.onStartSession(getSherlockActivity(), "YOUR_FLURRY_API_KEY");
  	}

    @Override
    public void onStop() {
    	super.onStop();
      	
      	FlurryAgent.onEndSession(getSherlockActivity());
    }
	
	/**
	 * Shows the compose box and the dialog, then loads the feed; onPageFinished dismisses the
	 * dialog once the page has loaded.
	 */
	public void loadTweets() {
      
      	tweetsText.setVisibility(View.VISIBLE);
      	tweetsTextShadow.setVisibility(View.VISIBLE);
      
      	if(! progressDialog.isShowing()) {
    		progressDialog.show();
    	}
		progressDialog.setMessage(getString(R.string.loading_));
      	
      	mWebView.loadUrl(twitterUrl);
	}
	
	/**
	 * First step of sign-in. It gets a request token and the authorization URL off the UI thread,
	 * and returns null if either call throws.
	 */
	private class TwitterAuthTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String authURL = null;
			try {
				
				// Get requestToken
				mRequestToken = mService.getRequestToken();						
				// Get auth url
				authURL = mService.getAuthorizationUrl(mRequestToken);
				System.err.println("..authorization..");
				
			} catch (OAuthException e) {
				e.printStackTrace();
			}
			return authURL;
		}
       
		/**
		 * Runs on the UI thread. With a URL the dialog stays up until the sign-in page finishes
		 * loading.
		 */
		@Override
        protected void onPostExecute(final String authURL) {
           // No request token: the dialog goes and the user is told, instead of loading nothing.
           if (authURL == null) {
               progressDialog.dismiss();
               Toast.makeText(getSherlockActivity(), R.string.tweet_not_sent, Toast.LENGTH_SHORT).show();
               return;
           }
           
           mWebView.setBackgroundColor(Color.WHITE);
           mWebView.loadUrl(authURL);
           
           System.err.println("..loading url..");
           
           System.err.println("..url loaded..");
        }
	}
	
	/**
	 * The callback exchange passes false, so the dialog shown by loadTweets stays up without the
	 * sending message. Text that is empty after toString only shows a prompt.
	 */
	public void sendTweet(boolean showDialog) {
      	
      	if(tweetsEditText.getText().toString().length() > 0) {
      		
      		// Show Dialog
      		if(showDialog) {
      			if(! progressDialog.isShowing()) {
          			progressDialog.show();
          		}
      			progressDialog.setMessage(getString(R.string.sending_tweet_));
      		}
      		
      		// Send Async Task
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                	                	
                	// Twitter API 1.1 status update, sent as a POST with the text in the form
                	// body.
                	final OAuthRequest req = new OAuthRequest(Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
                	req.addBodyParameter("status", tweetTag + " " + tweetsEditText.getText().toString());                	
                	// Signed with accessToken under mService's key pair, the pair that issued the
                	// token.
                	mService.signRequest(accessToken, req);  
                	// Only a successful answer means the tweet was posted; a failed connection is a
                	// failure too.
                	try {
                		return req.send().isSuccessful();
                	} catch (OAuthException e) {
                		return false;
                	}
                }
                
                @Override
                protected void onPostExecute(Boolean result) {
                	// The keyboard is hidden after every attempt, whether it failed or succeeded.
                	InputMethodManager imm = (InputMethodManager) getSherlockActivity()
            				.getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(tweetsEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	
	                // The box is cleared only after the tweet was posted, so the text read in
	                // doInBackground is still there, and stays for another try when it failed.
	                if (result) {
	                	tweetsEditText.setText("");
	                }
	                
	                loadTweets();
	                
	                // reset link
	                mWebView.loadUrl(twitterUrl);
                	
              		// One toast reports the outcome: sent or not sent.
              		Toast.makeText(getSherlockActivity(), getSherlockActivity().getResources().getString(result ? R.string.tweet_sent : R.string.tweet_not_sent), Toast.LENGTH_SHORT).show();
                              		
                    super.onPostExecute(result);
                }
            }.execute();
        
	      } else {
	    	  // Nothing is posted and the dialog is not touched.
	    	  Toast.makeText(getSherlockActivity(), R.string.type_in_message, Toast.LENGTH_SHORT).show();
	      }
    }

  	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.socials_menu, menu);
		
		// The refresh icon comes from ActionBarUtil instead of the menu resource.
		menu.findItem(R.id.social_refresh).setIcon(ActionBarUtil.getRefreshIcon());
	}

  	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
  				// hide keyboard
  				InputMethodManager imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before any item is handled, including home.
				imm.hideSoftInputFromWindow(tweetsEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				boolean result;
				switch (item.getItemId()) {
					// Both home ids go to the superclass; only refresh is handled here, by
					// reloading the feed and returning true.
					case com.slidingmenu.lib.R.id.abs__home:
					case android.R.id.home:
						result = super.onOptionsItemSelected(item);
						break;
					case R.id.social_refresh:
						loadTweets();
						result = true;
						break;
					default:
						result = super.onOptionsItemSelected(item);
						break;	
				}
				
				return result;
	}
}
