/*
 * Binds a list of ColorCategory values to rows built from the category row layout. setItems
 * replaces the backing list and notifies observers. getView then builds each row through
 * inflateAndSetItem, which inflates a new row, tags it with Boolean false and fills it through
 * setItem with the category's color, HTML-rendered name and date range. Row positions also serve
 * as item ids.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class CategoriesListAdapter extends BaseAdapter {
	/**
	 * Owned by the adapter: setItems copies entries into it, so later changes to the caller's list
	 * are not shown until setItems runs again.
	 */
	List<ColorCategory> items = new ArrayList<ColorCategory>();
	public boolean xlarge = false;
    Context context;
    LayoutInflater mInflater;
    public CategoriesListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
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
	public View getView(int pos, View convertView, ViewGroup parent) {
		final ColorCategory item = items.get(pos);
		// inflateAndSetItem returns a newly inflated row tagged false whatever convertView holds,
		// so the check below takes the setItem branch and writes the same values onto that row a
		// second time.
		View result = inflateAndSetItem( convertView, item );
		// tag = true means the view has to be inflated again, false means it only needs new values
		if (result.getTag() != null) {
			boolean needUpdate = ((Boolean) result.getTag()).booleanValue();
			result = needUpdate ? inflateAndSetItem(result, item) : setItem( result, item );
		}
		
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (context instanceof MainActivity) {
					
				} 
			}
		});
		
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
        // Both values go through string concatenation, so each appears in its plain string form on
        // either side of " - ".
        date.setText("" + item.getDateFrom() + " - " +  item.getDateTo());
		return convertView;
	}

	/**
	 * Clearing before adding means the list ends up holding exactly the given entries; a null list
	 * makes addAll throw after the clear.
	 */
	public void setItems(List<ColorCategory> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}


}
