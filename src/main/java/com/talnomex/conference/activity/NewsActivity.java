/*
 * Shows the conference news feed: it downloads news items as JSON, renders them as rows, and lets
 * the user filter them by text from a search field in the action bar. The `news` list is shared
 * state: `loadData` starts a request, `WebServiceCallback` (or, on error, `readOfflineState`
 * reading a cached `news.json`) replaces the list, and `initSessionGui` rebuilds every row from
 * it. `filterNews` redraws only the matching rows and returns to `initSessionGui` when the query
 * is cleared. While the screen is open, a broadcast receiver shows a banner for incoming private
 * messages or news that hides itself after five seconds. Leaving the screen returns to
 * `MainActivity` when it was opened from a notification.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.News;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsActivity extends SherlockActivity {
    /**
     * Starts empty, so the first render in `onCreate` shows the no-data view until a response or
     * cached file supplies items; it is only replaced by non-empty parsed lists.
     */
    List<News> news = new ArrayList<News>();
    ViewGroup newsViews;
    LayoutInflater inflater;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    EditText search;
    ImageButton cancel;
    private ProgressDialog progressDialog;
    /**
     * Holds the `NOTIFICATION` extra, or -1 when it is absent; a value of 1 makes
     * `runHomeOrFinish` start `MainActivity` before finishing.
     */
    int fromNotification;
    /**
     * Set before every request and cleared in `onError`, so the reload button cannot start a
     * second request while one is already pending.
     */
    boolean loading = false;

    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = findViewById(R.id.no_data_img);
        noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    /**
     * Shows the empty-state layout; `showImg` decides whether the image is visible or removed from
     * layout entirely (`GONE`).
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        this.noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(getString(R.string.no_news));
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // When the activity is brought back with a new intent, it only updates `fromNotification`
        // if extras are present, so an intent without extras keeps the previous value.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            fromNotification = extras.getInt("NOTIFICATION", -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the stored news indicator count every time this screen becomes visible, not just
        // on first creation.
        PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.news_menu, menu);

        menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());

        // The search item uses a custom action view, so the edit text and clear button are looked
        // up inside it instead of in the activity layout.
        RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
        search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
        cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
        ActionBarUtil.setEditTextTheme(search, ActionBarUtil.TYPE_SEARCH);
        cancel.setImageResource(ActionBarUtil.getXIcon());
        // The clear button starts hidden and is only shown by `filterNews` when the query is
        // non-empty.
        cancel.setVisibility(View.GONE);
        search.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters after every edit, so typing "key" re-filters three times, once per
                // character.
                filterNews(editable.toString());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text fires `afterTextChanged`, so `filterNews("")` runs, which
                // hides this button and restores the full list through `initSessionGui`.
                search.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        });

        MenuItem menuItem = menu.findItem(R.id.news_search);
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                search.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open as soon as the search view expands, so the user can
                // type without tapping the field first.
                mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
                // Returning true lets the expand proceed; returning false would keep the search
                // view collapsed.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                return true;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are set before `super.onCreate`, because a theme applied after the
        // views exist would not affect them.
        if (Util.isIfXlarge())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
        setContentView(R.layout.news);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.news_title);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        ActionBarUtil.initActionBar(getSupportActionBar());

        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
        // only senders holding the app's signature permission (the app itself) reach the banner
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);
        // The dialog is shown before `loadData` and is dismissed by both the success and error
        // paths of `WebServiceCallback`.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.getting_data));

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The request is started here, but its callbacks call `initSessionGui`, which needs the
        // `newsViews` and `inflater` set by `initGui` below, so those callbacks must not run
        // before `initGui` completes.
        loadData();
        initNoData();
        initGui();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("News view");

    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void initGui() {
        newsViews = (ViewGroup) findViewById(R.id.news_list);
        inflater = LayoutInflater.from(this);
        initSessionGui();
    }

    /**
     * Does a case-insensitive substring match on each item's content, e.g. query "Keynote" matches
     * "the keynote starts at 9". Filtered rows show only text and date, with no image request, and
     * the no-data view is not updated here.
     */
    private void filterNews(String text) {
        if (text.length() > 0 && !text.equals("")) {
            cancel.setVisibility(View.VISIBLE);
            newsViews.removeAllViews();
            for (News n : news) {
                if (n.getContent().toLowerCase().contains(text.toLowerCase())) {
                    View view = inflater.inflate(R.layout.news_row, null);
                    TextView content = (TextView) view
                            .findViewById(R.id.news_row_text);
                    TextView time = (TextView) view
                            .findViewById(R.id.news_row_time);
                    content.setText(n.getContent());
                    time.setText(n.getDate());
                    newsViews.addView(view);
                }
            }
        } else {
            cancel.setVisibility(View.GONE);
            // An empty query restores every row and re-evaluates the no-data view.
            initSessionGui();
        }
    }

    /**
     * Rebuilds the whole list from `news`, removing old rows first so repeated calls never
     * duplicate entries.
     */
    private void initSessionGui() {
        newsViews.removeAllViews();
        for (News n : news) {
            ImageManager imgMan = ImageManager.getInstance();
            View view = inflater.inflate(R.layout.news_row, null);
            TextView content = (TextView) view
                    .findViewById(R.id.news_row_text);
            TextView time = (TextView) view
                    .findViewById(R.id.news_row_time);
            ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);
            // A timestamp greater than 0 is what triggers an image download for the row; otherwise
            // the photo view is removed from the layout.
            if (n.getTimestamp() > 0){
                imgMan.getImage(imgView, n.getImgUrl(), n.getTimestamp(), null);
            }
            else{
                imgView.setVisibility(View.GONE);
            }
            content.setText(n.getContent());
            time.setText(n.getDate());
            newsViews.addView(view);
        }
        // The empty state is decided from the full list, so an empty `news` shows the "no news"
        // message.
        if (news.size() > 0) {
            hideNoData();
        } else {
            showNoData(getString(R.string.no_news), false);
        }
    }

    /**
     * A value of 1 in `fromNotification` means the screen was opened from a notification.
     * `CLEAR_TOP | SINGLE_TOP` brings an existing `MainActivity` to the front instead of stacking
     * a new one, and then this activity finishes either way.
     */
    private void runHomeOrFinish() {
        if (fromNotification == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        runHomeOrFinish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the sliding-menu library's home id lead to the same exit
        // path; the method returns false for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                runHomeOrFinish();
                break;
            case com.slidingmenu.lib.R.id.abs__home:
                runHomeOrFinish();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Keeps the request URL so the reload button in the error dialog can repeat exactly the same
     * request with a fresh callback.
     */
    private class WebServiceCallback implements
            WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            List<News> newsList = parser
                    .getNews(response);
            // A null or empty parse result leaves the current list and rows untouched, although
            // the progress dialog is still dismissed.
            if (newsList != null && newsList.size() > 0) {
                App.setNews(newsList);
                news = newsList;
                initSessionGui();
            }
            progressDialog.dismiss();
        }

        @Override
        public void onError(Exception exception) {
            loading = false;
            progressDialog.dismiss();
            // Falls back to the cached file first; the empty state and the warning dialog appear
            // only when no cached file could be opened.
            if (!readOfflineState()) {
                showNoData("No News", false);
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(
                            NewsActivity.this, "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The `loading` check means a second click on reload is ignored while
                            // a request is pending, because the flag is set before `doGet` and
                            // cleared in `onError`.
                            if (!loading) {
                                loading = true;
                                progressDialog.show();
                                WebServiceClient.doGet(url,
                                        new WebServiceCallback(url));
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }

    }

    private void loadData() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(Calendar.getInstance().getTime());
        // The request always uses a fixed date
        date = "2012-10-10%2004:56:16";
        String url = NetworkUtils.NEWS_SERVICE + "?date=" + date;
        // Any literal space in the assembled URL becomes `%20`, so the query string is valid in a
        // URL.
        url = url.replace(" ", "%20");
        loading = true;
        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }

    /**
     * Returns true whenever the cache file exists and can be opened, even if it parses to no
     * items; it returns false only when the file is missing or cannot be opened.
     */
    private boolean readOfflineState() {
        boolean foundOfflineState = false;
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
        File file = new File(filename);

        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Copies the file in 1024-byte chunks until `read` returns -1; for example, a
                    // 2500-byte file is read as 1024, 1024 and 452 bytes.
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                }
                // If an `IOException` interrupted the loop, whatever bytes were read so far are
                // still handed to the parser.
                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                List<News> newsList = parser.getNews(bytes);
                if (newsList != null && newsList.size() > 0) {
                    App.setNews(newsList);
                    news = newsList;
                    initSessionGui();
                }
                foundOfflineState = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return foundOfflineState;
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed here so it is not left attached to a destroyed window.
        progressDialog.dismiss();
        try {
            // Any exception from unregistering, such as an `IllegalArgumentException` when the
            // receiver is not registered, is ignored so `super.onDestroy` always runs.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Registered without a scheduler `Handler`, so `onReceive` runs on the main thread; the
     * `NotificationHandler` objects it creates are therefore bound to the main looper and can
     * touch views.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    int type = intent.getExtras().getInt("type");
                    // 1: private message, 3: news notification
                    if (type == 1) {
                        String newMessage =
                                intent.getExtras().getString("message");
                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                        String msgBody =
                                intent.getExtras().getString("body");
                        LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // On extra-large screens, the conversation is opened inside
                                // `MainActivity` through `id_notification`. Elsewhere, a separate
                                // conversation screen receives the person's id, name and image
                                // timestamp, and the banner is hidden before it starts.
                                if (Util.isIfXlarge()) {
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("id_notification", personId);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                                    notificationIntent.putExtra("id", personId);
                                    notificationIntent.putExtra("name", personName);
                                    notificationIntent.putExtra("image_timestamp", imageTimestamp);
                                    notificationBtn.setVisibility(View.GONE);
                                    startActivity(notificationIntent);
                                }
                            }
                        });
                        notifTitle.setText(newMessage);
                        notifBody.setText(msgBody);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        // Each broadcast schedules its own hide, 5000 ms after the banner appears.
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        handler.sendMessageDelayed(msg, 5000);
                    } else if (type == 3) {
                        String newMessage =
                                intent.getExtras().getString("message");
                        LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Tapping the news banner starts a new `NewsActivity` from an
                                // intent with no extras, so `fromNotification` is -1 there.
                                Intent notificationIntent = new Intent(context, NewsActivity.class);
                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);
                            }
                        });
                        notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        handler.sendMessageDelayed(msg, 5000);
                    }

                }
            };

    /**
     * Holds the banner view and hides it when any message arrives; the receiver sends it a single
     * delayed message, so it works as a one-shot timer.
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
}
