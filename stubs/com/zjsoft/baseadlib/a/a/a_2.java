// Stand-in for com.zjsoft.baseadlib.a.a.a_2 (zjsoft ad library): the ad manager type. Nothing creates one here.
package com.zjsoft.baseadlib.a.a;

import android.app.Activity;

public abstract class a_2 {
    /** Resumes the ad (the page resumed). */
    public abstract void a();

    /** Pauses the ad (the page paused). */
    public abstract void b();

    /** Destroys the ad of the finishing page. */
    public abstract void a(Activity activity);
}
