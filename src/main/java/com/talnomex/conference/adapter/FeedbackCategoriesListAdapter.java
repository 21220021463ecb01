/*
 * Lists colour-coded categories with their name and date range, optionally highlighting one by id
 * on large layouts. setItems replaces the rows and checkAndSetId records the highlighted id. Both
 * trigger a redraw through notifyDataSetChanged.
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

public class FeedbackCategoriesListAdapter extends BaseAdapter {
    List<ColorCategory> items = new ArrayList<ColorCategory>();
    public boolean xlarge = false;
    int selected = 0;
    int selectedId = -1;
    LayoutInflater mInflater;
    Context context;
    
    public FeedbackCategoriesListAdapter(Context ctx) {
    	super();
        mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
        selected = 0;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }
    public void checkAndSetId(int id) {
    	Log.d("checkandsetid", id+"");
    	selectedId = id;
    	notifyDataSetChanged();
    }
    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
    	ColorCategory item = items.get(pos);
    	
    	// Each call inflates a fresh row tagged false, so the tag check below always takes the
    	// setItem branch and binds the same item a second time; convertView is never reused.
    	convertView = inflateAndSetItem(convertView, item);
    	if (convertView.getTag() != null) {
    		if ((boolean) convertView.getTag()) {
    			convertView = inflateAndSetItem(convertView, item);
    		} else {
    			setItem(convertView, item);
    		}
        }
    	
    	// Highlighting applies only on xlarge layouts; at its initial -1, selectedId matches no
    	// row unless a category has id -1.
    	if (item.getId() == selectedId && xlarge == true) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
    	} else {
    		convertView.setBackgroundResource(R.drawable.selector_background);
    	}
    	return convertView;
    }
    
    private View inflateAndSetItem(View convertView, ColorCategory item) {
    	convertView = mInflater.inflate(R.layout.element_category_row, null);
    	convertView.setTag(false);
		setItem(convertView, item);
		return convertView;
    }
    


    private void setItem(View convertView, ColorCategory item) {
		TextView title = (TextView) convertView.findViewById(R.id.element_category_row_title);
	    TextView date = (TextView) convertView.findViewById(R.id.element_category_row_date);
	    ImageView colorCategoryView = (ImageView) convertView.findViewById(R.id.element_category_row_color);
	    
	    // The swatch takes the category colour as its background; the name is parsed as HTML.
	    colorCategoryView.setBackgroundColor(item.getColor());
	    title.setText(Html.fromHtml(item.getName()));

	    
	    // Set date
	    
	    date.setText(item.getDateFrom() + " - " + item.getDateTo());
	}
    
	public void setItems(List<ColorCategory> items) {
		this.items.clear();
		this.items.addAll(items);
		
		notifyDataSetChanged();
	}

}
