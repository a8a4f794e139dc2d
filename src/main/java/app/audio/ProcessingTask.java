/*
 * Runs one video build off the calling thread and reports it as a map with the keys ok and error.
 * An exception becomes ok false, with the exception's message as the error or, if the message is
 * null, its toString. The map is then posted through the activity's main handler inside a
 * ResultPost, so callback is answered from there rather than on this worker.
 */
package app.audio;

import callbacks.ResultPost;

import collections.MapFactory;

import com.example.quran_app.MainActivity;
import com.google.android.gms.internal.auth.VideoMaker;

import java.util.Map;

import reply.MethodResult;

import util.MapEntry;

// -----------------------------------------------------------------------
// Builds the video on a worker thread and posts the result map back through
// the activity's handler.
// -----------------------------------------------------------------------
public final class ProcessingTask implements Runnable {
    /**
     * May be null or empty, in which case the video is built from the image alone.
     */
    public final String videoPath;
    public final byte[] imageBytes;
    public final String wavPath;
    public final String outputPath;
    public final int width;
    public final int height;
    public final MainActivity activity;
    public final MethodResult callback;

    public ProcessingTask(String videoPath, byte[] imageBytes, String wavPath,
                        String outputPath, int width, int height,
                        MainActivity activity, MethodResult callback) {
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
        MethodResult callback = this.callback;
        // Both the try and the catch paths assign done, so exactly one result is posted per run.
        Map done;
        try {
            // A non-empty videoPath selects makeVideoOverBackground, which also receives that path;
            // otherwise makeVideo runs with the image and WAV alone.
            boolean ok = videoPath != null && videoPath.length() > 0
                    ? VideoMaker.makeVideoOverBackground(imageBytes, videoPath, wavPath, outputPath, width, height)
                    : VideoMaker.makeVideo(imageBytes, wavPath, outputPath, width, height);
            MapEntry[] e = new MapEntry[2];
            e[0] = new MapEntry("ok", ok);
            // The error value is read from VideoMaker.lastError after the call returns.
            e[1] = new MapEntry("error", VideoMaker.lastError);
            done = MapFactory.mapOf(e);
        } catch (Exception e) {
            // Falling back to toString keeps the error text non-null when the exception has no
            // message.
            String m = e.getMessage();
            MapEntry[] e2 = new MapEntry[2];
            e2[0] = new MapEntry("ok", false);
            e2[1] = new MapEntry("error", m != null ? m : e.toString());
            done = MapFactory.mapOf(e2);
        }
        // Posting comes after both paths, so callback is answered even when the build throws.
        activity.mainHandler.post(new ResultPost(callback, 10, done));
    }
}
