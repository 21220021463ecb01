/*
 * Loads the conference schedule from a web service and lists only the sessions that take questions
 * (those whose isInFeedback is true). The list comes from QuestionSessionsListAdapter, and an
 * empty result shows the no-data panel instead. When the host activity has a details pane, the
 * code picks a session and shows a SessionQuestionsFragment for it there. If the request fails, a
 * cached session.json is parsed the same way, and a retry dialog appears only when that file is
 * absent. onCreateView must run before onResume starts a load, because the callbacks use the
 * adapter and no-data views it creates.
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

public class QuestionsFragment extends SherlockFragment {
	
	/**
	 * Full parsed schedule, replaced by each successful response or offline read; only its
	 * feedback subset reaches the adapter.
	 */
	private List<Session> sessions;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreateView and filled by both the network callback and readOfflineState.
	 */
	public QuestionSessionsListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	private void initNoData(View v){
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}
	
	/**
	 * The shown label is the no_sessions_available resource string, and the image appears only
	 * when showImg is true.
	 */
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_sessions_available);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * A tab index requested through refresh, with -1 meaning none; the next successful load uses
	 * it and then resets it to -1.
	 */
	int tabAfterRefresh = -1;
	public void refresh(int tab){
		// Detaching and reattaching rebuilds the view and resumes the fragment, which starts a new
		// load. Setting the tab after commit still works because the transaction runs later.
		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		tabAfterRefresh = tab;
	}
	
	@Override
	public void onResume() {
		// A new dialog is made on every resume; the success and error callbacks dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		loadData();
		
		getSherlockActivity().getSupportActionBar().setTitle(getActivity().getString(R.string.questions));
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_new, container, false);
		
		// The legend link appears only when at least one colour category is stored; otherwise the
		// link and its divider are hidden.
		if(PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0){
			TextView legend = (TextView) v.findViewById(R.id.legend);
			legend.setOnClickListener(new View.OnClickListener() {
				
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
		
		ListView list = (ListView) v.findViewById(R.id.schedule_list);
		adapter = new QuestionSessionsListAdapter(getActivity(), false, false);
		
		MainActivity main = ((MainActivity)getActivity());
		// The cast assumes the host is MainActivity, and a non-null contentDetails marks the
		// layout with a details pane.
		if(main.contentDetails != null)
			adapter.xlarge = true;
		
		list.setAdapter(adapter);
		
		return v;
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	}
	
	
	private boolean loading = false;
	/**
	 * Both versions are fixed at 0, so the URL always ends with
	 * ?list_version_session=0&list_version_people=0.
	 */
	private void loadData() {
		int sessionVer = 0;
		int peopleVer = 0;
		
		String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer 
											+ "&list_version_people=" + peopleVer;
		
		// Set before the request so the retry button ignores clicks while a load is running.
		loading = true;
		
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}
	
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback{

		String url;
		
		ByteArrayInputStream stream = null;
		
		
		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			sessions = parser.getSessionList(response, true);
			
			List<Session> sessionsInFeedback = new ArrayList<Session>();
			
			// Keeps only sessions that accept questions, in schedule order.
			for(Session s : sessions){
				if(s.isInFeedback()){
					sessionsInFeedback.add(s);
				}
			}
			
			// A false result means nothing was shown, so the no-data panel replaces the list.
			boolean itemsShowed = adapter.setItems(sessionsInFeedback);
			if(!itemsShowed)
				showNoData("No Sessions Available", false);
			else{
				hideNoData();
				
				if(getActivity() instanceof MainActivity){
					MainActivity main = ((MainActivity)getActivity());
					if(main.contentDetails != null){
						
						// Auto-selection happens only when no tab was requested. For items
						// [category, category, session], selected ends at 2.
						if(tabAfterRefresh < 0){
							// select the first entry that is not a category header
							QuestionSessionsListAdapter.selected = 0;
							for(Session s: adapter.items){
								if(s.isCategory())
									QuestionSessionsListAdapter.selected++;
								else
									break;
							}
							
							adapter.notifyDataSetChanged();
						}
						
						Session s;
						// A selection of 0 falls back to getFirstSession.
						if(QuestionSessionsListAdapter.selected == 0)
							s = adapter.getFirstSession();
						else
							s = adapter.getSelectedSession();
						
						if(tabAfterRefresh >= 0)
							adapter.fragment = new SessionQuestionsFragment(s.getId(), s.getTitle(), tabAfterRefresh);
						else
							adapter.fragment = new SessionQuestionsFragment(s.getId(), s.getTitle());
						
						
						main.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main_details, adapter.fragment)
							.commit();
						
						// Cleared so a later normal load does not reuse the requested tab.
						tabAfterRefresh = -1;
						
						
					}
				}
			}
			
				
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			// Cleared so the retry button below can start a new load.
			loading = false;
			
			// fall back to the cached schedule; only warn if there is none
			if(!readOfflineState()){
				showNoData("No Sessions Available", false);
			
			
			// The Reload button reloads only if no load is running, reusing the progress dialog,
			// and closes the warning once the reload starts.
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!loading){
							loading = true;
							progressDialog.show();
							loadData();
							dialog.dismiss();
						}
					}
				});
			}
			}
		}
		
	}
	
	/**
	 * Reads the cached schedule file in the content directory and applies the same filtering and
	 * no-data handling as a network response. It returns false when the file does not exist or
	 * cannot be opened.
	 */
	private boolean readOfflineState(){
		boolean read = false;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/" + "session.json";
		File file = new File(filename);
		
		if(file.exists()){
			try {
				FileInputStream fis = new FileInputStream(file);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        byte[] buf = new byte[1024];
		        try {
		            // Copies the file into memory in 1024-byte chunks, so a 2500-byte file is read
		            // as 1024, 1024 and 452 bytes.
		            for (int readNum; (readNum = fis.read(buf)) != -1;) {
		                bos.write(buf, 0, readNum);
		                System.out.println("read " + readNum + " bytes,");
		            }
		        } catch (IOException ex) {
		        }
		        byte[] bytes = bos.toByteArray();
		        
				JSonParser parser = new JSonParser();
				sessions = parser.getSessionList(bytes);
				
				List<Session> sessionsInFeedback = new ArrayList<Session>();
				
				for(Session s : sessions){
					if(s.isInFeedback()){
						sessionsInFeedback.add(s);
					}
				}
				
				boolean itemsShowed = adapter.setItems(sessionsInFeedback);
				if(!itemsShowed)
					showNoData(getSherlockActivity().getString(R.string.no_sessions_available), false);
				else
					hideNoData();
				
				// Returns true whenever the file was parsed, even if no session passed the filter,
				// so onError shows no warning dialog in that case.
				read = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return read;
	}
	
}
