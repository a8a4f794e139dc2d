package com.example.quran_app;

import android.media.MediaFormat;
import android.os.Looper;

import core.ChannelBinding;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messaging.CallDispatcher;
import messaging.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import testing.Reply;

/**
 * Starts MainActivity under Robolectric and plays the Dart side: sends each call given as
 * channel, method, JSON arguments (an argument "@file" is that file's bytes), prints each reply
 * and what the app sends to Dart. It also plays the device's media part that Robolectric lacks:
 * an H.264 encoder whose buffers hold a 1080×1920 frame, and an extractor that reads a WAV file
 * named by a string argument as one audio/raw track.
 */
public final class Launch {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("launch.args", String.join("\u0000", args));
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        final Map<String, Integer> printed = new HashMap<>();

        @Test
        public void run() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.dispatcher = new CallDispatcher() {
                @Override
                public void send(Object event) {
                    System.out.println("event to Dart: " + show(event));
                }

                @Override
                public void sendError(String code, String message, Object details) {
                    System.out.println("error to Dart: " + code + " " + message);
                }
            };
            int frame = 1080 * 1920 * 3 / 2;
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
            System.out.println("started " + activity.getClass().getName());
            printSent(activity);
            String joined = System.getProperty("launch.args");
            String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0000", -1);
            for (int i = 0; i + 1 < args.length; i += 3) {
                Object arguments = i + 2 < args.length ? decode(new JSONTokener(args[i + 2]).nextValue()) : null;
                Reply reply = new Reply();
                activity.channel(args[i]).handler.onMethodCall(new MethodCall(args[i + 1], arguments), reply);
                reply.await();
                System.out.println("reply " + args[i] + " " + args[i + 1] + ": "
                        + (reply.notImplemented ? "notImplemented" : show(reply.value)));
                printSent(activity);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            activity.engine.stop();
        }

        void printSent(MainActivity activity) {
            for (Map.Entry<String, ChannelBinding> channel : activity.channels.entrySet()) {
                List<MethodCall> sent = channel.getValue().invoker.sent;
                for (int i = printed.getOrDefault(channel.getKey(), 0); i < sent.size(); i++) {
                    System.out.println("to Dart " + channel.getKey() + " " + sent.get(i).method + " " + show(sent.get(i).arguments));
                }
                printed.put(channel.getKey(), sent.size());
            }
        }
    }

    static String show(Object value) {
        return value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : String.valueOf(value);
    }

    /** JSON to the values Dart's codec gives: maps, lists, numbers, strings; "@file" to bytes. */
    static Object decode(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(decode(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(Paths.get(((String) json).substring(1)));
        }
        if (json instanceof String) {
            addWavTrack((String) json);
        }
        return json == JSONObject.NULL ? null : json;
    }

    static final Set<String> wavTracks = new HashSet<>();

    /** Hands the extractor a RIFF/WAVE file's PCM data as its one audio/raw track, as a device reads it. */
    static void addWavTrack(String path) throws Exception {
        if (!new File(path).isFile() || !wavTracks.add(path)) {
            return;
        }
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.limit() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            return;
        }
        int rate = 0;
        int channels = 0;
        for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4) + (wav.getInt(at + 4) & 1)) {
            if (wav.getInt(at) == 0x20746d66) {
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
            } else if (wav.getInt(at) == 0x61746164) {
                byte[] pcm = Arrays.copyOfRange(wav.array(), at + 8, Math.min(wav.limit(), at + 8 + wav.getInt(at + 4)));
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), pcm);
                return;
            }
        }
    }
}
