/*
 * Shows the questions posted to one conference session and lets the user filter them by text, vote
 * on them and write new ones. The questions come from the session web service, sorted by recency
 * or by popularity. onCreateView builds the tab controls and selects the first tab: a TabHost in
 * the action bar's custom view on extra-large screens, otherwise action bar navigation tabs. Tab
 * callbacks set type and call loadData, whose WebServiceCallback stores the parsed list in
 * questions and draws it through setViewsList. The search field re-filters questions in memory on
 * each edit, and vote taps post to the server, after which WebServiceCallbackSend updates that row
 * in place. A broadcast receiver, registered in onCreateView and unregistered in onDestroyView,
 * shows a short-lived banner that NotificationHandler hides after five seconds.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ActionBar.TabListener so it can receive the events of the action bar tabs it adds
 * itself on screens that are not extra-large.
 */
public class SessionQuestionsFragment extends SherlockFragment implements ActionBar.TabListener {

	/**
	 * Set only on extra-large screens; stays null on other screens, where the action bar tabs are
	 * used instead.
	 */
	TabHost mTabHost;
	/**
	 * The last list that parsed successfully; filtering reads from it, and while it is empty a
	 * failed load shows the no-data message.
	 */
	List<Question> questions = new ArrayList<Question>();
	/**
	 * The container that setViewsList clears and fills with one row per question; it is looked up
	 * in initGui.
	 */
	ViewGroup questionsList;
	LayoutInflater inflater;
	View main;
	private Resources res;
	/**
	 * Goes into every request URL, so it must be set by a constructor or restored in onCreate
	 * before the first load.
	 */
	int sessionId;
	String sessionName;
	/**
	 * Maximum number of questions asked for in one load, sent as the limit query parameter.
	 */
	int limit = 500;
	/**
	 * Sort used by the next loadData: 1 asks for sort=new, and any other value asks for
	 * sort=popular; the tab callbacks set it before loading.
	 */
	int type = 1;
	/**
	 * Decides which tab is selected when the view is created: 1 for the recent tab, 2 for the best
	 * tab.
	 */
	int initType=1;
	boolean loading = false;
	/**
	 * Set in onViewCreated; until then filterConversations does nothing, because the list
	 * container may not exist yet.
	 */
	boolean viewCreated=false;
	/**
	 * Rounded avatar shown in each row until the real picture is loaded; built once in
	 * onCreateView.
	 */
	private Bitmap placeholder;
	/**
	 * One dialog shared by list loads and vote requests: it is shown before a request and
	 * dismissed in the callbacks.
	 */
	private ProgressDialog progressDialog;	
	/**
	 * Created only on screens that are not extra-large, and matched by their label text in the tab
	 * callbacks.
	 */
	public ActionBar.Tab tabRecent,tabPopular;
	EditText search;
	ImageButton cancel;
	
	/**
	 * After the first initGui call, every later call reselects the current action bar tab, which
	 * reloads the list.
	 */
	boolean firstLoad=true;
	
    /**
     * These views are found in initNoData; showNoData and hideNoData need that call to have run
     * first.
     */
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
	
    /**
     * Used when the system re-creates the fragment; onCreate then restores the session from the
     * saved state.
     */
    public SessionQuestionsFragment(){
    }
    
    public SessionQuestionsFragment(int id,String name){
    	this.sessionId=id;
    	this.sessionName=name;
    }
    
    /**
     * selectTab 1 gives initType 2 (best tab) and selectTab 2 gives initType 1 (recent tab); any
     * other value keeps the default of 1.
     */
    public SessionQuestionsFragment(int id,String name, int selectTab){
    	this.sessionId=id;
    	this.sessionName=name;
    	if(selectTab==1){
    		this.initType=2;
    	}else if(selectTab==2){
    		this.initType=1;
    	}
    }
    
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Shows the message row, with or without its image, in place of an empty list.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
    
