package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnomex.webrtc2014.R;

/**
 * The empty details pane of the two-pane layout, shown until an item of the list is chosen.
 */
public class NextFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.no_data_fragment, container, false);
		((TextView) v.findViewById(R.id.no_data_text)).setText("");
		return v;
	}

}
