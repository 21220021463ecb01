/*
 * Runs LinkedIn sign-in as a chain of asynchronous steps. The steps share the OAuthService,
 * request token, access token, pin and one progress dialog through fields of the activity. An
 * AsyncTask builds the authorization URL, and a WebView shows that page. The WebView client
 * catches the OAuth callback, and a worker thread trades the verifier for an access token.
 * sendData then posts the token to the backend. Two web service callbacks follow one after the
 * other: the first stores the returned credentials and requests the profile, and the second stores
 * profile fields and opens the profile editor. Each step reads a field that only the previous step
 * has set.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.R;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LinkedInApiWithScope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Signs in with LinkedIn through OAuth 1.0a in a WebView, then posts the access token together
 * with the "pin" extra to the conference backend and loads the user's profile. Back, home, a
 * callback without a verifier and a failed OAuth step finish with RESULT_CANCELED; a completed
 * sign-in finishes with 122 and opens EditProfileActivity.
 */
public class LinkedInActivity extends SherlockActivity {

    static final String APIKEY = "YOUR_LINKEDIN_API_KEY";
    static final String APISECRET = "YOUR_LINKEDIN_API_SECRET";
    static final String CALLBACK = "oauth://linkedin";
    Dialog mDialog;
    WebView mWebView;
    OAuthService mService;
    /**
     * Set in LinkedInAuthTask on a background thread and read again on the callback thread. The
     * access-token exchange must use the same request token that produced the authorization URL.
     */
    Token mRequestToken;
    /**
     * Assigned only after a successful exchange, before sendData runs; sendData and the reload
     * button in WebServiceCallback.onError both read its token and secret.
     */
    Token accessToken;
    AlertDialog dialog;
    /**
     * Taken from the launching intent's "pin" extra and posted unchanged; a missing extra leaves a
     * null value in the posted map.
     */
    String pin;
    /**
     * One dialog serves every stage: shown in onCreate, dismissed when a page finishes loading,
     * shown again titled "Sending data..." for the token exchange, and dismissed by the web
     * service callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * The platform home id and the ActionBarSherlock home id are both handled, so the up button
     * cancels the sign-in whichever action bar delivers the click. The method returns false in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.abs__home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extra-large screens follow the sensor and every other size is locked to portrait; this
        // is set before the activity's views are created.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is applied before super.onCreate and setContentView, because a theme set later
        // would not style views that are already inflated.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);
        setContentView(com.talnomex.webrtc2014.R.layout.webview);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(com.talnomex.webrtc2014.R.drawable.action_bar_bcg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(com.talnomex.webrtc2014.R.string.sign_in_with_linkedin_title);
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(com.talnomex.webrtc2014.R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(com.talnomex.webrtc2014.R.drawable.icon_empty_ab);
        Intent i = getIntent();
        // Read once here; the value is reused for the first post and for every reload of it.
        pin = i.getStringExtra("pin");
        mWebView = (WebView) findViewById(com.talnomex.webrtc2014.R.id.linkedin_webview);
        progressDialog = new ProgressDialog(this);
        // The dialog stays up while the request token is fetched, until the first page finishes or
        // the task reports a failure.
        progressDialog.show();
        progressDialog.setMessage(getString(com.talnomex.webrtc2014.R.string.loading_));

        // The callback URL given here is what the provider redirects to after the user approves,
        // and the WebView client intercepts that redirect.
        mService = new ServiceBuilder().provider(LinkedInApiWithScope.class).apiKey(APIKEY).apiSecret(APISECRET)
                .callback(CALLBACK).build();
        LinkedInAuthTask authTask = new LinkedInAuthTask();
        authTask.execute();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("LinkedIn view");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the Flurry session that onStop closes, so the two calls stay paired across each
        // start and stop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Fetching the request token does network I/O, so it runs off the main thread. On
     * OAuthException the task returns a null URL, and the sign-in ends as cancelled with an error
     * toast.
     */
    private class LinkedInAuthTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {

            String authURL = null;

            try {

                // The request token is kept in a field because the later exchange in the WebView
                // client needs it alongside the verifier.
                mRequestToken = mService.getRequestToken();

                authURL = mService.getAuthorizationUrl(mRequestToken);

                System.err.println("..authorization..");

            } catch (OAuthException e) {

                e.printStackTrace();
            }

            return authURL;
        }

