/*
 * Shows private conversations, each row holding the other participant's avatar, name, time since
 * the message and the HTML-rendered message. When the host is MainActivity with a details pane
 * (contentDetails not null), a row tap or setItems opens a PrivateConversationFragment for that
 * participant in content_main_details. Without the pane, a tap starts PrivateConversationActivity
 * with the participant's data as extras. Highlighting depends on two fields: a non-negative
 * selectedId marks the row whose participant has that id; otherwise selected marks a position, and
 * -2 turns the highlight off. No highlight is drawn unless xlarge is true.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Conversation;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConversationsListAdapter extends BaseAdapter {
	List<Conversation> items = new ArrayList<Conversation>();
	/**
	 * Position of the highlighted row, used only while selectedId is negative and not -2.
	 */
	int selected = 0;
	/**
	 * -1 means highlight by position, -2 means no highlight, any value of 0 or more is a
	 * participant id to highlight.
	 */
	int selectedId = -1;
	public boolean xlarge = false;
	Context context;
	LayoutInflater mInflater;
	public PrivateConversationFragment fragment;
	private Resources res;
	private Bitmap placeholder;

	public ConversationsListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		selected = 0;
		res = context.getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory
				.decodeResource(res, R.drawable.user_picture_placeholder));
	}

	/**
	 * Switches the highlight to the row whose participant has this id; passing -2 clears it and -1
	 * returns to position-based highlighting.
	 */
	public void checkAndSetId(int id) {
		this.selectedId = id;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final Conversation item = items.get(pos);
		// A recycled row is reused; only a null convertView causes inflation. Recycled rows carry
		// the Boolean false tag set in inflateAndSetItem, so the check below rebinds them through
		// setItem.
		View result = convertView;
		if (result == null) {
			result = inflateAndSetItem(convertView, item);
		}
		// tag = true means the view has to be inflated again, false means it
		// only needs new values
		if (result.getTag() != null) {
			boolean needUpdate = ((Boolean) result.getTag()).booleanValue();
			result = needUpdate ? inflateAndSetItem(result, item) : setItem(
					result, item);
		}
		// A new listener is attached on every bind so it captures this binding's pos and item
		// rather than those of an earlier position.
		result.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					final MainActivity main = (MainActivity) context;
					// Details pane present
					if (main.contentDetails != null) {
						// Resetting selectedId to -1 hands highlighting back to the position just
						// tapped.
						selectedId = -1;
						selected = pos;
						notifyDataSetChanged();
						fragment = new PrivateConversationFragment(item
								.getWith().getFirstName()
								+ " " + item.getWith().getLastName(), item
								.getWith().getId(), true, item.getWith()
								.getImageTimestamp(), -1, item.getWith()
								.isPrivateMsgPublic());
						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();
						main.setMessageUserName(item.getWith().getFirstName()
								+ " " + item.getWith().getLastName());
					} else {
						final Intent i = new Intent(context,
								PrivateConversationActivity.class);
						i.putExtra("id", item.getWith().getId());
						i.putExtra(
								"name",
								item.getWith().getFirstName() + " "
										+ item.getWith().getLastName());
						i.putExtra("from_list", true);
						i.putExtra("enabled", item.getWith().isPrivateMsgPublic());
						i.putExtra("image_timestamp", item.getWith()
								.getImageTimestamp());
						context.startActivity(i);
					}

				}
			}
		});

		// Example: selectedId -1, selected 3 and xlarge true paints row 3 light grey and the
		// others with the selector; with selectedId 42 the grey row is the one whose participant
		// id is 42.
		if (selectedId < 0) {
			if (selectedId == -2) {
				result.setBackgroundResource(R.drawable.selector_background);
			} else {
				if (selected == pos && xlarge) {
					result.setBackgroundColor(context.getResources().getColor(
							R.color.light_grey_selector));
				} else {
					result.setBackgroundResource(R.drawable.selector_background);
				}
			}
		} else {
			if (selectedId == item.getWith().getId() && xlarge) {
				result.setBackgroundColor(context.getResources().getColor(
						R.color.light_grey_selector));
			} else {
				result.setBackgroundResource(R.drawable.selector_background);
			}
		}

		return result;
	}

	private View inflateAndSetItem(View convertView, Conversation item) {
		View result = mInflater.inflate(R.layout.element_private_conversation_row, null);
		// mark view as not needing re-inflation
		result.setTag(Boolean.valueOf(false));
		// set new values to view
		result = setItem(result, item);

		return result;
	}

	private View setItem(View convertView, Conversation item) {
		ImageView avatar = (ImageView) convertView.findViewById(R.id.element_private_conversation_avatar);
		TextView name = (TextView) convertView.findViewById(R.id.element_private_conversation_name);
		TextView time = (TextView) convertView.findViewById(R.id.element_private_conversation_time);
		TextView message = (TextView) convertView.findViewById(R.id.element_private_conversation_message);

		// Converts 50dp to pixels for the current density: at density 2.0 px is 100 and the URL
		// ends in "100x100.jpg" after STATIC_USER, the user id and a slash.
		final int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
		String imgurl = Customization.STATIC_USER + item.getWith().getId() + "/"
					+ px + "x" + px + ".jpg";
		ImageManager.getInstance().getImage(avatar, imgurl,
					item.getWith().getImageTimestamp(), placeholder, true);

		name.setText(item.getWith().getFirstName() + " "
				+ item.getWith().getLastName());

		Calendar cal = Calendar.getInstance();
		// Elapsed milliseconds between now and the message time, divided by 1000 and cast to int:
		// 90,000 ms gives 90 seconds.
		int seconds = (int) ((cal.getTime().getTime() - item.getWhen().getTime()) / 1000);
		time.setText(Calculation.changeSecondsToDate(seconds, context));

		message.setText(Html.fromHtml(item.getMessage()));
		return convertView;
	}

	/**
	 * Replaces the list and resets the highlight to the first position. With a details pane, it
	 * opens the first conversation there, or a NextFragment when the list is empty.
	 */
	public void setItems(List<Conversation> items) {
		this.items.clear();
		this.items.addAll(items);
		selected = 0;
		selectedId = -1;
		if (context instanceof MainActivity) {
			final MainActivity main = (MainActivity) context;
			if (this.items.size() > 0) {
				// Details pane present
				if (main.contentDetails != null) {
					fragment = new PrivateConversationFragment(this.items.get(0)
							.getWith().getFirstName()
							+ " " + this.items.get(0).getWith().getLastName(),
							this.items.get(0).getWith().getId(), true, this.items.get(0)
									.getWith().getImageTimestamp(), -1, this.items
									.get(0).getWith().isPrivateMsgPublic());
					main.getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_main_details, fragment)
							.commit();
					main.setMessageUserName(this.items.get(0).getWith()
							.getFirstName()
							+ " " + this.items.get(0).getWith().getLastName());
				}
			} else {
				// Details pane present
				if (main.contentDetails != null) {
					Fragment empty = new NextFragment();
					main.getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_main_details, empty)
							.commit();
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike setItems, keeps the current highlight fields and leaves the details pane alone.
	 */
	public void setItemsNoSelect(List<Conversation> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Appends after the existing rows without changing selection or the details pane.
	 */
	public void addItems(List<Conversation> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}

}
