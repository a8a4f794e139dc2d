package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.google.android.gms.internal.auth.LangUtils;

import output.OutputSink;
import tasks.TaskThread;
import util.MathUtils;

import java.util.Map;

// ---------------------------------------------------------------------------
// Echo / reverb engine: a live microphone monitor loop (AudioRecord -> worker
// thread -> AudioTrack) plus an offline DSP pass over 48 kHz mono 16-bit PCM.
//
// Platform effects: Equalizer, BassBoost and LoudnessEnhancer sit on the
// output track's session; AcousticEchoCanceler and NoiseSuppressor sit on the
// microphone session.
// ---------------------------------------------------------------------------
public final class EchoEngine {
    public final int modeCount = 3;
    public volatile boolean silent;
    public volatile int frameCount;
    // Gate level (0..4000).
    public volatile int gateMs;
    // DSP config, written by the method handler and read by the processing code.
    public volatile float wet = 0.5f;        // echo send level (0..1)
    public volatile float feedback = 0.3f;   // loop feedback (0..0.9)
    public volatile int delayMs = 160;       // loop length in ms
    public volatile float inputGain = 1.0f;  // input gain (0.3..4)
    public volatile float compThresh;        // compressor threshold (0..1 FS)
    public volatile float compRatio = 1f;    // compressor ratio (1 = off)
    public volatile float compAttack = 10f;  // attack time constant (ms)
    public volatile float compRelease = 150f; // release time constant (ms)
    public volatile float compMakeup = 1f;   // makeup gain after compression
    public volatile float deEss;             // high-band attenuation (0..1)
    public volatile float masterGain = 1f;   // final gain (0..2)
    public volatile int limitCeiling = 32767; // brick-wall output ceiling
    public volatile float reverbSend = 0.5f; // reverb return level (0..1)
    public volatile int revDecay = 1500;     // comb feedback (100..12000)
    public volatile int revDensity = 1000;   // tank input level (0..1000)
    public volatile int revDiffusion = 1000; // allpass coefficient (0..1000)
    public volatile int revRoom = -2000;     // reverb return level (-9000..0)
    public volatile int revLevel = -1000;    // tank output level (-9000..2000)
    public volatile int revDecayHF = 500;    // comb damping (100..2000)
    public volatile int revRoomHF = -800;    // tank input lowpass (-9000..0)
    public volatile int revReflLevel = -2000; // early-reflection level (-9000..1000)
    public volatile int revReflDelay = 20;    // early-reflection delay (ms)
    public volatile int revReverbDelay = 10;  // tank pre-delay (ms)
    // Platform audio effects for the current session.
    public android.media.audiofx.Equalizer equalizer;
    public android.media.audiofx.BassBoost bassBoost;
    public android.media.audiofx.LoudnessEnhancer loudnessEnhancer;
    public android.media.audiofx.AcousticEchoCanceler echoCanceler;
    public android.media.audiofx.NoiseSuppressor noiseSuppressor;
    // Raw EQ band levels; mapped to the device's band count and level range
    // at apply time. bassStrength 0..1000, loudnessGain 0..2000.
    public volatile int eqBand0, eqBand1, eqBand2, eqBand3, eqBand4;
    public volatile int bassStrength, loudnessGain;
    public volatile OutputSink outputSink;
    // Session lifecycle.
    public volatile boolean running;
    public TaskThread thread;

    /** Push the current raw EQ / bass / loudness parameters into the audiofx
     *  instances. Safe to call any time after start(); pre-start writes are
     *  applied from createEffects(). */
    public final void applyParams() {
        try {
            // Each effect is read into a local once, so releaseEffects() nulling the field between
            // check and call cannot cause a null dereference. Each effect has its own try, so one
            // failure does not skip the rest.
            android.media.audiofx.Equalizer eq = equalizer;
            if (eq != null) {
                int n = eq.getNumberOfBands();
                if (n > 0) {
                    short[] range = eq.getBandLevelRange();
                    short min = range[0], max = range[1];
                    int[] vals = {eqBand0, eqBand1, eqBand2, eqBand3, eqBand4};
                    for (int i = 0; i < n; i++) {
                        // Spreads the five stored bands over the device's band count. With n = 5,
                        // band i uses eqBand i; with n = 3, the bands use indices 0, 1 and 3.
                        int idx = MathUtils.clampInt(i * 5 / n, 0, 4);
                        eq.setBandLevel((short) i,
                                (short) MathUtils.clampInt(vals[idx], min, max));
                    }
                }
            }
        } catch (Exception ignored) {}
        try {
            android.media.audiofx.BassBoost bb = bassBoost;
            if (bb != null && bb.getStrengthSupported()) {
                // The short cast keeps any value up to 32767; applyConfig gives "bass" the bounds
                // 0..1000.
                bb.setStrength((short) bassStrength);
            }
        } catch (Exception ignored) {}
        try {
            android.media.audiofx.LoudnessEnhancer le = loudnessEnhancer;
            if (le != null) le.setTargetGain(loudnessGain);
        } catch (Exception ignored) {}
    }

