// Stand-in for com.zjsoft.baseadlib.a_2 (zjsoft ad library): the privacy-policy page, here a plain dialog
// with the given title and contact address, its button in the given colour.
package com.zjsoft.baseadlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class a_2 {
    public static void a(Context context, String title, int color, String email) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(email)
                .setPositiveButton(android.R.string.ok, null).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
    }
}
