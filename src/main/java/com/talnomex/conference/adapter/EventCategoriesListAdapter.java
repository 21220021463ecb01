/*
 * Binds ColorCategory values to category rows showing color, HTML-rendered name and date range,
 * and highlights one of them. The row whose category id equals selectedId gets a light grey
 * background when xlarge is true; every other row gets selector_background. checkAndSetId logs the
 * id, stores it and triggers a refresh. Each getView call inflates a new row before filling it.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnomex.conference.model.ColorCategory;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class EventCategoriesListAdapter extends BaseAdapter {
	List<ColorCategory> items = new ArrayList<ColorCategory>();
	public boolean xlarge = false;
	int selected = 0;
    /**
     * Starts at -1, so no row is highlighted until checkAndSetId runs, unless a category itself
     * has id -1.
     */
    int selectedId = -1;
    Context context;
    LayoutInflater mInflater;
    public EventCategoriesListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        selected = 0;
    }
    
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Highlight follows the category id, not the position, so it stays on the same category after
	 * setItems reorders the list.
	 */
	public void checkAndSetId(int id) {
		Log.d("checkandsetid", "" + id);
        this.selectedId = id;
        notifyDataSetChanged();
    }
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView,  ViewGroup parent) {
		final ColorCategory item = items.get(pos);
		// A new row tagged false comes back for every position, so the branch below runs setItem
		// and writes the same values again.
		View result = inflateAndSetItem( convertView, item );
		// tag = true means the view has to be inflated again, false means it only needs new values
		if (result.getTag() != null) {
			boolean needUpdate = ((Boolean) result.getTag()).booleanValue();
			result = needUpdate ? inflateAndSetItem(result, item) : setItem( result, item );
		}
		// Both conditions must hold: a matching id on a non-xlarge layout still gets the plain
		// selector background.
		if (item.getId() == selectedId && xlarge) {
            result.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
        } else {
                result.setBackgroundResource(R.drawable.selector_background);
        }
		
		return result;
	}
	
	private View inflateAndSetItem(View convertView, ColorCategory item) {
		
		View result = mInflater.inflate(R.layout.element_category_row, null);
		// mark view as not needing re-inflation
		result.setTag(Boolean.valueOf(false));
		//set new values to view
		result = setItem(result, item);
		return result;
	}

	private View setItem(View convertView, ColorCategory item) {
        TextView title = (TextView) convertView.findViewById(R.id.element_category_row_title);
        TextView date = (TextView) convertView.findViewById(R.id.element_category_row_date);
        ImageView colorCategoryView = (ImageView) convertView.findViewById(R.id.element_category_row_color);
        colorCategoryView.setBackgroundColor(item.getColor());
        title.setText(Html.fromHtml(item.getName()));
        date.setText("" + item.getDateFrom() + " - " +  item.getDateTo());
		return convertView;
	}

	/**
	 * Copies the entries without resetting selectedId, so a category with the same id stays
	 * highlighted after the list is replaced.
	 */
	public void setItems(List<ColorCategory> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}


}
