/*
 * Shows one sponsor's details: onCreate finds the sponsor whose id arrived in the "sponsor_id"
 * extra among the lead sponsor groups of the shared event info. initGui then fills the screen with
 * its image, its description and one button row each for a non-empty website, e-mail and phone
 * value, which open the browser, mail or dialer. onCreate must apply the theme before
 * super.onCreate and must resolve the sponsor and placeholder before initGui, which reads both.
 * From onCreate to onDestroy, a registered receiver turns DISPLAY_MESSAGE broadcasts into a
 * banner, and NotificationHandler hides it five seconds later.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.List;

public class EventInfoSponsorDetailsActivity extends SherlockActivity
{
    /**
     * Container for the contact rows; bound in initGui and emptied before rows are added.
     */
    ViewGroup infoList;
    TextView               text;
    LayoutInflater         inflater;

    /**
     * Set in onCreate to the matching lead sponsor; every later method reads it and none reassigns
     * it.
     */
    Sponsor sponsor;
    /**
     * Taken from the "sponsor_id" extra, or 0 when the extra is absent.
     */
    int sponsorId;

    /**
     * Decoded once in onCreate and handed to ImageManager together with the sponsor image URL.
     */
    private Bitmap placeholder;
    private Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // The orientation follows the device when Util.isIfXlarge() returns true; otherwise it is
        // locked to portrait before any layout is inflated.
        if (Util.isIfXlarge())
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The theme has to be in place before super.onCreate and setContentView so the inflated
        // views and action bar pick it up.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.event_info_sponsor_details);

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.action_bar_bcg));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.info_sponosor_title);
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        // Only broadcasts from senders holding the app's C2D_MESSAGE permission are delivered; the
        // receiver stays registered until onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);

        sponsorId = this.getIntent().getIntExtra("sponsor_id", 0);
        // After the system ended the app, the event info comes back from its cached file.
        if (App.getEventInfo() == null)
            new JSonParser().getEventInfoFromFile();

        // Scans every group without breaking, so with duplicate ids the last match wins: for
        // groups [[3,7],[7]] and id 7 the sponsor from the second group is kept.
        for(List<Sponsor> listSponsor: App.getEventInfo().getLeadSponsors()){
            for(Sponsor s: listSponsor){
                if(s.getId() == sponsorId)
                    sponsor =s;
            }
        }

        // Decoded before initGui because the image request made there uses it.
        res = this.getResources();
        placeholder = BitmapFactory.decodeResource(res,
                R.drawable.empty_placeholder);

        // Must run after the sponsor lookup above, since every row is built from that sponsor.
        this.initGui();

        // FLURRY
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info sponsor details view");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts an analytics session each time the screen becomes visible, paired with the end in
        // onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Ends the session opened in onStart.
        FlurryAgent.onEndSession(this);
    }

    /**
     * Binds the row container and inflater first, because initSessionGui adds rows with them.
     */
    private void initGui()
    {
        infoList = (ViewGroup) this.findViewById(R.id.event_info_sponsor_details_list);

        inflater = LayoutInflater.from(this);

        this.initSessionGui();
    }

    private void initSessionGui()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        View view;

        ImageButton avatar = (ImageButton) this.findViewById(R.id.event_info_sponsor_details_avatar);


        // The URL is STATIC_SPONSOR plus the sponsor id and a fixed "500" name; for id 42 it ends
        // in "42/500.jpg".
        String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + "500" + ".jpg";

        // The sponsor timestamp goes along with the URL, and the placeholder is given for the
        // button.
        ImageManager.getInstance().getImage(avatar, url, sponsor.getTimestamp(), placeholder, true, 5);


        TextView description = (TextView) this.findViewById(R.id.event_info_sponsor_details_info);
        description.setText(sponsor.getDescription());


        // Clearing first means a repeated call does not stack duplicate rows.
        infoList.removeAllViews();
        Button text;
        // A row appears only for a non-empty value, so an empty URL, e-mail or phone leaves no
        // row; all three share the same row layout with a title and a value button.
        if(sponsor.getUrl().length()>0)
        {
            view = inflater.inflate(R.layout.element_sponsor_details_row, null);
            ((TextView) view.findViewById(R.id.element_sponsor_details_row_title)).setText("Website");
            text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
            text.setText(sponsor.getUrl());
            text.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // startActivity throws when no installed app handles the intent; the error is
                    // logged and the screen stays as it is.
                    try
                    {
                        String url = sponsor.getUrl();
                        if(!url.startsWith("http://")&&!url.startsWith("https://"))
                            url = "http://"+url;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                    catch (Exception e)
                    {
                        Log.e("com.talnomex.conference", "Error", e);
                    }

                }
            });
            infoList.addView(view);
        }

        if(sponsor.getEmail().length()>0)
        {
            view = inflater.inflate(R.layout.element_sponsor_details_row, null);
            ((TextView) view.findViewById(R.id.element_sponsor_details_row_title)).setText("E-mail");
            text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
            text.setText(sponsor.getEmail());
            text.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // EXTRA_EMAIL takes an array of recipients, so the single address is
                        // wrapped in a one-element array.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sponsor.getEmail() });
                        emailIntent.setType("plain/text");
                        startActivity(emailIntent);
                    }
                    catch (Exception e)
                    {
                        Log.e("com.talnomex.conference", "Error", e);
                    }
                }
            });
            infoList.addView(view);
        }

        if(sponsor.getPhone().length()>0)
        {
            view = inflater.inflate(R.layout.element_sponsor_details_row, null);
            ((TextView) view.findViewById(R.id.element_sponsor_details_row_title)).setText("Phone");
            text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
            text.setText(sponsor.getPhone());
            text.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    try
                    {
                        String s = "";
                        // Keeps only digit characters: "+1 (555) 010-2000" becomes "15550102000",
                        // dropping the plus sign, spaces, brackets and dashes.
                        for (int i = 0; i < sponsor.getPhone().length(); i++)
                        {
                            if (Character.isDigit(sponsor.getPhone().charAt(i)))
                                s += sponsor.getPhone().charAt(i);
                        }

                        System.err.println(s);

                        // ACTION_DIAL opens the dialer with the number filled in, and the user
                        // still has to start the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + s.trim()));
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("com.talnomex.conference", "Error", e);
                    }
                }
            });
            infoList.addView(view);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both the platform home id and the sliding-menu library's abs__home id close this screen
        // and return to the one below it.
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;
            case com.slidingmenu.lib.R.id.abs__home:
                this.finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // unregisterReceiver throws when the receiver is not registered; that exception is
            // swallowed so super.onDestroy still runs.
            unregisterReceiver(mHandleMessageReceiver);
        }
        catch (Exception e)
        {

        }

        super.onDestroy();
    }

    /**
     * Shows a notification banner for incoming messages
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {

            // The "type" extra selects the banner content; values other than 1 and 3 are ignored.
            int type = intent.getExtras().getInt("type");

            if (type == 1)
            {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");


                // The banner views come from this activity's layout, and the click listener is
                // replaced on every broadcast so a click uses the newest message's data.
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // When Util.isIfXlarge() returns true, a click opens MainActivity with the
                        // person id as "id_notification" and CLEAR_TOP, so an existing
                        // MainActivity in the task is reused and activities above it are removed;
                        // otherwise the banner is hidden and PrivateConversationActivity opens
                        // with id, name and image timestamp.
                        if (Util.isIfXlarge())
                        {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            EventInfoSponsorDetailsActivity.this.startActivity(intent);
                        } else
                        {
                            Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                            notificationIntent.putExtra("id", personId);
                            notificationIntent.putExtra("name", personName);
                            notificationIntent.putExtra("image_timestamp", imageTimestamp);
                            notificationBtn.setVisibility(android.view.View.GONE);
                            EventInfoSponsorDetailsActivity.this.startActivity(notificationIntent);
                        }
                    }
                });
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                // Each broadcast schedules its own hide 5000 ms later and none are cancelled, so
                // with banners at 0 s and 3 s the first message hides the second banner at 5 s,
                // after 2 s.
                NotificationHandler hidingHandler = new NotificationHandler(notificationBtn);
                hidingHandler.sendMessageDelayed(new Message(), 5000);

            } else if (type == 3)
            {
                // The title is the news header string and the body is the message; a click hides
                // the banner and opens NewsActivity.
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(android.view.View.GONE);
                        EventInfoSponsorDetailsActivity.this.startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler hidingHandler = new NotificationHandler(notificationBtn);
                hidingHandler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    /**
     * The Handler is created in onReceive on the main thread, so its messages run there and can
     * change the view; any message hides the view it holds.
     */
    public class NotificationHandler extends Handler
    {
        View v;
        public NotificationHandler(View v)
        {
            this.v = v;
        }
        @Override
        public void handleMessage(Message msg)
        {
            v.setVisibility(View.GONE);
        }
    }
}
