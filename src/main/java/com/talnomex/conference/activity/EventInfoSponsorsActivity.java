/*
 * Lists sponsors, optionally limited to one group: onCreate reads the "groupId" extra, sets the
 * title from it and makes sure the event info is loaded. initGui then copies the lead sponsor
 * groups, filtered by groupId with empty groups dropped, into a fresh list for SponsorsListAdapter
 * on the ListView. initSessionGui builds a header and image rows per group into leadList, loading
 * each image once its button has been measured. From onCreate to onDestroy, a registered receiver
 * shows a banner for DISPLAY_MESSAGE broadcasts that NotificationHandler hides after five seconds.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSponsorsActivity extends SherlockActivity
{
    /**
     * Container that initSessionGui clears and fills with group headers and sponsor rows.
     */
    ViewGroup leadList;
    ViewGroup           coList;
    LayoutInflater      inflater;
    TextView            text;

    private Bitmap placeholder;
    private Resources res;

    /**
     * -1 means no filter; any value of 0 or more keeps only sponsors whose getGroupParam equals
     * it, and 1 also switches the title to exhibitors.
     */
    int groupId = -1;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        if (Util.isIfXlarge())
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Overwritten only when the extra is present, so without it groupId stays -1 and every
        // sponsor is listed.
        if(this.getIntent().getExtras().containsKey("groupId"))
            groupId = this.getIntent().getExtras().getInt("groupId");


        // Theme is set before super.onCreate so the inflated layout and action bar use it.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.event_info_sponsors);

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.action_bar_bcg));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // groupId 1 gives the exhibitors title; every other value, including -1, gives the
        // sponsors title.
        if(groupId == 1)
            getSupportActionBar().setTitle(R.string.exhibitors);
        else
            getSupportActionBar().setTitle(R.string.sponsors);
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        // Only senders holding the app's C2D_MESSAGE permission reach the receiver, which stays
        // registered until onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);

        res = this.getResources();
        // Shown by ImageManager for each sponsor image request made in initSessionGui.
        placeholder = BitmapFactory.decodeResource(res,
                R.drawable.schedule_star_empty);
        // After the system ended the app, the event info comes back from its cached file.
        if (App.getEventInfo() == null)
            new JSonParser().getEventInfoFromFile();

        // Runs after the event info check above, because initGui reads the lead sponsor groups.
        initGui();

        // FLURRY
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info sponsors view");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Analytics session for the visible period, closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void initGui()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ListView listView = (ListView) this.findViewById(R.id.schedule_list);
        // List dividers are removed, so rows appear with no separator lines between them.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        SponsorsListAdapter adapter = new SponsorsListAdapter(this,false, metrics, false ,false);
        listView.setAdapter(adapter);

        // The adapter gets a new list, so the shared event info is not modified. For groups
        // [[A(g1),B(g2)],[C(g2)]], groupId 2 gives [[B],[C]], groupId 1 gives [[A]], and -1 gives
        // both groups unchanged.
        List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();
        for(int i =0;i<App.getEventInfo().getLeadSponsors().size();i++){
            List<Sponsor> l = new ArrayList<Sponsor>();
            for(int j =0;j<App.getEventInfo().getLeadSponsors().get(i).size();j++){
                if(groupId >= 0){
                    if(App.getEventInfo().getLeadSponsors().get(i).get(j).getGroupParam() == groupId){
                        Log.d("SPONSOR", groupId+" add " +App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
                        l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
                    }
                }else{
                    l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
                    Log.d("SPONSOR", groupId+" add " +App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
                }
            }
            // A group left with no sponsors after filtering is dropped, so the adapter never
            // receives an empty group.
            if(l.size()>0)
                list.add(l);
        }
        adapter.setItems(list);
        // Created after the adapter is filled; initSessionGui inflates its headers and rows with
        // it.
        inflater = LayoutInflater.from(this);
    }

    private void initSessionGui()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Clearing first avoids duplicate rows if this runs again; each group's header text is the
        // group name of its first sponsor.
        leadList.removeAllViews();
        for(List<Sponsor> sponsorList: App.getEventInfo().getLeadSponsors()){
            if(sponsorList.size()<0)
                break;
            final View sponsorHeader = inflater.inflate(R.layout.sponsors_header, null);
            TextView sponsorHeaderTv = (TextView)sponsorHeader.findViewById(R.id.sponsors_header_title);
            sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
            leadList.addView(sponsorHeader);

            for (final Sponsor sponsor : sponsorList)
            {
                View view = inflater.inflate(R.layout.element_sponsors_row, null);

                FrameLayout layout = ((FrameLayout) view.findViewById(R.id.element_sponsors_row_image_layout));

                // The image frame is 60% of the screen width tall: on a 720 px wide screen that is
                // 432 px.
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                (int)(metrics.widthPixels*.6)));

                final ImageButton avatar = (ImageButton) view.findViewById(R.id.element_sponsors_row_image);

                // load the image once the button has been measured, sized to fit it
                final ViewTreeObserver vto = avatar.getViewTreeObserver();
                // The button size is only known after layout, so the URL is built in this listener
                // from the measured size, for example "42/720x432.jpg" for id 42.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + avatar.getWidth() + "x" + avatar.getHeight() + ".jpg";

                        ImageManager.getInstance().getImage(avatar,url, sponsor.getTimestamp(),
                                placeholder);

                        // The listener removes itself after its first call, so each row requests
                        // its image once; the isAlive check avoids the exception thrown by a dead
                        // observer.
                        if (vto.isAlive())
                            vto.removeGlobalOnLayoutListener(this);
                    }
                });

                leadList.addView(view);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Either home id closes the screen; other items fall through and the method returns false.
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
            // unregisterReceiver throws when the receiver is not registered; the exception is
            // swallowed so super.onDestroy always runs.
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

            // The "type" extra decides between a conversation banner (1) and a news banner (3);
            // other values do nothing.
            int type = intent.getExtras().getInt("type");

            if (type == 1)
            {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");


                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // With Util.isIfXlarge() true, MainActivity is opened with CLEAR_TOP and
                        // the person id as "id_notification"; otherwise the banner hides and
                        // PrivateConversationActivity opens with id, name and timestamp.
                        if (Util.isIfXlarge())
                        {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            EventInfoSponsorsActivity.this.startActivity(intent);
                        } else
                        {
                            Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                            notificationIntent.putExtra("id", personId);
                            notificationIntent.putExtra("name", personName);
                            notificationIntent.putExtra("image_timestamp", imageTimestamp);
                            notificationBtn.setVisibility(android.view.View.GONE);
                            EventInfoSponsorsActivity.this.startActivity(notificationIntent);
                        }
                    }
                });
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                // Every banner schedules an uncancelled hide after 5000 ms, so an earlier hide can
                // cut short a banner that arrived later.
                NotificationHandler hidingHandler = new NotificationHandler(notificationBtn);
                hidingHandler.sendMessageDelayed(new Message(), 5000);

            } else if (type == 3)
            {
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // A click hides the banner before NewsActivity starts, so it is already
                        // gone on return.
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(android.view.View.GONE);
                        EventInfoSponsorsActivity.this.startActivity(notificationIntent);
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
     * Bound to the main thread where onReceive creates it, so hiding the held view from
     * handleMessage happens on the UI thread.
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
