/*
 * Abstract callback whose subclasses receive a single string result through onResult.
 */
package com.elrobex.nightmode.bluelightfilter.utils.callback;

public abstract class StringCallback {

  protected abstract void onResult(String str);
}
