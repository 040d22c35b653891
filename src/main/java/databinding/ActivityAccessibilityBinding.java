/*
 * Holds the views of the accessibility screen. The constructor receives every view of the layout
 * but keeps only the root, the two buttons, the title and two text views, some of them under
 * fields named differently from their ids.
 */
package databinding;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of layout activity_accessibility. */
public final class ActivityAccessibilityBinding {
    public final ConstraintLayout root;
    public final Button btnAllow;
    public final Button btnCancel;
    public final TextView tvTitle;
    /** tv_usage: the steps to turn the service on. */
    public final TextView tvGuide;
    /** tv_bottom_content: what the permission is for. */
    public final TextView tvDescription;

    /**
     * The arguments must come in this order. appIcon, title1, title2, toolbar, tvBottomTitle and
     * tvContentTitle are accepted but never stored.
     */
    public ActivityAccessibilityBinding(ConstraintLayout root, ImageView appIcon, Button btnAllow,
            Button btnCancel, TextView title1, TextView title2, Toolbar toolbar,
            TextView tvBottomContent, TextView tvBottomTitle, TextView tvContentTitle,
            TextView tvTitle, TextView tvUsage) {
        this.root = root;
        this.btnAllow = btnAllow;
        this.btnCancel = btnCancel;
        this.tvTitle = tvTitle;
        this.tvGuide = tvUsage;
        this.tvDescription = tvBottomContent;
    }
}
