// Stand-in for the media library's period.
package common;

public final class PeriodInfo {
    public long positionInWindow;
}
