/*
 * Shows one conference session: a header with title, subtitle, address, info and category color,
 * the panelist list, a web link footer, and buttons to toggle the favourite and add the session to
 * a calendar. onCreate finds the session whose id is in the arguments and collects its speakers
 * from the person map. onCreateView inflates the layout, and initGui binds the views before
 * initSessionGui fills them, so session must already be set. A favourite tap posts to the
 * session's favourite URL, and WebServiceCallback stores the returned state in SessionFactory,
 * updates the button and asks MainActivity to refresh its favourites.
 */
package com.talnomex.conference.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SessionFragment extends SherlockFragment {
	protected ListFragment mFrag;
	private Fragment mContent;
	public SlidingMenu sm;

	/**
	 * The value -1 means no session, and onCreate then skips the lookup. initSessionGui needs a
	 * session, so the fragment must get a real id from a constructor or its arguments.
	 */
	private int sessionId = -1;
	private List<Person> panelist = new ArrayList<Person>();
	private Session session;

	private LinearLayout wwwBtn;
	View topLine;

	public SessionFragment() {
		sessionId = -1;
	}

	public SessionFragment(int sessionId) {
		this.sessionId = sessionId;
		// Kept in the arguments, so a fragment that the system re-creates finds its session again.
		Bundle args = new Bundle();
		args.putInt("sessionId", sessionId);
		setArguments(args);
	}

	private Context con;

	private TextView title;
	private TextView subtitle;
	private TextView category;
	private ImageView categoryColor;
	private View categoryDot;

	private TextView address;
	private TextView info;

	private TextView panelistText;
	private ListView listView;

	private TextView wwwBtnTxt;
	private Button addFavouritesBtn;
	private Button addCalendarBtn;
	private ImageView isFavouriteImg;
	private String url;
	private boolean loading;
	private UsersListAdapter adapter;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;

	View main;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.session, container, false);
		con = getActivity();

		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
				ActionBarUtil.setTheme();
				super.onCreate(savedInstanceState);

				// The instance survives configuration changes, so onCreate is not run again for
				// it. session and panelist are kept rather than rebuilt or doubled, and only the
				// views are inflated anew.
				setRetainInstance(true);
				if (getArguments() != null) {
					sessionId = getArguments().getInt("sessionId", -1);
				}

				// The loop does not stop at the first match. Every session with this id sets
				// session and appends its speakers. After the system ended the app, the sessions
				// come back from the cached schedule.
				if (sessionId != -1) {
					if (App.getSessionList() == null)
						new JSonParser().getSessionListFromFile();
					for (Session ses : App.getSessionList()) {
						if (ses.getId() == sessionId) {
							this.session = ses;
							for (int i = 0; i < ses.getSpeakersIds().size(); i++) {
								panelist.add(App.getPersonMap().get(
										ses.getSpeakersIds().get(i)));
							}
						}
					}
				}
				// Kept for the error dialog that WebServiceCallback opens later; onCreateView sets it
				// again for each new activity, since a retained fragment outlives this one.
				con = this.getActivity();
	}

	private void initGui() {

		listView = (ListView) main.findViewById(R.id.listview);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.session_header,
				listView, false);
		// Header and footer go onto the ListView before initSessionGui calls setAdapter, since
		// older ListView versions reject addHeaderView after an adapter is set. The false argument
		// keeps them from being selectable.
		listView.addHeaderView(mTop, null, false);
		topLine = mTop.findViewById(R.id.top_line);

		// Builds a translucent copy of the action bar color: the '#' is dropped and only the last
		// six hex digits (RGB) are kept, so any ARGB alpha is lost. For "#FF1A2B3C" this gives
		// "1A2B3C", then "#3E1A2B3C", an alpha of 62/255, about 24%.
		String colorAlpha = Customization.getActionbarBackground().replaceAll(
				"#", "");
		if (colorAlpha.length() > 6) {
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		}

		colorAlpha = "3E" + colorAlpha; // set alpha to about 25%
		colorAlpha = "#" + colorAlpha;

		mTop.findViewById(R.id.session_alpha_color).setBackgroundColor(
				Color.parseColor(colorAlpha));

		ViewGroup mBottom = (ViewGroup) inflater.inflate(
				R.layout.session_footer, listView, false);
		listView.addFooterView(mBottom, null, false);

		title = (TextView) mTop.findViewById(R.id.session_name);
		subtitle = (TextView) mTop.findViewById(R.id.session_address);
		category = (TextView) mTop.findViewById(R.id.session_category);
		categoryColor = (ImageView) mTop
				.findViewById(R.id.session_category_color);
		categoryDot = mTop.findViewById(R.id.category_dot);
		address = (TextView) mTop.findViewById(R.id.session_description);
		info = (TextView) mTop.findViewById(R.id.session_info);

		panelistText = (TextView) mTop.findViewById(R.id.session_section_panelist);
		panelistText.setText(StringManager.getString(
				getSherlockActivity(), "panelists"));
		panelistText.setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));

		wwwBtn = (LinearLayout) mBottom.findViewById(R.id.session_btn_www);
		wwwBtnTxt = (TextView) mBottom.findViewById(R.id.session_btn_www_txt);

		TextView wwwBtnTxtColor = (TextView) mBottom
				.findViewById(R.id.session_btn_www_txt_color);
		wwwBtnTxtColor.setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));

		addFavouritesBtn = (Button) mTop
				.findViewById(R.id.session_btn_add_favourites);
		addCalendarBtn = (Button) mTop.findViewById(R.id.session_btn_add_calendar);
		isFavouriteImg = (ImageView) mTop.findViewById(R.id.session_favorite);

		// Built from sessionId, so session 12 gives SESSION_SERVICE + "/12/favourite". The same
		// URL serves every toggle and every retry.
		url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/favourite";

		initSessionGui();
		
		// Must follow initSessionGui, which creates adapter. The count covers only panelists,
		// because header and footer belong to the ListView and not the adapter.
		if(adapter.getCount() == 0)
			topLine.setVisibility(View.GONE);
	}

	/**
	 * The star and the button label follow the state kept in SessionFactory. INVISIBLE keeps the
	 * star's space, so the header does not shift when the state toggles.
	 */
	private void checkSessionFavourite() {
		if (SessionFactory.isSessionFavourite(session)) {
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getResources().getString(
					R.string.btn_remove_from_favourites));
		} else {
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getResources().getString(
					R.string.btn_add_to_favourites));
		}
	}

	private void initSessionGui() {
		title.setText(session.getTitle());

		if (!session.getWww().equalsIgnoreCase("")) {
			wwwBtn.setVisibility(View.VISIBLE);
			wwwBtnTxt.setText(session.getWww());
			if (session.getSpeakersIds().size() > 0) {
				wwwBtn.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}

			wwwBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String url = session.getWww();
						if (!url.startsWith("http://")
								&& !url.startsWith("https://"))
							url = "http://" + url;

						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else {
			wwwBtn.setVisibility(View.GONE);
		}

		if (session.getSubtitle().length() == 0) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setText(session.getSubtitle());
		}

		if (session.getAddress().length() == 0) {
			address.setVisibility(View.GONE);
		} else {
			address.setText(session.getAddress());
		}

		if (session.getInfo().equalsIgnoreCase("")) {
			info.setVisibility(View.GONE);
		} else {
			info.setText(session.getInfo());
		}

		// A negative category id means the session has none. The three category views become
		// INVISIBLE rather than GONE, so the header keeps its layout.
		if (session.getCategoryId() >= 0) {
			ColorCategory cc = ActionBarUtil.getColorCategory(session
					.getCategoryId());

			// The category name is parsed as HTML, so markup and entities in it are rendered.
			category.setText(Html.fromHtml(cc.getName()));

			categoryColor.setBackgroundColor(cc.getColor());

			// The dot's background must be a GradientDrawable, or the cast fails. Its fill is set
			// to the category color.
			GradientDrawable draw = (GradientDrawable) categoryDot
					.getBackground();
			draw.setColor(cc.getColor());
		} else {
			category.setVisibility(View.INVISIBLE);
			categoryColor.setVisibility(View.INVISIBLE);
			categoryDot.setVisibility(View.INVISIBLE);
		}

		checkSessionFavourite();

		adapter = new UsersListAdapter(getActivity(), panelist);
		listView.setAdapter(adapter);
		if (panelist.size() == 0) {
			panelistText.setVisibility(View.GONE);
		}

		addFavouritesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a logged-in user can change the favourite; anyone else gets the login
				// dialog. The POST carries no parameters, and the new state comes back in the
				// reply.
				if (Util.isLogged()) {
					WebServiceClient.doPost(url, new HashMap<String, String>(),
							new WebServiceCallback(url));
				} else {
         WarningDialog.initLoginDialog(getSherlockActivity());
				}
			}
		});

    addCalendarBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // ACTION_EDIT with the event item MIME type opens a calendar's new-event screen, prefilled
        // from the extras. Times are milliseconds from Date.getTime, and endTime is added only
        // when the session has an end date.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime",session.getStartDate().getTime());
        intent.putExtra("allDay", false);
        intent.putExtra("eventLocation",session.getAddress());
        if(session.getEndDate() != null) {
        intent.putExtra("endTime", session.getEndDate().getTime());
        }
        intent.putExtra("title", session.getTitle());
        intent.putExtra("description",session.getSubtitle());
        // Checking resolveActivity first avoids ActivityNotFoundException on devices without a
        // calendar app; those devices get a toast instead.
        if (intent.resolveActivity(getSherlockActivity().getPackageManager()) != null) {
          startActivity(intent);
        } else {
          Toast.makeText(getSherlockActivity(),
              getResources().getString(R.string.no_calendar_app),
              Toast.LENGTH_SHORT).show();
        }
      }
    });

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
			// A value of 1 marks the session as favourite, and any other value clears it. The
			// state is stored before the isAdded check, so the model changes even when the
			// fragment has left its activity.
			int favourite = parser.getFavouriteResponse(response);
			SessionFactory.setSessionFavourite(session, favourite == 1);
			if (!isAdded()) {
				return;
			}
			// After the button is updated, the cast requires the host to be a MainActivity so that
			// its favourites can be refreshed.
			checkSessionFavourite();
			((MainActivity) getActivity()).refreshFavs();
		}

		@Override
		public void onError(Exception exception) {
			// This is cleared before the isAdded check, so a later reload is not blocked. The
			// reload button sets it while its request is pending, so repeated taps send only one
			// request.
			loading = false;
			if (!isAdded()) {
				return;
			}
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(con, "Error",
						true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doPost(url,
									new HashMap<String, String>(),
									new WebServiceCallback(url));
							dialog.dismiss();
						}

					}
				});
			}

		}
	};
}
