// Stand-in for the media library's telephony display callback; registered records the last observer.
package util;

import android.content.Context;

public final class TelephonyHelper {
    public static NetworkTypeObserver registered;

    public static void registerDisplayCallback(Context context, NetworkTypeObserver observer) {
        registered = observer;
    }
}
