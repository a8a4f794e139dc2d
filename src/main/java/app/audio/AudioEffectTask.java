/*
 * Runs one audio-effect session on 48 kHz 16-bit samples until the engine's running flag clears,
 * choosing its source by mode. Mode 0 loops a fixed short array into the track block by block, and
 * mode 1 reads blocks from the microphone recorder. Every sample passes through the same chain: a
 * feedback echo, an optional reverb made of eight combs and four all-passes, an optional
 * compressor, an optional de-esser, then master gain, ceiling and 16-bit clamping. Effect settings
 * are re-read from the engine once per block, and the recorder and track are stopped and released
 * on every exit path.
 */
package app.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Arrays;

import common.Unit;
import output.OutputSink;
import tasks.Task;
import util.MathUtils;

/**
 * Runs the echo/reverb/compressor chain at 48 kHz until the engine stops.
 * Mode 0 loops a fixed sample buffer into the track; mode 1 processes live microphone input.
 */
public final class AudioEffectTask implements Task {
    /**
     * Fixed by the constructor used: 1 for the recorder constructor and 0 for the sample-array
     * constructor; call treats any value other than 0 as live input.
     */
    public final int mode;
    public final EchoEngine processor;
    // short[] samples in mode 0, AudioRecord in mode 1
    public final Object input;
    /**
     * Block length in samples: mode 0 writes exactly this many per block, while mode 1 asks the
     * recorder for at most this many.
     */
    public final int bufferSize;
    public final AudioTrack track;

    /**
     * Live-input session; call casts input back to AudioRecord, which matches because this
     * constructor pairs mode 1 with a recorder.
     */
    public AudioEffectTask(EchoEngine processor, int bufferSize, AudioRecord record, AudioTrack track) {
        this.mode = 1;
        this.processor = processor;
        this.bufferSize = bufferSize;
        this.input = record;
        this.track = track;
    }

    /**
     * Looping-playback session; the array is read from its start and wraps, so it must hold at
     * least one sample.
     */
    public AudioEffectTask(EchoEngine processor, int bufferSize, AudioTrack track, short[] samples) {
        this.mode = 0;
        this.processor = processor;
        this.bufferSize = bufferSize;
        this.track = track;
        this.input = samples;
    }

