// Stand-in for com.zjsoft.baseadlib.AdLibConfig (zjsoft ad library): whether the app is debuggable.
package com.zjsoft.baseadlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AdLibConfig {
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
