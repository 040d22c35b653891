/*
 * A shared UTF-8 charset, looked up once when the class loads.
 */
package text;

import java.nio.charset.Charset;

public final class CharsetConstants {
    private CharsetConstants() {}

    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}
