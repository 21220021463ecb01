/*
 * Shows the user's private conversations, fetched page by page from the messages web service and
 * filtered by partner name from a search field in the action bar. onCreateView builds the adapter
 * and requests the first page. WebServiceCallback appends each reply to conversations, feeds the
 * adapter and advances page, and the LoadMoreListView listener asks for the next page until a
 * short page arrives. The loading, firstLoaded, allLoaded and page fields and the conversations
 * list are shared by all of these; refreshMessages and onResume reset them and then detach and
 * reattach the fragment to rebuild the view. When a request fails, a cached conversations.json is
 * tried before an error dialog with a reload button is shown.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.adapter.ConversationsListAdapter;
import com.talnomex.conference.model.Conversation;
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

public class MessagesFragment extends SherlockFragment {
	LoadMoreListView list;
	MenuItem item;
	public EditText search;
	/**
	 * Static, so every instance sees one value: onOptionsItemSelected sets it, onPause clears it,
	 * and onCreateOptionsMenu reads it to pick the search bar or the normal bar.
	 */
	public static boolean searchEnabled = false;

	public ConversationsListAdapter adapter;

	private ProgressDialog progressDialog;

	/**
	 * Page size sent as the limit parameter; a reply with fewer items ends paging, so 25 items
	 * allow another page but 12 mark the list fully loaded.
	 */
	final int limit = 25;
	/**
	 * loading blocks overlapping requests, firstLoaded decides between replacing and appending
	 * adapter items, and page is the next page to ask for: the first request omits it, and its
	 * reply raises page to 2, so the first load-more asks for page=2.
	 */
	private boolean loading;
	boolean firstLoaded = false;
	boolean allLoaded = false;
	int page = 1;

	RelativeLayout nameLayout, searchLayout;
	ImageButton cancel;
	Handler updateHandler;

	/**
	 * Repaints the rows once a minute by reposting itself, so once posted it repeats until onPause
	 * removes it.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			adapter.notifyDataSetChanged();

			updateHandler.postDelayed(run, 1000 * 60 * 1);
		}
	};

	@Override
	 
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the conversations, flags and page across configuration
		// changes, so a rebuilt view can skip the first request when firstLoaded is already true.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}
	
	
	/**
	 * The state is reset before the detach and attach because the rebuilt view only shows the
	 * progress dialog and fetches page 1 while firstLoaded is false; loading is cleared so that
	 * fetch is not skipped.
	 */
	public void refreshMessages(){

		loading = false;
		firstLoaded = false;
		allLoaded = false;
		page = 1;
		conversations = new ArrayList<Conversation>();
		hideNoData();
		getFragmentManager().beginTransaction().detach(this).attach(this)
				.commit();
	}

	/**
	 * Reloads page 1 without rebuilding the view or showing the progress dialog, and passes false
	 * so the first page goes to setItemsNoSelect. If a request is already in flight, no new one is
	 * sent.
	 */
	public void updateList(){

		firstLoaded = false;
		allLoaded = false;
		page = 1;
		conversations = new ArrayList<Conversation>();
		hideNoData();
		if (!loading) {
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, false));
		}
	}
	
 
	/**
	 * Clears the MSG_EXCLAMATION preference. When a load has already finished, the state is reset
	 * and the view rebuilt, so each return to this screen fetches page 1 again. This relies on
	 * onCreateView having set adapter.
	 */
	public void onResume() {
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);

		if (!isDetached()) {
			if (firstLoaded) {

				loading = false;
				firstLoaded = false;
				allLoaded = false;
				page = 1;
				conversations = new ArrayList<Conversation>();
				getFragmentManager().beginTransaction().detach(this)
						.attach(this).commit();
			}
		}
		if (search != null){
			search.setText("");
		}
		getSherlockActivity().getSupportActionBar().setTitle(
				StringManager.getString(getActivity(), "messages_menu"));
		adapter.notifyDataSetChanged();
		// A new handler is made on each resume, and onPause removes run from it, so at most one
		// minute timer runs while the fragment is resumed.
		updateHandler = new Handler();
		updateHandler.postDelayed(run, 1000 * 60 * 1);
		super.onResume();
	}

	
	/**
	 * Leaving search mode here makes the next onCreateOptionsMenu show the normal bar. search
	 * comes from onCreateOptionsMenu, so that method must have run first.
	 */
	public void onPause() {
		updateHandler.removeCallbacks(run);

		 InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		searchEnabled = false;
		super.onPause();
	}

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Must run before showNoData or hideNoData, which use these views without null checks.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Only the two chat-disabled strings are shown as given; any other text, such as "No
	 * Messages", shows R.string.no_messages instead. The panel is made visible before the attach
	 * check.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		// getString needs an attached activity, so a reply after the screen was left changes no text.
		if (!isAdded())
			return;
		if (text.equalsIgnoreCase(getString(R.string.chat_disabled1))
				|| text.equalsIgnoreCase(getString(R.string.chat_disabled2)))
			noDataText.setText(text);
		else
			noDataText.setText(R.string.no_messages);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.private_conversations, container,
				false);
		initNoData(v);
		list = (LoadMoreListView) v.findViewById(R.id.private_messages_list);

		// A new adapter is made for each view. It is put in xlarge mode when the activity has a
		// contentDetails pane, and an id of 0 or more from a notification is passed to
		// checkAndSetId.
		adapter = new ConversationsListAdapter(getActivity());
		
		MainActivity main = (MainActivity) getActivity();
		if(main.contentDetails != null)
			adapter.xlarge = true;
		
		if (idFromNotification >= 0)
			adapter.checkAndSetId(idFromNotification);

		list.setAdapter(adapter);

		// The USER_CHAT preference decides whether anything is loaded at all; when it is off, only
		// the chat-disabled text is shown.
		boolean chatEnabled = PreferencesUtil.getBoolean("USER_CHAT");

		if (chatEnabled) {

			// Once every page has arrived, no listener is set and the list is told it is complete.
			// Otherwise each load-more asks for the current page, but only after the first page
			// has arrived and while no request is running.
			if (allLoaded == false)
				list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

					
					public void onLoadMore() {
						if (firstLoaded && !loading) {
							String url = NetworkUtils.MESSAGES_SERVICE
									+ "?limit=" + limit + "&page=" + page;
							WebServiceClient.doGet(url,
									new WebServiceCallback(url));
						}
					}
				});
			else
				list.allLoaded();

			// A retained instance that has already loaded skips this step, so the progress dialog
			// is only created and shown for a first load.
			if (firstLoaded == false) {

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog
						.setMessage(getSherlockActivity().getString(R.string.getting_messages_));
				loading = true;
				String url = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			}

		} else {
			showNoData(StringManager.getString(getSherlockActivity(), "chat_disabled"), false);
		}

		return v;
	}

	List<Conversation> conversations = new ArrayList<Conversation>();

	public String nameText = "";

	/**
	 * Non-empty text keeps the loaded conversations whose partner's first or last name contains
	 * it, ignoring case, so "an" keeps "Ana" and "Brian". Paging is switched off while filtering.
	 * Empty text restores the full list and sets paging back from allLoaded. Only pages already
	 * fetched are searched.
	 */
	private void filterConversations(String text) {
		if (text.length() > 0 && !text.equals("")) {
			cancel.setVisibility(View.VISIBLE);
			List<Conversation> filteredList = new ArrayList<Conversation>();
			list.setAllLoaded(true);
			for (Conversation c : conversations) {
				if (c.getWith().getFirstName().toLowerCase()
						.contains(text.toLowerCase())
						|| c.getWith().getLastName().toLowerCase()
								.contains(text.toLowerCase()))
					filteredList.add(c);

				adapter.setItems(filteredList);
				if (filteredList.size() > 0)
					hideNoData();
				else
				{
				System.err.println("filterconversations nomessages");
					showNoData("No Messages", false);
				}
			}

		} else {
			adapter.setItems(conversations);
			if (conversations.size() > 0)
				hideNoData();
			else
			{
				System.err.println("filterconversations2 nomessages");
				showNoData("No Messages", false);
			}
				if (allLoaded) {
				list.setAllLoaded(true);
			} else
				list.setAllLoaded(false);
			cancel.setVisibility(View.GONE);
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	 
	/**
	 * Builds one of three bars: the search field when searchEnabled is set, a custom title with
	 * nameText when Util.isIfXlarge() holds, or the plain bar otherwise. search and cancel are
	 * taken from a newly inflated layout on every call, so the listeners below are attached to the
	 * new views each time.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		nameLayout = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.collapsible_textview, null);
		searchLayout = (RelativeLayout)getActivity().getLayoutInflater()
				.inflate(R.layout.collapsible_edittext, null);
		inflater.inflate(R.menu.messages_menu, menu);
		menu.findItem(R.id.messages_add).setIcon(
				ActionBarUtil.getComposeIcon());
		menu.findItem(R.id.messages_search)
				.setIcon(ActionBarUtil.getSearchIcon());

		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		// Search mode hides the add and search items and forces the keyboard up for the field.
		if (searchEnabled) {
			getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			menu.findItem(R.id.messages_add).setVisible(false);
			menu.findItem(R.id.messages_search).setVisible(false);
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);

		} else if (Util.isIfXlarge()) {

			menu.findItem(R.id.messages_add).setVisible(true);
			menu.findItem(R.id.messages_search).setVisible(true);
			getSherlockActivity().getSupportActionBar().setCustomView(nameLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			nameLayout.setVisibility(View.VISIBLE);
			TextView tv = (TextView) nameLayout.findViewById(R.id.textView);
			tv.setText(nameText);
			ActionBarUtil.setTitleTheme(tv);
			TextView tvTitle = (TextView) nameLayout.findViewById(R.id.textView_title);
			tvTitle.setText(StringManager.getString(getSherlockActivity(), "messages_menu"));
			ActionBarUtil.setTitleTheme(tvTitle);

		} else {
			nameLayout.setVisibility(View.GONE);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			menu.findItem(R.id.messages_add).setVisible(true);
			menu.findItem(R.id.messages_search).setVisible(true);
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(),
			      InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		// With chat off, both items are hidden and disabled whichever bar was chosen above.
		boolean chatEnabled = PreferencesUtil.getBoolean("USER_CHAT");
		if (!chatEnabled) {
			menu.findItem(R.id.messages_add).setVisible(false);
			menu.findItem(R.id.messages_search).setVisible(false);
			menu.findItem(R.id.messages_add).setEnabled(false);
			menu.findItem(R.id.messages_search).setEnabled(false);
		}

		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		cancel.setVisibility(View.GONE);
		// Clearing the text fires afterTextChanged with an empty string, which restores the full
		// list and hides the clear button.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search.setText("");
		         InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
		        	      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		if (chatEnabled) {
			// Cleared before the watcher is added, so this reset does not trigger a filter pass.
			search.setText("");
			search.addTextChangedListener(new TextWatcher() {

				
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				
				public void afterTextChanged(Editable editable) {
					filterConversations(editable.toString());

				}
			});
		}

		if (searchEnabled)
			search.requestFocus();

	}

	
	/**
	 * The add item opens the recipient picker: in the details pane when the activity has
	 * contentDetails, where nameText is cleared and the menu rebuilt so the title updates, and as
	 * a separate activity otherwise. The search item sets searchEnabled and rebuilds the menu,
	 * which brings up the search bar.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		 InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (item.getItemId()) {
		case android.R.id.home:
			result = super.onOptionsItemSelected(item);
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.messages_add:
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

			MainActivity main = (MainActivity) getActivity();
			if(main.contentDetails != null) {
				PrivateMessageRecipientFragment fragment = new PrivateMessageRecipientFragment();
				main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();

				nameText = "";
				getSherlockActivity().invalidateOptionsMenu();
				adapter.checkAndSetId(-2);
			} else {
				Intent intent = new Intent(getActivity(),
						PrivateMessageRecipientActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.messages_search:
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Keeps the request url so the error dialog can send the same request again; select chooses
	 * setItems or setItemsNoSelect for the first page.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		boolean select = true;

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
			select = true;
		}

		public WebServiceCallback(String url, boolean select) {
			this.url = url;
			this.select = select;			
		}

		
		/**
		 * Items are added to a new list and then swapped into conversations, while the adapter
		 * gets only the new page. A null parse result leaves the list, page and flags unchanged
		 * apart from loading.
		 */
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			List<Conversation> respMessages = parser
					.getConversations(response);

			if (respMessages != null) {
				List<Conversation> newMessages = new ArrayList<Conversation>();
				newMessages.addAll(conversations);
				newMessages.addAll(respMessages);
				conversations = newMessages;

				if (!firstLoaded) {
					if (select)
					adapter.setItems(respMessages);
					else
					adapter.setItemsNoSelect(respMessages);
					firstLoaded = true;
				} else
					adapter.addItems(respMessages);
				if (conversations.size() > 0)
					hideNoData();
				else
				{
				System.err.println("onresponsereceived nomessages");
					showNoData("No Messages", false);
				}
				list.onLoadMoreComplete();

				// Example: with limit 25, a 25-item reply leaves paging on and page moves from 1
				// to 2; a 7-item reply ends paging.
				if (respMessages.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}
				page++;
			}
			// Uses the dialog made in onCreateView, so a reply can only be handled after a view
			// has been created.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			loading = false;
		}

		
		/**
		 * The progress dialog is closed and loading cleared before the attach check, so a later
		 * request is not blocked.
		 */
		public void onError(Exception exception) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			loading = false;
			// A screen left meanwhile shows nothing; coming back loads again.
			if (!isAdded()) {
				return;
			}

			// On a network error the cached conversations.json is tried first. The error dialog
			// appears only if that file is missing, can't be opened or can't be parsed.
			if (readOfflineState() == true) {
				// offline state read correctly
			} else {
				System.err.println("onerror nomessages");
				showNoData("No Messages", false);

				if (exception instanceof Exception) {
					loading = false;
					final WarningDialog dialog = new WarningDialog(
							getActivity(), "Error", true, true);
					dialog.show();

					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));

					// The reload button does nothing while a request is running; otherwise it
					// shows the progress dialog, repeats the failed url with selection on and
					// closes the error dialog.
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							if (!loading) {

								loading = true;
								if (!progressDialog.isShowing())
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

	/**
	 * Replaces conversations with the cached copy and marks the list fully loaded, since the cache
	 * has no further pages. A read error partway through still parses the bytes read so far. It
	 * returns false only when the file is absent, can't be opened or can't be parsed.
	 */
	private boolean readOfflineState() {

		// The path is the content directory from SDCardUtil followed by /conversations.json.
		boolean offlineStateRead = false;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "";
		filename += "/conversations.json";

		File file = new File(filename);
		if (file.exists()) {

			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes
					// reads of 1024, 1024 and 452.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				List<Conversation> cached = parser.getConversations(bytes);
				// An unreadable cache counts as none.
				if (cached == null) {
					return false;
				}
				conversations = cached;
				adapter.setItems(conversations);
				if (conversations.size() > 0)
					hideNoData();
				else
				{
				System.err.println("readofflinestate nomessages");
					showNoData("No Messages", false);
				}
				list.onLoadMoreComplete();
				list.allLoaded();

				offlineStateRead = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return offlineStateRead;
	}

	/**
	 * -1 means the fragment was not opened from a notification; onCreateView passes only values of
	 * 0 or more to the adapter.
	 */
	int idFromNotification = -1;

	public MessagesFragment() {
		idFromNotification = -1;
	}

	/**
	 * Stores the conversation id from a notification so the adapter can mark it once the view is
	 * built.
	 */
	public MessagesFragment(int id) {
		idFromNotification = id;
	}

}