        @Override
        protected void onPostExecute(final String authURL) {
            // A null URL can only come from the OAuthException branch, so no WebView page is
            // loaded.
            if (authURL == null) {
                progressDialog.dismiss();
                Toast.makeText(LinkedInActivity.this, com.talnomex.webrtc2014.R.string.internet_connection_error, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // The client is installed before loadUrl, so the very first navigation is already
            // watched.
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // This runs for every finished page, so it can also hide the dialog after
                        // it has been shown again for sending; exceptions from dismiss and from
                        // the base call are ignored.
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    try {
                        super.onPageFinished(view, url);
                    } catch (Exception e) {

                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                    super.shouldOverrideUrlLoading(view, url);

                    // The OAuth callback URL carries the verifier needed for the access token
                    if ( url.startsWith ("oauth") ) {
                        // The provider page is hidden so the user sees only the progress dialog
                        // during the exchange.
                        mWebView.setVisibility(View.GONE);


                        progressDialog.setTitle("Sending data...");
                        progressDialog.show();

                        // getAccessToken does network I/O, so it runs on a new thread instead of
                        // the WebView callback.
                        Thread t1 = new Thread() {
                            public void run() {

                                String verifier = Uri.parse(url)

                                        .getQueryParameter("oauth_verifier");

                                if ( verifier == null ) {

                                    setResult(RESULT_CANCELED);
                                    finish();

                                } else {

                                    Verifier v = new Verifier(verifier);

                                    try {
                                        accessToken = mService.getAccessToken(mRequestToken, v);
                                    } catch (OAuthException e) {
                                        // a failed exchange (no network, rejected verifier) ends the
                                        // sign-in as cancelled, with a word to the user
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                                Toast.makeText(LinkedInActivity.this, com.talnomex.webrtc2014.R.string.cannot_sign_in_with_this_linkedin_account_, Toast.LENGTH_LONG).show();
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        });
                                        return;
                                    }
                                    // Runs on this worker thread, and only once accessToken has
                                    // been set by the successful exchange above.
                                    sendData();
                                }
                            }
                        };
                        t1.start();
                    }
                    // Returning false for every URL, the callback included, leaves the loading
                    // itself to the WebView.
                    return false;
                }
            });

            mWebView.setBackgroundColor(Color.WHITE);
            mWebView.loadUrl(authURL);

            System.err.println("..loading url..");

            mWebView.setScrollbarFadingEnabled(false);

            mWebView.setHorizontalScrollBarEnabled(false);

            mWebView.getSettings().setJavaScriptEnabled(true);

            mWebView.getSettings().setUserAgentString("AndroidWebView");

            System.err.println("..url loaded..");
        }
    }

    /**
     * Builds the connect request from pin, token and secret. The callback keeps the URL so that a
     * reload can repeat exactly the same post.
     */
    public void sendData () {
        String url = NetworkUtils.CONNECT_LINKEDIN;
        Map<String, String> params = new HashMap<String, String>();
        params.put("pin", pin);
        params.put("oauth_token", accessToken.getToken());
        params.put("oauth_token_secret", accessToken.getSecret());
        WebServiceClient.doPost(url, params, new LinkedInActivity.WebServiceCallback(url));
    }

    /**
     * Handles the backend's reply to the connect post. It turns a valid reply into stored
     * credentials and a profile request, and a failed request into a reload dialog.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;
        public WebServiceCallback (String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            SignData result = parser.getSignData(response);
            progressDialog.dismiss();
            System.err.println("result: " + result);
            // The reply goes on only when SignData parses. parser.isValid then chooses between
            // storing the credentials and showing a warning.
            if (result != null) {
                if (parser.isValid(response)) {
                    // The id and token are saved before the profile GET starts; the profile
                    // callback later writes USER_ID again from the profile's own id.
                    PreferencesUtil.putInt("USER_ID", result.getId());
                    PreferencesUtil.putString("USER_TOKEN", result.getToken());
                    String url = NetworkUtils.PROFILE_SERVICE;
                    WebServiceClient.doGet(url, new LinkedInActivity.WebServiceCallbackProfile (url));
                } else {
                    // A rejected account gets a warning dialog, and the activity stays open
                    // without setting a result.
                    WarningDialog wDialog = new WarningDialog(LinkedInActivity.this, getString(com.talnomex.webrtc2014.R.string.cannot_sign_in_with_this_linkedin_account_), true, false);
                    wDialog.show();
                }
            }
        }

        @Override
        public void onError(Exception error) {
            if (error instanceof Exception) {
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(com.talnomex.webrtc2014.R.string.error));
                dialog.setInfoText(getString(com.talnomex.webrtc2014.R.string.internet_connection_error));
                dialog.setOkButtonText(getString(com.talnomex.webrtc2014.R.string.reload));
                dialog.setCancelButtonText(getString(com.talnomex.webrtc2014.R.string.cancel));

                // Reload rebuilds the same three parameters and posts them to the stored URL with
                // a new callback. It reads accessToken, which is already set because this callback
                // exists only after sendData.
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("pin", pin);
                        params.put("oauth_token", accessToken.getToken());
                        params.put("oauth_token_secret", accessToken.getSecret());
                        WebServiceClient.doPost(url, params, new LinkedInActivity.WebServiceCallback(url));
                    }
                });

            }
        }
    }

    /**
     * Handles the profile GET. It stores the user's display fields, or falls back to values saved
     * earlier when the request fails.
     */
    private class WebServiceCallbackProfile implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        boolean check = true;
        String url;

        public WebServiceCallbackProfile (String url) {
            this.url = url;
        }
        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            Person result = null;
            result = parser.getPerson(response);
            // A body that does not parse into a Person takes the error path, so the stored-profile
            // fallback or the reload dialog applies to it too.
            if (result == null) {
                // a reply that is no profile goes the way of a failed request
                onError(new Exception());
                return;
            }

            // The full name is first name, a space, then last name, with no trimming when either
            // part is empty.
            PreferencesUtil.putString("USER_NAME",
                    result.getFirstName() + " " + result.getLastName());
            // Company and position are HTML-decoded, and " / position" is appended only when the
            // position is non-empty. For example, company "R&amp;D" with position "Lead" becomes
            // "R&D / Lead".
            PreferencesUtil.putString("USER_COMPANY",
                    Html.fromHtml(result.getCompany())
                            + (TextUtils.isEmpty(result.getPosition()) ? "" : (" / " + Html.fromHtml(result.getPosition()))));
            // The image timestamp and id come from this profile reply, replacing the USER_ID
            // written from SignData.
            PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
            PreferencesUtil.putInt("USER_ID", result.getId());

            Toast.makeText(LinkedInActivity.this, com.talnomex.webrtc2014.R.string.signed_in, Toast.LENGTH_SHORT).show();
            // The editor is started before this activity finishes with 122, the same result code
            // the stored-profile path in onError uses.
            Intent intent = new Intent(LinkedInActivity.this, EditProfileActivity.class);
            intent.putExtra("from", 2);
            intent.putExtra("socialType", 1);
            startActivity(intent);
            setResult(122);
            finish();
        }

        @Override
        public void onError(Exception error) {
            // All four values are read first, because the branch below decides on the stored name
            // alone.
            String userName = PreferencesUtil.getString("USER_NAME");
            String userCompany = PreferencesUtil.getString("USER_COMPANY");
            int userImgTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
            int userId = PreferencesUtil.getInt("USER_ID");
            // An empty stored name means no profile was ever saved, so only a reload dialog is
            // offered. Exit finishes without setResult, which leaves the default RESULT_CANCELED.
            if (TextUtils.isEmpty(userName)) {
                if (error instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(com.talnomex.webrtc2014.R.string.error));
                    dialog.setInfoText(getString(com.talnomex.webrtc2014.R.string.internet_connection_error_first));
                    dialog.setOkButtonText(getString(com.talnomex.webrtc2014.R.string.reload));
                    dialog.setCancelButtonText(getString(com.talnomex.webrtc2014.R.string.exit));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reload issues a new GET to the same URL with a new callback, so a
                            // second failure shows a new dialog.
                            WebServiceClient.doGet(url, new LinkedInActivity.WebServiceCallbackProfile (url));
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            } else {
                // A name is already stored, so the values just read are written back unchanged and
                // the sign-in completes as if the profile had loaded.
                PreferencesUtil.putString("USER_NAME", userName);
                PreferencesUtil.putString("USER_COMPANY", userCompany);
                PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", userImgTimestamp);
                PreferencesUtil.putInt("USER_ID", userId);
                Toast.makeText(LinkedInActivity.this, com.talnomex.webrtc2014.R.string.signed_in, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(LinkedInActivity.this, EditProfileActivity.class);
                intent.putExtra("from", 2);
                intent.putExtra("socialType", 1);
                startActivity(intent);
                setResult(122);
                finish();
            }
        }
    }
}
