/*
 * Builds a one-button alert from a custom layout whose title shows the permission tip rendered as
 * HTML. The dialog is built once in the constructor and kept, so show can be called again without
 * rebuilding it.
 */
package com.elrobex.nightmode.bluelightfilter.myview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.R;

public class GrantPermissionDialog {

    private AlertDialog dialog;

    public GrantPermissionDialog(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_grant_permission, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        // Html.fromHtml lets markup inside the string resource show as styled text rather than
        // literal tags.
        tvTitle.setText(Html.fromHtml(context.getString(R.string.tip_grant_permission)));
        ThemedAlertDialog.ThemedDialogBuilder builder = new ThemedAlertDialog.ThemedDialogBuilder(context);
        builder.setView(dialogView);
        // The listener does nothing; pressing OK only closes the dialog, which AlertDialog buttons
        // do by default.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog = builder.create();
    }

    public void show() {
        // Skips a second show while the dialog is visible; any exception from show is printed and
        // swallowed.
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
