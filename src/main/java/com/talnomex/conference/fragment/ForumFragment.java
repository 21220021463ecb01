/*
 * Shows a paged list of forum topics fetched from a web service, with an action-bar search that
 * filters the topics already loaded. onCreateView requests the first page and installs a load-more
 * listener. Each WebServiceCallback appends its page to the shared conversations list, updates the
 * adapter and advances page, while firstLoaded, allLoaded and loading decide whether another
 * request may start. refreshForum, updateList and onResume reset this state so loading starts
 * again from page 1. When a request fails, topics are read from a cached forum.json file, and if
 * that also fails a dialog offers to retry the same URL.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ForumTopicsListAdapter;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ForumFragment extends SherlockFragment {

	LoadMoreListView list;
	MenuItem item;

	public ForumTopicsListAdapter adapter;
	/**
	 * Set while a request is in flight, so the load-more listener, updateList and the retry button
	 * don't start a second one; both callback paths clear it.
	 */
	private boolean loading;

	/**
	 * Page size sent as the limit parameter; a response with fewer than 12 topics is taken as the
	 * last page.
	 */
	final int limit = 12;

	/**
	 * firstLoaded decides whether a response replaces the adapter items or is appended to them.
	 * allLoaded records that the short last page has arrived. page is the next page number for
	 * load-more requests and grows after every parsed response.
	 */
	boolean firstLoaded = false;
	boolean allLoaded = false;
	int page = 1;

	/**
	 * Every topic loaded so far, in page order. The search filter works only over this list, and
	 * each response builds a new list from it instead of changing it in place.
	 */
	List<ForumTopic> conversations = new ArrayList<ForumTopic>();
	private ProgressDialog progressDialog;

	ImageButton cancel;
	public EditText search;
	
	public String nameText;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Static, so the search mode set by the search menu item is still set when onCreateOptionsMenu
	 * runs after invalidateOptionsMenu; onPause turns it off.
	 */
	public static boolean searchEnabled = false;
	RelativeLayout nameLayout, searchLayout;	

	/**
	 * Topic ids for the adapter to mark when the view is built: idFromNotification comes from the
	 * constructor and actualId from refreshForum; -1 means none.
	 */
	int idFromNotification = -1;
	int actualId = -1;	

	public ForumFragment() {
		idFromNotification = -1;		
		nameText="";
	}

	
	public ForumFragment(int id) {
		idFromNotification = id;		
		nameText="";
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// The retained instance keeps the loaded topics and paging state across configuration
		// changes, which is why onCreateView fetches only while firstLoaded is false.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(  
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}
	
	/**
	 * Resets paging to page 1, then detaches and reattaches the fragment so onCreateView runs
	 * again with firstLoaded false and fetches the first page. actualId is kept so the new adapter
	 * marks that topic.
	 */
	public void refreshForum(int actualId) {
		this.actualId = actualId;

		firstLoaded = false;
		allLoaded = false;
		loading = false;
		page = 1;
		conversations = new ArrayList<ForumTopic>();
		
		hideNoData();

		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
	}

	/**
	 * Resets paging and fetches the first page without rebuilding the view. The callback gets
	 * select false, so the first page goes to setItemsNoSelect. If a request is already in flight,
	 * no new one starts, and since firstLoaded is now false, that pending response becomes the
	 * first page.
	 */
	public void updateList() {
		firstLoaded = false;
		allLoaded = false;
		page = 1;
		conversations = new ArrayList<ForumTopic>();
		
		hideNoData();

		if(!loading) {
			loading = true;
			// No page parameter here, unlike load-more requests; page is 1 and becomes 2 once this
			// response is parsed.
			String url = NetworkUtils.FORUM_SERVICE + "?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, false));
		}
	}


	@Override
	public void onResume() {

		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);

		// Only after a first load: returning to the fragment drops the loaded pages and rebuilds
		// the view, so the list is fetched again from page 1.
		if(!this.isDetached() && firstLoaded) {
			firstLoaded = false;
			allLoaded = false;
			loading = false;
			page = 1;
			conversations = new ArrayList<ForumTopic>();
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		}
		// Clearing the text fires the TextWatcher, so the full list is shown again.
		if(search != null) {
			search.setText("");
		}

		super.onResume();
	}


	@Override
	public void onPause() {
		InputMethodManager imm = (InputMethodManager)getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		// Leaving the screen ends search mode, so the next options menu shows the normal action
		// bar.
		searchEnabled = false;
		super.onPause();
	}


	private void initNoData(View v){
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Only the two chat-disabled messages are shown as given. Any other text, such as "No Topics"
	 * or "No Messages", is replaced by the no_topics string. The image is shown only when showImg
	 * is true.
	 */
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		if(text.equalsIgnoreCase(getString(R.string.chat_disabled1)) || 
				text.equalsIgnoreCase(getString(R.string.chat_disabled2))) {
			noDataText.setText(text);
		}else {
			noDataText.setText(R.string.no_topics);
		}
	}

	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{

		Log.d("forumfragment", "oncreateview");

		View v = inflater.inflate(R.layout.private_conversations, container, false);
		
		initNoData(v);
		
		list = (LoadMoreListView) v.findViewById(R.id.private_messages_list);

		adapter = new ForumTopicsListAdapter(getActivity());
		
		
		// When the activity has a details container, the adapter is switched to its xlarge mode.
		MainActivity main=(MainActivity) getActivity();			
		if (main.contentDetails!=null)
		    adapter.xlarge=true;

		// The notification id is applied when it is 0 or more. actualId is applied after it, and
		// only when it is above 0.
		if(idFromNotification >= 0) {
			adapter.checkAndSetId(idFromNotification);
		}

		if(actualId > 0) {
			adapter.checkAndSetId(actualId);
		}
		list.setAdapter(adapter);

		// the stored preference is read but chat is always treated as enabled
		PreferencesUtil.getBoolean("USER_CHAT");
		// chatEnabled is fixed to true, so only the first branch runs.
		boolean chatEnabled = true;
		if(chatEnabled) {

			// On a rebuilt view whose pages are all loaded, the list is told so at once instead of
			// getting a load-more listener.
			if(!allLoaded) {
				list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
					public void onLoadMore() {
						// Load-more waits for the first page and for any pending request, then
						// asks for the current page, e.g. page=2 after the first response.
						if(firstLoaded && !loading) {
							loading = true;
							String url = NetworkUtils.FORUM_SERVICE + "?limit=" + limit + "&page=" + page;
							WebServiceClient.doGet(url, new WebServiceCallback(url));
						}
					}
				});
			}else {
				list.allLoaded();
			}

			// The progress dialog opened here is dismissed by the callback and reused by the retry
			// button.
			if(!firstLoaded) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_topics_));
				loading = true;
				String url = NetworkUtils.FORUM_SERVICE + "?limit=" + limit;
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			}

		}else {
			showNoData(StringManager.getString(getSherlockActivity(), "chat_disabled"), false);
		}
		
		return v;
	}
	

	
	/**
	 * Matches the text, ignoring case, as a substring of the author's first name, last name or the
	 * topic title; e.g. "ann" matches an author named Joanna. While filtering, the list is marked
	 * fully loaded so scrolling fetches no pages. Clearing the text restores all topics and the
	 * real allLoaded state.
	 */
	private void filterConversations(String text) {
		if(text.length() > 0 && !text.equals("")){
			cancel.setVisibility(View.VISIBLE);
			
			List<ForumTopic> filteredList = new ArrayList<ForumTopic>();
			list.setAllLoaded(true);
			for(ForumTopic c : conversations){
				if(c.getAuthor().getFirstName().toLowerCase().contains(text.toLowerCase()) || 
						c.getAuthor().getLastName().toLowerCase().contains(text.toLowerCase()) ||
							c.getTitle().toLowerCase().contains(text.toLowerCase())) {
					filteredList.add(c);
				}
				adapter.setItems(filteredList);

				if(filteredList.size() > 0){
					hideNoData();
				}else{
					System.err.println("filterconversations notopics");
					showNoData("No Topics",false);
				}
			}
		}else{
			adapter.setItems(conversations);
			if(conversations.size() > 0){
				hideNoData();
			}else{
				System.err.println("filterconversations2 nomessages");
				showNoData("No Topics", false);
			}

			if(allLoaded) {
				list.setAllLoaded(true);
			}else {
				list.setAllLoaded(false);
			}
			cancel.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		
		// Both custom views are inflated anew each time the menu is built, and search and cancel
		// are then taken from the new search layout, so their text and listeners are set up again
		// below.
		nameLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_textview,null);
		searchLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_edittext, null);
		
		inflater.inflate(R.menu.messages_menu, menu);
		menu.findItem(R.id.messages_add).setIcon(ActionBarUtil.getComposeIcon());
		menu.findItem(R.id.messages_search).setIcon(ActionBarUtil.getSearchIcon());
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
			
		// Three states: in search mode the edit text fills the action bar and both items are
		// hidden; on extra-large screens the name layout shows nameText and the forum title;
		// otherwise the custom view is turned off and the keyboard is hidden.
		if(searchEnabled) {
			getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			menu.findItem(R.id.messages_add).setVisible(false);
			menu.findItem(R.id.messages_search).setVisible(false);
			
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
	}else			
		if(Util.isIfXlarge()){
			menu.findItem(R.id.messages_add).setVisible(true);
			menu.findItem(R.id.messages_search).setVisible(true);
			getSherlockActivity().getSupportActionBar().setCustomView(nameLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			nameLayout.setVisibility(View.VISIBLE);
			TextView tv;
			tv = (TextView) nameLayout.findViewById(R.id.textView);
			tv.setText(nameText);
			ActionBarUtil.setTitleTheme(tv);
			TextView tvTitle = (TextView) nameLayout.findViewById(R.id.textView_title);
			tvTitle.setText(StringManager.getString(getSherlockActivity(),"forum_menu"));
			ActionBarUtil.setTitleTheme(tvTitle);
		}else {
			nameLayout.setVisibility(View.GONE);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			menu.findItem(R.id.messages_add).setVisible(true);
			menu.findItem(R.id.messages_search).setVisible(true);
			InputMethodManager imm = (InputMethodManager)getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// the stored preference is read but chat is always treated as enabled
		PreferencesUtil.getBoolean("USER_CHAT");
		boolean chatEnabled = true;
		if(!chatEnabled) {
			menu.findItem(R.id.messages_add).setVisible(false);
			menu.findItem(R.id.messages_search).setVisible(false);
		
			menu.findItem(R.id.messages_add).setEnabled(false);
			menu.findItem(R.id.messages_search).setEnabled(false);
		}
		
		cancel = (ImageButton)searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search,1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		cancel.setVisibility(View.GONE);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");
				InputMethodManager imm = (InputMethodManager)getActivity().
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		
		// Every text change reruns the filter. The text is cleared before the listener is
		// attached, so this clear doesn't trigger filtering.
		if(chatEnabled) {
			search.setText("");
			search.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void afterTextChanged(Editable arg0) {
					filterConversations(arg0.toString());
				}
			});
		}
		if(searchEnabled) search.requestFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		switch (item.getItemId()) {
		
		// With a details pane, a new topic fragment replaces the details content, nameText is
		// cleared and the adapter is given id -2. Otherwise ForumTopicActivity is started with id
		// 0 and an empty name.
		case R.id.messages_add:
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			MainActivity main=(MainActivity) getActivity();			
			if (main.contentDetails!=null) {
				ForumTopicFragment fragment = new ForumTopicFragment("", 0,true,0, -1, true);
				main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
				nameText="";
				getSherlockActivity().invalidateOptionsMenu();
				adapter.checkAndSetId(-2);
				} else {
			Intent intent = new Intent(getActivity(), ForumTopicActivity.class);
			intent.putExtra("id",0);
			intent.putExtra("name","");
			intent.putExtra("from_list", true);
			intent.putExtra("enabled", true);
            intent.putExtra("image_timestamp", 0);
			startActivity(intent);
				};
			break;
		case R.id.messages_search:
			// Only sets the flag and rebuilds the menu; onCreateOptionsMenu then shows the search
			// field.
			searchEnabled = true;

			
			getSherlockActivity().invalidateOptionsMenu();
			break;
		case android.R.id.home:
			return super.onOptionsItemSelected(item);
		case com.slidingmenu.lib.R.id.abs__home:
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}	
		return true;
	}

	
	/**
	 * Returns true once the cached file exists, can be opened and parses. The list is then marked
	 * fully loaded, because the cache has no pages. If reading stops on an IOException, whatever
	 * bytes were read are still parsed.
	 */
	private boolean readOfflineState() {

		boolean result = false;

		// The same cache path is read on every failed request.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/forum.json";

		File file = new File(filename);
		if(file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int readNum = 0;
				try {
					// Reads in 1024-byte chunks until end of stream; e.g. a 2500-byte file takes
					// reads of 1024, 1024 and 452 bytes.
					while ((readNum= fis.read(buf)) != -1) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");

					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				List<ForumTopic> cached = parser.getForumTopics(bytes);
				// A cache that doesn't parse counts as no cache.
				if(cached == null) {
					return false;
				}
                // The cached topics replace any pages already loaded instead of being added to
                // them.
                conversations = cached;
				adapter.setItems(conversations);

				if(conversations.size() > 0){
					hideNoData();
				}else{
					System.err.println("readofflinestate notopics");
					showNoData("No Topics", false);
				}

				list.onLoadMoreComplete();
				list.allLoaded();

				result = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}


		return result;
	}



	/**
	 * One instance per request. select chooses whether the first page goes to setItems or
	 * setItemsNoSelect, and url is kept so the retry button repeats the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream=null;
		String url;
		boolean select = true;

		public WebServiceCallback(String url)
		{
			this.url=url;
			this.select = true;
		}

		public WebServiceCallback(String url, boolean select)
		{
			this.url=url;
			this.select=select;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();

            List<ForumTopic> respMessages = parser.getForumTopics(response);

			// When parsing yields null, the lists and page stay unchanged, but the dialog is
			// dismissed and loading is cleared, so the next load-more asks for the same page
			// again.
			if(respMessages != null) {
				List<ForumTopic> newMessages = new ArrayList<ForumTopic>();
				newMessages.addAll(conversations);
				newMessages.addAll(respMessages);
				conversations = newMessages;

				// The first response replaces the adapter contents; later ones are appended.
				if(!firstLoaded) {
					if(select) {
						adapter.setItems(respMessages);
					}else
						adapter.setItemsNoSelect(respMessages);

					firstLoaded = true;
				}else {
					adapter.addItems(respMessages);
				}

				if(conversations.size() > 0){
					hideNoData();
				}else{
					System.err.println("onresponsereceived nomessages");
					showNoData("No Messages",false);
				}

				list.onLoadMoreComplete();

				// Fewer than limit items means there are no more pages; e.g. pages of 12, 12 and 5
				// topics end paging after the third response, with 29 topics loaded.
				if(respMessages.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}

				page++;
			}

			if(progressDialog.isShowing())
				progressDialog.dismiss();

			loading = false;
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			// The user has left the screen: its activity and dialogs are gone.
			if(!isAdded()) {
				return;
			}
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			
			// The cache is tried first. The no-data view and the retry dialog are shown only when
			// the file is missing or doesn't parse.
			if(!readOfflineState()){
				System.err.println("onerror notopics");
				showNoData("No Topics",false);
				
				if(exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(ForumFragment.this.getActivity(), "Error", true,true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Retry repeats the failed URL with the same select mode, and only
							// while no other request is loading.
							if(!loading){
								loading = true;
								if(!progressDialog.isShowing())
									progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url,select));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}
}
