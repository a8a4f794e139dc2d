// Stand-in for the sign-in library's activity mode flag.
package activity;

public final class ActivityFlags {
    public static int mode;
}