    /** Create the platform audio effects on the session; best-effort — anything
     *  unsupported is simply left null (no-op). Also apply the stored params. */
    public final void createEffects(int sessionId) {
        // Each effect is built in its own try, so an unsupported one leaves only its own field
        // null.
        try {
            equalizer = new android.media.audiofx.Equalizer(0, sessionId);
            equalizer.setEnabled(true);
        } catch (Exception e) { equalizer = null; }
        try {
            bassBoost = new android.media.audiofx.BassBoost(0, sessionId);
            bassBoost.setEnabled(true);
        } catch (Exception e) { bassBoost = null; }
        try {
            loudnessEnhancer = new android.media.audiofx.LoudnessEnhancer(sessionId);
            loudnessEnhancer.setEnabled(true);
        } catch (Exception e) { loudnessEnhancer = null; }
        // Runs last so values stored by applyConfig before any session existed reach the new
        // instances.
        applyParams();
    }

    /** Full offline DSP pass over mono 48 kHz 16-bit PCM (LE). */
    public final byte[] processPcm(byte[] in) {
        final int sr = 48000;
        // A trailing odd byte is ignored.
        int frames = in.length / 2;
        // Tail for the reverb return + echo feedback decay.
        int cap = frames + sr * 2;
        short[] src = new short[cap];
        for (int i = 0, j = 0; j + 1 < in.length; i++, j += 2) {
            // The low byte is masked and the high byte keeps its sign from the shift, giving a
            // signed 16-bit sample.
            src[i] = (short) ((in[j] & 0xFF) | (in[j + 1] << 8));
        }
        short[] out = new short[cap];

        // --- Reverb tank: a parallel damped comb bank followed by a serial
        //     allpass diffusion chain, plus an early-reflection tap off the
        //     pre-delay line.
        final int[] combLens = {1214, 1293, 1389, 1475, 1547, 1622, 1694, 1759};
        final int[] apLens = {605, 480, 371, 245};
        final float[][] combBuf = new float[combLens.length][];
        final int[] combPos = new int[combLens.length];
        final float[] combLp = new float[combLens.length]; // damping LP state
        for (int c = 0; c < combLens.length; c++) combBuf[c] = new float[combLens[c]];
        final float[][] apBuf = new float[apLens.length][];
        final int[] apPos = new int[apLens.length];
        for (int a = 0; a < apLens.length; a++) apBuf[a] = new float[apLens[a]];
        // Sized for the 400 ms upper bound applyConfig gives delayMs. The same length serves the
        // pre-delay line.
        final int maxDelay = 400 * sr / 1000; // 19200
        short[] echoBuf = new short[maxDelay]; // echo loop line
        float[] dly = new float[maxDelay];    // pre-delay line (early reflections)
        int preWp = 0;

        int wp = 0;
        // Parameters are copied into locals once, so a concurrent applyConfig cannot change them
        // partway through a pass.
        float wetL = wet, fb = feedback;
        // Echo loop length in samples: the default 160 ms gives 7680.
        int loopLen = MathUtils.clampInt(delayMs * sr / 1000, 1, maxDelay);
        float thr = compThresh * 32767f;
        float cRatio = compRatio;
        // One-pole smoothing coefficients: a 10 ms attack gives exp(-1/480) ≈ 0.9979, and a 150 ms
        // release gives exp(-1/7200) ≈ 0.99986.
        float aCoef = (float) Math.exp(-1.0 / (compAttack * 0.001 * sr));
        float rCoef = (float) Math.exp(-1.0 / (compRelease * 0.001 * sr));
        float makeup = compMakeup;
        float dess = deEss;
        float master = masterGain;
        int ceil = limitCeiling;
        float rWet = reverbSend;
        float envA = 0f;        // compressor envelope
        float dessLp = 0f;      // de-esser one-pole state
        float springLp = 0f;    // tank input one-pole state
        // Tank parameters derived from the reverb config.
        final float sG = revDecay / 12000f * 0.28f + 0.7f;
        final float sDamp = MathUtils.clampFloat((1f - revDecayHF / 2000f) * 0.6f, 0f, 0.6f);
        final float sCombDamp = revDiffusion / 1000f * 0.4f + 0.3f;
        final float sMix = (revDensity / 1000f + 0.5f) * 0.015f;
        final float sRoom = MathUtils.clampFloat((revRoom + 9000) / 9000f, 0f, 1f);
        final float sRev = MathUtils.clampFloat((revLevel + 9000) / 11000f, 0f, 1f);
        final float sRef = MathUtils.clampFloat((revReflLevel + 9000) / 10000f, 0f, 1f);
        // Millisecond delays become samples: 20 ms gives 960 and 10 ms gives 480.
        final int refD = MathUtils.clampInt(revReflDelay * sr / 1000, 0, maxDelay - 1);
        final int preD = MathUtils.clampInt(revReverbDelay * sr / 1000, 0, maxDelay - 1);
        // revRoomHF -800 gives a coefficient of about 0.911. At 0 the coefficient is 1 and the
        // tank input passes unfiltered.
        final float sLpA = MathUtils.clampFloat(revRoomHF / 9000f + 1f, 0.05f, 1f);
        // With no send or no room level the whole tank is skipped, and the pre-delay line is not
        // fed either.
        boolean springOn = rWet > 0.001f && sRoom > 0.001f;

        for (int n = 0; n < cap; n++) {
            short x = src[n];
            // Read before the slot is rewritten below, so d is the sample stored loopLen samples
            // ago.
            short d = echoBuf[wp];
            float mix = x + d * wetL;
            if (springOn) {
                // Feed the pre-delay line with the dry signal.
                dly[preWp] = x;
                // Tank input tap and early-reflection tap off the pre-delay line.
                float r2 = dly[(((preWp - refD - preD) % maxDelay) + maxDelay) % maxDelay];
                float r3 = dly[(((preWp - refD / 2 - 240) % maxDelay) + maxDelay) % maxDelay];
                float refl = r3 * sRef * 0.3f;
                preWp++; if (preWp >= maxDelay) preWp = 0;
                // One-pole lowpass on the tank input.
                springLp += (r2 - springLp) * sLpA;
                float tIn = springLp * sMix;
                // Parallel damped comb bank.
                float spring = 0f;
                for (int c = 0; c < combLens.length; c++) {
                    int cp = combPos[c];
                    float cd = combBuf[c][cp];
                    // The damping lowpass sits inside the feedback path, so a higher sDamp removes
                    // more high end from each repeat.
                    combLp[c] = combLp[c] * sDamp + cd * (1f - sDamp);
                    combBuf[c][cp] = tIn + combLp[c] * sG;
                    if (++cp >= combLens[c]) cp = 0;
                    combPos[c] = cp;
                    spring += cd;
                }
                // Serial allpass diffusion chain.
                for (int a = 0; a < apLens.length; a++) {
                    int ap = apPos[a];
                    float ad = apBuf[a][ap];
                    float ao = ad - spring;
                    apBuf[a][ap] = spring + ad * sCombDamp;
                    if (++ap >= apLens[a]) ap = 0;
                    apPos[a] = ap;
                    spring = ao;
                }
                // Reverb joins after the echo mix, so the compressor, de-esser, gain and limiter
                // all act on it.
                mix += (spring * sRev + refl) * sRoom * rWet;
            }
            // ---- compressor (feed-forward, single-knee) ----
            if (thr > 0f && cRatio > 1f) {
                float a = Math.abs(mix);
                // The envelope follows rises with the attack coefficient and falls with the
                // release coefficient.
                float tEnv = a > envA ? aCoef : rCoef;
                envA = tEnv * envA + (1f - tEnv) * a;
                if (envA > thr) {
                    // Above threshold the level is brought to thr·(env/thr)^(1/ratio). With thr
                    // 16383.5 (compThresh 0.5), env 32767 and ratio 4, the gain is about 0.595 and
                    // the envelope lands near 19480.
                    float gain = thr * (float) Math.pow(envA / thr, 1.0 / cRatio) / envA;
                    mix *= gain;
                }
                mix *= makeup;
            }
            // ---- de-esser (high-band split) ----
            if (dess > 0f) {
                // One-pole lowpass with coefficient 0.18. Subtracting a share of the residual high
                // band means deEss 1 leaves only the lowpassed signal.
                dessLp += (mix - dessLp) * 0.18f;
                mix = mix - dess * (mix - dessLp);
            }
            // ---- master gain + brick-wall limiter ----
            int ob = (int) (mix * master);
            // Hard clip to ±ceil. The second clamp stops the short cast from wrapping if ceil is
            // ever above 32767.
            ob = ob > ceil ? ceil : (ob < -ceil ? -ceil : ob);
            out[n] = (short) (ob > 32767 ? 32767 : (ob < -32768 ? -32768 : ob));
            // Feed the echo loop.
            int nb = x + (int) (d * fb);
            echoBuf[wp] = (short) (nb > 32767 ? 32767 : (nb < -32768 ? -32768 : nb));
            // Only the first loopLen slots are used; the rest of echoBuf stays zero.
            if (++wp >= loopLen) wp = 0;
        }
        // LE 16-bit out.
        byte[] ob2 = new byte[cap * 2];
        for (int i = 0, j = 0; i < cap; i++, j += 2) {
            short s = out[i];
            // Little-endian output, low byte first.
            ob2[j] = (byte) (s & 0xFF);
            ob2[j + 1] = (byte) ((s >> 8) & 0xFF);
        }
        return ob2;
    }

