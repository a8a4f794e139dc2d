package app.support;

import android.os.Build;

import compat.ThreadLocalRandomSource;

import platform.BuildInfo;

public abstract class LocaleSupport {
    public static final DelegatingRandom helper;

    static {
        Integer sdkVersion = BuildInfo.sdkVersion;
        // Below level 34 (or when known), use RandomProvider; otherwise the fallback implementation.
        helper = sdkVersion != null && sdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new RandomProvider() : new ThreadLocalRandomSource();
    }

    public LocaleSupport() {}

    public LocaleSupport(int i) {}
}
