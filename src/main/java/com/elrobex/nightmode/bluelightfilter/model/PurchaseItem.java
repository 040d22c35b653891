/*
 * Purchase row for the remove-ads list. The constructor fixes the image and background resources,
 * price, product id and title, and the getters only read them back. The view type is always 1.
 */
package com.elrobex.nightmode.bluelightfilter.model;

/**
 * A purchase option. Nothing in the app gives one a discount, an original price or a selection.
 */
public class PurchaseItem extends ListItem {
    private int imageRes;
    private String price;
    private String productId;
    private String title;
    private int backgroundRes;

    public PurchaseItem(int imageRes, String price, String productId, String title, int backgroundRes) {
        this.imageRes = imageRes;
        this.price = price;
        this.productId = productId;
        this.title = title;
        this.backgroundRes = backgroundRes;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    /**
     * Constant 0, so any discount display gets nothing to show.
     */
    public int getDiscount() {
        return 0;
    }

    /**
     * Always null, so a caller that shows an original price must handle null.
     */
    public String getOriginalPrice() {
        return null;
    }

    public boolean isSelected() {
        return false;
    }
}
