/*
 * Handles two kinds of broadcast in one onReceive. Boot, quick-boot and package-replaced actions
 * rebuild the azan schedule: the JSON array saved under "items" in the "azan_native_schedule"
 * preferences becomes a list of four-key maps that goes to AzanScheduler.schedule. Every other
 * action, including a null action, counts as an azan firing: the name and path extras are
 * forwarded to AzanService. If the service cannot be started, a high-priority notification that
 * opens the app is posted instead.
 */
package com.example.quran_app;

import scheduler.AzanScheduler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import util.MapEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import collections.MapFactory;

public final class AzanReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action skips the switch and takes the firing path below, as any unmatched action
        // does.
        if (action != null) {
            switch (action) {
                case "android.intent.action.BOOT_COMPLETED":
                case "android.intent.action.QUICKBOOT_POWERON":
                case "android.intent.action.MY_PACKAGE_REPLACED":
                    // Restore the stored schedule after boot or an app update.
                    String storedJson = context.getSharedPreferences("azan_native_schedule", Context.MODE_PRIVATE)
                            .getString("items", null);
                    // Nothing was ever stored, so there is no schedule to restore.
                    if (storedJson == null) {
                        return;
                    }
                    try {
                        JSONArray jsonArray = new JSONArray(storedJson);
                        ArrayList arrayList = new ArrayList();
                        int n = jsonArray.length();
                        for (int i = 0; i < n; ++i) {
                            // Each stored item becomes a map with the keys id, time, name and
                            // path. A missing path becomes "". A missing id, time or name makes
                            // getInt, getLong or getString throw, and the empty catch below then
                            // skips the whole restore, including items that parsed correctly.
                            MapEntry[] entries = new MapEntry[4];
                            JSONObject jSONObject = jsonArray.getJSONObject(i);
                            Integer id = jSONObject.getInt("id");
                            entries[0] = new MapEntry("id", id);
                            Long time = jSONObject.getLong("time");
                            entries[1] = new MapEntry("time", time);
                            String name = jSONObject.getString("name");
                            entries[2] = new MapEntry("name", name);
                            String path = jSONObject.optString("path", "");
                            entries[3] = new MapEntry("path", path);
                            arrayList.add(MapFactory.mapOf(entries));
                        }
                        // Rescheduling happens only after every item has parsed, so a partial list
                        // is never passed.
                        AzanScheduler.schedule(context, arrayList);
                    } catch (Exception e) {
                    }
                    // The boot-type actions return here, so they never start playback.
                    return;
            }
        }
        // Same defaults as MainActivity's playNow. An empty path makes AzanService fall back to
        // its bundled raw "azan" sound.
        String name = intent.getStringExtra("name");
        if (name == null) {
            name = "الصلاة";
        }
        String path = intent.getStringExtra("path");
        if (path == null) {
            path = "";
        }
        Intent serviceIntent = new Intent(context, AzanService.class);
        serviceIntent.putExtra("name", name);
        serviceIntent.putExtra("path", path);
        try {
            // From API 26 a background start must go through startForegroundService, and
            // AzanService then calls startForeground at once in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            // The service could not be started: show a plain notification instead.
            try {
                // Failures inside the fallback are swallowed as well, so onReceive itself never
                // throws.
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("azan_fallback_v1", "تنبيه وقت الصلاة", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("تنبيه احتياطي عندما يتعذّر تشغيل الأذان");
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // With no launch intent the notification gets no tap action, and the null check at
                // setContentIntent skips it.
                PendingIntent openIntent = launchIntent != null ? PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
                // Before API 26 there are no channels, so importance is given as builder priority
                // instead.
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "azan_fallback_v1") : new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH);
                builder.setSmallIcon(context.getApplicationInfo().icon);
                builder.setContentTitle("حان وقت " + name);
                builder.setContentText("تعذّر تشغيل صوت الأذان — اضغط لفتح التطبيق");
                builder.setAutoCancel(true);
                if (openIntent != null) {
                    builder.setContentIntent(openIntent);
                }
                Notification notification = builder.build();
                // Id 9101 differs from the 9100 that AzanService uses for its foreground
                // notification, so the two never replace each other.
                notificationManager.notify(9101, notification);
            } catch (Exception exception) {
            }
        }
    }
}
