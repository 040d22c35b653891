/*
 * Builds and keeps a one-button alert whose title is an HTML string resource. Pressing OK sets the
 * show_alert_permission preference to false and then opens the permission settings through
 * PermissionUtils. show displays the kept dialog only when it is not already on screen, and
 * swallows any exception it throws.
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
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.utils.PermissionUtils;

public class MiuiPermissionDialog {

    private AlertDialog dialog;

    /**
     * context is final because the OK listener captures it and uses it after the constructor has
     * returned.
     */
    public MiuiPermissionDialog(final Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_miui_permission, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(Html.fromHtml(context.getString(R.string.miui_permission_title)));
        ThemedAlertDialog.ThemedDialogBuilder builder = new ThemedAlertDialog.ThemedDialogBuilder(context);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The flag is written first, so it is stored whatever openPermissionSetting then
                // does.
                Prefs.putBoolean(context, "show_alert_permission", false);
                PermissionUtils.openPermissionSetting(context);
            }
        });
        dialog = builder.create();
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
