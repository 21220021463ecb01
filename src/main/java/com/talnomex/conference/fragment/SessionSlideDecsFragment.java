/*
 * Lists a session's slide decks through SlideDecksListAdapter. The decks can arrive through
 * setList before or after the view exists. If they come before, they are stored and handed to the
 * adapter in onCreateView; if after, they go straight to the adapter.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class SessionSlideDecsFragment extends SherlockFragment {

  private List<SlideDeck> slideDecks;

  SlideDecksListAdapter adapter;

  int sessionId;
  String sessionName;

  private LinearLayout noDataLL;
  private TextView noDataText;
  private View noDataImg;

  public SessionSlideDecsFragment() {
  }

  public SessionSlideDecsFragment(int id, String name) {
    this.sessionId = id;
    this.sessionName = name;
  }

  /**
   * Must run before showNoData or hideNoData use these views.
   */
  private void initNoData(View v) {
    noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
    noDataImg = v.findViewById(R.id.no_data_img);
    noDataText = (TextView) v.findViewById(R.id.no_data_text);
  }

  /**
   * With showImg false the image is GONE and only the text shows.
   */
  public void showNoData(String text, boolean showImg) {
    noDataLL.setVisibility(View.VISIBLE);
    noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
    noDataText.setText(R.string.no_files);
  }

  public void hideNoData() {
    noDataLL.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This screen adds nothing to the options menu.
    setHasOptionsMenu(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.slide_decks, container, false);

    ListView list = (ListView) v.findViewById(R.id.slide_decks_list);
    adapter = new SlideDecksListAdapter(getSherlockActivity());
    // Without an earlier setList the adapter starts with an empty list, so it always has a list.
    if(slideDecks == null) {
      slideDecks = new ArrayList<SlideDeck>();
    }
    adapter.setItems(slideDecks);
    list.setAdapter(adapter);

    initNoData(v);
    return v;
  }

  public void setList(List<SlideDeck> list) {
    slideDecks = list;
    // Before onCreateView there is no adapter, and the stored list is applied when the view is
    // built.
    if(adapter != null) {
      adapter.setItems(slideDecks);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
