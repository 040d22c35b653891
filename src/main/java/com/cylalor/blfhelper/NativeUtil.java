/*
 * Loads the blfhelper native library when the class is first used and exposes static native
 * lookups for colors, a flag and a format.
 */
package com.cylalor.blfhelper;

public class NativeUtil {
    static {
        System.loadLibrary("blfhelper");
    }

    public static native int[] getColorByCt(int ct);

    public static native int getColor(int index);

    public static native int getFlag();

    public static native int getFormat();

    public static native int[] getSpecilColor(int ct, int index);
}
