package platform;

import android.os.Build;

public final class BuildInfo {
    /** The platform level, or null where it can't be read. */
    public static final Integer sdkVersion = read();

    private static Integer read() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Throwable unreadable) {
            return null;
        }
    }
}
