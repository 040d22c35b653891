/*
 * Holds a header row view with no fields; the adapter does no binding for it.
 */
package com.elrobex.nightmode.bluelightfilter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RemoveAdsHeaderViewHolder extends RecyclerView.ViewHolder {

    public RemoveAdsHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
