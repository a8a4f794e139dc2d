package com.google.android.gms.internal.auth;

/** Builds an MP4 from a picture, a WAV file and an optional background video. */
public final class j_2 {
    /** Why the last build failed. */
    public static volatile String c;

    public static boolean H(byte[] image, String wav, String out, int width, int height) {
        c = "not built yet";
        return false;
    }

    public static boolean I(byte[] image, String video, String wav, String out, int width, int height) {
        c = "not built yet";
        return false;
    }
}
