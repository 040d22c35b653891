/*
 * Checks whether a device brand string matches one of the listed brand names, ignoring case.
 */
package com.elrobex.nightmode.bluelightfilter.vendor;

import java.util.Locale;

public class VendorChecker {
    public static final String[] brands = new String[] {
        "MEIZU",
        "XIAOMI",
    };

    public static boolean isListedBrand(String brand) {
        boolean isMatched = false;
        for (String item : brands){
            // Upper-casing uses English rules, so the match does not depend on the device locale.
            // brand must not be null.
            if(brand.toUpperCase(Locale.ENGLISH).equals(item)){
                isMatched = true;
                break;
            }
        }
        return isMatched;
    }
}
