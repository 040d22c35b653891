// Stand-in for the Google Play billing helper's Inventory: the store listings a query returned, by SKU.
package com.elrobex.nightmode.bluelightfilter.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds store listings only; the helper's Inventory also keeps purchases by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }
}
