/*
 * RecyclerView adapter for a purchase list. Each ListItem reports its own view type: type 0
 * inflates a header row, and any other type inflates a purchase row. A purchase row is bound from
 * a PurchaseItem. It shows a discount badge when the discount is positive and a struck-through
 * original price when one is given. It also shows the price, title, medal image and color strip.
 * The product id, selection flag and click listener are handed to the holder, which reports clicks
 * itself.
 */
package com.elrobex.nightmode.bluelightfilter.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.model.ListItem;
import com.elrobex.nightmode.bluelightfilter.model.PurchaseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RemoveAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so one span instance serves every adapter and every bound row.
     */
    private static final StrikethroughSpan strikeSpan = new StrikethroughSpan();
    private ArrayList<ListItem> items;
    private Activity activity;
    private RemoveAdsViewHolder.ItemClickListener listener;
    /**
     * True only when the device language is "en". It stays false if reading the locale throws, and
     * then titles are shown as plain text.
     */
    private boolean isEnglish;

    public RemoveAdsAdapter(Activity activity, ArrayList<ListItem> items, RemoveAdsViewHolder.ItemClickListener listener) {
        this.activity = activity;
        // The items go into a new list, so later adds or removes on the caller's list do not reach
        // the adapter.
        this.items = new ArrayList<>(items);
        Collections.copy(this.items, items);
        this.listener = listener;
        try {
            String languageCode = this.activity.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            isEnglish = TextUtils.equals("en", languageCode);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type 0 is the header; any other value from getItemViewType gets the purchase row
        // layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.remove_ads_item_header, parent, false);
            holder = new RemoveAdsHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.remove_ads_item, parent, false);
            holder = new RemoveAdsViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows need no binding.
        if (holder instanceof RemoveAdsHeaderViewHolder) {
            //header
        }  else  if (holder instanceof RemoveAdsViewHolder){
            RemoveAdsViewHolder viewHolder = (RemoveAdsViewHolder) holder;
            // The cast needs every non-header item to be a PurchaseItem; any other ListItem type
            // here throws ClassCastException.
            PurchaseItem item = (PurchaseItem) getItem(position);
            if (item.getDiscount() > 0) {
                // A discount of 30 is shown as "30%", a newline, then "OFF". Locale.ENGLISH keeps
                // the digit format the same whatever the device locale.
                viewHolder.salesOffView.setText(String.format(Locale.ENGLISH, "%d%%\nOFF", item.getDiscount()));
                viewHolder.salesOffView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.salesOffView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(item.getOriginalPrice())) {
                // BufferType.SPANNABLE makes getText return a Spannable, which the cast below
                // needs. The strike spans the whole original price string.
                viewHolder.originalPriceView.setText(item.getOriginalPrice(), TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) viewHolder.originalPriceView.getText();
                spannable.setSpan(strikeSpan, 0, item.getOriginalPrice().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.originalPriceView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.originalPriceView.setVisibility(View.GONE);
            }
            viewHolder.priceView.setText(item.getPrice());
            if(isEnglish){
                // Titles are parsed as HTML only for English; other languages show the title
                // string unchanged.
                viewHolder.titleView.setText(Html.fromHtml(item.getTitle()));
            }else{
                viewHolder.titleView.setText(item.getTitle());
            }
            viewHolder.medalImage.setImageResource(item.getImageRes());
            viewHolder.colorStrip.setBackgroundResource(item.getBackgroundRes());
            // These holder fields are read when the row is clicked. They are set again on every
            // bind because holders are reused across positions.
            viewHolder.productId = item.getProductId();
            viewHolder.isSelected = item.isSelected();
            viewHolder.listener = listener;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own view type decides which layout onCreateViewHolder inflates.
        return items.get(position).getViewType();
    }

}
