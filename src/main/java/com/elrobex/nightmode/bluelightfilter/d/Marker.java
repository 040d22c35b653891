/*
 * Empty marker type with no fields or methods.
 */
package com.elrobex.nightmode.bluelightfilter.d;

public class Marker {
}
