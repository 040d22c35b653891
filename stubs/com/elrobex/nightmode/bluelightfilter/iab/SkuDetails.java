// Stand-in for the Google Play billing helper's SkuDetails: a product's store listing, parsed from its JSON.
package com.elrobex.nightmode.bluelightfilter.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String json;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing productId throws here; the helper's SkuDetails reads it with optString.
        this.sku = o.getString("productId");
        this.price = o.optString("price");
        this.json = json;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
