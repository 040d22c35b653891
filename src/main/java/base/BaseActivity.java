/*
 * Template for activities that fixes their startup order: after the platform's own onCreate, it
 * calls the three abstract hooks one after another, so a subclass's view setup always runs before
 * its guide text is set.
 */
package base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens from the other version: onCreate builds the binding (getLayoutResId),
 * then sets up the views, then the guide text.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutResId();
        setupViews();
        setupGuideText();
    }

    public abstract int getLayoutResId();

    public abstract void setupViews();

    public abstract void setupGuideText();
}
