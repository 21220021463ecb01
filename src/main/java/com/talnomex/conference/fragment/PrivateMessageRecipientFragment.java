/*
 * Lists attendees page by page and searches people by name from an action bar search item.
 * loadPeople requests the next page, and WebServiceCallback2 appends it to attendees and advances
 * page. LoadMoreListView asks for more pages while loading is false and the end is not reached.
 * Typing in the search field calls searchPeople, whose WebServiceCallback replaces the shown items
 * without touching attendees. Clearing or collapsing the search puts the attendee list and its
 * load-more state back.
 */
package com.talnomex.conference.fragment;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The recipient picker of MainActivity's details pane, the two-pane counterpart of
 * PrivateMessageRecipientActivity: the attendees page by page, or a search by name. A pick opens
 * the conversation in the same pane (PersonSearchListAdapter's fragment branch).
 */
public class PrivateMessageRecipientFragment extends SherlockFragment {

	/**
	 * Page size for paging and the search limit; a page shorter than this marks the last page.
	 */
	int limit = 10;
	/**
	 * Next page to request, starting at 1; advanced only after a valid page reply.
	 */
	int page = 1;
	/**
	 * True from loadPeople until the page callback ends; onLoadMore requests nothing while it is
	 * set.
	 */
	boolean loading = false;
	/**
	 * Kept so the list's load-more state can be restored when a search ends.
	 */
	boolean allLoaded = false;
	/**
	 * Set after the first page arrives; a view re-created on the same instance then requests no
	 * page in initGui.
	 */
	boolean firstLoaded = false;
	/**
	 * Every page loaded so far, in order; search results never go here, so this list can be shown
	 * again after a search.
	 */
	List<Person> attendees = new ArrayList<Person>();

	LoadMoreListView list;
	PersonSearchListAdapter adapter;

	EditText search;
	ImageButton cancel;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the search item does not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.news_menu, menu);
		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
		// The search item's action view holds both the text field and the clear button.
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();

		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		search.setHint(R.string.send_to_hint);

		// The clear button stays hidden until there is text; searchPeople toggles it.
		cancel.setVisibility(View.GONE);

		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// Every edit sends a search request, one per keystroke; an empty text restores the
			// attendee list instead.
			public void afterTextChanged(Editable text) {
				searchPeople(text.toString());
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which calls searchPeople("") and
				// brings back the attendees.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		MenuItem menuItem = menu.findItem(R.id.news_search);
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				// Collapsing restores the attendee list and sets load-more to match allLoaded, the
				// same as searchPeople does for empty text.
				if (!allLoaded) {
					list.setAllLoaded(false);
				} else {
					list.setAllLoaded(true);
				}
				adapter.setItems(attendees);
				if (attendees.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_people), false);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);

				// On expanding, the list is emptied and load-more is stopped, so paging cannot
				// append attendees under search results.
				list.setAllLoaded(true);
				adapter.setItems(new ArrayList<Person>());
				showNoData(getString(R.string.no_people), false);
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.private_conversation_recipient, container, false);
		initNoData(v);
		initGui(v);
		return v;
	}

	private void initGui(View v) {
		list = (LoadMoreListView) v.findViewById(R.id.listview);
		adapter = new PersonSearchListAdapter(getActivity(), true);
		list.setAdapter(adapter);

		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Prevents a second page request while one is pending.
				if (!loading) {
					loadPeople();
				}
			}
		});

		// The first page is requested as soon as the list exists.
		if (!firstLoaded) {
			loadPeople();
		}
	}

	/** Shows the results of a search query in place of the attendee list. */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;
		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] resp) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(resp)) {
				// Results replace what the adapter shows but are not added to attendees.
				List<Person> resultList = parser.getPeopleSearch(resp, false, "/attendees.json");
				adapter.setItems(resultList);
				adapter.notifyDataSetInvalidated();

				if (resultList.size() > 0) {
					hideNoData();
				} else {
					showNoData("No People", false);
				}
			} else {
				ConnectionError error = parser.getError(resp);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onError(Exception ex) {
			// On failure the list shows no people; Reload repeats the same query URL.
			showNoData("No People", false);
			if (ex instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/** Appends a loaded page of attendees to the list. */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] resp) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(resp)) {
				List<Person> resultList = parser.getPeopleSearch(resp, false, "/attendees.json");
				// The page is appended and the whole list is handed to the adapter.
				attendees.addAll(resultList);
				adapter.setItems(attendees);

				// Tells the list the load finished so it can ask for more again.
				list.onLoadMoreComplete();
				if (attendees.size() > 0) {
					hideNoData();
				} else {
					showNoData("No People", false);
				}
				// With limit 10, a page of 7 ends paging; a full page of 10 leaves another
				// request, which may return none.
				if (resultList.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}

				page++;
				loading = false;
				if (!firstLoaded) {
					firstLoaded = true;
				}
			} else {
				ConnectionError error = parser.getError(resp);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onError(Exception ex) {
			// Cleared so load-more or the dialog's Reload can request the page again.
			loading = false;
			if (ex instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If another load began meanwhile, the retry is skipped and the dialog
						// stays open.
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url, new WebServiceCallback2(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

	private void searchPeople(String search) {
		if (search.length() > 0) {
			cancel.setVisibility(View.VISIBLE);
			String searchText = search;
			try {
				// Spaces become "+", so "Ann Lee" is sent as "Ann+Lee"; if the encoding is
				// refused, the raw text is used.
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// For example PEOPLE_SEARCH_SERVICE + "?text=Ann+Lee&limit=10".
			final String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text="+searchText+"&limit="+limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		} else {
			cancel.setVisibility(View.GONE);
			if (!allLoaded) {
				list.setAllLoaded(false);
			} else {
				list.setAllLoaded(true);
			}
			adapter.setItems(attendees);
			adapter.notifyDataSetInvalidated();
			if (attendees.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_people), false);
			}
		}
	}

	private void loadPeople() {
		// Set before the request so onLoadMore does not start a second one; WebServiceCallback2
		// clears it.
		loading = true;
		// For page 2 the query is "?page=2&limit=10&person_type=attendee".
		final String url = NetworkUtils.PEOPLE_SERVICE + "?page="+ page + "&limit="+limit + "&person_type=attendee";
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}

}
