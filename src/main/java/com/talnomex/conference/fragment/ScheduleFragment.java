/*
 * Shows the sessions marked as favourite, filtered out of the session list given at construction,
 * under a two-tab header that is placed in the action bar as a custom view. onCreateView builds
 * the list, adapter and empty-state panel, and onResume relies on them: it rebuilds the tabs,
 * filters the list again and, when the activity has a details pane, opens the first favourite
 * there. onPause stores the scroll position in index and top, and onResume restores it after the
 * list is refilled. Choosing the schedule tab hands control to the activity, which swaps in its
 * schedule pager.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.slidingmenu.lib.R;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ScheduleListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScheduleFragment extends SherlockFragment  {


    ScheduleListAdapter adapter;
    MainActivity mainAct;
    TabHost mTabHost;


    private TextView noDataText;


    private LinearLayout noDataLL;
    private View noDataImg;

    /**
     * Passed to the adapter as its favourite flag and never changed in this class.
     */
    boolean isFavourite = true;
    private ListView listView;
    /**
     * Adapter position and pixel offset from the list top of the row to bring back; onPause sets
     * them and onResume applies them.
     */
    private int index;
    private int top;
    /**
     * Full session list that the favourites are filtered from. The no-argument constructor leaves
     * it empty, so that instance always shows the no-favourites panel.
     */
    List<Session> list = new ArrayList<Session>();
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("ss:mm:dd:MM:yyyy");

    public ScheduleFragment(){

    }

    public ScheduleFragment(List<Session> list){
        this.list = list;
    }

    @Override
    public void onPause() {
        // The custom tab header is hidden here and inflated again with fresh tabs on each
        // onResume.
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        super.onPause();
        if(listView!=null) {
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            // A partly scrolled-off first row is skipped in favour of the next whole row. Example:
            // first visible position 4, child 0 top -30, child 1 top 50 gives index 5 and top 50.
            if (top < 0) {
                if (listView.getChildAt(1) != null) {
                    index++;
                    top = listView.getChildAt(1).getTop();
                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                return super.onOptionsItemSelected(item);
            case R.id.abs__home:
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {

        // A new header and TabHost are built on every resume, so tabs are never added twice to one
        // host.
        LinearLayout v = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(com.talnomex.webrtc2014.R.layout.collapsible_tabs, null);

        getSherlockActivity().getSupportActionBar().setCustomView(v);
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
        mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        // setup() must run before addTab, because this TabHost is not owned by a TabActivity.
        mTabHost.setup();

        TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(com.talnomex.webrtc2014.R.string.schedule));

        LayoutInflater mInflater = LayoutInflater.from(getActivity());

        View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
        ((TextView) tabView.findViewById(com.talnomex.webrtc2014.R.id.title)).setText(com.talnomex.webrtc2014.R.string.schedule);

        tspec1.setIndicator(tabView);

        // Both tabs point at the same content id; the tabs act as a switch, not as separate pages.
        tspec1.setContent(android.R.id.tabcontent);
        mTabHost.addTab(tspec1);

        TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(com.talnomex.webrtc2014.R.string.favorites));

        View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
        ((TextView) tabView2.findViewById(com.talnomex.webrtc2014.R.id.title)).setText(com.talnomex.webrtc2014.R.string.favorites);

        tspec2.setIndicator(tabView2);

        tspec2.setContent(android.R.id.tabcontent);
        mTabHost.addTab(tspec2);
        ActionBarUtil.setTabTheme(mTabHost);
        // Favourites is made current before the listener is registered, so neither this call nor
        // addTab triggers the switch to the schedule pager.
        mTabHost.setCurrentTabByTag(getSherlockActivity().getString(com.talnomex.webrtc2014.R.string.favorites));

        // Selecting the schedule tab swaps this fragment for the full schedule pager
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {
                if (tabId.equalsIgnoreCase(getSherlockActivity().getString(com.talnomex.webrtc2014.R.string.schedule))) {
                    Fragment f = ((MainActivity)getSherlockActivity()).getScheduleViewPagerFragment();
                    ((MainActivity)getSherlockActivity()).switchContent(f);
                }
            }
        });

        // The favourites are filtered again so that changes made while paused show up on return.
        List<Session> favoritedList = new ArrayList<Session>();
        for(Session s : list){
            if(SessionFactory.isSessionFavourite(s)){
                favoritedList.add(s);
            }
        }

        adapter.setItems(favoritedList);
        adapter.notifyDataSetChanged();
        // A non-null contentDetails means the activity has a details pane beside the list;
        // onCreateView uses the same test to set the adapter's xlarge flag.
        if(mainAct.contentDetails!=null) {


            adapter.notifyDataSetChanged();
            if(favoritedList.size()>0) {
                Session s = favoritedList.get(0);
                // The first favourite matches the item that onCreateView preselects in the
                // adapter, so list and details start in step.
                SessionFragment fragment = new SessionFragment(s.getId());

                mainAct.getSupportFragmentManager().beginTransaction()
                        .replace(com.talnomex.webrtc2014.R.id.content_main_details, fragment).commit();
            } else {
                showNoData(getSherlockActivity().getString(com.talnomex.webrtc2014.R.string.no_favorites), true);
            }

        }
        // This runs on every layout, so the panel is also hidden again once favourites reappear.
        if(favoritedList.size()==0){
            showNoData(getSherlockActivity().getString(com.talnomex.webrtc2014.R.string.no_favorites), true);
        } else {
            hideNoData();
        }
        super.onResume();
        // Restoring after super.onResume and after the items are set means the saved position
        // refers to the refreshed list.
        if(listView!=null){
            listView.setSelectionFromTop(index, top);
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance outlives configuration changes, so list, index and top persist while the
        // views are rebuilt by onCreateView.
        setRetainInstance(true);
        if(getActivity() instanceof MainActivity) {
            // Left unset when the host is not a MainActivity; onResume dereferences it.
            mainAct = (MainActivity) getActivity();
        }
        setHasOptionsMenu(true);

    }

    private void initNoData(View view) {
        this.noDataLL = (LinearLayout) view.findViewById(com.talnomex.webrtc2014.R.id.no_data_ll);
        this.noDataImg = view.findViewById(com.talnomex.webrtc2014.R.id.no_data_img);
        this.noDataText = (TextView) view.findViewById(com.talnomex.webrtc2014.R.id.no_data_text);
    }

    /**
     * Requires initNoData to have run on the current view, since the panel fields are null before
     * then.
     */
    public void showNoData(String text, boolean showImg){
        this.noDataLL.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so a hidden image takes no layout space.
        this.noDataImg.setVisibility(showImg ? View.VISIBLE: View.GONE);
        this.noDataText.setText(com.talnomex.webrtc2014.R.string.no_favorites);
    }

    public void hideNoData(){
        this.noDataLL.setVisibility(View.GONE);
    }


    private void checkNotNull(final Object reference, final String parameterName) {
        if (reference == null) {
            throw new NullPointerException("");
        }
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(com.talnomex.webrtc2014.R.layout.schedule_new, container, false);
        initNoData(rootView);
        listView = (ListView) rootView.findViewById(com.talnomex.webrtc2014.R.id.schedule_list);

        // Built with each view and used by onResume and refreshFavs, which therefore need
        // onCreateView to have run first.
        adapter = new ScheduleListAdapter(getActivity(),isFavourite);
        MainActivity main = (MainActivity) getActivity();
        // The retained instance outlives its activity, so the current one is taken with each view.
        mainAct = main;
        if(main.contentDetails!=null) {
            adapter.xlarge = true;
        }
        listView.setAdapter(adapter);
        List<Session> favoritedList = new ArrayList<Session>();
        for(Session s : list){
            if(SessionFactory.isSessionFavourite(s)){
                favoritedList.add(s);
            }
        }

        // Highlights the first favourite, the same session onResume opens in the details pane.
        if(favoritedList.size()>0){
            adapter.setSelectedItemId(favoritedList.get(0).getId());
        }

        adapter.setItems(favoritedList);

        View legendDividerView = rootView.findViewById(com.talnomex.webrtc2014.R.id.legend_divider);
        TextView legendTV = (TextView) rootView.findViewById(com.talnomex.webrtc2014.R.id.legend);

        legendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
            }
        });

        // The legend link and its divider appear only when the stored COLOR_CAT_COUNT preference
        // is positive.
        if(PreferencesUtil.getInt("COLOR_CAT_COUNT")>0){
            legendDividerView.setVisibility(View.VISIBLE);
            legendTV.setVisibility(View.VISIBLE);
        } else {
            legendDividerView.setVisibility(View.GONE);
            legendTV.setVisibility(View.GONE);
        }
        return rootView;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Recomputes favourites from list against their current state and toggles the empty panel.
     * Call it only while the view exists, since it uses the adapter and panel fields.
     */
    public void refreshFavs(){
        List<Session> favoritedList = new ArrayList<Session>();
        for(Session s : list){
             if(SessionFactory.isSessionFavourite(s)){
                 favoritedList.add(s);
             }
        }
        adapter.setItems(favoritedList);

        if(favoritedList.size()>0) {
            hideNoData();
        } else {
            showNoData(getSherlockActivity().getString(com.talnomex.webrtc2014.R.string.no_favorites), true);
        }

    }


};
