package com.example.quran_app;

import android.os.Looper;

import core.ChannelBinding;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

import testing.Reply;

/**
 * Starts MainActivity under Robolectric and plays the Dart side: sends each call given as
 * channel, method, JSON arguments (an argument "@file" is that file's bytes), prints each reply
 * and what the app sends to Dart.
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
        return json == JSONObject.NULL ? null : json;
    }
}
