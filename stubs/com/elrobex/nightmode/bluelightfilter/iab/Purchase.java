// Stand-in for the Google Play billing helper's Purchase: a completed purchase of one SKU.
package com.elrobex.nightmode.bluelightfilter.iab;

public class Purchase {
    private final String itemType;
    private final String sku;

    public Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }
}
