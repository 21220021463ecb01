package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.view.AutoResizeTextView;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Page;
import com.talnomex.util.SettingsDialog;
import com.talnomex.webrtc2014.R;

/**
 * Sliding-menu list fragment. The rows live in the adapter, and the order in which they are added
 * fixes the positions used by selectListItem and changeSelection. lastClick holds the highlighted
 * row, or -1 when the separate news button was last chosen.
 */
public class MenuListFragment extends SherlockListFragment {

  public MenuAdapter adapter;
  private View exclamationNews;

  public static final int MENU_SCHEDULE_ID      = 1;
  public static final int MENU_SPEAKERS_ID      = 2;
  public static final int MENU_ATTENDEES_ID     = 3;
  public static final int MENU_MESSAGES_ID      = 4;
  public static final int MENU_SOCIAL_ID        = 5;
  public static final int MENU_INFO_ID          = 6;
  public static final int MENU_FEEDBACK_ID      = 7;
  public static final int MENU_NEWS_ID          = 8;
  public static final int MENU_ASK_THE_SPEAKER_ID      = 9;

  public int selectedItem   = 0;

  /**
   * Starts at 0 because the first static item, the schedule, is created already selected.
   */
  private int lastClick   = 0;
  private SlidingMenu slidingMenu;
  private OnItemSelectedListener itemSelectedListener;

  public MenuListFragment() {}

  /**
   * Only this constructor builds the adapter and its items. The no-arg constructor leaves adapter
   * and slidingMenu unset.
   */
  public MenuListFragment(SlidingMenu slidingMenu, Context context){
    this.slidingMenu = slidingMenu;
    this.adapter = new MenuAdapter(context);
    useStaticMenu(context);
  }

  ListView listView;
  public RelativeLayout menuBackgroundAlphaColor;
  public LinearLayout menuBottomColor;
  public ImageView menuLogo;
  public AutoResizeTextView menuTitle;
  public ImageView userImg;
  public TextView userName, userCompany;
  public ImageButton userSettings;

