// Stand-in for the Google Play billing helper's Purchase: a completed purchase. No caller reads it.
package com.elrobex.nightmode.bluelightfilter.iab;

/**
 * Has no fields, unlike the helper's Purchase.
 */
public class Purchase {
}