    public final void releaseEffects() {
        // Each release has its own try so one failing effect does not stop the others. The fields
        // are nulled afterwards so applyParams skips them.
        try { if (equalizer != null) equalizer.release(); } catch (Exception ignored) {}
        try { if (bassBoost != null) bassBoost.release(); } catch (Exception ignored) {}
        try { if (loudnessEnhancer != null) loudnessEnhancer.release(); } catch (Exception ignored) {}
        try { if (echoCanceler != null) echoCanceler.release(); } catch (Exception ignored) {}
        try { if (noiseSuppressor != null) noiseSuppressor.release(); } catch (Exception ignored) {}
        equalizer = null;
        bassBoost = null;
        loudnessEnhancer = null;
        echoCanceler = null;
        noiseSuppressor = null;
    }

    /** Apply control-sheet parameters over the defaults (missing keys keep their
     *  current values). Safe to call while running. */
    public final void applyConfig(Map<?, ?> c) {
        wet = MathUtils.clampFloat(readFloat(c, "wet", wet), 0f, 1f);
        feedback = MathUtils.clampFloat(readFloat(c, "feedback", feedback), 0f, 0.9f);
        // delayMs up to 400 fits the 19200-sample echo line in processPcm.
        delayMs = MathUtils.clampInt(readInt(c, "delayMs", delayMs), 0, 400);
        inputGain = MathUtils.clampFloat(readFloat(c, "inputGain", inputGain), 0.3f, 4f);
        gateMs = MathUtils.clampInt(readInt(c, "gate", gateMs), 0, 4000);
        compThresh = MathUtils.clampFloat(readFloat(c, "compThresh", compThresh), 0f, 1f);
        compRatio = MathUtils.clampFloat(readFloat(c, "compRatio", compRatio), 1f, 20f);
        compAttack = MathUtils.clampFloat(readFloat(c, "compAttack", compAttack), 1f, 200f);
        compRelease = MathUtils.clampFloat(readFloat(c, "compRelease", compRelease), 10f, 1000f);
        compMakeup = MathUtils.clampFloat(readFloat(c, "compMakeup", compMakeup), 1f, 4f);
        deEss = MathUtils.clampFloat(readFloat(c, "deEss", deEss), 0f, 1f);
        masterGain = MathUtils.clampFloat(readFloat(c, "masterGain", masterGain), 0f, 2f);
        limitCeiling = MathUtils.clampInt(readInt(c, "limitCeiling", limitCeiling), 1000, 32767);
        reverbSend = MathUtils.clampFloat(readFloat(c, "reverbSend", reverbSend), 0f, 1f);
        revDecay = MathUtils.clampInt(readInt(c, "revDecay", revDecay), 100, 12000);
        revDensity = MathUtils.clampInt(readInt(c, "revDensity", revDensity), 0, 1000);
        revDiffusion = MathUtils.clampInt(readInt(c, "revDiffusion", revDiffusion), 0, 1000);
        revRoom = MathUtils.clampInt(readInt(c, "revRoom", revRoom), -9000, 0);
        revLevel = MathUtils.clampInt(readInt(c, "revLevel", revLevel), -9000, 2000);
        revDecayHF = MathUtils.clampInt(readInt(c, "revDecayHF", revDecayHF), 100, 2000);
        revRoomHF = MathUtils.clampInt(readInt(c, "revRoomHF", revRoomHF), -9000, 0);
        revReflLevel = MathUtils.clampInt(readInt(c, "revReflLevel", revReflLevel), -9000, 1000);
        revReflDelay = MathUtils.clampInt(readInt(c, "revReflDelay", revReflDelay), 0, 300);
        revReverbDelay = MathUtils.clampInt(readInt(c, "revReverbDelay", revReverbDelay), 0, 100);
        // EQ bands get no bounds here; applyParams fits them to the device's level range.
        eqBand0 = readInt(c, "eq0", eqBand0);
        eqBand1 = readInt(c, "eq1", eqBand1);
        eqBand2 = readInt(c, "eq2", eqBand2);
        eqBand3 = readInt(c, "eq3", eqBand3);
        eqBand4 = readInt(c, "eq4", eqBand4);
        bassStrength = MathUtils.clampInt(readInt(c, "bass", bassStrength), 0, 1000);
        loudnessGain = MathUtils.clampInt(readInt(c, "loud", loudnessGain), 0, 2000);
        applyParams();
    }

