/*
 * Host activity that wires the platform channels. Four channels, echo, video, decode and azan,
 * each get an AudioMethodHandler built with that channel's index. The "flutter/localization"
 * channel is fed by LocaleHelper at creation and on every configuration change. Each block from
 * EchoEngine's output is posted to the main thread and sent through dispatcher while one is set.
 * The static handleMethodCall serves the azan commands: cancel, schedule, playNow, stop and
 * scheduleTest. It starts AzanService directly or arms an alarm that reaches AzanReceiver.
 */
package com.example.quran_app;

import scheduler.AzanScheduler;

import reply.MethodResult;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import messaging.CallDispatcher;
import messaging.MethodCall;

import host.HostActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import app.audio.AudioMethodHandler;
import app.audio.EchoEngine;
import app.locale.LocaleHelper;

public final class MainActivity extends HostActivity {
    /**
     * Read on the main thread by the engine sink; volatile makes a write from any thread visible
     * there.
     */
    public volatile CallDispatcher dispatcher;
    public final EchoEngine engine = new EchoEngine();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LocaleHelper localeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = {"echo", "video", "decode", "azan"};
        // The loop index 0 to 3 is the kind passed to AudioMethodHandler, so the order of names
        // decides which handling each channel gets.
        for (int kind = 0; kind < names.length; kind++) {
            channel("com.example.quran_app/" + names[kind]).handler = new AudioMethodHandler(this, kind);
        }
        localeHelper = new LocaleHelper(getApplicationContext(), channel("flutter/localization"));
        // Sends the locales present at creation; onConfigurationChanged sends later ones.
        localeHelper.pushLocale(getResources().getConfiguration());
        // Each block of live input goes to Dart on the main thread while a listener is set.
        engine.outputSink = block -> mainHandler.post(() -> {
            // Reading the field once keeps the null check and the send on the same dispatcher if
            // another thread clears it in between.
            CallDispatcher sink = dispatcher;
            if (sink != null) {
                sink.send(block);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on onCreate having created localeHelper.
        localeHelper.pushLocale(newConfig);
    }

    public static void handleMethodCall(MainActivity activity, MethodCall call, MethodResult result) throws JSONException {
        String method = call.method;
        switch (method) {
            case "cancel": {
                Context applicationContext = activity.getApplicationContext();
                AzanScheduler.cancel(applicationContext);
                result.success(Boolean.TRUE);
                return;
            }
            case "schedule": {
                // A missing "items" argument becomes an empty list, so AzanScheduler.schedule
                // always gets a non-null list.
                List items = (List) call.argument("items");
                List list = items == null ? Collections.emptyList() : items;
                Context applicationContext = activity.getApplicationContext();
                AzanScheduler.schedule(applicationContext, list);
                result.success(Boolean.TRUE);
                return;
            }
            case "playNow": {
                String nameArg = (String) call.argument("name");
                // Same defaults as AzanReceiver: the generic Arabic label, and an empty path that
                // makes the service use its raw resource.
                String name = nameArg == null ? "الصلاة" : nameArg;
                String pathArg = (String) call.argument("path");
                String path = pathArg != null ? pathArg : "";
                Intent intent = new Intent(activity, AzanService.class);
                intent.putExtra("name", name);
                intent.putExtra("path", path);
                // The service answers with startForeground, so it keeps running after the call
                // returns.
                activity.startForegroundService(intent);
                result.success(Boolean.TRUE);
                return;
            }
            case "stop": {
                Intent intent = new Intent(activity, AzanService.class);
                intent.setAction("com.example.quran_app.AZAN_STOP");
                // A plain startService is used because the stop branch in AzanService never calls
                // startForeground.
                activity.startService(intent);
                result.success(Boolean.TRUE);
                return;
            }
            case "scheduleTest": {
                Number time = (Number) call.argument("time");
                // A missing time becomes 0, a wall-clock time in the past, so the alarm is due
                // immediately.
                long triggerAt = time != null ? time.longValue() : 0L;
                String nameArg = (String) call.argument("name");
                String name = nameArg == null ? "اختبار" : nameArg;
                String pathArg = (String) call.argument("path");
                String path = pathArg != null ? pathArg : "";
                Context applicationContext = activity.getApplicationContext();
                AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(applicationContext, AzanReceiver.class);
                // This action matches none of AzanReceiver's boot actions, so the alarm takes the
                // playback path. The fixed action and request code 79999 with FLAG_UPDATE_CURRENT
                // mean a repeat scheduleTest updates the same PendingIntent rather than adding a
                // second one.
                intent.setAction("com.example.quran_app.AZAN_FIRE_9999");
                intent.putExtra("name", name);
                intent.putExtra("path", path);
                PendingIntent broadcast = PendingIntent.getBroadcast(applicationContext, 79999, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // RTC_WAKEUP reads triggerAt as wall-clock milliseconds and wakes the device
                    // when it fires.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast);
                }
                catch (SecurityException securityException) {
                    // Exact alarms not permitted: use an inexact one.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast);
                }
                // Success is reported once the alarm is set, whether exact or inexact.
                result.success(Boolean.TRUE);
                return;
            }
            default:
                break;
        }
        // Any other method name is reported back as not implemented.
        result.notImplemented();
    }

    @Override
    public final void onDestroy() {
        // The engine is stopped before the activity is torn down, so it stops producing output for
        // the main-thread sink.
        this.engine.stop();
        super.onDestroy();
    }
}
