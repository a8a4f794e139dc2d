// Stand-in for the recording plugin's record states, each with the code sent to Dart.
package capture;

public enum RecordState {
    PAUSE(0), RECORD(1), STOP(2);

    public final int code;

    RecordState(int code) {
        this.code = code;
    }
}
