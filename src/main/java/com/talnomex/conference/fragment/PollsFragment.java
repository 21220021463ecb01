/*
 * Loads the whole session schedule from a web service on every resume, keeps only sessions flagged
 * as in feedback, and lists them behind a progress dialog. When the activity has a details pane,
 * the response also chooses a session and places a SessionPollFragment for it in that pane. On a
 * network error the cached session.json is filtered and listed the same way. Only when that file
 * is missing do the empty message and a reload dialog appear. refresh detaches and reattaches the
 * fragment, which runs view creation and onResume again and so triggers a new load.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.QuestionSessionsListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PollsFragment extends SherlockFragment{

	private ProgressDialog progressDialog;

	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;
	public QuestionSessionsListAdapter adapter;
	private List<Session> sessions;
	
	/**
	 * -1 means no refresh is pending. While it is zero or more, the next response in the
	 * details-pane case keeps the adapter's current selection instead of recomputing it, then
	 * resets this field to -1.
	 */
	int tabAfterRefresh = -1;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	private void initNoData(View v){
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);		
	}
	
	public void showNoData(String text,boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
		noDataText.setText(R.string.no_sessions_available);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}

	public void refresh(int tab){
		// The transaction commits later on the main thread, so the tab is stored before the
		// reattached fragment resumes and loads.
		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		tabAfterRefresh = tab;
	}
	
	@Override
	public void onResume() {
		// A new dialog is built and shown on each resume, before the request goes out.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		loadData();
		super.onResume();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_new, container,false);
		// The legend opens LegendActivity only when the COLOR_CAT_COUNT preference is above zero;
		// otherwise the legend and its divider are hidden.
		if(PreferencesUtil.getInt("COLOR_CAT_COUNT")>0){
			v.findViewById(R.id.legend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
				}
			});
		}else{
			v.findViewById(R.id.legend_divider).setVisibility(View.GONE);
			v.findViewById(R.id.legend).setVisibility(View.GONE);
		}
		initNoData(v);
		ListView list = (ListView)v.findViewById(R.id.schedule_list);
		adapter = new QuestionSessionsListAdapter(getActivity(), false,true);
		MainActivity main = (MainActivity)getActivity();
		if(main.contentDetails!=null){
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	private boolean loading = false;
	private void loadData() {
		int sessionVer = 0;
		int peopleVer = 0;
		// Both versions are fixed at 0, so the query always reads
		// list_version_session=0&list_version_people=0.
		String url = NetworkUtils.SCHEDULE_SERVICE+"?list_version_session="+sessionVer+"&list_version_people="+peopleVer;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}
	
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback{

		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback2(String url) {
			this.url = url;
		}
		
		@Override		
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			sessions = parser.getSessionList(response,true);
			List<Session> sessionsInFeedback = new ArrayList<Session>();
			// Only sessions that report isInFeedback reach the adapter.
			for (Session s : sessions) {
				if(s.isInFeedback()){
					sessionsInFeedback.add(s);
				}
			}
			
			// A false return from setItems means nothing is shown, so the empty message replaces
			// the list.
			boolean itemsShowed = adapter.setItems(sessionsInFeedback);
			if(!itemsShowed){
				showNoData("No Sessions Available", false);
			}else{
				hideNoData();
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails!=null){
						// Skips the leading category rows so the selection lands on the first real
						// session. For items [category, category, session, ...] selected ends at
						// 2.
						if(tabAfterRefresh<0){
							QuestionSessionsListAdapter.selected = 0;
							for (Session s : adapter.items) {
								if(s.isCategory()){
									QuestionSessionsListAdapter.selected++;
								}else{
									break;
								}
							}
							adapter.notifyDataSetChanged();
						}
						Session s = null;
						// A selection of 0 falls back to getFirstSession; any other value uses the
						// adapter's selected session.
						if(QuestionSessionsListAdapter.selected==0){
							s = adapter.getFirstSession();
						}else{
							s = adapter.getSelectedSession();
						}
						// The new fragment is stored on the adapter and replaces whatever the
						// details pane held.
						adapter.fragment = new SessionPollFragment(s.getId(), s.getTitle());
						main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details,  adapter.fragment).commit();
						tabAfterRefresh = -1;
					}
				}
			}
			
			// The dialog closes only after the list and details pane have been updated.
			progressDialog.dismiss();
		}
		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();			
			loading = false;
			// A readable cache suppresses both the empty message and the reload dialog.
			if(!readOfflineState()){
				showNoData("No Sessions Available", false);
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(),"Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							// Only one reload starts per tap sequence, and the dialog stays open
							// if a request is already pending.
							if(!loading){
								loading = true;
								progressDialog.show();
								int sessionVer = 0;
								int peopleVer = 0;
								String url = NetworkUtils.SCHEDULE_SERVICE+"?list_version_session="+sessionVer+"&list_version_people="+peopleVer;
								loading = true;
								WebServiceClient.doGet(url, new WebServiceCallback2(url));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as the cache file has been opened and listed, even when no sessions
	 * pass the filter. Returns false when the file is missing or cannot be opened.
	 */
	private boolean readOfflineState() {		
		String filename = SDCardUtil.getContentDir(App.getContext())+"/session.json";	
		File file = new File(filename);
		if(file.exists()){
		 try {
			FileInputStream fis = new FileInputStream(file);			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readNum;
			byte[] buf = new byte[1024];
			try {
				while ((readNum = fis.read(buf)) != -1) {
				    //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
				    bos.write(buf, 0, readNum);
				    System.out.println("read " + readNum + " bytes,");
				}
			} catch (IOException e) {
			}
			byte[] bytes = bos.toByteArray();
			JSonParser parser = new JSonParser();
			// The cache is parsed with the one-argument overload, unlike the network response.
			sessions = parser.getSessionList(bytes);	
			List<Session> sessionsInFeedback = new ArrayList<Session>();
			for (Session s : sessions) {
				if(s.isInFeedback()){
					sessionsInFeedback.add(s);
				}
			}
			boolean itemsShowed = adapter.setItems(sessionsInFeedback);	
			if(!itemsShowed){
				showNoData(getSherlockActivity().getString(R.string.no_sessions_available), false);
			}else{
				hideNoData();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		}	
		return false;
	}
	
}
