/*
 * Supplies an AlertDialog builder that always applies the app's v7_alert_dialog_theme style; the
 * two permission dialogs build their alerts with it.
 */
package com.elrobex.nightmode.bluelightfilter.myview;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.elrobex.nightmode.bluelightfilter.R;

public class ThemedAlertDialog extends AlertDialog {

    /**
     * Protected, so outside code gets its dialogs from ThemedDialogBuilder rather than from this
     * constructor.
     */
    protected ThemedAlertDialog() {
        super(null);
    }


    public static class ThemedDialogBuilder extends Builder {

        public ThemedDialogBuilder(Context context) {
            super(context, R.style.v7_alert_dialog_theme);
        }

    }
}
