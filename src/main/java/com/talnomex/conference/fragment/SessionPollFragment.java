/*
 * Lets the user vote in a session's poll: each of the three buttons posts answer 1, 2 or 3 with
 * the session id to the poll service while a progress dialog is shown. WebServiceCallbackSend
 * closes the dialog and shows the server's result message in the no-data area. On an invalid or
 * empty reply or on a failure, it opens an error dialog whose reload button resends the same vote.
 * onCreate restores the session id and name from the arguments before onCreateView builds the view
 * and its listeners.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionPollFragment extends SherlockFragment {

  LayoutInflater inflater;
  View main;
  ViewGroup questionsList;
  EditText search;
  List<Question> questions = new ArrayList<Question>();
  int limit = 500;
  int type = 1;
  int initType = 1;
  boolean loading = false;
  boolean viewCreated = false;
  boolean firstLoad = true;

  Button btnYes, btnNo, btnNoOpinion;

  private LinearLayout noDataLL;
  private TextView noDataText;
  private View noDataImg;

  private Resources res;
  private ProgressDialog progressDialog;

  int sessionId;
  String sessionName;

  public SessionPollFragment() {
  }

  /**
   * The id and name are kept in the arguments too, so a fragment that the system re-creates through
   * the empty constructor gets them back in onCreate.
   */
  public SessionPollFragment(int id, String name) {
    this.sessionId = id;
    this.sessionName = name;
    Bundle args = new Bundle();
    args.putInt("id", id);
    args.putString("name", name);
    setArguments(args);
  }

  /**
   * Must run before showNoData or hideNoData, which use these views.
   */
  private void initNoData(View v) {
    noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
    noDataImg = v.findViewById(R.id.no_data_img);
    noDataText = (TextView) v.findViewById(R.id.no_data_text);
  }

  /**
   * Shows the message area; with showImg false the image is GONE and only the text remains.
   */
  public void showNoData(String text, boolean showImg) {
    noDataLL.setVisibility(View.VISIBLE);
    noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
    noDataText.setText(text);
  }

  public void hideNoData() {
    noDataLL.setVisibility(View.GONE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    main = inflater.inflate(R.layout.poll, container, false);
    // Keeps the soft keyboard hidden when the poll opens.
    getActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    res = getResources();

    // One dialog is created per view and reused for every vote and retry.
    progressDialog = new ProgressDialog(getActivity());

     // Standard mode removes any tab or list navigation from the action bar while the poll is
     // shown.
     getSherlockActivity().getSupportActionBar().setNavigationMode(
     ActionBar.NAVIGATION_MODE_STANDARD);

    initNoData(main);

    initGui();

    btnYes = (Button) main.findViewById(R.id.button_yes);
    btnNo = (Button) main.findViewById(R.id.button_no);
    btnNoOpinion = (Button) main.findViewById(R.id.button_no_opinion);

    btnYes.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.sending_vote));

        String url = NetworkUtils.POLL_SERVICE;

        Map<String, String> params = new HashMap<String, String>();
        // The answer codes are 1 for yes, 2 for no and 3 for no opinion. Both values are sent as
        // strings in the form.
        params.put("answer", String.valueOf(1));
        params.put("session", String.valueOf(sessionId));

        // The vote travels with the callback so that a retry can resend the same answer.
        WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 1));

      }
    });

    btnNo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.sending_vote));

        String url = NetworkUtils.POLL_SERVICE;

        Map<String, String> params = new HashMap<String, String>();
        params.put("answer", String.valueOf(2));
        params.put("session", String.valueOf(sessionId));

        WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 2));

      }
    });

    btnNoOpinion.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.sending_vote));

        String url = NetworkUtils.POLL_SERVICE;

        Map<String, String> params = new HashMap<String, String>();
        params.put("answer", String.valueOf(3));
        params.put("session", String.valueOf(sessionId));

        WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 3));
      }
    });

    return main;
  }

  ImageButton cancel;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    viewCreated = true;
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets this fragment take part in the activity's options menu.
    setHasOptionsMenu(true);
    if (getArguments() != null) {
      // getInt without a default gives 0 when the key is missing.
      sessionId = getArguments().getInt("id");
      sessionName = getArguments().getString("name");
    }
  }

  private void initGui() {
    questionsList = (ViewGroup) main.findViewById(R.id.session_questions_list);

    inflater = LayoutInflater.from(getActivity());

    

  }

  public void setType(int type) {
    this.type = type;
  }

  private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {

    ByteArrayInputStream stream = null;
    String url;
    int vote;

    public WebServiceCallbackSend(String url, int vote) {
      this.url = url;
      this.vote = vote;
    }

    @Override
    public void onResponseReceived(byte[] response) {
      JSonParser parser = new JSonParser();
      // The dialog is dismissed before the reply is checked, so the spinner closes on every
      // response. onError also dismisses it before opening its own dialog.
      progressDialog.dismiss();
      // A reply that fails isValid, or one that parses to a null message, becomes a
      // WebServiceException handled by onError. The user then gets the same retry dialog as for a
      // network failure.
      if (parser.isValid(response)) {
        String msg = parser.getPollResult(response);
        if(msg == null){
          onError(new WebServiceClient.WebServiceException("response error", false));
        } else {
          // The server's message is shown in the no-data area without its image.
          showNoData(msg, false);
        }
      } else {
        onError(new WebServiceClient.WebServiceException("message not send", false));
      }
    }

    @Override
    public void onError(Exception exception) {
      // A detached fragment shows nothing, since getString and getActivity need an attached
      // activity.
      if (!isAdded()) {
        return;
      }
      if (exception instanceof Exception) {
        progressDialog.dismiss();
        final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
        dialog.show();
        dialog.setTitle(getString(R.string.error));
        dialog.setInfoText(getString(R.string.internet_connection_error));
        dialog.setOkButtonText(getString(R.string.reload));
        dialog.setCancelButtonText(getString(R.string.cancel));
        dialog.setOkButtonOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Reload shows the spinner again and posts the same vote and session with a new
            // callback, so its reply goes through this same handling.
            progressDialog.show();
            Map<String, String> params = new HashMap<String, String>();
            params.put("answer", String.valueOf(vote));
            params.put("session", String.valueOf(sessionId));
            WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote));
            dialog.dismiss();
          }
        });
      }
    }
  }

}
