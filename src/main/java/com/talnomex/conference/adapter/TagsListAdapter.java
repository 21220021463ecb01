/*
 * Lists Tag objects as rows, each with a checkbox icon on the right that shows whether the tag is
 * checked. The list comes in through the constructor and can be swapped through the synchronized
 * setListAdapter and getListAdapter. getCount and getView read the list through the getter, while
 * getItem reads the field directly. Each getView call inflates a new row and stores a ViewHolder
 * as its tag.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnomex.conference.model.Tag;
import com.talnomex.webrtc2014.R;

import java.util.List;

public class TagsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private BaseAdapter ownAdapter;
	private List<Tag> listAdapter;
	private Resources res;
	private Context context;
	private int listType;

	public TagsListAdapter(Context context, List<Tag> list) {

		mInflater = LayoutInflater.from(context);
		res = context.getResources();
		this.context = context;
		ownAdapter = this;
		listAdapter = list;
		this.listType = listType;

	}

	/**
	 * Null observers are ignored here instead of being passed on to BaseAdapter.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public int getCount() {
		return getListAdapter().size();
	}

	public Tag getItem(int position) {
		return listAdapter.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		ViewHolder holder = null;

		final Tag temp = getListAdapter().get(position);

		if (getListAdapter().size() == 0) {
			ret = new TextView(mInflater.getContext());
		} else {

			// A new row is inflated on every call, even when convertView is supplied.
			ret = mInflater.inflate(R.layout.element_tags, null);

			holder = new ViewHolder();
			holder.tag = (TextView) ret.findViewById(R.id.element_tags_title);
			ret.setTag(holder);
			holder.tag.setText(temp.getTag());
			// The first three arguments of 0 leave the left, top and bottom without a drawable, so
			// the check state shows only on the right.
			if (temp.isChecked()) {
				holder.tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
			} else {
				holder.tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_unchecked, 0);
			}
		}
		return ret;

	}

	static class ViewHolderNew {
		EditText tagEdit;
		Button sendBtn;
	}

	static class ViewHolder {
		TextView tag;
	}

	/**
	 * Both accessors lock on the adapter, so a swap and a read through the getter see a single
	 * reference. Swapping does not notify observers.
	 */
	public synchronized void setListAdapter(List<Tag> listAdapter) {
		this.listAdapter = listAdapter;
	}

	public synchronized List<Tag> getListAdapter() {
		return listAdapter;
	}

}
