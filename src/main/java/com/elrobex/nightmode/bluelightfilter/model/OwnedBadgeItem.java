/*
 * Holds no data; it only reports view type 0.
 */
package com.elrobex.nightmode.bluelightfilter.model;

/**
 * The header row of the remove-ads list.
 */
public class OwnedBadgeItem extends ListItem {

    @Override
    public int getViewType() {
        return 0;
    }
}
