/*
 * A static helper that installs a screen's toolbar as its support action bar.
 */
package setup;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elrobex.nightmode.bluelightfilter.R;

public final class ActivitySetup {
    private ActivitySetup() {}

    /** Uses the screen's toolbar as its action bar. */
    public static void prepare(AppCompatActivity activity) {
        // Call it after setContentView. A layout without R.id.toolbar gives null here, and the
        // screen is then left without an action bar.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
    }
}
