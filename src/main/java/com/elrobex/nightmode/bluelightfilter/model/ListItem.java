/*
 * Base for the rows of the remove-ads list; each subclass reports one fixed view type so rows can
 * be told apart.
 */
package com.elrobex.nightmode.bluelightfilter.model;

/**
 * A row of the remove-ads list: view type 0 is the header, 1 a purchase option.
 */
public abstract class ListItem {

    public abstract int getViewType();
}
