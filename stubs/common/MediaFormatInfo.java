// Stand-in for the media library's track format.
package common;

public final class MediaFormatInfo {
}