    /**
     * Runs the whole session on the calling thread and returns only after the engine stops or an
     * error occurs; the track, and in mode 1 the recorder, are unusable afterwards because both
     * are released.
     */
    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
        EchoEngine echoEngine = this.processor;
        int i2 = this.bufferSize;
        AudioTrack track = this.track;
        short[] sArr = (short[]) this.input;
        // echo delay line
        short[] sArr2 = new short[19200];
        // comb and all-pass filter lengths for the reverb
        int[] iArr = {1214, 1293, 1389, 1475, 1547, 1622, 1694, 1759};
        // Each comb and all-pass keeps its own circular buffer with its own write index, so the
        // eight and four lengths set the delay of each filter.
        int[] iArr2 = {605, 480, 371, 245};
        float[][] fArr = new float[8][];
        for (int i3 = 0; i3 < 8; i3++) {
            fArr[i3] = new float[iArr[i3]];
        }
        // Current read/write position in each comb buffer, plus the damping low-pass state per
        // comb in the next array.
        int[] iArr3 = new int[8];
        float[] fArr2 = new float[8];
        float[][] fArr3 = new float[4][];
        for (int i4 = 0; i4 < 4; i4++) {
            fArr3[i4] = new float[iArr2[i4]];
        }
        int[] iArr4 = new int[4];
        // reverb pre-delay history
        float[] fArr4 = new float[19200];
        // Output block, filled from the source and then overwritten sample by sample with the
        // processed result.
        short[] sArr3 = new short[i2];
        try {
            track.play();
            // Echo position, pre-delay position, compressor envelope, filter states and the source
            // position persist across blocks, so effects continue smoothly at block boundaries.
            int i5 = 0;
            int i6 = 0;
            float tankLowpass = 0.0f;
            float f2 = 0.0f;
            float deEssLowpass = 0.0f;
            int i7 = 0;
            while (echoEngine.running) {
                // fill the block from the looping source buffer
                for (int i8 = 0; i8 < i2; i8++) {
                    // The source position wraps before each read, so playback loops seamlessly
                    // even when the array length is not a multiple of the block size; an empty
                    // array makes the read throw and ends the task through the exception path.
                    if (i7 >= sArr.length) {
                        i7 = 0;
                    }
                    sArr3[i8] = sArr[i7];
                    i7++;
                }
                // Settings are copied here once per block, so engine changes take effect only at
                // the next block boundary.
                float f4 = echoEngine.wet;
                float f5 = echoEngine.feedback;
                // Delay in samples: delayMs 250 gives 250 × 48000 / 1000 = 12000, and the clamp
                // keeps it within the 19200-sample line.
                int clampInt = MathUtils.clampInt((echoEngine.delayMs * 48000) / 1000, 1, 19200);
                float f6 = echoEngine.compThresh * 32767.0f;
                float f7 = echoEngine.compRatio;
                // One-pole smoothing coefficient from a time in ms: compAttack 10 gives
                // exp(−1/480) ≈ 0.9979, so larger times follow the level more slowly.
                float exp = (float) Math.exp(-1.0d / ((((double) echoEngine.compAttack) * 0.001d) * ((double) 48000)));
                float exp2 = (float) Math.exp(-1.0d / ((((double) echoEngine.compRelease) * 0.001d) * ((double) 48000)));
                float f8 = echoEngine.compMakeup;
                float f9 = echoEngine.deEss;
                float f10 = echoEngine.masterGain;
                int i9 = echoEngine.limitCeiling;
                float f11 = echoEngine.reverbSend;
                // Comb feedback: revDecay 6000 gives 0.7 + 0.5 × 0.28 = 0.84, and 12000 gives
                // 0.98.
                float f12 = ((echoEngine.revDecay / 12000.0f) * 0.28f) + 0.7f;
                // Comb damping: revDecayHF 1000 gives 0.3; the clamp keeps it between 0 (no
                // damping) and 0.6.
                float clampFloat = MathUtils.clampFloat(0.6f * (1.0f - (echoEngine.revDecayHF / 2000.0f)), 0.0f, 0.6f);
                // All-pass gain: revDiffusion 1000 gives 0.7, and 0 gives 0.3.
                float f13 = ((echoEngine.revDiffusion / 1000.0f) * 0.4f) + 0.3f;
                float f14 = ((echoEngine.revDensity / 1000.0f) + 0.5f) * 0.015f;
                // Room, level and reflection settings map linearly to 0..1: revRoom 0, revLevel
                // 2000 and revReflLevel 1000 each give 1.
                float clampFloat2 = MathUtils.clampFloat((echoEngine.revRoom + 9000) / 9000.0f, 0.0f, 1.0f);
                float clampFloat3 = MathUtils.clampFloat((echoEngine.revLevel + 9000) / 11000.0f, 0.0f, 1.0f);
                float clampFloat4 = MathUtils.clampFloat((echoEngine.revReflLevel + 9000) / 10000.0f, 0.0f, 1.0f);
                int clampInt2 = MathUtils.clampInt((echoEngine.revReflDelay * 48000) / 1000, 0, 19199);
                int clampInt3 = MathUtils.clampInt((echoEngine.revReverbDelay * 48000) / 1000, 0, 19199);
                // Tank input low-pass coefficient: revRoomHF 0 gives 1 (no filtering), and −4500
                // gives 0.5.
                float clampFloat5 = MathUtils.clampFloat(1.0f + (echoEngine.revRoomHF / 9000.0f), 0.05f, 1.0f);
                // When the send or room is effectively zero the reverb is skipped entirely, which
                // also freezes its buffers and positions.
                boolean z = f11 > 0.001f && clampFloat2 > 0.001f;
                // Resets the echo position if the delay shrank since the last block, so the index
                // stays inside the shortened line.
                if (i5 >= clampInt) {
                    i5 = 0;
                }
                int i10 = 0;
                while (i10 < i2) {
                    float f15 = (float) sArr3[i10];
                    float f16 = (float) sArr2[i5];
                    // Dry input plus the echo delayed by clampInt samples, scaled by wet.
                    float f17 = (f16 * f4) + f15;
                    if (z) {
                        // reverb: pre-delay, early reflection, 8 combs, 4 all-passes
                        fArr4[i6] = f15;
                        // Adding 19200 before the second modulo keeps the index non-negative when
                        // the subtraction goes below zero.
                        int i11 = ((((i6 - clampInt2) - clampInt3) % 19200) + 19200) % 19200;
                        // Early reflection is taken 240 samples (5 ms) plus half the reflection
                        // delay back, scaled by reflection level and 0.3.
                        float f18 = fArr4[((((i6 - (clampInt2 / 2)) - 240) % 19200) + 19200) % 19200] * clampFloat4 * 0.3f;
                        int i12 = i6 + 1;
                        if (i12 >= 19200) {
                            i12 = 0;
                        }
                        // One-pole low-pass: the state moves by the coefficient's share of the gap
                        // to the new pre-delayed sample.
                        tankLowpass = ((fArr4[i11] - tankLowpass) * clampFloat5) + tankLowpass;
                        float f19 = tankLowpass * f14;
                        float f20 = 0.0f;
                        int i13 = 0;
                        while (i13 < 8) {
                            int i14 = iArr3[i13];
                            float f21 = fArr[i13][i14];
                            float[] fArr5 = fArr[i13];
                            // The comb's oldest sample is damped by a one-pole filter and written
                            // back with decay feedback plus the scaled tank input; the raw oldest
                            // samples are summed as the comb output.
                            float f22 = (fArr2[i13] * clampFloat) + ((1.0f - clampFloat) * f21);
                            fArr2[i13] = f22;
                            fArr5[i14] = (f22 * f12) + f19;
                            int i15 = i14 + 1;
                            if (i15 >= iArr[i13]) {
                                i15 = 0;
                            }
                            iArr3[i13] = i15;
                            i13++;
                            f20 = f21 + f20;
                        }
                        int i16 = 0;
                        while (i16 < 4) {
                            int i17 = iArr4[i16];
                            float f23 = fArr3[i16][i17];
                            // Each all-pass outputs its stored sample minus its input and stores
                            // stored × diffusion + input; the four run in series.
                            float f24 = f23 - f20;
                            fArr3[i16][i17] = (f23 * f13) + f20;
                            int i18 = i17 + 1;
                            if (i18 >= iArr2[i16]) {
                                i18 = 0;
                            }
                            iArr4[i16] = i18;
                            i16++;
                            f20 = f24;
                        }
                        // Late reverb times level plus the early reflection, scaled by room and
                        // send, is added to the dry+echo sample.
                        f17 += ((f20 * clampFloat3) + f18) * clampFloat2 * f11;
                        i6 = i12;
                    }
                    // compressor with attack/release envelope follower
                    if (f6 > 0.0f && f7 > 1.0f) {
                        float abs = Math.abs(f17);
                        // The envelope rises with the attack coefficient and falls with the
                        // release coefficient.
                        if (abs > f2) {
                            f2 = ((1 - exp) * abs) + (exp * f2);
                        } else {
                            f2 = ((1 - exp2) * abs) + (exp2 * f2);
                        }
                        if (f2 > f6) {
                            // Above threshold the gain maps envelope/threshold r to r^(1/ratio):
                            // with ratio 4 and an envelope at twice the threshold, the gain is
                            // 2^0.25 / 2 ≈ 0.59.
                            f17 *= ((float) Math.pow((double) (f2 / f6), 1.0d / ((double) f7))) * f6 / f2;
                        }
                        // Makeup gain applies only while the compressor is enabled, that is, with
                        // threshold above 0 and ratio above 1.
                        f17 *= f8;
                    }
                    // de-esser: subtract the high-frequency part
                    if (f9 > 0.0f) {
                        // f17 - deEssLowpass is the high band; deEss 1 removes that band completely.
                        deEssLowpass += (f17 - deEssLowpass) * 0.18f;
                        f17 -= (f17 - deEssLowpass) * f9;
                    }
                    // Master gain is applied, then the ceiling, then the 16-bit range: with 20000
                    // × 2 = 40000 and ceiling 30000, the output is 30000.
                    int i19 = (int) (f17 * f10);
                    if (i19 > i9) {
                        i19 = i9;
                    } else if (i19 < (-i9)) {
                        i19 = -i9;
                    }
                    if (i19 > 32767) {
                        i19 = 32767;
                    } else if (i19 < -32768) {
                        i19 = -32768;
                    }
                    sArr3[i10] = (short) i19;
                    // feed input plus attenuated echo back into the delay line
                    int i20 = ((int) f15) + ((int) (f16 * f5));
                    if (i20 > 32767) {
                        i20 = 32767;
                    } else if (i20 < -32768) {
                        i20 = -32768;
                    }
                    sArr2[i5] = (short) i20;
                    i5++;
                    if (i5 >= clampInt) {
                        i5 = 0;
                    }
                    i10++;
                }
                // Always writes a full block, since mode 0 never produces a short one.
                track.write(sArr3, 0, i2);
            }
        } catch (Exception unused) {
        } catch (Throwable th) {
            // Reached only for non-Exception throwables, since Exception is caught above and falls
            // through to the normal cleanup; stop is guarded so its failure cannot skip the
            // releases before rethrowing.
            try {
                track.stop();
            } catch (Exception unused2) {
            }
            echoEngine.releaseEffects();
            track.release();
            throw th;
        }
        // Normal and Exception exits share this cleanup: stop the track, release engine effects,
        // release the track, in that order.
        try {
            track.stop();
        } catch (Exception unused3) {
        }
        echoEngine.releaseEffects();
        track.release();
        return Unit.INSTANCE;
            default:
        EchoEngine echoEngine2 = this.processor;
        int i21 = this.bufferSize;
        // Live-input branch: same chain as above, with input gain, gate, optional sink output and
        // silent mode added.
        AudioRecord record = (AudioRecord) this.input;
        AudioTrack track3 = this.track;
        // echo delay line
        short[] sArr4 = new short[19200];
        short[] sArr5 = new short[i21];
        // comb and all-pass filter lengths for the reverb
        int[] iArr5 = {1214, 1293, 1389, 1475, 1547, 1622, 1694, 1759};
        int[] iArr6 = {605, 480, 371, 245};
        float[][] fArr6 = new float[8][];
        for (int i22 = 0; i22 < 8; i22++) {
            fArr6[i22] = new float[iArr5[i22]];
        }
        int[] iArr7 = new int[8];
        float[] fArr7 = new float[8];
        float[][] fArr8 = new float[4][];
        for (int i23 = 0; i23 < 4; i23++) {
            fArr8[i23] = new float[iArr6[i23]];
        }
        int[] iArr8 = new int[4];
        // reverb pre-delay history
        float[] fArr9 = new float[19200];
        try {
            record.startRecording();
            track3.play();
            // Echo position, sink write offset, de-ess and tank filter states, compressor
            // envelope, sink sample count, pre-delay position and sink partial sum persist across
            // reads.
            int i24 = 0;
            float deEssLowpass = 0.0f;
            float tankLowpass = 0.0f;
            float f25 = 0.0f;
            int i25 = 0;
            int i26 = 0;
            int i27 = 0;
            while (echoEngine2.running) {
                // Reads at most bufferSize samples; a result of zero or less skips processing and
                // writing, and the loop polls again while running.
                int read = record.read(sArr5, 0, i21);
                if (read > 0) {
                    // Counts only reads that returned samples.
                    echoEngine2.frameCount++;
                    float f26 = echoEngine2.wet;
                    float f27 = echoEngine2.feedback;
                    float f28 = echoEngine2.inputGain;
                    int i28 = echoEngine2.gateMs;
                    int clampInt4 = MathUtils.clampInt((echoEngine2.delayMs * 48000) / 1000, 1, 19200);
                    float f29 = echoEngine2.compThresh * 32767.0f;
                    float f30 = echoEngine2.compRatio;
                    float exp3 = (float) Math.exp(-1.0d / ((((double) echoEngine2.compAttack) * 0.001d) * ((double) 48000)));
                    float exp4 = (float) Math.exp(-1.0d / ((((double) echoEngine2.compRelease) * 0.001d) * ((double) 48000)));
                    float f31 = echoEngine2.compMakeup;
                    float f32 = echoEngine2.deEss;
                    float f33 = echoEngine2.masterGain;
                    int i29 = echoEngine2.limitCeiling;
                    float f34 = echoEngine2.reverbSend;
                    float f35 = ((echoEngine2.revDecay / 12000.0f) * 0.28f) + 0.7f;
                    float f36 = 1.0f - (echoEngine2.revDecayHF / 2000.0f);
                    float clampFloat8 = MathUtils.clampFloat(0.6f * f36, 0.0f, 0.6f);
                    float f37 = ((echoEngine2.revDiffusion / 1000.0f) * 0.4f) + 0.3f;
                    float f38 = ((echoEngine2.revDensity / 1000.0f) + 0.5f) * 0.015f;
                    float clampFloat9 = MathUtils.clampFloat((echoEngine2.revRoom + 9000) / 9000.0f, 0.0f, 1.0f);
                    float clampFloat10 = MathUtils.clampFloat((echoEngine2.revLevel + 9000) / 11000.0f, 0.0f, 1.0f);
                    float clampFloat11 = MathUtils.clampFloat((echoEngine2.revReflLevel + 9000) / 10000.0f, 0.0f, 1.0f);
                    int clampInt5 = MathUtils.clampInt((echoEngine2.revReflDelay * 48000) / 1000, 0, 19199);
                    int clampInt6 = MathUtils.clampInt((echoEngine2.revReverbDelay * 48000) / 1000, 0, 19199);
                    float clampFloat12 = MathUtils.clampFloat(1.0f + (echoEngine2.revRoomHF / 9000.0f), 0.05f, 1.0f);
                    boolean z2 = f34 > 0.001f && clampFloat9 > 0.001f;
                    OutputSink outputSink = echoEngine2.outputSink;
                    // averaged 16-bit little-endian samples for the sink
                    byte[] bArr = outputSink != null ? new byte[((read / echoEngine2.modeCount) + 1) * 2] : null;
                    if (i24 >= clampInt4) {
                        i24 = 0;
                    }
                    int i30 = 0;
                    for (int i31 = 0; i31 < read; i31++) {
                        // Input gain is applied first, so the gate compares the amplified sample's
                        // magnitude against gateMs and zeroes it when it is strictly smaller.
                        int i32 = (int) (((float) sArr5[i31]) * f28);
                        // noise gate
                        if (i28 > 0 && i32 < i28 && i32 > -i28) {
                            i32 = 0;
                        }
                        if (i32 > 32767) {
                            i32 = 32767;
                        } else if (i32 < -32768) {
                            i32 = -32768;
                        }
                        // The sink gets the gated, clamped input before any effect; sum and count
                        // carry across reads, so with read 10, modeCount 3 and 2 samples carried,
                        // four averages fill all 8 bytes.
                        if (bArr != null) {
                            i25++;
                            int i33 = i27 + i32;
                            if (i25 >= echoEngine2.modeCount) {
                                int i34 = i33 / echoEngine2.modeCount;
                                int i35 = i30 + 1;
                                // Low byte first, then high byte, of the truncated average.
                                bArr[i30] = (byte) (i34 & 255);
                                int i36 = i35 + 1;
                                bArr[i35] = (byte) ((i34 >> 8) & 255);
                                i25 = 0;
                                i30 = i36;
                                i33 = 0;
                            }
                            i27 = i33;
                        }
                        // Silent mode outputs zeros and leaves the echo, reverb, compressor and
                        // de-esser state untouched until it is turned off.
                        if (echoEngine2.silent) {
                            sArr5[i31] = 0;
                        } else {
                            float f39 = (float) sArr4[i24];
                            float f40 = (f39 * f26) + ((float) i32);
                            if (z2) {
                                // reverb: pre-delay, early reflection, 8 combs, 4 all-passes
                                fArr9[i26] = (float) i32;
                                int i37 = ((((i26 - clampInt5) - clampInt6) % 19200) + 19200) % 19200;
                                float f41 = fArr9[((((i26 - (clampInt5 / 2)) - 240) % 19200) + 19200) % 19200] * clampFloat11 * 0.3f;
                                int i38 = i26 + 1;
                                if (i38 >= 19200) {
                                    i38 = 0;
                                }
                                tankLowpass = ((fArr9[i37] - tankLowpass) * clampFloat12) + tankLowpass;
                                float f42 = tankLowpass * f38;
                                float f43 = 0.0f;
                                int i39 = 0;
                                while (i39 < 8) {
                                    int i40 = iArr7[i39];
                                    float f44 = fArr6[i39][i40];
                                    float[] fArr10 = fArr6[i39];
                                    float f45 = (fArr7[i39] * clampFloat8) + ((1.0f - clampFloat8) * f44);
                                    fArr7[i39] = f45;
                                    fArr10[i40] = f42 + (f45 * f35);
                                    int i41 = i40 + 1;
                                    if (i41 >= iArr5[i39]) {
                                        i41 = 0;
                                    }
                                    iArr7[i39] = i41;
                                    i39++;
                                    f43 += f44;
                                }
                                for (int i42 = 0; i42 < 4; i42++) {
                                    int i43 = iArr8[i42];
                                    float f46 = fArr8[i42][i43];
                                    float f47 = f43;
                                    fArr8[i42][i43] = (f46 * f37) + f43;
                                    int i44 = i43 + 1;
                                    if (i44 >= iArr6[i42]) {
                                        i44 = 0;
                                    }
                                    iArr8[i42] = i44;
                                    f43 = f46 - f47;
                                }
                                f40 += ((f43 * clampFloat10) + f41) * clampFloat9 * f34;
                                i26 = i38;
                            }
                            // compressor with attack/release envelope follower
                            if (f29 > 0.0f && f30 > 1.0f) {
                                float abs2 = Math.abs(f40);
                                if (abs2 > f25) {
                                    f25 = ((1 - exp3) * abs2) + (exp3 * f25);
                                } else {
                                    f25 = ((1 - exp4) * abs2) + (f25 * exp4);
                                }
                                if (f25 > f29) {
                                    f40 *= ((float) Math.pow((double) (f25 / f29), 1.0d / ((double) f30))) * f29 / f25;
                                }
                                f40 *= f31;
                            }
                            // de-esser: subtract the high-frequency part
                            if (f32 > 0.0f) {
                                deEssLowpass += (f40 - deEssLowpass) * 0.18f;
                                f40 -= (f40 - deEssLowpass) * f32;
                            }
                            int i45 = (int) (f40 * f33);
                            if (i45 > i29) {
                                i45 = i29;
                            } else if (i45 < (-i29)) {
                                i45 = -i29;
                            }
                            if (i45 > 32767) {
                                i45 = 32767;
                            } else if (i45 < -32768) {
                                i45 = -32768;
                            }
                            sArr5[i31] = (short) i45;
                            // feed input plus attenuated echo back into the delay line
                            int i46 = i32 + ((int) (((float) sArr4[i24]) * f27));
                            if (i46 > 32767) {
                                i46 = 32767;
                            } else if (i46 < -32768) {
                                i46 = -32768;
                            }
                            sArr4[i24] = (short) i46;
                            i24++;
                            if (i24 >= clampInt4) {
                                i24 = 0;
                            }
                        }
                    }
                    // Writes only the samples actually read, so a short read produces a short
                    // block.
                    track3.write(sArr5, 0, read);
                    // The buffer is trimmed to the bytes filled, and nothing is sent when no group
                    // completed.
                    if (outputSink != null && i30 > 0) {
                        outputSink.write(Arrays.copyOf(bArr, i30));
                    }
                }
            }
        } catch (Exception unused4) {
            // On an Exception the recorder and track are each stopped in their own guard, so one
            // failing stop cannot skip the other or the releases; then the method returns
            // normally.
            try {
                record.stop();
            } catch (Exception unused5) {
            }
            try {
                track3.stop();
            } catch (Exception unused6) {
            }
            echoEngine2.releaseEffects();
            record.release();
            track3.release();
            return Unit.INSTANCE;
        } catch (Throwable th2) {
            // Same cleanup for non-Exception throwables, which are then rethrown.
            try {
                record.stop();
            } catch (Exception unused7) {
            }
            try {
                track3.stop();
            } catch (Exception unused8) {
            }
            echoEngine2.releaseEffects();
            record.release();
            track3.release();
            throw th2;
        }
        // Normal exit after running clears: stop both devices, release engine effects, then
        // release the recorder and track.
        try {
            record.stop();
        } catch (Exception unused9) {
        }
        try {
            track3.stop();
        } catch (Exception unused10) {
        }
        echoEngine2.releaseEffects();
        record.release();
        track3.release();
        return Unit.INSTANCE;
        }
    }
}
