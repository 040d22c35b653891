/*
 * View holder for one purchase row. It looks up the row's subviews once, when it is built. A click
 * anywhere on the row goes to its listener with the product id and selection flag from the
 * adapter's last bind.
 */
package com.elrobex.nightmode.bluelightfilter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.R;

public class RemoveAdsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public boolean isSelected;
    public final ImageView medalImage;
    public final TextView titleView;
    public final TextView priceView;
    public final TextView originalPriceView;
    public final TextView salesOffView;
    public final View colorStrip;
    public String productId;
    public ItemClickListener listener;

    public RemoveAdsViewHolder(View itemView) {
        super(itemView);
        // The whole row takes the click, not a single child view.
        itemView.setOnClickListener(this);
        medalImage = itemView.findViewById(R.id.image_medal);
        titleView = itemView.findViewById(R.id.title);
        priceView = itemView.findViewById(R.id.price);
        originalPriceView = itemView.findViewById(R.id.text_original_price);
        salesOffView = itemView.findViewById(R.id.text_sales_off);
        colorStrip = itemView.findViewById(R.id.view_color_strip);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the adapter sets a listener during binding.
        if (listener != null) {
            listener.onItemClick(isSelected, productId);
        }
    }

    public interface ItemClickListener {
        void onItemClick(boolean isSelected, String productId);
    }
}
