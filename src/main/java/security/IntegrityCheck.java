/*
 * A singleton with helpers for a signature check. readSignature reads the package's first signing
 * certificate as text, fail() throws SecurityException, and a shared IntRandom draws numbers from
 * a half-open range.
 */
package security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Random;

/**
 * Signature check of the other version. The expected value is hidden there and stays blank here,
 * so the comparison cannot pass and the screen refuses through fail().
 */
public final class IntegrityCheck {
    public static final IntegrityCheck INSTANCE = new IntegrityCheck();
    public static final IntRandom random = new IntRandom();

    private IntegrityCheck() {}

    /** The app's signing certificate as hex text. */
    public String readSignature(Context context) throws PackageManager.NameNotFoundException {
        // Reads only the first entry of signatures. If the package name cannot be found,
        // NameNotFoundException goes to the caller.
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures[0].toCharsString();
    }

    /** Refuses: the app's signature does not match. */
    public void fail() {
        throw new SecurityException("App signature check failed");
    }

    public static final class IntRandom extends Random {
        /** A number from from (inclusive) to until (exclusive). */
        public int nextInt(int from, int until) {
            // from == until is rejected as well, because the range would then hold no value.
            if (from >= until) {
                throw new IllegalArgumentException("Random range is empty: [" + from + ", " + until + ")");
            }
            // Example: nextInt(3, 7) calls nextInt(4), which gives 0 to 3, and returns 3 to 6.
            return from + nextInt(until - from);
        }
    }
}