    /**
     * The search field and clear button are only assigned here, so the filter and the keyboard
     * handling in onOptionsItemSelected depend on this menu having been created.
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	System.err.println("oncreateoptionsmenu");
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.question_menu, menu);
		menu.findItem(R.id.question_search).setIcon(ActionBarUtil.getSearchIcon());
		menu.findItem(R.id.question_add).setIcon(ActionBarUtil.getComposeIcon());
		// The search item's action view is a layout that holds both the text field and the clear
		// button.
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.question_search).getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel=(ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search,1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		// Stays hidden until some text is typed; filterConversations toggles it.
		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged with an empty string, which brings back
				// the full list.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
			
		});
		search.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Each edit filters the list already in memory; no new request is sent.
				filterConversations(arg0.toString());
			}
			
		});
		MenuItem menuItem = menu.findItem(R.id.question_search);
		
		// Expanding the search item focuses the field, and collapsing it hides the keyboard.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				return true;
			}
		});
	}
    
    /**
     * Case-insensitive substring match against the author's first name, last name and message
     * text; for example "ann" matches a question by "Anna". Empty text redraws the whole questions
     * list and hides the clear button.
     */
    private void filterConversations(String text){
    	System.err.println("filterconversations");
		if(viewCreated){
			if(text.length()>0 && !text.equals("")){
				cancel.setVisibility(View.VISIBLE);
				List<Question> filteredList=new ArrayList<Question>();
				for(Question c:questions){
					if(c.getPerson().getFirstName().toLowerCase().contains(text.toLowerCase())
					|| c.getPerson().getLastName().toLowerCase().contains(text.toLowerCase())
					|| c.getMessage().toLowerCase().contains(text.toLowerCase())){
						filteredList.add(c);
					}
					setViewsList(filteredList);
				}
			}else{
				setViewsList(questions);
				cancel.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Does nothing once the fragment is detached from its activity. For a non-empty list it
     * removes all rows and inflates one row per question, in list order.
     */
    public void setViewsList(List<Question> result){
    	Activity act=this.getActivity();
		if(act!=null){
			if(result.size()>0){
				hideNoData();
		    	if(questionsList!=null){	
					questionsList.removeAllViews();
					
					// Counts rows so that only the last one hides its bottom separator line.
					int i=0;
					for(final Question q:result){
				            View view = inflater.inflate(R.layout.element_question_row, null);
				            ImageView avatar = (ImageView) view.findViewById(R.id.element_question_avatar);
				            TextView name = (TextView) view.findViewById(R.id.element_question_name);
				            TextView time = (TextView) view.findViewById(R.id.element_question_time);
				            TextView message = (TextView) view.findViewById(R.id.element_question_message);
				            final TextView rate = (TextView) view.findViewById(R.id.element_question_rate);
				            final TextView up = (TextView) view.findViewById(R.id.element_question_up);
				            View line = view.findViewById(R.id.element_question_bottomline);
				            if(i==result.size()-1){
				            	line.setVisibility(View.GONE);
				            }else{
				            	line.setVisibility(View.VISIBLE);
				            }
				            
				            // A 50dp avatar converted to pixels for the screen's density; at
				            // density 2.0 px is 100, so the URL ends in "/100x100.jpg" after the
				            // person's id.
				            int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
							String url=Customization.STATIC_USER+q.getPerson().getId()+"/"+px+"x"+px+".jpg";
							// Passes the person's image timestamp along with the URL; the
							// placeholder is shown until the picture arrives.
							ImageManager.getInstance().getImage(avatar, url, q.getPerson().getImageTimestamp(), placeholder, true);
				            
				            name.setText(q.getPerson().getFirstName()+" "+q.getPerson().getLastName());
				            time.setText(Calculation.changeSecondsToDate((int)q.getSecondsago(),act));
				            // The message is parsed as HTML, so markup in the text shows as
				            // formatting.
				            message.setText(Html.fromHtml(q.getMessage()));
				            if(q.getVotes()==1){
				            	rate.setText(String.valueOf(q.getVotes())+getString(R.string._vote));
				            }else{
				            	rate.setText(String.valueOf(q.getVotes())+getString(R.string._vote));
				            }
				            // A non-zero myVote means the current user has already voted for this
				            // question.
				            if(q.getMyVote()!=0){
				            	up.setText(R.string.upvoted);
				            	up.setTextColor(getResources().getColor(R.color.light));
				            }else{
				            	up.setText(R.string.upvote_question);
				            	up.setTextColor(Color.parseColor("#4C5D7F"));
				            }
				            // The direction of the vote comes from the label's current text: if it
				            // already reads "upvoted", the request sends myvote=0 to take the vote
				            // back, otherwise myvote=1. The row's rate and up views go to the
				            // callback, so only this row is updated.
				            up.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									if(up.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.upvoted))){
										progressDialog.show();
										progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_vote_));
										// Vote URL: the session service, then the session id, then
										// /questions/, the question id and /vote.
										String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/"+q.getId()+"/vote";
										Map<String,String> params =new HashMap<String,String>();
										params.put("myvote", String.valueOf(0));
										WebServiceClient.doPost(url,params,new WebServiceCallbackSend(url,0,rate,up));						            
									}else{
										progressDialog.show();
										progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_vote_));
										String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/"+q.getId()+"/vote";
										Map<String,String> params =new HashMap<String,String>();
										params.put("myvote", String.valueOf(1));
										WebServiceClient.doPost(url,params,new WebServiceCallbackSend(url,1,rate,up));	
									}
								}
				            	
				            });
				
				            questionsList.addView(view);
				            i++;
					}
		    	}
			}else{
				showNoData(getString(R.string.no_questions), false);
			}
		}
    }
    
    @Override
	public View onCreateView(android.view.LayoutInflater inflater,android.view.ViewGroup container,android.os.Bundle savedInstanceState) {
    	System.err.println("oncreateview");
		this.main=inflater.inflate(R.layout.session_questions, container, false);
		// Keeps the soft keyboard hidden when the screen opens, even though the menu holds a text
		// field.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res,R.drawable.user_picture_placeholder));
		progressDialog=new ProgressDialog(getActivity());
		// Extra-large screens put a TabHost into the action bar's custom view; other screens use
		// the action bar's own navigation tabs.
		if(Util.isIfXlarge()){
			RelativeLayout tabsLayout=(RelativeLayout) getSherlockActivity().getLayoutInflater().inflate(R.layout.collapsible_tabs_right, null);
			getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			((TextView)tabsLayout.findViewById(R.id.textView_title)).setText(getString(R.string.questions));
            mTabHost = (TabHost)tabsLayout.findViewById(android.R.id.tabhost);
            mTabHost.setup();
            
            TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getString(R.string.recent));
	    	LayoutInflater mInflater = LayoutInflater.from(getSherlockActivity());
	        View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
	        ((TextView)tabView.findViewById(R.id.title)).setText(R.string.recent);
	        tspec1.setIndicator(tabView);
            tspec1.setContent(android.R.id.tabcontent);
            mTabHost.addTab(tspec1);
            
            TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getString(R.string.best));
            View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
            ((TextView)tabView2.findViewById(R.id.title)).setText(R.string.best);
            tspec2.setIndicator(tabView2);
            tspec2.setContent(android.R.id.tabcontent);
            mTabHost.addTab(tspec2);
            
            ActionBarUtil.setTabTheme(mTabHost);
            
        	// A tab is matched by its tag: the recent tag sets type 1, and any other tag sets type
        	// 2; both reload the list.
        	mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                	if(tabId.equalsIgnoreCase(getString(R.string.recent))){
                		System.err.println("ontabselected recent");
                    	type = 1;
                    	loadData();
                    }else{
                    	System.err.println("ontabselected best");
                    	type = 2;
                    	loadData();
                    }
                }
            });
	        mTabHost.setCurrentTabByTag(getString(R.string.map));
		}else{
			// Removes tabs already in the shared action bar, so that only these two remain.
			getSherlockActivity().getSupportActionBar().removeAllTabs();
			tabRecent=getSherlockActivity().getSupportActionBar().newTab();
			tabRecent.setText(R.string.recent);
			tabRecent.setTabListener(this);
			tabPopular=getSherlockActivity().getSupportActionBar().newTab();
			tabPopular.setText(R.string.best);
			tabPopular.setTabListener(this);
			getSherlockActivity().getSupportActionBar().addTab(tabRecent);
			getSherlockActivity().getSupportActionBar().addTab(tabPopular);
			// The action bar only shows tabs in tab navigation mode.
			getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		// The no-data views must be found before any load starts, because the callbacks call
		// showNoData and hideNoData.
		initNoData(main);
		initGui();
		System.err.println("typ "+type);
		// On extra-large screens, type is set and loadData is called here directly, rather than
		// relying on the tab change listener.
		if(Util.isIfXlarge()){
			if(initType==1){
				mTabHost.setCurrentTabByTag(getString(R.string.recent));
				type=1;
				loadData();
			}else if(initType==2){
				mTabHost.setCurrentTabByTag(getString(R.string.best));
				type=2;
				loadData();
			}
		}else{
			// Selecting an action bar tab calls onTabSelected, or onTabReselected if it is already
			// selected, and that call does the loading.
			if(initType==1){
				getSherlockActivity().getSupportActionBar().selectTab(tabRecent);
			}else if(initType==2){
				getSherlockActivity().getSupportActionBar().selectTab(tabPopular);
			}
		}
		// Registered with a permission, so only senders that hold it can reach the receiver; it is
		// removed again in onDestroyView.
		getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);
		return main;
	}

	@Override
	public void onDestroyView() {
		// Any error from unregistering is ignored, so tearing down the view cannot fail here.
		try {
			getActivity().unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroyView();
	}
    
    @Override
	public void onViewCreated(View arg0, Bundle arg1) {
		// Runs after onCreateView returns, so the list container and inflater are set by the time
		// filtering is allowed.
		viewCreated=true;
		super.onViewCreated(arg0, arg1);
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Without this, onCreateOptionsMenu would not be called and the search field would never
    	// exist.
    	setHasOptionsMenu(true);
    	// A fragment that the system re-creates through the empty constructor gets its session back.
    	if(savedInstanceState!=null){
    		sessionId=savedInstanceState.getInt("id");
    		sessionName=savedInstanceState.getString("name");
    		// Falls back to the recent tab if no tab was saved.
    		initType=savedInstanceState.getInt("initType", 1);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("id", sessionId);
    	outState.putString("name", sessionName);
    	outState.putInt("initType", initType);
    }
    
    private void initGui(){
		questionsList = (ViewGroup) main.findViewById(R.id.session_questions_list);
		// The row inflater is taken from the current activity each time the view is built.
		inflater = LayoutInflater.from(SessionQuestionsFragment.this.getActivity());
		if(firstLoad){
			firstLoad=false;
		}else{
			// Reselecting the selected tab fires onTabReselected, which reloads the list with the
			// current sort.
			getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getSelectedTab());
		}
	}    
    
    /**
     * Only the add action is handled; the method returns false in every case.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (item.getItemId()) {
		case R.id.question_add:
			// Hides the keyboard before opening the screen for writing a question, and passes the
			// session id as the "id" extra.
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			Intent intent=new Intent(getActivity(),SendQuestionActivity.class);
			intent.putExtra("id", sessionId);
			startActivity(intent);
			break;
		}
		return false;
	}
    
    /**
     * The dialog is shown only if it is not already open, so a second request while one is running
     * does not show it again. With type 2 the URL ends in "?limit=500&sort=popular".
     */
    private void loadData(){
    	System.err.println("loaddata");
	    if(!progressDialog.isShowing()){
            progressDialog.show();
            progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_questions));
	    }
        String sorttype="new";
        if(type==2){
        	sorttype="popular";
        }
        String url=NetworkUtils.SESSION_SERVICE+"/"+sessionId+"/questions"+"?limit="+limit+"&sort="+sorttype;
		loading=true;
	    WebServiceClient.doGet(url,new WebServiceCallback(url));	
    }
    
    /**
     * Identifies the tab by its label text; tapping the current tab again reloads it.
     */
    @Override
	public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    	if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.best))){
    		System.err.println("ontabreselected best");
        	type = 2;
        	loadData();
        }else if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.recent))){
        	System.err.println("ontabreselected recent");
        	type = 1;
        	loadData();
        }
    }

    @Override
	public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    	if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.best))){
    		System.err.println("ontabselected best");
        	type = 2;
        	loadData();
        }else if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.recent))){
        	System.err.println("ontabselected recent");
        	type = 1;
        	loadData();
        }
    }

    /**
     * Nothing happens here; the tab that gets selected next does the loading.
     */
    @Override
	public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    }
    
    /**
     * Changes only the sort used by the next loadData; it does not start a load.
     */
    public void setType(int type) {
    	this.type=type;
	}
	
	/**
	 * Keeps the request URL so that the retry button in the error dialog repeats the same GET.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The reply can arrive after the fragment has left its activity; getString and the
			// views could not be used then, so the reply is dropped.
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			List<Question> result = parser.getQuestions(response);
			if (result != null) {
				// A successful parse replaces the stored list, so later filtering works on the
				// newest data.
				questions = result;
				if(questions.size()>0){
					hideNoData();
					setViewsList(questions);
				}else{
					showNoData(getString(R.string.no_questions), false);
				}
				// The dialog is dismissed here only when parsing succeeds; the failure path
				// dismisses it in onError.
				progressDialog.dismiss();
			} else {
				// A reply the parser cannot read is handled like a failed request.
				onError(new WebServiceClient.WebServiceException("response error", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			if (!isAdded()) {
				return;
			}
			// A failed load keeps any list shown earlier and shows the no-data message only when
			// nothing has been loaded yet.
			if (questions.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_questions), false);
			}
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				// The reload button sends the same GET again with a new callback and closes the
				// dialog.
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();
						WebServiceClient.doGet(url,new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Carries the vote value and the row's two views, so both a retry and the final update act on
	 * the row that was tapped.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		int vote;
		TextView rate;
		TextView up;

		public WebServiceCallbackSend(String url,int vote,TextView rate,TextView up) {
			this.url=url;
			this.vote=vote;
			this.rate=rate;
			this.up=up;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			// The dialog is closed before the reply is checked, so an invalid reply closes it and
			// leaves the row as it was.
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				// The count shown comes from the server's reply, not from the local value plus or
				// minus one.
				Question questionResult = parser.getQuestionResult(response);
				if(questionResult.getVotes()==1){
	        		rate.setText(String.valueOf(questionResult.getVotes())+getString(R.string._vote));
	        	}else{
	        		rate.setText(String.valueOf(questionResult.getVotes())+getString(R.string._vote));
	        	}
	            // The label is switched from its current text: a row showing the voted text goes
	            // back to the upvote prompt, and any other row shows the voted text.
	            if(up.getText().toString().equalsIgnoreCase("Upvoted")){
	                up.setText(R.string.upvote_question);
	                up.setTextColor(Color.parseColor("#4C5D7F"));
	            }else{
	                up.setText(R.string.upvoted);
	                up.setTextColor(getResources().getColor(R.color.light));
	            }
			}
		}

		@Override
		public void onError(Exception exception) {
			if (!isAdded()) {
				return;
			}
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// The retry posts the same myvote value to the same URL.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> params=new HashMap<String,String>();
						params.put("myvote", String.valueOf(vote));		
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url,vote,rate,up));
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Dispatches on the "type" extra: 1 is a private message whose banner opens the conversation
	 * with the sender, 3 is news whose banner opens the news screen, and 2 is a banner that
	 * switches the question tab. Any other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
	        new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type=intent.getExtras().getInt("type");
			if(type==1){
				String newMessage = intent.getExtras().getString("message");
		    	// These are captured as final values so the click handler can put them into the
		    	// conversation intent.
		    	final int personId=intent.getExtras().getInt("id");
				final String personName=intent.getExtras().getString("name");
				final int imageTimestamp=intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				// All three notification kinds reuse the same banner views in the main layout, and
				// each broadcast replaces the click listener.
				final LinearLayout notificationBtn=((LinearLayout)(main).findViewById(R.id.button_notification_ll));
				TextView notifTitle=(TextView)(main).findViewById(R.id.button_notification_title);
				TextView notifBody=(TextView)(main).findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent=new Intent(context,PrivateConversationActivity.class);
						notificationIntent.putExtra("id",personId);
						notificationIntent.putExtra("name",personName);
						notificationIntent.putExtra("image_timestamp",imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
				    }
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
		    	notificationBtn.setVisibility(View.VISIBLE);
		    	// The banner is shown with an animation; a tap hides it at once, and otherwise the
		    	// handler hides it after 5000 ms.
		    	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.notification));
				NotificationHandler notificationHandler=new NotificationHandler(notificationBtn);
				Message msg=new Message();
				notificationHandler.sendMessageDelayed(msg,5000);
			}else if(type==3){
				    String newMessage = intent.getExtras().getString("message");
					final LinearLayout notificationBtn=((LinearLayout)(main).findViewById(R.id.button_notification_ll));
					TextView notifTitle=(TextView)(main).findViewById(R.id.button_notification_title);
					TextView notifBody=(TextView)(main).findViewById(R.id.button_notification_body);
					notificationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent notificationIntent=new Intent(context,com.talnomex.conference.activity.NewsActivity.class);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
					    }
					});			    				
					notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
					notifBody.setText(newMessage);
			    	notificationBtn.setVisibility(View.VISIBLE);
			    	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.notification));
					NotificationHandler notificationHandler=new NotificationHandler(notificationBtn);
					Message msg=new Message();
					notificationHandler.sendMessageDelayed(msg,5000);
			}else if(type==2){
				String newMessage = intent.getExtras().getString("message");
		    	// pushType 1 selects the popular tab and pushType 2 selects the recent tab;
		    	// selecting a tab reloads the list.
		    	final int pushType=intent.getExtras().getInt("pushtype");
		    	final LinearLayout notificationBtn=((LinearLayout)(main).findViewById(R.id.button_notification_ll));
				TextView notifTitle=(TextView)(main).findViewById(R.id.button_notification_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(pushType==1){
							getSherlockActivity().getSupportActionBar().selectTab(tabPopular);
						}else if(pushType==2){
							getSherlockActivity().getSupportActionBar().selectTab(tabRecent);
						}
						notificationBtn.setVisibility(View.GONE);
					}
				});
				notificationBtn.setVisibility(View.VISIBLE);
		    	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.notification));
				notifTitle.setText(newMessage);
				NotificationHandler notificationHandler=new NotificationHandler(notificationBtn);
				Message msg=new Message();
				notificationHandler.sendMessageDelayed(msg,5000);
			}
		}
	};
	
	/**
	 * Hides the given view when any message arrives. It is created inside onReceive, which runs on
	 * the main thread, so the delayed hide runs on the main thread too.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v){
			this.v=v;
		}
		@Override
	    public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
	    }
	}
    
}
