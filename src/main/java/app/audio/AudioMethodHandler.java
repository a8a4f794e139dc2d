package app.audio;

import a8.l_2;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import b8.n_2;
import b8.o_2;
import b8.p_2;

import com.example.quran_app.MainActivity;

import java.util.Map;

import jobs.AudioJob;

import org.json.JSONException;

// -----------------------------------------------------------------------
// Method-call handler shared by several channels; kind selects the channel
// (0 = echo engine, 1 = video export, 2 = WAV decoding, else MainActivity).
// -----------------------------------------------------------------------
public final class AudioMethodHandler implements o_2 {
    public final int kind;
    public final MainActivity activity;

    public AudioMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(n_2 call, p_2 result) throws JSONException {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                int flags = MainActivity.NO_FLAGS;
                Map<?, ?> config = p8.m_2.i;
                switch (call.a) {
                        case "start": {
                                // The argument must arrive as a Double or be absent; when absent,
                                // 0.5 is used.
                                Double s = (Double) call.a("strength");
                                float strength = s != null ? s.floatValue() : 0.5f;
                                Boolean sv = (Boolean) call.a("silent");
                                boolean silent = sv != null && sv;
                                ((l_2) result).a(activity.scheduleStore.start(strength, silent));
                                break;
                        }
                        case "stop":
                                activity.scheduleStore.stop();
                                ((l_2) result).a(Boolean.TRUE);
                                break;
                        case "setStrength": {
                                Double s = (Double) call.a("strength");
                                float strength = s != null ? s.floatValue() : 0.5f;
                                EchoEngine e = activity.scheduleStore;
                                // This is the same update start() makes when already running,
                                // without starting a session; feedback follows at 0.6 × wet.
                                e.wet = u3.a_2.f(strength, 0f, 1f);
                                e.feedback = e.wet * 0.6f;
                                ((l_2) result).a(Boolean.TRUE);
                                break;
                        }
                        case "isActive":
                                ((l_2) result).a(activity.scheduleStore.running);
                                break;
                        case "captureFrames":
                                ((l_2) result).a(activity.scheduleStore.frameCount);
                                break;
                        case "playSample": {
                                // Play decoded PCM (no mic) through the output effect
                                // chain, replacing any running session.
                                Object pv = call.b;
                                byte[] pcm = (pv instanceof byte[]) ? (byte[]) pv : null;
                                boolean ok = false;
                                if (pcm != null) {
                                    EchoEngine e = activity.scheduleStore;
                                    // Any running session is stopped before a new one is launched.
                                    e.stop();
                                    // Little-endian 16-bit PCM to samples.
                                    int samples = pcm.length / 2;
                                    int counter = 0;
                                    short[] released = new short[samples];
                                    for (int idx = 0; idx + 1 < pcm.length; idx += 2, counter++) {
                                        released[counter] = (short) (
                                                (pcm[idx] & 0xFF) |
                                                (pcm[idx + 1] << 8));
                                    }
                                    if (samples != 0) {
                                        int spBuf = AudioTrack
                                                .getMinBufferSize(
                                                        48000,
                                                        AudioFormat.CHANNEL_OUT_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);
                                        if (spBuf > 0) {
                                            AudioTrack track;
                                            try {
                                                // Uses the same 48 kHz mono 16-bit format as the
                                                // live track, with twice the minimum buffer and no
                                                // low-latency mode.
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
                                                track = null;
                                            }
                                            if (track != null) {
                                                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                                                    track.release();
                                                } else {
                                                    // Only output-side effects are created; with no
                                                    // microphone there is no echo canceler or noise
                                                    // suppressor.
                                                    e.createEffects(track.getAudioSessionId());
                                                    // running is set before the worker starts, as in
                                                    // start().
                                                    e.running = true;
                                                    e.thread = com.google.android.gms.internal.auth.p_2.t0(
                                                            "EchoSample",
                                                            new AudioEffectTask(
                                                                    e,
                                                                    spBuf,
                                                                    track,
                                                                    released));
                                                    // ok becomes true only once a worker has been
                                                    // launched; every other path answers false.
                                                    ok = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                ((l_2) result).a(ok);
                                break;
                        }
                        case "setConfig": {
                                Object cv = call.b;
                                // A non-map argument falls back to the shared config map.
                                Map<?, ?> cfg = (cv instanceof Map<?, ?>) ? (Map<?, ?>) cv : null;
                                activity.scheduleStore.applyConfig(cfg != null ? cfg : config);
                                ((l_2) result).a(Boolean.TRUE);
                                break;
                        }
                        case "processOffline": {
                                byte[] pcm = (byte[]) call.a("pcm");
                                Map<?, ?> cfg = (Map<?, ?>) call.a("config");
                                Map<?, ?> map = (cfg != null ? cfg : config);
                                // A missing pcm answers null at once. Otherwise the pass runs off
                                // this thread, and AudioJob is handed the result to answer later.
                                if (pcm == null) { ((l_2) result).a(null); break; }
                                new Thread(new AudioJob(activity, map, pcm, (l_2) result, 1))
                                        .start();
                                break;
                        }
                        default:
                                ((l_2) result).b();
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                int flags = MainActivity.NO_FLAGS;
                if (!call.a.equals("makeVideo")) {
                        ((l_2) result).b();
                        return;
                }
                byte[] picture = (byte[]) call.a("image");
                String audioPath = (String) call.a("wav");
                String videoPath = (String) call.a("out");
                // The "video" argument becomes ProcessingTask's videoPath; null or empty selects
                // the j_2.H branch there.
                String audioFormatName = (String) call.a("video");
                Integer kWidth = (Integer) call.a("width");
                // The defaults give a 1080×1920 portrait frame.
                int videoWidth = kWidth != null ? kWidth : 1080;
                Integer kHeight = (Integer) call.a("height");
                int videoHeight = kHeight != null ? kHeight : 1920;
                // A missing image, wav or out answers with ok false and an error message instead
                // of starting work.
                if (picture == null || audioPath == null || videoPath == null) {
                        o8.b_2[] e = new o8.b_2[2];
                        e[0] = new o8.b_2("ok", false);
                        e[1] = new o8.b_2("error", "missing args");
                        ((l_2) result).a(p8.o_2.n0(e));
                        return;
                }
                new Thread(new ProcessingTask(
                        audioFormatName,
                        picture,
                        audioPath,
                        videoPath,
                        videoWidth,
                        videoHeight,
                        activity,
                        (l_2) result)).start();
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                int flags = MainActivity.NO_FLAGS;
                if (!call.a.equals("decodeToWav")) { ((l_2) result).b(); return; }
                String inputPath = (String) call.a("input");
                String tmpName = (String) call.a("output");
                // Both paths are required; otherwise the call answers false without starting a
                // thread.
                if (inputPath == null || tmpName == null) {
                        ((l_2) result).a(Boolean.FALSE);
                } else {
                        new Thread(new AudioJob(inputPath, tmpName, activity, (l_2) result))
                                .start();
                }
                return;
            }
            default:
                // Any other kind hands the call to MainActivity.
                MainActivity.handleMethodCall(this.activity, call, (l_2) result);
        }
    }

}
