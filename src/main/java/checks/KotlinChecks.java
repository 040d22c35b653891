/*
 * Static guards that turn a missing value into an immediate exception with a readable message: an
 * IllegalStateException naming a property that was never set, or a NullPointerException naming the
 * expression that was null.
 */
package checks;

/** The null and lateinit checks the Kotlin compiler put into the other version's code. */
public final class KotlinChecks {
    private KotlinChecks() {}

    public static void throwUninitialized(String propertyName) {
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }

    public static void checkNotNullValue(Object value, String expression) {
        // Only a null reference fails; any other value passes without further checks.
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /** The code's hidden strings stay hidden: nothing is decoded, the text stays blank. */
    public static String resolveString(String encoded, String key) {
        return "";
    }
}
