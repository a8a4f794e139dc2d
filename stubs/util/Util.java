// Stand-in for the media library's Util: its log tag.
package util;

public final class Util {
    public static final String a_3 = "Util";
}
