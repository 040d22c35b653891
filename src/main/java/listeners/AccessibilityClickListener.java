/*
 * One listener class serves both buttons of the accessibility screen and chooses its behaviour by
 * the action code it was given when constructed.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/** The accessibility screen's buttons: 0 = allow (opens the accessibility settings), 1 = cancel. */
public final class AccessibilityClickListener implements View.OnClickListener {
    private final Activity activity;
    private final int action;

    public AccessibilityClickListener(Activity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // Any action other than 0 finishes the activity, not only 1.
        if (action == 0) {
            // Opens the system accessibility settings on top and leaves this activity running.
            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } else {
            activity.finish();
        }
    }
}
