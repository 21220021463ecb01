/*
 * Lists sessions under "now", "recently ended" and "soon" headers, and opens the slide decks of a
 * tapped session. setItems sorts incoming sessions into these groups by comparing each start and
 * end with the current time, and builds the flat header-and-row list. setHashMap must supply the
 * decks, keyed by session id, before rows are tapped. A tap inside MainActivity either puts a
 * SessionSlideDecsFragment into the details pane when contentDetails exists, or starts
 * SessionSlideDecsActivity with the id, title and deck list as extras. The static selected index
 * marks the highlighted row when xlarge is set.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionSlideDecsActivity;
import com.talnomex.conference.fragment.SessionSlideDecsFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.webrtc2014.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

public class SlideDecsSessionsListAdapter extends BaseAdapter {
    public List<Session> items = new ArrayList<Session>();
    /**
     * When true, rows show the session's start time.
     */
    boolean isFavourite = false;
    LayoutInflater mInflater;
    Context context;
    /**
     * Static, so it is shared by every instance and outlives the adapter. A two-pane tap sets it,
     * and setItems keeps it inside the list.
     */
    public static int selected = 0;
    /**
     * The selected row is highlighted only when this is true.
     */
    public boolean xlarge = false;
    public Fragment fragment;

    /**
     * Decks per session id; null until setHashMap is called, and read by the row click listener.
     */
    private LinkedHashMap<Integer, ArrayList<SlideDeck>> slideDecks;

    public SlideDecsSessionsListAdapter(Context ctx, boolean isFavourite) {
        mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.isFavourite = isFavourite;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Rows are recycled with the same Boolean tag scheme: true for a header layout, false for a
     * session layout. A mismatch causes a fresh inflate.
     */
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Session item = items.get(pos);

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

        if (!item.isCategory()) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click acts only when the context is MainActivity; otherwise nothing
                    // happens.
                    if (context instanceof MainActivity) {
                        MainActivity main = (MainActivity) context;

                        // A non-null contentDetails means a details pane is present, so the decks
                        // are shown beside the list instead of in a new activity.
                        if (main.contentDetails != null) {

                            // Stores the tapped position so that the notifyDataSetChanged below
                            // repaints the highlight.
                            selected = pos;

                            fragment = new SessionSlideDecsFragment(
                                    item.getId(), item.getTitle());
                            ((SessionSlideDecsFragment) fragment).setList(
                                    slideDecks.get(item.getId()));

                            main.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_main_details,
                                             fragment
                                    )
                                    .commit();

                            notifyDataSetChanged();

                        } else {

                            Intent intent = new Intent(context, SessionSlideDecsActivity.class);
                            intent.putExtra("id", item.getId());
                            intent.putExtra("name", item.getTitle());
                            // The deck list travels as a Serializable extra; get returns null for
                            // a session id that has no entry.
                            intent.putExtra("list",
                                            (Serializable) slideDecks.get(
                                                    item.getId()
                                            )
                            );
                            context.startActivity(intent);

                        }
                    }
                }
            });

            // Only the stored selection on large layouts gets the grey color; every other session
            // row gets the selector.
            if (selected == pos && xlarge) {
                convertView.setBackgroundColor(
                        context.getResources().getColor(R.color.light_grey_selector));
            } else {
                convertView.setBackgroundResource(R.drawable.selector_background);
            }

        }

        return convertView;
    }

    private View inflateAndSetCategory(View convertView, Session listText) {
        convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
        convertView.setTag(Boolean.valueOf(true));
        setCategory(convertView, listText);
        return convertView;
    }

    private View inflateAndSetItem(View convertView, Session item) {
        convertView = mInflater.inflate(R.layout.element_schedule_row, null);
        convertView.setTag(Boolean.valueOf(false));
        setItem(convertView, item);
        return convertView;
    }

    /**
     * Fills a session row: category color, optional start time, favourite star, title, and the
     * subtitle and place shown only when they are non-empty. It ends with a count label.
     */
    private void setItem(View convertView, Session item) {

        ImageView icon = (ImageView) convertView.findViewById(
                R.id.element_schedule_row_icon);
        TextView subtitle = (TextView) convertView.findViewById(
                R.id.element_schedule_row_subtitle);
        TextView place = (TextView) convertView.findViewById(
                R.id.element_schedule_row_place);
        TextView title = (TextView) convertView.findViewById(
                R.id.element_schedule_row_title);
        TextView hour = (TextView) convertView.findViewById(
                R.id.element_schedule_row_hour);
        TextView questions = (TextView) convertView.findViewById(
                R.id.element_schedule_row_questions);

        // A category id below 0 leaves the color view untouched.
        if (item.getCategoryId() > -1) {
            ImageView colorCategoryView = (ImageView) convertView.findViewById(
                    R.id.element_schedule_row_color);
            colorCategoryView.setBackgroundColor(
                    ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
        }

        if (isFavourite) {
            hour.setVisibility(View.VISIBLE);
        } else {
            hour.setVisibility(View.GONE);
        }

        // The time format follows the device's 12- or 24-hour setting.
        if (isFavourite) {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(
                    App.getContext());
            hour.setText(dateFormat.format(item.getStartDate()));
        }

        title.setSingleLine(false);
        subtitle.setSingleLine(false);

        if (SessionFactory.isSessionFavourite(item)) {
            icon.setImageResource(R.drawable.favorite_session);
        } else {
            icon.setImageResource(R.drawable.favorite_session_empty);
        }

        title.setText(item.getTitle());

        // Subtitle and address are compared with equalsIgnoreCase, so both must be non-null.
        if (item.getSubtitle().equalsIgnoreCase("")) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(Html.fromHtml(item.getSubtitle()));
        }

        if (item.getAddress().equalsIgnoreCase("")) {
            place.setVisibility(View.GONE);
        } else {
            place.setVisibility(View.VISIBLE);
            place.setText(item.getAddress());
        }

        questions.setVisibility(View.VISIBLE);
        // Picks the label by count: 1 uses file_count_one, 2 to 4 use file_count_two, and 0 or 5
        // and more use file_count_more. For example, 3 gives "3 " followed by file_count_two.
        if (item.getQuestions() == 1) {
            questions.setText(Html.fromHtml("<b>" + item.getQuestions() + "</b> ") +
                              context.getResources().getString(R.string.file_count_one)
            );

        } else if (item.getQuestions() > 1 && item.getQuestions() < 5) {
            questions.setText(Html.fromHtml("<b>" + item.getQuestions() + "</b> ") +
                              context.getResources().getString(R.string.file_count_two)
            );
        } else {
            questions.setText(Html.fromHtml("<b>" + item.getQuestions() + "</b> ") +
                              context.getResources().getString(R.string.file_count_more)
            );
        }
    }

    private void setCategory(View convertView, Session listText) {

        TextView category = (TextView) convertView.findViewById(
                R.id.element_schedule_row_day_title);
        category.setText(listText.getTitle());
    }

    /**
     * Returns the first non-header row, or null when the list is empty or holds only headers.
     */
    public Session getFirstSession() {

        if (items != null && items.size() > 0) {
            for (Session s : items) {
                if (!s.isCategory()) {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Returns the row at the shared selected index, which setItems keeps inside the list.
     */
    public Session getSelectedSession() {

        if (items != null && items.size() > 0) {
            return items.get(selected);
        }

        return null;
    }

    public void setHashMap(LinkedHashMap<Integer, ArrayList<SlideDeck>> slideDecks) {
        this.slideDecks = slideDecks;
    }

    /**
     * If the first session has id 0, it goes to the top unchanged and is removed from the caller's
     * list. Each remaining session joins one of three groups, and each group already starts with
     * its header row. A group is appended only if it gained at least one session.
     */
    public boolean setItems(List<Session> items) {

        this.items.clear();

        if (items != null && items.size() > 0 && items.get(0).getId() == 0) {
            this.items.add(items.get(0));
            items.remove(0);
        }

        List<Session> now = new ArrayList<Session>();
        List<Session> ended = new ArrayList<Session>();
        List<Session> future = new ArrayList<Session>();

        Session categoryNew = new Session();
        categoryNew.setTitle(context.getString(R.string.now));
        categoryNew.setCategory(true);

        now.add(categoryNew);

        Session categoryEnded = new Session();
        categoryEnded.setTitle(context.getString(R.string.recently_ended));
        categoryEnded.setCategory(true);

        ended.add(categoryEnded);

        Session categoryFuture = new Session();
        categoryFuture.setTitle(context.getString(R.string.soon));
        categoryFuture.setCategory(true);

        future.add(categoryFuture);

        if (items != null && items.size() > 0) {
            // The current time is read once for the whole loop; the comparisons use the Date
            // instants, so the zone does not change their outcome.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"));

            for (int i = 0; i < items.size(); i++) {
                Calendar itemcalStart = Calendar.getInstance();
                Calendar itemcalEnd = Calendar.getInstance();
                itemcalStart.setTime(items.get(i).getStartDate());

                // A session without an end date is treated as ending at 23:59 on its start day, in
                // the device's default time zone.
                if (items.get(i).getEndDate() != null) {
                    itemcalEnd.setTime(items.get(i).getEndDate());
                } else {
                    itemcalEnd.setTime(items.get(i).getStartDate());
                    itemcalEnd.set(Calendar.HOUR_OF_DAY, 23);
                    itemcalEnd.set(Calendar.MINUTE, 59);
                }

                // A session is "now" if start <= now < end, "ended" if now >= end, and otherwise
                // "soon". For example, with 10:00 to 11:00: 10:30 is now, 11:00 is ended, and
                // 09:00 is soon.
                if (!itemcalStart.getTime().after(cal.getTime()) && cal.getTime().before(
                        itemcalEnd.getTime())) {
                    now.add(items.get(i));
                } else if (!cal.getTime().before(itemcalEnd.getTime())) {
                    ended.add(items.get(i));
                } else {
                    future.add(items.get(i));
                }
            }

            // A size above 1 means the group holds a session besides its header, so empty groups
            // show no header.
            if (now.size() > 1)
                this.items.addAll(now);
            if (ended.size() > 1)
                this.items.addAll(ended);
            if (future.size() > 1)
                this.items.addAll(future);

        }

        // A selection past the end of the new list starts again at 0. A zero selection is moved
        // past the leading headers onto the first row after them. For example, [header, s1, ...]
        // gives 1. A non-zero value within the list from an earlier call is kept as is.
        if (selected >= this.items.size())
            selected = 0;
        if (selected == 0) {

            for (Session s : this.items) {
                if (s.isCategory())
                    selected++;
                else
                    break;
            }
        }

        notifyDataSetChanged();

        // True when the list holds any row, including a lone id-0 session.
        return this.items.size() > 0;
    }

}
