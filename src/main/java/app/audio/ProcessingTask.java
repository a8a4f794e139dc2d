package app.audio;

import a8.l_2;

import callbacks.ResultPost;

import com.example.quran_app.MainActivity;
import com.google.android.gms.internal.auth.j_2;

import java.util.Map;

import o8.b_2;
import p8.o_2;

// -----------------------------------------------------------------------
// Builds the video on a worker thread and posts the result map back through
// the activity's handler.
// -----------------------------------------------------------------------
public final class ProcessingTask implements Runnable {
    public final String videoPath;
    public final byte[] imageBytes;
    public final String wavPath;
    public final String outputPath;
    public final int width;
    public final int height;
    public final MainActivity activity;
    public final l_2 callback;

    public ProcessingTask(String videoPath, byte[] imageBytes, String wavPath,
                        String outputPath, int width, int height,
                        MainActivity activity, l_2 callback) {
        this.videoPath = videoPath;
        this.imageBytes = imageBytes;
        this.wavPath = wavPath;
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String videoPath = this.videoPath;
        byte[] imageBytes = this.imageBytes;
        String wavPath = this.wavPath;
        String outputPath = this.outputPath;
        int width = this.width;
        int height = this.height;
        MainActivity activity = this.activity;
        l_2 callback = this.callback;
        int flags = MainActivity.NO_FLAGS;
        Map done;
        try {
            // A non-empty videoPath selects j_2.I, which also receives that path; otherwise j_2.H
            // runs with the image and WAV alone.
            boolean ok = videoPath != null && videoPath.length() > 0
                    ? j_2.I(imageBytes, videoPath, wavPath, outputPath, width, height)
                    : j_2.H(imageBytes, wavPath, outputPath, width, height);
            b_2[] e = new b_2[2];
            e[0] = new b_2("ok", ok);
            // The error value is read from j_2.c after the call returns.
            e[1] = new b_2("error", j_2.c);
            done = o_2.n0(e);
        } catch (Exception e) {
            String m = e.getMessage();
            b_2[] e2 = new b_2[2];
            e2[0] = new b_2("ok", false);
            e2[1] = new b_2("error", m != null ? m : e.toString());
            done = o_2.n0(e2);
        }
        // Posted through activity.mainHandler on both paths, so the callback gets exactly one
        // reply.
        activity.mainHandler.post(new ResultPost(callback, 10, done));
    }
}
