/*
 * Shows a themed feedback dialog, inflated from a layout with a text box, a send button and a
 * cancel button, and logs each step through Analytics.logEvent. Send passes the typed text to
 * FeedbackHelper.send, adds 10 to a RateCounter, then dismisses the dialog; cancel only dismisses
 * it. Any exception while building or showing the dialog is printed and swallowed, so the caller
 * gets neither a dialog nor an error.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.myview.ThemedAlertDialog.ThemedDialogBuilder;

public class FeedbackDialog {
    public static void showFeedbackDialog(final Context context) {
        try {
            Analytics.logEvent(context, "AppRate", "Show", "");
            // The dialog is created before the listeners are set so that both click handlers can
            // capture it as a final local and dismiss it.
            final AlertDialog alertDialog = new ThemedDialogBuilder(context).create();
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null);
            final EditText editText = (EditText) view.findViewById(R.id.edit_text);
            TextView rateBtn = (TextView) view.findViewById(R.id.rate_3_send);
            TextView cancelBtn = (TextView) view.findViewById(R.id.rate_3_cancle);
            rateBtn.setText(context.getString(R.string.send_review).toUpperCase());
            cancelBtn.setText(context.getString(R.string.cancel).toUpperCase());
            rateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read when send is clicked, so it holds whatever was typed by
                    // then; an empty box is still sent.
                    FeedbackHelper.send(context, editText.getText().toString());
                    new RateCounter(context).add(10);
                    alertDialog.dismiss();
                    Analytics.logEvent(context, "反馈对话框", "FeedBack-send", "");
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    Analytics.logEvent(context, "反馈对话框", "FeedBack-cancle", "");
                }
            });
            // The view is attached only after both buttons are wired, just before the dialog is
            // shown.
            alertDialog.setView(view);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
