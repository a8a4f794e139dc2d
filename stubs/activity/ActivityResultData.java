// Stand-in for the sign-in library's activity result.
package activity;

public final class ActivityResultData {
}
