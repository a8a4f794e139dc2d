// Stand-in for the media library's media metrics listener; reported records each event.
package analytics;

import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import java.util.ArrayList;
import java.util.List;

public final class MetricsReporter {
    public final List<Object> reported = new ArrayList<>();

    /**
     * Each report here only joins the reported list, whereas the media library's listener passes
     * each event to the platform's PlaybackSession.
     */
    public static void reportTrackChange(MetricsReporter reporter, TrackChangeEvent event) {
        reporter.reported.add(event);
    }

    public static void reportNetworkEvent(MetricsReporter reporter, NetworkEvent event) {
        reporter.reported.add(event);
    }

    public static void reportPlaybackError(MetricsReporter reporter, PlaybackErrorEvent event) {
        reporter.reported.add(event);
    }

    public static void reportPlaybackMetrics(MetricsReporter reporter, PlaybackMetrics metrics) {
        reporter.reported.add(metrics);
    }

    public static void reportPlaybackState(MetricsReporter reporter, PlaybackStateEvent event) {
        reporter.reported.add(event);
    }
}
