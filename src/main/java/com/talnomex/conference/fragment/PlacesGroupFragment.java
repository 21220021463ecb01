/*
 * Fetches the place categories of one group from a web service and either fills a list with them
 * or hands the first category to the main activity's map/list tabs. The tabs path is taken when
 * there is exactly one category, or any on an extra-large screen. initData must supply the group
 * id and name before the view is built, because the adapter, request URL and cache file use them.
 * onResume starts the first load, and once a response or cache read succeeds, later resumes
 * redisplay the kept categories without a new request. A network error with an empty adapter falls
 * back to a cached JSON file for the group, and only without one does it offer a reload dialog.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PlacesGroupAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.PlacesCategory;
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

public class PlacesGroupFragment extends SherlockFragment{

	public static String tagClick = "";
	
	private PlacesGroupAdapter adapter;
	
	/**
	 * Set when a request starts. Cleared by a parsed or invalid response, by an error while the
	 * adapter is empty, or by a cache read. While set, loadCategories and the reload button start
	 * nothing.
	 */
	private boolean loading;
	
	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;
	
	private ProgressDialog progressDialog;
	LoadMoreListView list;
	TabHost mTabHost;
	LinearLayout tabsLayout;
	int groupId;
	String groupName;
	
	/**
	 * A result with fewer categories than this, for example 4 against 10, marks the list fully
	 * loaded so load-more stops.
	 */
	final int limit = 10;
	
	/**
	 * Replaced wholesale by each response or cache read, never appended to. It survives view
	 * recreation because the instance is retained.
	 */
	List<PlacesCategory> categories = new ArrayList<PlacesCategory>();

	public PlacesGroupFragment(){
	}

	/**
	 * Call before onCreateView and loadCategories. The adapter takes groupName, and both the
	 * request URL and the cache file name are built from groupId.
	 */
	public void initData(int groupId,String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}
	
	
	
	public String getGroupName() {
		return groupName;
	}

	private void initNoData(View v){
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);		
	}
	
	/**
	 * Works only after onCreateView has run initNoData; before that the view fields are null.
	 */
	public void showNoData(String text,boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created "+this);
		// Retaining the instance keeps categories and firstLoaded across activity recreation,
		// which lets onResume redraw without going back to the network.
		setRetainInstance(true);

		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first resume fetches from the network; later ones rebuild the fresh view from the
		// kept categories.
		if(!firstLoaded){
			loadCategories();			
		}else{
			// One category on a phone goes straight to the tabs and leaves the list empty. Three
			// on a phone fill the list only. On an extra-large screen, any non-empty result fills
			// the list and also opens the tabs with the first category.
			if(categories.size()==1 || (Util.isIfXlarge()  && categories.size()>0)){
				if(Util.isIfXlarge()){
					adapter.setItems(categories);
				}
				// init tabs
				((MainActivity)getActivity()).initPlacesCategoryMapListTabs(categories.get(0),groupName);
			}else{
				adapter.setItems(categories);
			}
			if(categories.size()>0){
				hideNoData();
			}else{
				showNoData(getString(R.string.no_places), false);
			}
		}
		// Load-more is switched off on every resume, whichever branch ran.
		list.setAllLoaded(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.people, container,false);
		// The retained instance outlives its activity, so the dialog is built for the current one.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		initNoData(v);
		list = (LoadMoreListView)v.findViewById(R.id.listview);
		adapter = new PlacesGroupAdapter(getActivity(),groupName);
		MainActivity main = (MainActivity)getActivity();
		// A details pane on the main activity marks the adapter for the extra-large layout.
		if(main.contentDetails!=null){
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(true);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean retVal;
		// Every branch delegates to the superclass, so no menu item is handled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			retVal = super.onOptionsItemSelected(item);
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			retVal = super.onOptionsItemSelected(item);
			break;
		default:
			retVal = super.onOptionsItemSelected(item);

			break;
		}
		return retVal;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {	
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Does nothing while a request is pending. The progress dialog appears only before the first
	 * successful load, so later reloads run without it. The result arrives in WebServiceCallback.
	 */
	public void loadCategories() {
		if(!loading){
			loading = true;
			if (!firstLoaded) {
				if(!progressDialog.isShowing())
				progressDialog.show();
				progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
			}
			// For group 7 this gives PLACES_GROUP_SERVICE followed by "?group_id=7".
			String url = NetworkUtils.PLACES_GROUP_SERVICE+"?group_id="+groupId;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}

	}
	
	

	int page = 1;
	/**
	 * Runs when the list asks for more. Offline, it shows the list's offline notice and sends no
	 * request.
	 */
	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			System.err.println("onLoadMore");
			if (isOnline()) {
				list.displayOnlineInfo();
				if(!loading)loadCategories();
			} else {
				list.DisplayOfflineInfo();
			}
		}
	};	

	/**
	 * Becomes true after the first parsed response or cache read, and is never reset to false
	 * here.
	 */
	public boolean firstLoaded = false;
	
	/**
	 * Keeps the URL so that the reload button can repeat the same request with a fresh callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		@Override		
		public void onResponseReceived(byte[] response) {
			// Dismissed before parsing, so the dialog closes for valid and invalid responses
			// alike.
			if(progressDialog.isShowing()) progressDialog.dismiss();
			JSonParser parser = new JSonParser();	
			if(parser.isValid(response)){
				if(page == 1){
				}
				List<PlacesCategory> resultList = parser.getPlacesGroupCategories(response,groupId);		
				categories = resultList;
				loading = false;
				if(!firstLoaded){
					firstLoaded = true;
				}
				if(categories.size()==1 || (Util.isIfXlarge()  && categories.size()>0)){
					if(Util.isIfXlarge()){
						adapter.setItems(categories);
					}
					// init tabs
					((MainActivity)getActivity()).initPlacesCategoryMapListTabs(categories.get(0),groupName);
				}else{
					adapter.setItems(categories);
				}
				if(categories.size()>0){
					hideNoData();
				}else{
					showNoData(getString(R.string.no_places), false);
				}
				// Ends the list's load-more state before checking whether this result was short
				// enough to count as the last one.
				list.onLoadMoreComplete();
				if (resultList.size() < limit) {
					list.allLoaded();
				}
			}else{
				loading = false;
				// An invalid response shows the parser's error message as a toast and leaves the
				// list as it was.
				final ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");			
			// Handled only while the adapter is still empty; otherwise this callback changes
			// nothing, the loading flag included.
			if (exception instanceof Exception
					&& adapter.getCount() == 0) {
				loading = false;
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
					System.err.println("progress dismiss");
					
				}
				// A screen left meanwhile shows nothing; coming back loads again.
				if (!isAdded()) {
					return;
				}
				// Cached data is tried first. The reload dialog appears only when no readable
				// cache file exists.
				if (!readOfflineState()) {
					final WarningDialog dialog = new WarningDialog(getActivity(),"Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					// The loading check means repeated taps start only one request, and the dialog
					// closes only when a request actually starts.
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							if(!loading){
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url, new WebServiceCallback(url));
							dialog.dismiss();}
						}
					});
				}
			}
		}
	}


	/**
	 * Loads the group's cached JSON from the content directory and displays it exactly as a
	 * network response would be shown. Returns false when the file is missing, cannot be opened,
	 * or parses to null.
	 */
	private boolean readOfflineState() {
		String filename = SDCardUtil.getContentDir(App.getContext())+"/placesgroup"+groupId+".json";	
		File file = new File(filename);
		if(file.exists()){
		 try {
			FileInputStream fis = new FileInputStream(file);			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readNum;
			byte[] buf = new byte[1024];
			try {
				// Reads in 1024-byte chunks. An IOException ends the loop and whatever was read so
				// far is parsed.
				while ((readNum = fis.read(buf)) != -1) {
				    //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
				    bos.write(buf, 0, readNum);
				    System.out.println("read " + readNum + " bytes,");
				}
			} catch (IOException e) {
			}
			byte[] bytes = bos.toByteArray();
			JSonParser parser = new JSonParser();
			List<PlacesCategory> resultList = parser.getPlacesGroupCategories(bytes, groupId);
			// An unreadable cache counts as none.
			if (resultList == null) {
				return false;
			}
			categories = resultList;
			page++;
			loading = false;
			if(!firstLoaded){
				firstLoaded = true;
			}
			if(categories.size()==1 || (Util.isIfXlarge()  && categories.size()>0)){
				if(Util.isIfXlarge()){
					adapter.setItems(categories);
				}
				// init tabs
				((MainActivity)getActivity()).initPlacesCategoryMapListTabs(categories.get(0),groupName);
			}else{
				adapter.setItems(categories);
			}
			if(categories.size()>0){
				hideNoData();
			}else{
				showNoData(getString(R.string.no_places), false);
			}
			list.onLoadMoreComplete();
			// Unlike the network path, this test counts categories after they have been assigned.
			if (categories.size() < limit) {
				list.allLoaded();
			}
			// Returns true whenever the file exists and parses, even to no categories.
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		}	
		return false;
	}
	
	
	/**
	 * A null active network counts as offline. The method needs an attached activity to reach the
	 * connectivity service.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
}
