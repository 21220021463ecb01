/*
 * Displays one message in a plain layout: setText chooses it before the view is built, and an
 * empty or unset text falls back to the no_data string.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnomex.webrtc2014.R;

public class NoDataFragment extends Fragment{
	
	String text = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.no_data_fragment, null);
		
		// fall back to the default message when none was set
		if (TextUtils.isEmpty(text)) {
			text = getString(R.string.no_data);
		}
		
		TextView noData = (TextView) v.findViewById(R.id.no_data_text);
		noData.setText(text);
		
		return v;
	}
	
	/**
	 * Read only in onCreateView, so calling this after the view exists does not change what is
	 * shown.
	 */
	public void setText(String text) {
		this.text = text;
	}

}
