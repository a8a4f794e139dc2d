// Stand-in for the recording plugin's state stream: posts record states and errors to Dart through its sink.
package capture;

import android.os.Handler;
import android.os.Looper;

import media.playback.SinkTask;

import messaging.CallDispatcher;

public final class RecordStateStream {
    public CallDispatcher sink;

    public void emit(RecordState state) {
        new Handler(Looper.getMainLooper()).post(new SinkTask(this, 15, state));
    }

    public void error(Exception error) {
        new Handler(Looper.getMainLooper()).post(new SinkTask(this, 16, error));
    }
}
