/*
 * Two routes to user feedback: openFeedback hands off to FeedbackDialog, and send builds a mail
 * intent with the app name as subject and the given text as body.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elrobex.nightmode.bluelightfilter.R;

public class FeedbackHelper {

    public static void openFeedback(Context context) {
        FeedbackDialog.showFeedbackDialog(context);
    }

    /**
     * Opens a mail to the support address with the text, in Gmail when it is installed.
     */
    public static void send(Context context, String text) {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Pinning the package skips the chooser; without the Gmail app, any mail app may answer.
        if (PackageChecker.getInstance().hasGmailInstalled(context)) {
            intent.setPackage("com.google.android.gm");
        }
        // Required when context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed start, such as when no mail app is installed, is only printed; the caller gets
        // no signal.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
