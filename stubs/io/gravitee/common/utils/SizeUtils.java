// Small working replacement for the common library's SizeUtils, written from its one caller.
package io.gravitee.common.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SizeUtils {

    private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*(B|KB|MB|GB)?");

    private SizeUtils() {
    }

    /**
     * Gives the bytes of a whole number with an optional unit B, KB, MB or GB in any case
     * (1 KB = 1024 bytes), such as "256KB"; text that is no size gives -1.
     */
    public static long toBytes(String size) {
        Matcher matcher = SIZE.matcher(size.trim().toUpperCase(Locale.ROOT));
        if (!matcher.matches()) {
            return -1;
        }
        String unit = matcher.group(2) == null ? "B" : matcher.group(2);
        int shift = switch (unit) {
            case "KB" -> 10;
            case "MB" -> 20;
            case "GB" -> 30;
            default -> 0;
        };
        return Long.parseLong(matcher.group(1)) << shift;
    }
}
