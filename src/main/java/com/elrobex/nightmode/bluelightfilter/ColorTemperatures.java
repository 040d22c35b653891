/*
 * Holds one public table of integer color temperature values.
 */
package com.elrobex.nightmode.bluelightfilter;

public class ColorTemperatures {

    public static final int[] TEMPERATURES = {
        1800,
        2000,
        2700,
        3400,
        4500,
        3200,
            500,
            3300,
        200
    };
}
