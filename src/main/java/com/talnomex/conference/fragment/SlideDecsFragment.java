/*
 * Lists the conference sessions that have slide decks. Each resume shows a progress dialog and
 * fetches the slide-deck list; if it has any decks, it then fetches the schedule. The schedule
 * callback groups the decks by session id into slideDecks and builds slideDecksSessions, with
 * decks whose session id is 0 placed under a synthetic general session at the head, and hands both
 * to the adapter. When either request fails, cached JSON in the content directory is read instead;
 * cached sessions go through the same grouping by calling the schedule callback with a null
 * response. On layouts with a detail pane, the first or selected session's decks also open there.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.talnomex.conference.adapter.SlideDecsSessionsListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SlideDecsFragment extends SherlockFragment {

	SlideDecsSessionsListAdapter adapter;
	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;
	private List<Session> sessions;
	/**
	 * Deck lists keyed by session id. Insertion order is kept, so key 0 for the general decks
	 * comes first because the first grouping pass fills it.
	 */
	private LinkedHashMap<Integer,ArrayList<SlideDeck>> slideDecks;
	/**
	 * Decks from the latest slide-deck parse. After the schedule callback runs, only decks with a
	 * non-zero session id remain here.
	 */
	private List<SlideDeck> temp;
	/**
	 * Sessions shown in the list. Each session's questions value is used as its deck count, and
	 * the general session sits at index 0.
	 */
	private List<Session> slideDecksSessions;
    
	private void initNoData(View v) {

		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}
	
	public void showNoData(String text, boolean offline) {

		noDataLL.setVisibility(View.VISIBLE);
		// The offline flag only decides whether the image is shown; the message comes from the
		// no_files resource.
		noDataImg.setVisibility(offline ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_files);
	}

	public void hideNoData() {

		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.schedule_new, container, false);

		// The legend and its divider are hidden unless at least one colour category is stored in
		// preferences.
		if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0) {
			v.findViewById(R.id.legend).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
				}
			});
		} else {
			v.findViewById(R.id.legend_divider).setVisibility(View.GONE);
			v.findViewById(R.id.legend).setVisibility(View.GONE);
		}
		ListView list = ((ListView) v.findViewById(R.id.schedule_list));
		adapter = new SlideDecsSessionsListAdapter(getSherlockActivity(), false);

		// The host is cast to MainActivity. A non-null contentDetails marks a two-pane layout and
		// switches the adapter to its xlarge mode.
		MainActivity main = (MainActivity)getActivity();
		if(main.contentDetails != null) {
			adapter.xlarge = true;
		}

		list.setAdapter(adapter);

		// These collections must exist before onResume calls loadData, because both callbacks
		// clear and fill them.
		sessions = new ArrayList<Session>();
		temp = new ArrayList<SlideDeck>();
		slideDecks = new LinkedHashMap<Integer, ArrayList<SlideDeck>>();
		slideDecksSessions = new ArrayList<Session>();
		
		initNoData(v);
		
		return v;
	}

	@Override
	public void onResume() {
		// A new dialog is made on every resume, and the callbacks dismiss it when loading ends or
		// fails.
		this.progressDialog = new ProgressDialog(this.getActivity());
		this.progressDialog.show();
		this.progressDialog.setMessage(this.getSherlockActivity().getString(R.string.getting_data_));
		loadData();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Stops the reload buttons from starting a request while this is true. It is set when a
	 * request starts and cleared only in the error paths.
	 */
	private boolean loading = false;

	private void loadData() {	
		int listVer = 0;
		String url = NetworkUtils.SLIDE_DECKS_SERVICE + "?list_version=" + listVer;
		
		loading = true;
		WebServiceClient.doGet(url, new SlideDecksWebServiceCallback(url));
		
	}

	private class SlideDecksWebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public SlideDecksWebServiceCallback(String url) {
			this.url = url;
		}

		public void onResponseReceived(byte[] response) {
			// A reply that arrives after the fragment is detached is dropped, since getString and
			// view updates need an attached fragment.
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			temp = parser.getSlideDecks(response);

			
			// The schedule is fetched only when there are decks to attach to sessions. With none,
			// loading ends here with the empty state.
			if(temp.size() > 0) {
				
				int sessionVer = 0;
				int peopleVer = 0;
				
				String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
				loading = true;
				WebServiceClient.doGet(url, new SessionsWebServiceCallback(url));
			} else {
				
				progressDialog.dismiss();
				showNoData(getString(R.string.no_files), false);
			}
		}

		public void onError(Exception exception) {

			// The dialog is dismissed before the attachment check, so it closes even when the
			// fragment has left.
			progressDialog.dismiss();
			loading = false;
			if (!isAdded()) {
				return;
			}

			// Falls back to cached slidedecks.json. This returns false only when that file is
			// missing or cannot be opened, and only then is the retry dialog offered.
			boolean result = readOfflineStateSlideDecks();
			if(result == false) {
				showNoData(getString(R.string.no_files), false);

				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(), getString(R.string.error), true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// A tap while loading is true does nothing, so repeated taps cannot
							// queue several requests.
							if (!loading) {
								loading = true;
								progressDialog.show();
								
								int listVer = 0;
								String url = NetworkUtils.SLIDE_DECKS_SERVICE + "?list_version=" + listVer;
								loading = true;
								WebServiceClient.doGet(url, new SlideDecksWebServiceCallback(url));
								dialog.dismiss();

							}
						}
					});
				}
			}
		}

	}

	private class SessionsWebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public SessionsWebServiceCallback(String url) {
			this.url = url;
		}

		public void onResponseReceived(byte[] response) {
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			// No response: the sessions were read from the cache already, with the device's favourites.
			if (response != null)
				sessions = parser.getSessionList(response,true);
			// The parse left sessions null, or an earlier cache read did.
			if (sessions == null) {
				// A reply the parser cannot read is handled like a failed request.
				onError(new WebServiceClient.WebServiceException("response error", false));
				return;
			}

			// Cleared so that each resume rebuilds the groups instead of adding to those from the
			// previous load.
			slideDecks.clear();
			slideDecksSessions.clear();
			
			// First pass: every deck with session id 0 goes under key 0. The first such deck adds
			// the general session at index 0, and each further one adds one to its questions
			// value.
			for (int i = 0; i < temp.size(); i++) {//generate general
				Log.d("SLIDES",temp.get(i).getName()+"  "+temp.get(i).getSessionId());
				if (temp.get(i).getSessionId()==0) {
					if (!slideDecks.containsKey(0)) {
						slideDecks.put(0, new ArrayList<SlideDeck>());
					}
					slideDecks.get(0).add(temp.get(i));
					
					if(slideDecksSessions.size()>0) {
						if(slideDecksSessions.get(0).getId()==0) {
							slideDecksSessions.get(0).setQuestions(slideDecksSessions.get(0).getQuestions()+1);
						} else {
							slideDecksSessions.add(0,new Session(0, getString(R.string.general), "", false, null,null, "", "", new ArrayList(), 1, false));
						}
					} else {
						slideDecksSessions.add(0,new Session(0, getString(R.string.general), "", false, null,null, "", "", new ArrayList(), 1, false));
					}
					
					
				}
			}
			
			// Keeps only decks tied to a real session, so the general decks are not matched a
			// second time below.
			List<SlideDeck> tempRemove = new ArrayList<SlideDeck>(temp);
			temp.clear();
			for(int i = 0 ; i < tempRemove.size() ; i++) {
				if(tempRemove.get(i).getSessionId() != 0) {
					temp.add(tempRemove.get(i));
				}
				
			}

			// Matches every deck to every session by id. The first deck found for a session sets
			// its questions to 1 and lists it; each later deck adds one. For example, session 7
			// with two decks ends with questions 2. The check for an already-listed session relies
			// on Session.equals.
			for (Session s : sessions) {
				for (SlideDeck sd : temp) {
					if(s.getId() ==sd.getSessionId()) {
						if(!slideDecks.containsKey(s.getId())) {
							slideDecks.put(s.getId(), new ArrayList<SlideDeck>());
						}
						slideDecks.get(s.getId()).add(sd);
						
						if(slideDecksSessions.contains(s)) {

							for(int i = 0 ; i < slideDecksSessions.size() ; i++) {
								if(slideDecksSessions.get(i).getId()==s.getId()) {
									slideDecksSessions.get(i).setQuestions(slideDecksSessions.get(i).getQuestions()+1);
								}
							}
						} else {
							s.setQuestions(1);
							slideDecksSessions.add(s);
						}

						
					}
				}
			}

			
			Log.d("SLIDES",slideDecksSessions.size()+"");
			// The adapter's result decides the final empty state. It overrides the check on
			// slideDecks just above.
			boolean itemsShowed = adapter.setItems(slideDecksSessions);
			adapter.setHashMap(slideDecks);
			if(slideDecks.size()>0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_files), false);
			}

			if (!itemsShowed) {
				showNoData(getString(R.string.no_files), false);
			} else {
				hideNoData();

				if(getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails != null) {
						Session first;
							// With nothing selected (selected == 0) the first listed session fills
							// the detail pane; otherwise the selected one does.
							if(SlideDecsSessionsListAdapter.selected == 0) {
								first = adapter.getFirstSession();
							} else {
								first = adapter.getSelectedSession();
							}
						adapter.fragment = new SessionSlideDecsFragment(first.getId(), first.getTitle());
						((SessionSlideDecsFragment) adapter.fragment).setList(slideDecks.get(first.getId()));

						((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, adapter.fragment).commit();
					}
				}
			}
			// The dialog is closed only after the list and any detail pane are set up.
			progressDialog.dismiss();
		}

		public void onError(Exception exception) {
			progressDialog.dismiss();
			loading = false;
			if (!isAdded()) {
				return;
			}

			// Falls back to cached session.json. A parsed cache re-enters onResponseReceived from
			// there, so the list is filled before this returns.
			boolean result = readOfflineStateSessions();
			if(result == false) {
				showNoData(getString(R.string.no_files), false);

				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							if (!loading) {
								loading = true;
								progressDialog.show();
								
								int sessionVer = 0;
								int peopleVer = 0;
																
								// Only the schedule is fetched again, because temp still holds the
								// decks from the earlier slide-deck step.
								String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
								loading = true;
								WebServiceClient.doGet(url, new SessionsWebServiceCallback(url));
								dialog.dismiss();

							}
						}
					});
				}
			}
		}

	}

	/**
	 * Returns true once the cache file opens, whether or not its contents parse into sessions.
	 */
	private boolean readOfflineStateSessions() {

		
		String filename = SDCardUtil.getContentDir(App.getContext())+"/session.json";
		File file = new File(filename);

		boolean result = false;
		if(file.exists()) {

			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					// Reads in 1024-byte chunks. An IOException ends the loop and keeps whatever
					// bytes were already read.
					for(int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}

				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				sessions  = parser.getSessionList(bytes);
				// The cached sessions are grouped and listed as the server's reply would be.
				if (sessions != null) {
					// The null response tells onResponseReceived to keep the sessions just parsed
					// from the cache.
					new SessionsWebServiceCallback(filename).onResponseReceived(null);
				}
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				
			}
		}
		return result;
	}

	/**
	 * Loads cached decks, then still asks the network for the schedule. If that request fails, the
	 * schedule error path falls back to session.json.
	 */
	private boolean readOfflineStateSlideDecks() {


		String filename = SDCardUtil.getContentDir(App.getContext())+"/slidedecks.json";
		File file = new File(filename);

		boolean result = false;
		if(file.exists()) {

			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					for(int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}

				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				temp  = parser.getSlideDecks(bytes);
				
				if(temp.size() > 0) {
					
					int sessionVer = 0;
					int peopleVer = 0;
					
					String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
					loading = true;
					WebServiceClient.doGet(url, new SessionsWebServiceCallback(url));
				} else {
					
					showNoData(getString(R.string.no_files), false);
				}
				
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
