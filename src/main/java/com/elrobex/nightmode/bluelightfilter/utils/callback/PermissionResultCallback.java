/*
 * Abstract callback; subclasses receive the request code, permissions and grant results of a
 * permission request.
 */
package com.elrobex.nightmode.bluelightfilter.utils.callback;

public abstract class PermissionResultCallback {

  protected abstract void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults);
}