    public static final float readFloat(Map<?, ?> m, String k, float d) {
        Object o = m.get(k);
        // Any Number is accepted, so an Integer works for a float key. A missing key, null or
        // non-number returns d.
        return o instanceof Number ? ((Number) o).floatValue() : d;
    }
    public static final int readInt(Map<?, ?> m, String k, int d) {
        Object o = m.get(k);
        // intValue() truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
        return o instanceof Number ? ((Number) o).intValue() : d;
    }

    /** Start the live monitor loop with the given echo send level (0..1); when
     *  already running, only the send level and feedback are updated. */
    public final boolean start(float strength, boolean silent) {
        // While running, only the send level changes and the silent flag is left as it was.
        // Feedback follows at 0.6 × wet, so strength 0.5 gives 0.3.
        if (running) {
            wet = MathUtils.clampFloat(strength, 0f, 1f);
            feedback = wet * 0.6f;
            return true;
        }
        this.silent = silent;
        frameCount = 0;
        wet = MathUtils.clampFloat(strength, 0f, 1f);
        feedback = wet * 0.6f;
        final int sr = 48000;
        int inMin = AudioRecord.getMinBufferSize(
                sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int outMin = AudioTrack.getMinBufferSize(
                sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the rate, channel mask or encoding
        // is unsupported.
        if (inMin <= 0 || outMin <= 0) return false;

        AudioRecord rec;
        try {
            rec = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sr, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, inMin * 2);
        } catch (Exception e) {
            return false;
        }
        // A constructor that does not throw can still leave the recorder uninitialized; it must be
        // released before returning.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            return false;
        }

        AudioTrack.Builder track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sr)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(outMin)
                .setTransferMode(AudioTrack.MODE_STREAM);
        // setPerformanceMode exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            track.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
        }
        AudioTrack trk;
        try {
            trk = track.build();
        } catch (Exception e) {
            // Every failure path releases whatever was already created, so a false return leaves
            // no recorder or track open.
            rec.release();
            return false;
        }
        if (trk.getState() != AudioTrack.STATE_INITIALIZED) {
            rec.release();
            trk.release();
            return false;
        }

        // Create + attach the audio effects to this track's session (best-effort;
        // unsupported ones stay null and are skipped).
        createEffects(trk.getAudioSessionId());
        // Platform echo canceler + noise suppressor on the mic session.
        try {
            // Echo canceler and noise suppressor attach to the recording session, not the playback
            // session.
            if (android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
                echoCanceler = android.media.audiofx.AcousticEchoCanceler
                        .create(rec.getAudioSessionId());
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (Exception e) { echoCanceler = null; }
        try {
            if (android.media.audiofx.NoiseSuppressor.isAvailable()) {
                noiseSuppressor = android.media.audiofx.NoiseSuppressor
                        .create(rec.getAudioSessionId());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        } catch (Exception e) { noiseSuppressor = null; }
        // Set before the worker is created so its loop sees running as true from the start.
        running = true;
        thread = LangUtils.startThread("EchoEngine", new AudioEffectTask(this, inMin, rec, trk));
        return true;
    }

    public final void stop() {
        // Clearing running asks the worker to finish. The join waits at most 500 ms, and the
        // reference is dropped even if the thread is still alive.
        running = false;
        try {
            if (thread != null) thread.join(500);
        } catch (Exception ignored) {}
        thread = null;
    }

}
