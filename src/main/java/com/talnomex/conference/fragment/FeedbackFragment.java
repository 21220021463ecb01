/*
 * Shows a three-button feedback menu and opens the chosen question list or rating screen, either
 * as a fragment in MainActivity's details pane or as a separate activity. The buttons start
 * unclickable while onCreateView shows a progress dialog and calls loadData, which starts a GET
 * whose result goes to a WebServiceCallback. A parsed Feedback enables the buttons and, in a
 * two-pane layout, preloads the overall question list. On failure, readOfflineState tries a cached
 * feedback.json, and only when it returns false does a warning dialog offer a reload. The loading
 * flag, shared by loadData, onError and the reload button, stops a second request from starting
 * while one is pending.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.QuestionsActivity;
import com.talnomex.conference.activity.RatesActivity;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FeedbackFragment extends SherlockFragment {
	
	/**
	 * Kept as fields because every click handler and both load paths restyle all three buttons
	 * together.
	 */
	Button overall, ratepanels, additional;
	
	private ProgressDialog progressDialog;
	/**
	 * Set true before each request and cleared only in onError, so the reload button can start one
	 * request at a time.
	 */
	private boolean loading = false;
    /**
	 * The method of Fragment class which is called as the second step after
	 * onAttach, responsible for creating the Fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no options menu requested, onCreateOptionsMenu and onOptionsItemSelected below are
		// not called for this fragment.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.feedback, container, false);
		overall = (Button)v.findViewById(R.id.feedback_overall);
		ratepanels = (Button)v.findViewById(R.id.feedback_rate);
		// The label comes from StringManager under the key "rate_panels_sessions", replacing
		// whatever text the layout gives this button.
		ratepanels.setText(StringManager.getString(getSherlockActivity(), "rate_panels_sessions"));
		additional = (Button)v.findViewById(R.id.feedback_additional);
		
		overall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Taps do nothing when the host is not a MainActivity.
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					// A non-null contentDetails marks a two-pane layout, so the list replaces the
					// details container and is pushed on the back stack under "Overall"; otherwise
					// QuestionsActivity is opened.
					if(main.contentDetails != null)
			         {
						QuestionsListFragment fragment = new QuestionsListFragment(1);
			    		main.getSupportFragmentManager()
			             .beginTransaction()
			             .replace(R.id.content_main_details, fragment)
			             .addToBackStack("Overall")
			             .commit();
			    		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						// The tapped button gets its highlighted background and the other two go
						// back to their selectors.
						overall.setBackgroundResource(R.drawable.cell_top_highlighted);
						ratepanels.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						additional.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						// Padding is set again after each background change because
						// setBackgroundResource takes the padding of the new drawable; left and
						// right use 10 passed through Calculation.convertDpToPixel, top and bottom
						// are 0.
						overall.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						ratepanels.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						additional.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
			         }
					else{
						Intent intent = new Intent(getActivity(), QuestionsActivity.class);
						// Type 1 matches the QuestionsListFragment(1) used in two-pane mode; the
						// additional button uses 2.
						intent.putExtra("type", 1);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		ratepanels.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails != null)
			         {
						// Same pattern as the overall button, but with RatesFragment or
						// RatesActivity and no type extra.
						RatesFragment fragment = new RatesFragment();
			    		main.getSupportFragmentManager()
			             .beginTransaction()
			             .replace(R.id.content_main_details, fragment)
			             .addToBackStack("RatePanels")
			             .commit();
			    		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						overall.setBackgroundResource(R.drawable.selector_btn_cell_top);
						ratepanels.setBackgroundResource(R.drawable.cell_middle_highlighted);
						additional.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						overall.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						ratepanels.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						additional.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
			         }
					else{
						Intent intent = new Intent(getActivity(), RatesActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		additional.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails != null)
			         {
						QuestionsListFragment fragment = new QuestionsListFragment(2);
			    		main.getSupportFragmentManager()
			             .beginTransaction()
			             .replace(R.id.content_main_details, fragment)
			             .addToBackStack("Additional")
			             .commit();
			    		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						overall.setBackgroundResource(R.drawable.selector_btn_cell_top);
						ratepanels.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						additional.setBackgroundResource(R.drawable.cell_bottom_highlighted);
						overall.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						ratepanels.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						additional.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
			         }
					else{
						Intent intent = new Intent(getActivity(), QuestionsActivity.class);
						intent.putExtra("type", 2);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		// The buttons stay disabled until a Feedback object has been parsed, online or from the
		// cached file.
		overall.setClickable(false);
		additional.setClickable(false);
		ratepanels.setClickable(false);
		// Dismissed on a successful parse of the response, or in onError.
		progressDialog = new ProgressDialog(getActivity());
		// Dismissed on a successful parse in onResponseReceived or at the start of onError.
		progressDialog.show();
		progressDialog.setMessage("Getting data...");
		loadData();
		return v;
	}

	/**
	 * Sets the action bar title and disables the home-as-up button.
	 */
	@Override
	public void onResume() {
		getSherlockActivity().getSupportActionBar().setTitle(
				getActivity().getString(R.string.feedback));
		// Runs on every resume, so the title and up button are reset after returning from a pushed
		// details fragment.
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.schedule_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;

		switch (item.getItemId()) {
		// This item is consumed without any action; other items go to the superclass.
		case R.id.schedule_now:
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}

		return success;
	}

	/**
	 * Stores the url so the reload button can repeat the same request with a new callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		/*
		 * This method is executed after the WebServiceClient fetches all the
		 * data.
		 */
		@Override
		public void onResponseReceived(byte[] response)
		 {
			JSonParser parser = new JSonParser();
			// A null result covers both a failed request body and JSON that JSonParser cannot
			// read.
			Feedback feedback = parser.getFeedback(response);
			if (feedback != null) 
			{
				overall.setClickable(true);
				additional.setClickable(true);
				ratepanels.setClickable(true);
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails != null)
			         {
						// The preloaded list is not added to the back stack, unlike the lists
						// opened by the button taps.
						QuestionsListFragment fragment = new QuestionsListFragment(1);
			    		getActivity().getSupportFragmentManager()
			             .beginTransaction()
			             .replace(R.id.content_main_details, fragment)
			             .commit();
						// Only the overall button is highlighted; the other two keep the selector
						// backgrounds set by the layout.
						overall.setBackgroundResource(R.drawable.cell_top_highlighted);
						overall.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						ratepanels.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						additional.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
			         }
				}
				progressDialog.dismiss();
			} else {
				// A reply that gives no feedback is handled as a failed request.
				onError(new WebServiceClient.WebServiceException("response error", false));
			}
		}

		@Override
		public void onError(Exception exception)
		{
			// Cleared before the isAdded check, so the flag is reset even when no dialog can be
			// shown.
			loading = false;
			// The user has left the screen: its activity and dialogs are gone.
			if (!isAdded()) {
				return;
			}
			progressDialog.dismiss();
            // readOfflineState both reads the cache and, if the file parses, enables the buttons;
            // when it returns true the error dialog is skipped.
            if (!readOfflineState() && exception instanceof Exception)
            {
    			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
    			dialog.show();
    	    	dialog.setTitle(getString(R.string.error));
    	    	dialog.setInfoText(getString(R.string.internet_connection_error));
    	    	dialog.setOkButtonText(getString(R.string.reload));
    	    	dialog.setCancelButtonText(getString(R.string.cancel));
        		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
        			
    				@Override
    				public void onClick(View v) {
    					// Guards against repeated taps: each accepted tap sets loading, shows the
    					// progress dialog again and sends a new request with a fresh callback.
    					if(!loading){
    						loading = true;
	    					progressDialog.show();
	    					WebServiceClient.doGet(WebServiceCallback.this.url, new WebServiceCallback(WebServiceCallback.this.url));
	    					dialog.dismiss();
    					}
    				}
    			});
            }
		}
	}

	private void loadData()
	{
		String url = NetworkUtils.FEEDBACK_SERVICE;
		loading = true;
		// The response is handled on the callback, not here; the progress dialog is already
		// showing from onCreateView.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	
	private boolean readOfflineState(){
		// The cache lives as feedback.json under the directory from SDCardUtil.getContentDir for
		// the application context.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/"
		  + "feedback.json";
		File file = new File(filename);
	    //Read text from file
		if(file.exists()){
			try {
				FileInputStream fis;
				fis = new FileInputStream(file);
			
			  ByteArrayOutputStream bos = new ByteArrayOutputStream();
			  byte[] buf = new byte[1024];
			  try {
			    // Copies the file in 1024-byte chunks; a 2500-byte file, for instance, would
			    // usually be read as 1024, 1024 and 452 bytes until read returns -1.
			    for (int readNum; (readNum = fis.read(buf)) != -1;) {
			      bos.write(buf, 0, readNum);
			      //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
			      System.out.println("read " + readNum + " bytes,");
			    }
			  } catch (IOException ex) {
				  
			  }
			  // If an IOException stops the copy partway, the bytes read so far are still parsed.
			  byte[] bytes = bos.toByteArray();
			  
			  JSonParser parser = new JSonParser();
			  Feedback feedback = parser.getFeedback(bytes);
			  // Mirrors the online success path in onResponseReceived, but does not dismiss the
			  // progress dialog, which onError has already dismissed.
			  if(feedback != null){
				  overall.setClickable(true);
					additional.setClickable(true);
					ratepanels.setClickable(true);
					if(getActivity() instanceof MainActivity){
						MainActivity main = (MainActivity)getActivity();
						if(main.contentDetails != null)
				         {
							QuestionsListFragment fragment = new QuestionsListFragment(1);
				    		getActivity().getSupportFragmentManager()
				             .beginTransaction()
				             .replace(R.id.content_main_details, fragment)
				             .commit();
							overall.setBackgroundResource(R.drawable.cell_top_highlighted);
							overall.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
							ratepanels.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
							additional.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
				         }
					}
			  }
			  // Returns true whenever the file could be opened, even if parsing gave null, so no
			  // error dialog appears in that case.
			  return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Reached when the file is missing or cannot be opened, which lets onError show the reload
		// dialog.
		return false;
	}
}
