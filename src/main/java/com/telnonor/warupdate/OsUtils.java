/*
 * Classifies the running operating system by lower-casing the os.name system property and testing
 * prefixes, substrings or exact text. The property is read again on each call, so changing it at
 * runtime takes effect.
 */
package com.telnonor.warupdate;

import java.util.Locale;

public class OsUtils {
    private OsUtils() {}

    private static String osName() {
        // A missing property gives an empty string, so every check then returns false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    public static boolean isUnix() {
        String os = osName();
        return os.contains("nix") || os.contains("nux") || os.contains("aix");
    }

    public static boolean isWindows8() {
        return osName().startsWith("windows 8");
    }

    public static boolean isWindows10() {
        // This is an exact match, unlike the prefix test in isWindows8, so extra text after
        // "windows 10" fails it.
        return osName().equals("windows 10");
    }
}
