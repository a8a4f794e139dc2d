package app.support;

import compat.FallbackLocaleHelper;

import platform.BuildInfo;

public abstract class LocaleSupport {
    public static final DelegatingRandom helper;

    static {
        Integer sdkVersion = BuildInfo.sdkVersion;
        // Below level 34 (or when known), use RandomProvider; otherwise the fallback implementation.
        helper = sdkVersion != null && sdkVersion.intValue() < 34 ? new RandomProvider() : new FallbackLocaleHelper();
    }

    public LocaleSupport() {}

    public LocaleSupport(int i) {}
}
