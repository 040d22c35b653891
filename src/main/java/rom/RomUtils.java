/*
 * Holds the ROM alias tables, the version property keys and a cached RomInfo, along with two
 * helpers. matchesRom compares brand and manufacturer against one alias list, and readProperty
 * reads an Android system property by reflection.
 */
package rom;

/**
 * ROM detection for the accessibility screen. The ROM aliases and version property keys are
 * hidden strings in the other version: they stay blank here, so no ROM matches.
 */
public final class RomUtils {
    private RomUtils() {}

    public static final String[] ROM_ALIASES_01 = {""}, ROM_ALIASES_02 = {""}, ROM_ALIASES_03 = {""},
            ROM_ALIASES_04 = {""}, ROM_ALIASES_05 = {""}, ROM_ALIASES_06 = {""}, ROM_ALIASES_07 = {""},
            ROM_ALIASES_08 = {""}, ROM_ALIASES_09 = {""}, ROM_ALIASES_10 = {""}, ROM_ALIASES_11 = {""},
            ROM_ALIASES_12 = {""}, ROM_ALIASES_13 = {""}, ROM_ALIASES_14 = {""}, ROM_ALIASES_15 = {""},
            ROM_ALIASES_16 = {""}, ROM_ALIASES_17 = {""}, ROM_ALIASES_18 = {""}, ROM_ALIASES_19 = {""},
            ROM_ALIASES_20 = {""};
    public static final String VERSION_KEY_01 = "", VERSION_KEY_02 = "", VERSION_KEY_03 = "",
            VERSION_KEY_04 = "", VERSION_KEY_05 = "", VERSION_KEY_06 = "", VERSION_KEY_07 = "",
            VERSION_KEY_08 = "", VERSION_KEY_09 = "";
    /** Brand or manufacturer when Build has none. */
    public static final String DEFAULT_VALUE = "unknown";

    /** Detected once, then cached. */
    public static RomInfo romInfo;

    /**
     * A plain holder; name and version stay null until something assigns them.
     */
    public static final class RomInfo {
        public String name;
        public String version;
    }

    /** Whether brand or manufacturer is one of the aliases. */
    public static boolean matchesRom(String brand, String manufacturer, String[] aliases) {
        // The comparison is exact and case-sensitive. A null brand or manufacturer simply fails to
        // match, but a null alias in the array would throw.
        for (String alias : aliases) {
            if (alias.equals(brand) || alias.equals(manufacturer)) {
                return true;
            }
        }
        return false;
    }

    /** The system property key, or "" when it is unset or cannot be read. */
    public static String readProperty(String key) {
        try {
            // android.os.SystemProperties is not part of the public SDK, so it is reached by
            // reflection and its static get(key, default) is invoked with a null receiver.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) clazz.getMethod("get", String.class, String.class).invoke(null, key, "");
            // A null return is mapped to an empty string, so callers always receive a String.
            return value == null ? "" : value;
        } catch (Throwable e) {
            return "";
        }
    }
}
