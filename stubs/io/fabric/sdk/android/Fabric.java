// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): starting the kits is logged with android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Only logs each kit; Fabric.with initialises the kits and returns Fabric.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