  public void updateUserImg() {
    Log.d("UPDATE", "updateuserimg");
    // The counter is bumped before use, so each call gives the image manager a new timestamp for
    // the same URL.
    PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP") + 1);
    // The size is 36dp in pixels, cast down. At density 2.0 this yields ".../<USER_ID>/72x72.jpg".
    String url = Customization.STATIC_USER + PreferencesUtil.getInt("USER_ID") + "/"
        + (int) Calculation.convertDpToPixel(36, getActivity()) + "x" + (int) Calculation.convertDpToPixel(36, getActivity()) + ".jpg";
    Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.user_picture_placeholder);
    ImageManager.getInstance().getImage(userImg, url, PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP"), placeholder);
    userName.setText(PreferencesUtil.getString("USER_NAME"));
    userCompany.setText(PreferencesUtil.getString("USER_COMPANY"));
    if (userCompany.getText().toString().length() == 0)
      userCompany.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is kept across configuration changes, so the adapter and item fragments built
    // in the constructor survive while onCreateView rebuilds the view.
    this.setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(com.slidingmenu.lib.R.layout.list, null);
    Button news = (Button)view.findViewById(R.id.list_news_btn);
    exclamationNews = view.findViewById(R.id.list_news__exclamation);
    menuTitle = (AutoResizeTextView)view.findViewById(R.id.menu_title);
    menuLogo = (ImageView)view.findViewById(R.id.menu_logo);
    menuTitle.setText(PreferencesUtil.getString("MENU_TITLE"));
    menuBottomColor = (LinearLayout)view.findViewById(R.id.list_bottom_bg_color);
    menuBottomColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
    menuBackgroundAlphaColor = (RelativeLayout)view.findViewById(R.id.menu_bg_alpha_color_layout);
    // semi-transparent variant of the action bar colour
    String colorAlpha = Customization.getActionbarBackground().replaceAll("#","");
    if (colorAlpha.length() > 6)
      colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
    colorAlpha = "#3E" + colorAlpha;
    Log.d("COLOR", colorAlpha);
    menuBackgroundAlphaColor.setBackgroundColor(Color.parseColor(colorAlpha));
    // The news button is not an adapter row. It clears the row highlight and sets lastClick to -1,
    // so the next tap on any row, even the previous one, counts as a new selection. Clearing
    // NEWS_EXCLAMATION before checkBudges hides both news badges.
    news.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switchFragment(new NewsFragment());
        if (lastClick >= 0)
          adapter.getItem(lastClick).isSelected = false;
        lastClick = -1;
        adapter.notifyDataSetChanged();
        PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
        checkBudges();
      }
    });


    ImageButton settings = (ImageButton)view.findViewById(R.id.list_settings_btn);
    settings.setImageResource(ActionBarUtil.getSettingsIcon());
    settings.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        SettingsDialog sDialog = new SettingsDialog(getActivity());
        sDialog.show();
      }
    });

    userSettings = (ImageButton)view.findViewById(R.id.user_settings_btn);
    userSettings.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        SettingsDialog sDialog = new SettingsDialog(getActivity());
        sDialog.show();
      }
    });

    userImg = (ImageView)view.findViewById(R.id.user_img);
    userName = (TextView)view.findViewById(R.id.user_name);
    userCompany = (TextView)view.findViewById(R.id.user_company);

    userName.setText(PreferencesUtil.getString("USER_NAME"));
    userCompany.setText(PreferencesUtil.getString("USER_COMPANY"));
    if (userCompany.getText().toString().length() == 0)
      userCompany.setVisibility(View.GONE);
    String url = Customization.STATIC_USER + PreferencesUtil.getInt("USER_ID") + "/"
        + (int) Calculation.convertDpToPixel(36, getActivity()) + "x" + (int) Calculation.convertDpToPixel(36, getActivity()) + ".jpg";
    Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.user_picture_placeholder);
    ImageManager.getInstance().getImage(userImg, url, PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP"), placeholder);
    return view;
  }

  /**
   * Rows are inflated fresh on every call; convertView is not reused. The exclamation fields keep
   * the badge view of the most recently built messages or news row, so checkBudges can toggle it
   * directly.
   */
  public class MenuAdapter extends ArrayAdapter<SampleItem> {

    public View exclamationNews;
    public View exclamationMsg;

    public MenuAdapter(Context context) {
      super(context, 0);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      // Type 3 rows are titled dividers with no icon or badge.
      if (getItem(position).type == 3) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.row_divider, null);
        TextView title = (TextView) view.findViewById(R.id.row_title);
        title.setText(getItem(position).tag);
      }
      else {
        view = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
        TextView title = (TextView) view.findViewById(R.id.row_title);
        title.setText(getItem(position).tag);
        ImageView logo = (ImageView) view.findViewById(R.id.row_img);
        logo.setImageResource(getItem(position).imgRes);
        // Badge rows are found by comparing the title with the localized string, ignoring case. An
        // item titled differently, such as a dynamic name, gets no badge.
        if(getItem(position).tag.equalsIgnoreCase(getContext().getString(R.string.messages_menu))) {
          exclamationMsg = view.findViewById(R.id.row_exclamation);
          if (PreferencesUtil.getInt("MSG_EXCLAMATION") == 1) {
            exclamationMsg.setVisibility(View.VISIBLE);
          } else {
            exclamationMsg.setVisibility(View.GONE);
          }
        } else if (getItem(position).tag.equalsIgnoreCase(getContext().getString(R.string.news))) {
          exclamationNews = view.findViewById(R.id.row_exclamation);
          if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) {
            exclamationNews.setVisibility(View.VISIBLE);
          } else {
            exclamationNews.setVisibility(View.GONE);
          }
        }

        // A selected row gets a flat highlight colour. Other rows get the selector drawable for
        // press feedback.
        if (getItem(position).isSelected)
          view.setBackgroundColor(App.getContext().getResources().getColor(R.color.menu_background_highlighted));
        else
          view.setBackgroundDrawable(App.getContext().getResources().getDrawable(R.drawable.selector_btn_menu));

      }
      return view;
    }

  }

  /**
   * Type decides the click action: 0 switches to the fragment, 1 starts the intent, 2 shows the
   * dialog, 3 is a divider. Constructors without an image leave imgRes at 0.
   */
  public class SampleItem {
    public String tag;
    public Fragment fragment;
    public boolean isSelected;
    public Intent intent;
    public Dialog dialog;
    public int type = 0;
    public int imgRes;

    public SampleItem(String tag) {
      this.tag = tag;
      isSelected = false;
      type = 3;
    }


    public SampleItem(String tag, Fragment frag) {
      this.tag = tag;
      this.fragment = frag;
      isSelected = false;
    }

    public SampleItem(String tag, Fragment frag, boolean isSelected) {
      this.tag = tag;
      this.fragment = frag;
      this.isSelected = isSelected;
    }

    public SampleItem(String tag, Intent intent, int img) {
      this.tag = tag;
      this.intent = intent;
      isSelected = false;
      type = 1;
      this.imgRes = img;
    }

    public SampleItem(String tag, Intent intent, int img, boolean isSelected) {
      this.tag = tag;
      this.intent = intent;
      this.isSelected = isSelected;
      type = 1;
      this.imgRes = img;
    }

    public SampleItem(String tag, Dialog dialog, int img) {
      this.tag = tag;
      this.dialog = dialog;
      isSelected = false;
      type = 2;
      this.imgRes = img;
    }

    public SampleItem(String tag, Dialog dialog, int img, boolean isSelected) {
      this.tag = tag;
      this.dialog = dialog;
      this.isSelected = isSelected;
      type = 2;
      this.imgRes = img;
    }

    public SampleItem(String tag, Fragment frag, int img) {
      this.tag = tag;
      this.fragment = frag;
      isSelected = false;
      type = 0;
      this.imgRes = img;
    }

    public SampleItem(String tag, Fragment frag, int img, boolean isSelected) {
      this.tag = tag;
      this.fragment = frag;
      this.isSelected = isSelected;
      type = 0;
      this.imgRes = img;
    }

  }

  /**
   * Reads indexed keys PLACE_GROUP_ID_i and PLACE_GROUP_NAME_i for i from 0 to PLACE_GROUP_COUNT -
   * 1. An id of -1 marks a slot to skip.
   */
  private void setPlacesGroups() {
    for (int i = 0; i < PreferencesUtil.getInt("PLACE_GROUP_COUNT"); i++) {
      int mid = PreferencesUtil.getInt("PLACE_GROUP_ID_" + i);
      String mname = PreferencesUtil.getString("PLACE_GROUP_NAME_" + i);
      if (mid == -1 )
        continue;
      PlacesGroupFragment fragment = new PlacesGroupFragment();
      fragment.initData(mid, mname);
      adapter.add(new SampleItem(mname, fragment));
    }
  }

  private void setPages() {
    for (int i = 0; i < PreferencesUtil.getInt("PAGE_COUNT"); i++) {
      int mid = PreferencesUtil.getInt("PAGE_ID_" + i);
      String mname = PreferencesUtil.getString("PAGE_NAME_" + i);
      if (mid == -1 )
        continue;
      PageFragment fragment = new PageFragment();
      // The loop index i is passed as the page's position.
      Page page = new Page(mid, i, mname, "");
      fragment.setPage(page);
      adapter.add(new SampleItem(mname, fragment));
    }
  }

  private void setPage(int id) {
    for (int i = 0; i < PreferencesUtil.getInt("PAGE_COUNT"); i++) {
      int mid = PreferencesUtil.getInt("PAGE_ID_" + i);
      String mname = PreferencesUtil.getString("PAGE_NAME_" + i);
      if (mid == -1)
        continue;
      if (mid == id) {
        PageFragment fragment = new PageFragment();
        Page page = new Page(mid, i, mname, "");
        fragment.setPage(page);
        // Only the page whose id equals MENU_INFO_ID is created selected.
        adapter.add(new SampleItem(mname, fragment, id == MENU_INFO_ID));
      }
    }
  }

  private void useStaticMenu(Context context){
    if (Customization.getEVENT_TYPE() == 2) {
    }
    // Created selected to match lastClick = 0.
    adapter.add(new SampleItem(context.getString(R.string.schedule), new ScheduleViewPagerFragment(slidingMenu), R.drawable.menu_program, true));
    PeopleFragment speakers = new PeopleFragment();
    // Type 2 is speakers and type 1 is attendees. onListItemClick requires login only for type 1.
    speakers.setPeopleType(PeopleFragment.SPEAKERS);
    adapter.add(new SampleItem(StringManager.getString(context, "speakers"), speakers,  R.drawable.menu_prelegenci));
    PeopleFragment attendees = new PeopleFragment();
    attendees.setPeopleType(PeopleFragment.ATTENDEES);
    adapter.add(new SampleItem(StringManager.getString(context, "attendees"), attendees, R.drawable.menu_uczestnicy));
    adapter.add(new SampleItem(StringManager.getString(context, "messages_menu"), new MessagesFragment(),  R.drawable.menu_wiadomosci));
    adapter.add(new SampleItem(App.getContext().getResources().getString(R.string.socials_menu), new SocialsFragment(),  R.drawable.menu_spoleczmosc));
    adapter.add(new SampleItem(context.getString(R.string.event_info), new EventInfoFragment(),  R.drawable.menu_informacje));
    adapter.add(new SampleItem(context.getString(R.string.feedback), new FeedbackFragment(),  R.drawable.menu_ankieta));
    ImageFragment map = new ImageFragment();
    map.setImage("floor_plan.jpg");
    adapter.add(new SampleItem(context.getString(R.string.map_plan), map,  R.drawable.menu_plan));
    adapter.add(new SampleItem(context.getString(R.string.news), new NewsFragment(),  R.drawable.menu_aktualnosci));
    adapter.add(new SampleItem(context.getString(R.string.files), new SlideDecsFragment(),  R.drawable.menu_materialy));
    // The context must be an Activity, or this cast throws.
    adapter.add(new SampleItem(context.getString(R.string.settings), new SettingsDialog((Activity) context), R.drawable.menu_ustawienia));
  }

  /**
   * Builds items in stored order from MENU_ELEMENT_* keys. Ids without a case, including
   * MENU_NEWS_ID, are skipped. Items are added without icons.
   */
  private void useDynamicMenu(){
    for (int i = 0; i < PreferencesUtil.getInt("MENU_ELEMENT_COUNT"); i++) {
      int mid = PreferencesUtil.getInt("MENU_ELEMENT_ID_" + i);
      String mname = PreferencesUtil.getString("MENU_ELEMENT_NAME_" + i);
      if (mid == -1)
        continue;
      switch (mid) {
        case MENU_SCHEDULE_ID: {
          adapter.add(new SampleItem(mname, new ScheduleViewPagerFragment(slidingMenu), true));
        } break;
        case MENU_SPEAKERS_ID: {
          // Without SEPARATE_PEOPLE, the speakers entry shows a PeopleFragment with no type set
          // and no attendees entry is added.
          if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
            PeopleFragment speakers = new PeopleFragment();
            speakers.setPeopleType(PeopleFragment.SPEAKERS);
            adapter.add(new SampleItem(mname, speakers));
          } else
            adapter.add(new SampleItem(mname, new PeopleFragment()));
        } break;
        case MENU_ATTENDEES_ID: {
          if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
            PeopleFragment attendees = new PeopleFragment();
            attendees.setPeopleType(PeopleFragment.ATTENDEES);
            adapter.add(new SampleItem(mname, attendees));
          }
        } break;
        case MENU_MESSAGES_ID: {
          adapter.add(new SampleItem(mname, new MessagesFragment()));
        } break;
        case MENU_SOCIAL_ID: {
          // Added only when at least one social URL is non-empty.
          if (PreferencesUtil.getString("STARPIN_URL").length() > 0 || PreferencesUtil.getString("FACEBOOK_URL").length() > 0 || PreferencesUtil.getString("TWITTER_URL").length() > 0)
            adapter.add(new SampleItem(mname, new SocialsFragment()));
        } break;
        case MENU_INFO_ID: {
          adapter.add(new SampleItem(mname, new EventInfoFragment()));
        } break;
        case MENU_FEEDBACK_ID: {
          adapter.add(new SampleItem(mname, new FeedbackFragment()));
        } break;
        case MENU_ASK_THE_SPEAKER_ID: {
          if (PreferencesUtil.getBoolean("ASK_THE_SPEAKER"))
            adapter.add(new SampleItem(mname, new QuestionsFragment()));
        } break;
        default:
          continue;
      }
    }
  }

  /**
   * Runs the click logic with a null view; onListItemClick never reads v.
   */
  public void selectListItem(int position){
    onListItemClick(getListView(), null, position, 0);
    setSelection(position);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    if (adapter.getItem(position).type == 0) {
      // Tapping the already-selected row does nothing.
      if (position != lastClick) {
        Fragment f = adapter.getItem(position).fragment;

        // Messages, feedback, questions and polls need login. People lists need it only for type
        // 1. The return happens before the selection changes, so the highlight stays on the
        // previous row.
        if (f instanceof MessagesFragment || f instanceof FeedbackFragment || f instanceof QuestionsFragment || f instanceof PollsFragment || f instanceof PeopleFragment) {
          if (f instanceof PeopleFragment) {
            PeopleFragment fr = (PeopleFragment) f;
            if (fr.getPeopleType() == PeopleFragment.ATTENDEES && !Util.isLogged()) {
              WarningDialog.initLoginDialog(getSherlockActivity(), position);
              return;
            }
          } else if (!Util.isLogged()) {
            WarningDialog.initLoginDialog(getSherlockActivity(), position);
            return;
          }
        }
        if (lastClick >= 0)
          adapter.getItem(lastClick).isSelected = false;
        lastClick = position;
        adapter.getItem(lastClick).isSelected = true;
        adapter.notifyDataSetChanged();
        // The schedule gets a new instance on each selection. The stored one only identifies the
        // row; other item fragments are reused.
        if (f instanceof ScheduleViewPagerFragment)
          f = new ScheduleViewPagerFragment(slidingMenu);
        selectedItem = position;
        switchFragment(f);
      }
    } else if (adapter.getItem(position).type == 1) {
      // Intent and dialog rows leave lastClick and the highlight unchanged.
      startActivity(adapter.getItem(position).intent);
    } else if(adapter.getItem(position).type == 2){
      adapter.getItem(position).dialog.show();
    }
  }

  @Override
  public void onResume(){
    super.onResume();
    // exclamationNews is the header badge found in onCreateView, which runs before onResume.
    adapter.notifyDataSetChanged();
    if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) {
      exclamationNews.setVisibility(View.VISIBLE);
    } else {
      exclamationNews.setVisibility(View.GONE);
    }
  }

  /**
   * Syncs the header news badge and both row badges with the stored flags. A value of 1 shows a
   * badge; any other value hides it.
   */
  public void checkBudges() {
    adapter.notifyDataSetChanged();
    if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) {
      exclamationNews.setVisibility(View.VISIBLE);
      if (adapter.exclamationNews != null)
        adapter.exclamationNews.setVisibility(View.VISIBLE);
    } else {
      exclamationNews.setVisibility(View.GONE);
      if (adapter.exclamationNews != null)
        adapter.exclamationNews.setVisibility(View.GONE);
    }
    if (adapter != null && adapter.exclamationMsg != null) {
      if (PreferencesUtil.getInt("MSG_EXCLAMATION") == 1) {
        if (adapter.exclamationMsg != null)
          adapter.exclamationMsg.setVisibility(View.VISIBLE);
      } else {
        if (adapter.exclamationMsg != null)
          adapter.exclamationMsg.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Moves the highlight without switching content or checking login. pos must be a valid adapter
   * index.
   */
  public void changeSelection(int pos) {
    if (lastClick >= 0)
      adapter.getItem(lastClick).isSelected = false;
    lastClick = pos;
    adapter.getItem(lastClick).isSelected = true;
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listView = getListView();
    listView.setDivider(null);
    listView.setDividerHeight(0);
    // The list view only exists after onCreateView, so the adapter is attached here.
    setListAdapter(adapter);
    // The kept settings dialog belongs to the activity it was built for; each new activity gets its
    // own. A menu the system recreated with the no-arg constructor has no adapter.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++)
      if (adapter.getItem(i).dialog instanceof SettingsDialog)
        adapter.getItem(i).dialog = new SettingsDialog(getActivity());
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }


  private void switchFragment(Fragment fragment) {

    // getActivity is null while the fragment is detached; the switch is then dropped.
    if (getActivity() == null)
      return;

    // Only MainActivity can swap content; under any other host the click has no effect.
    if (getActivity() instanceof MainActivity) {
      MainActivity fca = (MainActivity) getActivity();
      fca.switchContent(fragment);
    }
  }


  public interface OnItemSelectedListener {
    void onItemSelected(int id);
  }

}
