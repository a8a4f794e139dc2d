/*
 * Routes each incoming method call by the fixed kind number. One branch drives the activity's
 * EchoEngine: it starts and stops the live monitor, updates parameters, plays decoded PCM through
 * the effect chain and queues offline processing. A second branch checks the video arguments and
 * hands the build to a ProcessingTask thread, and a third hands file decoding to an AudioJob
 * thread. Synchronous paths answer result before returning, while threaded paths pass result to
 * their worker, which answers later.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.example.quran_app.MainActivity;

import java.util.Collections;
import java.util.Map;

import jobs.AudioJob;

import messaging.MethodCall;
import messaging.MethodCallHandler;

import org.json.JSONException;

import reply.MethodResult;

import util.MapEntry;
import util.MathUtils;

// -----------------------------------------------------------------------
// Method-call handler shared by several channels; kind selects the channel
// (0 = echo engine, 1 = video export, 2 = WAV decoding, else MainActivity).
// -----------------------------------------------------------------------
public final class AudioMethodHandler implements MethodCallHandler {
    /**
     * Set once in the constructor, so each instance serves the same branch for its whole life.
     */
    public final int kind;
    public final MainActivity activity;

    public AudioMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Each branch ends in return, because without it the switch would fall through into the next
     * kind's code.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) throws JSONException {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                // Shared fallback for both setConfig and processOffline when no map argument is
                // supplied.
                Map<?, ?> config = Collections.emptyMap();
                switch (call.method) {
                        case "start": {
                                // Strength arrives as a Double. If it is absent, 0.5 is used,
                                // which start clamps to wet 0.5 and turns into feedback 0.3 (0.5 ×
                                // 0.6).
                                Double s = (Double) call.argument("strength");
                                float strength = s != null ? s.floatValue() : 0.5f;
                                Boolean sv = (Boolean) call.argument("silent");
                                // A missing silent flag counts as false.
                                boolean silent = sv != null && sv;
                                // start answers false when buffer sizes, the recorder or the track
                                // fail. If a session is already running, it only updates wet and
                                // feedback, so silent is ignored.
                                result.success(activity.engine.start(strength, silent));
                                break;
                        }
                        case "stop":
                                // stop clears running and waits at most 500 ms for the worker, and
                                // the call answers true either way.
                                activity.engine.stop();
                                result.success(Boolean.TRUE);
                                break;
                        case "setStrength": {
                                Double s = (Double) call.argument("strength");
                                float strength = s != null ? s.floatValue() : 0.5f;
                                EchoEngine e = activity.engine;
                                // Uses the same rule as start: for example, 1.5 clamps to wet 1
                                // and gives feedback 0.6. Nothing is restarted, and the write
                                // works whether or not a session is running.
                                e.wet = MathUtils.clampFloat(strength, 0f, 1f);
                                e.feedback = e.wet * 0.6f;
                                result.success(Boolean.TRUE);
                                break;
                        }
                        case "isActive":
                                // Reports the volatile flag that start and playSample set and stop
                                // clears.
                                result.success(activity.engine.running);
                                break;
                        case "captureFrames":
                                // start resets this counter to 0, and it is returned unchanged
                                // here.
                                result.success(activity.engine.frameCount);
                                break;
                        case "playSample": {
                                // Play decoded PCM (no mic) through the output effect
                                // chain, replacing any running session.
                                Object pv = call.arguments;
                                // Only a raw byte array is accepted; any other argument leaves ok
                                // false.
                                byte[] pcm = (pv instanceof byte[]) ? (byte[]) pv : null;
                                boolean ok = false;
                                if (pcm != null) {
                                    EchoEngine e = activity.engine;
                                    // Ending the previous session first clears running and thread
                                    // before this session sets them again.
                                    e.stop();
                                    // Little-endian 16-bit PCM to samples.
                                    int samples = pcm.length / 2;
                                    int counter = 0;
                                    short[] sampleData = new short[samples];
                                    for (int idx = 0; idx + 1 < pcm.length; idx += 2, counter++) {
                                        // Masking the low byte stops sign extension, and the
                                        // unmasked high byte carries the sign. For example, bytes
                                        // 0x34, 0xFF give 0xFF34, which is -204.
                                        sampleData[counter] = (short) (
                                                (pcm[idx] & 0xFF) |
                                                (pcm[idx + 1] << 8));
                                    }
                                    // Input of 0 or 1 bytes yields no samples, so nothing plays
                                    // and the call answers false.
                                    if (samples != 0) {
                                        // A result of zero or below means this format is
                                        // unsupported, and no track is built.
                                        int spBuf = AudioTrack
                                                .getMinBufferSize(
                                                        48000,
                                                        AudioFormat.CHANNEL_OUT_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);
                                        if (spBuf > 0) {
                                            AudioTrack track;
                                            try {
                                                // Uses twice the minimum buffer in stream mode at 48
                                                // kHz mono 16-bit, matching the layout the samples
                                                // were decoded from.
                                                track = new AudioTrack.Builder()
                                                        .setAudioAttributes(
                                                                new AudioAttributes.Builder()
                                                                        .setUsage(AudioAttributes
                                                                                .USAGE_MEDIA)
                                                                        .setContentType(AudioAttributes
                                                                                .CONTENT_TYPE_MUSIC)
                                                                        .build())
                                                        .setAudioFormat(
                                                                new AudioFormat.Builder()
                                                                        .setSampleRate(48000)
                                                                        .setEncoding(AudioFormat
                                                                                .ENCODING_PCM_16BIT)
                                                                        .setChannelMask(AudioFormat
                                                                                .CHANNEL_OUT_MONO)
                                                                        .build())
                                                        .setBufferSizeInBytes(spBuf * 2)
                                                        .setTransferMode(AudioTrack
                                                                .MODE_STREAM)
                                                        .build();
                                            } catch (Exception ex) {
                                                // A builder failure is treated like a missing track
                                                // and answered false.
                                                track = null;
                                            }
                                            if (track != null) {
                                                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                                                    // An uninitialised track is released here because no
                                                    // worker will take ownership of it.
                                                    track.release();
                                                } else {
                                                    // Only the output-side effects are attached, and
                                                    // createEffects also pushes the stored EQ, bass and
                                                    // loudness values into them.
                                                    e.createEffects(track.getAudioSessionId());
                                                    // running and thread are set the way start sets
                                                    // them, so isActive reports true and stop joins this
                                                    // worker.
                                                    e.running = true;
                                                    e.thread = com.google.android.gms.internal.auth.LangUtils.startThread(
                                                            "EchoSample",
                                                            new AudioEffectTask(
                                                                    e,
                                                                    spBuf,
                                                                    track,
                                                                    sampleData));
                                                    // ok becomes true only once the track is initialised
                                                    // and the worker has been started.
                                                    ok = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                result.success(ok);
                                break;
                        }
                        case "setConfig": {
                                Object cv = call.arguments;
                                // A non-map argument falls back to the empty config, which keeps every setting.
                                Map<?, ?> cfg = (cv instanceof Map<?, ?>) ? (Map<?, ?>) cv : null;
                                // applyConfig clamps every value it reads and pushes the EQ, bass
                                // and loudness values to any live effects.
                                activity.engine.applyConfig(cfg != null ? cfg : config);
                                result.success(Boolean.TRUE);
                                break;
                        }
                        case "processOffline": {
                                // pcm must be a byte array and config a map. A missing pcm answers
                                // null without starting any work.
                                byte[] pcm = (byte[]) call.argument("pcm");
                                Map<?, ?> cfg = (Map<?, ?>) call.argument("config");
                                Map<?, ?> map = (cfg != null ? cfg : config);
                                if (pcm == null) { result.success(null); break; }
                                // The job keeps result and answers it later, while this handler
                                // returns at once.
                                new Thread(new AudioJob(activity, map, pcm, result, 1))
                                        .start();
                                break;
                        }
                        default:
                                // Any other method name on this branch.
                                result.notImplemented();
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                // makeVideo is the only method this branch accepts.
                if (!call.method.equals("makeVideo")) {
                        result.notImplemented();
                        return;
                }
                byte[] picture = (byte[]) call.argument("image");
                String audioPath = (String) call.argument("wav");
                String videoPath = (String) call.argument("out");
                // The "video" argument becomes ProcessingTask's videoPath; null or empty selects
                // the VideoMaker.makeVideo branch there.
                String backgroundVideoPath = (String) call.argument("video");
                Integer kWidth = (Integer) call.argument("width");
                // Width and height must be Integers, and missing values default to a 1080 by 1920
                // frame.
                int videoWidth = kWidth != null ? kWidth : 1080;
                Integer kHeight = (Integer) call.argument("height");
                int videoHeight = kHeight != null ? kHeight : 1920;
                // image, wav and out are required, while video, width and height are optional.
                // Missing required arguments still answer with success and the same ok/error map
                // shape that ProcessingTask returns.
                if (picture == null || audioPath == null || videoPath == null) {
                        MapEntry[] e = new MapEntry[2];
                        e[0] = new MapEntry("ok", false);
                        e[1] = new MapEntry("error", "missing args");
                        result.success(collections.MapFactory.mapOf(e));
                        return;
                }
                // The task posts its ok/error map back through the activity's main handler.
                new Thread(new ProcessingTask(
                        backgroundVideoPath,
                        picture,
                        audioPath,
                        videoPath,
                        videoWidth,
                        videoHeight,
                        activity,
                        result)).start();
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                // decodeToWav is the only method this branch accepts.
                if (!call.method.equals("decodeToWav")) { result.notImplemented(); return; }
                String inputPath = (String) call.argument("input");
                String outputPath = (String) call.argument("output");
                if (inputPath == null || outputPath == null) {
                        // A missing input or output path answers false at once, without starting a
                        // thread.
                        result.success(Boolean.FALSE);
                } else {
                        // This AudioJob constructor takes the two paths and answers result itself.
                        new Thread(new AudioJob(inputPath, outputPath, activity, result))
                                .start();
                }
                return;
            }
            default:
                // Every kind other than 0, 1 or 2 is delegated to the activity.
                MainActivity.handleMethodCall(this.activity, call, result);
        }
    }

}
