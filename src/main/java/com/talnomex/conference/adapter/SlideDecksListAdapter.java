/*
 * Shows a list of slide decks mixed with category header rows, and lets a tap on a deck open its
 * PDF from local storage or download it first. getView either reuses a recycled row or inflates
 * one of two layouts, telling them apart by a Boolean tag, and gives each deck row a click
 * listener. The click builds a path in the files directory from the session id and slide id. If
 * that file exists, openFile hands it to a PDF viewer. Otherwise a DownloadTask fetches the deck's
 * URL into that path on a background thread, shows progress in the shared mProgressDialog,
 * refreshes the list and then calls openFile on success.
 */
package com.talnomex.conference.adapter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.App;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.webrtc2014.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SlideDecksListAdapter extends BaseAdapter {

    /**
     * Used both to ask the PackageManager for a PDF viewer and as the type of the view intent, so
     * the query and the launch match the same activities.
     */
    public static final String MIME_TYPE_PDF = "application/pdf";

    LayoutInflater mInflater;
    /**
     * Shared with DownloadTask: created in onPreExecute, moved forward in onProgressUpdate and
     * dismissed in onPostExecute.
     */
    ProgressDialog mProgressDialog;
    Context context;
    /**
     * Backing list, filled only through setItems; it holds header rows and deck rows side by side.
     */
    List<SlideDeck> items = new ArrayList<SlideDeck>();
    public Fragment fragment;

    public SlideDecksListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    /**
     * The position doubles as the id, so ids change whenever setItems reorders the list.
     */
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * A tag of true marks the header layout and false the deck layout. If a recycled view's layout
     * matches the item kind, only its text is rebound; otherwise a new view is inflated. A freshly
     * inflated view also passes the tag check below and is bound a second time.
     */
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final SlideDeck item = items.get(pos);

        if (convertView == null) {
            if (item.isCategory()) {
                convertView = inflateAndSetCategory(convertView, item);
            } else {
                convertView = inflateAndSetItem(convertView, item);
            }
        }

        if (convertView.getTag() != null) {

            if (((Boolean) convertView.getTag()) == true) {
                if (item.isCategory()) {
                    setCategory(convertView, item);
                } else {
                    convertView = inflateAndSetItem(convertView, item);
                }

            } else {
                if (item.isCategory()) {
                    convertView = inflateAndSetCategory(convertView, item);
                } else {
                    setItem(convertView, item);
                }
            }
        }

        // Header rows get no click listener and no selector background.
        if (!item.isCategory()) {

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This path must match the one built in setItem, which picks the Open or
                    // Download label. For example, session 12 and slide 3 give "<files
                    // dir>/12_3.pdf".
                    String filename = SDCardUtil.getFilesDir(
                            App.getContext()) + "/" + item.getSessionId() + "_" + item.getSlideId() + ".pdf";
                    File file = new File(filename);

                    if (file.exists()) {
                        openFile(file);
                    } else {
                        // Uses the adapter's context rather than the application context, because
                        // the task shows dialogs with it.
                        DownloadTask downloadTask = new DownloadTask(context, filename, item.getUrl());
                        downloadTask.execute();
                    }

                }
            });
            convertView.setBackgroundResource(R.drawable.selector_background);
        }

        return convertView;
    }

    /**
     * Checks first that some activity handles viewing PDFs, then starts it. If the query finds
     * none, or the launch still fails, a warning dialog appears whose OK button starts a store
     * search.
     */
    public void openFile(File file) {

        if (isIntentAvailable(context, Intent.ACTION_VIEW)) {

            Uri path = Uri.fromFile(file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, MIME_TYPE_PDF);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                // Can still throw ActivityNotFoundException, for example if the viewer is removed
                // after the query; the catch below shows the same dialog as the else branch.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {

                final WarningDialog dialog = new WarningDialog(context,
                        context.getString(R.string.cant_open_pdf), true, true);
                dialog.show();
                dialog.setOkButtonText(context.getString(R.string.download));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens a store search for PDF viewers; with no store the dialog just
                        // closes.
                        intent.setData(Uri.parse("market://search?q=pdf%20viewer"));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException noStore) {
                        }
                        dialog.dismiss();
                    }
                });
            }
        } else {
            // The query found no PDF viewer, so no launch is tried.
            final WarningDialog dialog = new WarningDialog(context,
                    context.getString(R.string.cant_open_pdf), true, true);
            dialog.show();
            dialog.setOkButtonText(context.getString(R.string.download));
            dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pdf%20viewer"));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException noStore) {
                    }
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Inflates the header layout and tags it true so getView can tell it apart on reuse.
     */
    private View inflateAndSetCategory(View convertView, SlideDeck listText) {
        convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
        convertView.setTag(Boolean.valueOf(true));
        setCategory(convertView, listText);
        return convertView;
    }

    /**
     * Inflates the deck layout and tags it false.
     */
    private View inflateAndSetItem(View convertView, SlideDeck item) {
        convertView = mInflater.inflate(R.layout.element_slide_deck, null);
        convertView.setTag(Boolean.valueOf(false));
        setItem(convertView, item);
        return convertView;
    }

    /**
     * Hides the icon and subtitle views that the layout provides. The label reads Open when the
     * PDF is already on disk and Download otherwise; after a download, notifyDataSetChanged reruns
     * this to switch the label.
     */
    private void setItem(View convertView, SlideDeck item) {

        ImageView icon = (ImageView) convertView.findViewById(
                R.id.element_schedule_row_icon);
        TextView subtitle = (TextView) convertView.findViewById(
                R.id.element_schedule_row_subtitle);
        TextView title = (TextView) convertView.findViewById(
                R.id.element_schedule_row_title);
        TextView download = (TextView) convertView.findViewById(
                R.id.element_schedule_row_download);
        icon.setImageResource(R.drawable.favorite_session_empty);
        icon.setVisibility(View.GONE);
        String filename = SDCardUtil.getFilesDir(
                App.getContext()) + "/" + item.getSessionId() + "_" + item.getSlideId() + ".pdf";
        File file = new File(filename);
        if (file.exists()) {
            download.setText(context.getString(R.string.open));
        } else {
            download.setText(context.getString(R.string.download));
        }
        subtitle.setVisibility(View.GONE);

        title.setText(item.getName());
    }

    private void setCategory(View convertView, SlideDeck listText) {

        TextView category = (TextView) convertView.findViewById(
                R.id.element_schedule_row_day_title);
        category.setText(listText.getName());
    }

    /**
     * Replaces the contents with the caller's elements; a null or empty argument leaves the list
     * empty. Returns whether there is anything to show.
     */
    public boolean setItems(List<SlideDeck> items) {

        this.items.clear();

        if (items != null && items.size() > 0) {
            this.items.addAll(items);
        }

        notifyDataSetChanged();

        return this.items.size() > 0;
    }

    /**
     * Combines the given action with the fixed PDF type and returns true when at least one
     * activity matches it as a default handler.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        intent.setType(MIME_TYPE_PDF);
        final List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * AsyncTask: doInBackground runs on a worker thread and the other callbacks run on the UI
     * thread. The result is true only when the server answered 200 and the whole body was read to
     * end of stream.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        private Context context;
        private String filename, urlString;

        public DownloadTask(Context context, String filename, String urlString) {
            this.context = context;
            this.filename = filename;
            this.urlString = urlString;
        }

        @Override
        protected Boolean doInBackground(Void... strings) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                java.net.URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 ends here. The finally block still disconnects, and
                // onPostExecute deletes any file that is there.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }

                // Is -1 when the server sends no length; then no progress is published and the
                // dialog stays indeterminate.
                int fileLength = connection.getContentLength();

                input = connection.getInputStream();
                output = new FileOutputStream(filename);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per 4096-byte chunk. A cancelled download
                    // closes both streams and deletes the partial file before returning.
                    if (isCancelled()) {
                        File file = new File(filename);
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                        if (file.exists()) {
                            file.delete();
                        }
                        return false;
                    }
                    total += count;

                    if (fileLength > 0) {
                        // The percentage is computed in long arithmetic because total is long. For
                        // example, 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);

                }
            } catch (Exception e) {

                // drop the partially written file
                File file = new File(filename);

                // Streams are closed before the delete; the finally block closes them again.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (file.exists())
                    file.delete();

                return false;
            } finally {

                // Runs after every return in the try or the catch, so the connection is always
                // disconnected when one was opened.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Reached only when the read loop hits end of stream without cancellation or an
            // exception.
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts indeterminate until a progress update with a known length arrives. Being
            // cancelable lets the back key cancel the task through the listener below.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.downloading_file_));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();

            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With true, the worker thread is interrupted and isCancelled turns true;
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    DownloadTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Switches to a determinate 0 to 100 scale on the first update.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Refreshing the list makes the tapped row show Open once its file exists.
            mProgressDialog.dismiss();
            notifyDataSetChanged();

            File file = new File(filename);

            // Removes any leftover file. The retry button starts a fresh task with the same path
            // and URL, since an AsyncTask instance can run only once.
            if (!result) {
                if (file.exists())
                    file.delete();

                final WarningDialog dialog = new WarningDialog(context, "Error", true, true);
                dialog.show();
                dialog.setTitle(context.getString(R.string.error));
                dialog.setInfoText(context.getString(R.string.internet_connection_error));
                dialog.setOkButtonText(context.getString(R.string.reload));
                dialog.setCancelButtonText(context.getString(R.string.cancel));

                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadTask downloadTask = new DownloadTask(context, filename, urlString);
                        downloadTask.execute();
                        dialog.dismiss();
                    }
                });
            } else {
                // Success: opens the freshly written file the same way a tap on an existing file
                // does.
                openFile(file);
            }
        }
    }

}
