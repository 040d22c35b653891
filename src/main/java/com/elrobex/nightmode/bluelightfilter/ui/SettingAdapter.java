/*
 * Binds a list of SettingItem rows to list views, choosing how each row looks from the item's type
 * number. Type 5 rows show only a subtitle and cannot be clicked. Type 0 rows show a title with no
 * switch area. Type 2 rows also show a SwitchCompat set from the item's checked state. Every row
 * then shows its detail text and icon only when they are set. Row views are recycled through a
 * ViewHolder kept in each view's tag, so each pass must set every visibility it relies on.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.model.SettingItem;
import com.elrobex.nightmode.bluelightfilter.utils.LanguageUtils;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference, so the caller can change it and then call
     * notifyDataSetChanged to redraw.
     */
    private ArrayList<SettingItem> items;
    private Context context;
    
	public SettingAdapter(Context context , ArrayList<SettingItem> items){
		this.context=context;
		this.items=items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int index) {
		// Type 5 rows are subtitle rows, and returning false keeps the list from delivering clicks
		// for them.
		if(items.get(index).getType()==5)
			return false;
		else
			return true;
	}

	@SuppressLint("NewApi")
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The layout direction is chosen only when a row is first inflated; a recycled view
			// keeps whichever layout it was built with.
			if (!LanguageUtils.isRtlLanguage(context)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_list_item_subtitle, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.ldrtl_setting_list_item_subtitle, null);
            }

			holder = new ViewHolder();
			holder.subTitle=(TextView) convertView.findViewById(R.id.sub_title);
			holder.itemLayout=(RelativeLayout) convertView.findViewById(R.id.item_layout);
			holder.titleText = (TextView) convertView.findViewById(R.id.item);
			
			holder.buttonLayout=(RelativeLayout) convertView.findViewById(R.id.item_button_layout);
			holder.radio = (SwitchCompat) convertView.findViewById(R.id.item_radio);
			
			holder.detail = (TextView) convertView.findViewById(R.id.item_detail);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SettingItem item=items.get(position);
		
		if(item.getType()==5){
			holder.subTitle.setVisibility(View.VISIBLE);
			holder.itemLayout.setVisibility(View.GONE);
			
			holder.subTitle.setText(item.getTitle());
		}
		else{
			holder.subTitle.setVisibility(View.GONE);
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.titleText.setText(item.getTitle());
			switch(item.getType()){
			case 0:
				holder.buttonLayout.setVisibility(View.GONE);
				break;
			case 2:
				// Radio Buttons
				holder.buttonLayout.setVisibility(View.VISIBLE);
				holder.radio.setVisibility(View.VISIBLE);
				
				Log.v("RADIOBUGTONS", "position = "+position+", isChecked = "+item.isChecked());
				
				// Detach the switch while its checked state is set, then attach it again
				ViewGroup buttonLayout=holder.buttonLayout;
				buttonLayout.removeView(holder.radio);
				holder.radio.setChecked(item.isChecked());
				// addView without an index puts the switch back as the last child of the button
				// layout.
				buttonLayout.addView(holder.radio);
				
				
				holder.detail.setVisibility(View.GONE);
				
				break;
			}
		}
		
		// Runs for every type after the switch block, so it decides the detail's visibility and
		// overrides the hide done for type 2 rows. For example, a type 0 row whose detail is a
		// language name shows that text.
		if(!item.getDetail().equals("")){
			holder.detail.setVisibility(View.VISIBLE);
			holder.detail.setText(item.getDetail());
		}
		else{
			holder.detail.setVisibility(View.GONE);
		}
		
		// A resource id of 0 means no icon, so the icon view is hidden rather than left showing a
		// recycled row's image.
		if(item.getIconRes()!=0){
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(item.getIconRes());
		}
		else{
			holder.icon.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	class ViewHolder {
		private TextView subTitle;
		private RelativeLayout itemLayout;
		private TextView titleText;
		private RelativeLayout buttonLayout;
		private SwitchCompat radio;
		private TextView detail;
		private ImageView icon;
	}

}
