// Stand-in for the recording plugin's state stream: posts record states and errors to Dart through its sink i.
package android.support.v4.media.session;

import android.os.Handler;
import android.os.Looper;

import capture.RecordState;

import media.playback.SinkTask;

public final class v_2 {
    public Object i;

    public void emit(RecordState state) {
        new Handler(Looper.getMainLooper()).post(new SinkTask(this, 15, state));
    }

    public void error(Exception error) {
        new Handler(Looper.getMainLooper()).post(new SinkTask(this, 16, error));
    }
}
