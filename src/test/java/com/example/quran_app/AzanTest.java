/*
 * Tests the azan feature under Robolectric. It covers the channel's schedule, cancel, playNow,
 * stop and scheduleTest calls, AzanReceiver handling boot and a fired alarm, and AzanService
 * playing and stopping. Alarms are checked through the shadow alarm manager, and stored schedules
 * through the azan_native_schedule preferences. setUp makes the media player shadow report every
 * source as a 3000 ms clip with no preparation delay, so playback starts at once without real
 * files.
 */
package com.example.quran_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.MethodCall;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class AzanTest {
    Application app;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    Object call(String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        activity.channel("com.example.quran_app/azan").handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply.await();
    }

    /**
     * Builds one schedule entry from an id, a trigger time in milliseconds, a name and a sound
     * path.
     */
    static Map<String, Object> item(int id, long time, String name, String path) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", id);
        item.put("time", time);
        item.put("name", name);
        item.put("path", path);
        return item;
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    SharedPreferences store() {
        return app.getSharedPreferences("azan_native_schedule", 0);
    }

    @Test
    public void scheduleSetsAlarmsForComingItemsReplacesAndCancels() throws Exception {
        // One item a minute in the past and one a minute ahead: just one alarm is set, for the
        // future item, yet both items are stored as JSON.
        long now = System.currentTimeMillis();
        Map<String, Object> items = new HashMap<>();
        items.put("items", Arrays.asList(item(1, now - 60000, "الفجر", ""), item(2, now + 60000L, "الظهر", "/x.mp3")));
        assertEquals(true, call("schedule", items));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(now + 60000L, alarms.get(0).getTriggerAtMs());
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        // The action ends with the item id, and the name and path travel as extras on the alarm's
        // intent.
        assertEquals("com.example.quran_app.AZAN_FIRE_2", fired.getAction());
        assertEquals("الظهر", fired.getStringExtra("name"));
        assertEquals("/x.mp3", fired.getStringExtra("path"));
        assertEquals(2, new JSONArray(store().getString("items", null)).length());

        // A new schedule replaces the old one: item 2's alarm is gone and only item 3's remains.
        items.put("items", Arrays.asList(item(3, now + 120000L, "العصر", "")));
        call("schedule", items);
        assertEquals(1, alarms().size());
        assertEquals("com.example.quran_app.AZAN_FIRE_3", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());

        // cancel removes every alarm and clears the stored preferences.
        assertEquals(true, call("cancel", null));
        assertTrue(alarms().isEmpty());
        assertTrue(store().getAll().isEmpty());
    }

    @Test
    public void bootRestoresTheStoredSchedule() {
        long time = System.currentTimeMillis() + 60000L;
        // A stored item without a path must get an alarm at its time after boot, with an empty
        // path extra.
        store().edit().putString("items", "[{\"id\":4,\"time\":" + time + ",\"name\":\"المغرب\"}]").commit();
        new AzanReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals(1, alarms().size());
        assertEquals(time, alarms().get(0).getTriggerAtMs());
        assertEquals("", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("path"));
    }

    @Test
    public void firedAlarmStartsTheServiceWithNameAndPath() {
        // The receiver passes a fired alarm's name and path on to AzanService.
        Intent fired = new Intent("com.example.quran_app.AZAN_FIRE_2").putExtra("name", "الظهر").putExtra("path", "/x.mp3");
        new AzanReceiver().onReceive(app, fired);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AzanService.class.getName(), started.getComponent().getClassName());
        assertEquals("الظهر", started.getStringExtra("name"));
        assertEquals("/x.mp3", started.getStringExtra("path"));
    }

    @Test
    public void channelStartsStopsAndTestsTheAzan() throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", "/a.mp3");
        // playNow starts the service at once with the fixed name الصلاة and the given path.
        assertEquals(true, call("playNow", arguments));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("الصلاة", started.getStringExtra("name"));
        assertEquals("/a.mp3", started.getStringExtra("path"));
        assertEquals(true, call("stop", null));
        // stop is delivered as a service start with the AZAN_STOP action.
        assertEquals("com.example.quran_app.AZAN_STOP", shadowOf(app).getNextStartedService().getAction());
        arguments.put("time", 5000L);
        // scheduleTest sets an alarm at the given time under the fixed id 9999.
        assertEquals(true, call("scheduleTest", arguments));
        assertEquals(5000L, alarms().get(0).getTriggerAtMs());
        assertEquals("com.example.quran_app.AZAN_FIRE_9999", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
    }

    /**
     * Creates the service and delivers one start command carrying the given name and path.
     */
    AzanService play(String path) {
        Intent intent = new Intent(app, AzanService.class).putExtra("name", "العشاء").putExtra("path", path);
        return Robolectric.buildService(AzanService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void servicePlaysTheBundledSoundAndStopsOnCompletion() {
        // A path to a file that does not exist still leads to playback in the foreground;
        // completing playback clears the player and stops the service.
        AzanService service = play("/missing.mp3");
        assertNotNull(service.player);
        assertTrue(service.player.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(service.player).invokeCompletionListener();
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStopsOnTheStopAction() {
        AzanService service = play("");
        // An AZAN_STOP start command during playback clears the player and stops the service.
        service.onStartCommand(new Intent("com.example.quran_app.AZAN_STOP"), 0, 2);
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void volumeChangeStopsOnlyAfterTheFirstSecond() {
        AzanService service = play("");
        // A volume change within the first second is ignored; moving startTime 1500 ms into the
        // past lets the next change stop playback.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(service.player);
        service.startTime = SystemClock.elapsedRealtime() - 1500;
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
