// Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk (Fabric native crash kit); only passed to Fabric.with.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
