/*
 * schedule first cancels every alarm recorded by the previous call. It then stores all the given
 * items, past ones included, as JSON in shared preferences, and sets a wake-up alarm only for
 * those still in the future. cancel rebuilds each stored item's PendingIntent from its id alone,
 * which is enough to match because the action and request code depend only on the id; it then
 * clears the store. Each item must be a map with a numeric id, a time in epoch milliseconds, and
 * string name and path.
 */
package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.quran_app.AzanReceiver;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sets one exact alarm per coming azan and keeps the schedule for the restore after boot. */
public final class AzanScheduler {
    public static void schedule(Context context, List<?> items) throws JSONException {
        cancel(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        JSONArray stored = new JSONArray();
        for (Object entry : items) {
            Map<?, ?> item = (Map<?, ?>) entry;
            int id = ((Number) item.get("id")).intValue();
            long time = ((Number) item.get("time")).longValue();
            String name = (String) item.get("name");
            String path = (String) item.get("path");
            stored.put(new JSONObject().put("id", id).put("time", time).put("name", name).put("path", path));
            if (time > now) {
                PendingIntent broadcast = fireIntent(context, id, name, path);
                try {
                    // An exact alarm can be refused with a SecurityException when the app lacks
                    // that permission; the fallback is an inexact alarm that still fires while the
                    // device is idle.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, broadcast);
                } catch (SecurityException securityException) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, broadcast);
                }
            }
        }
        // Past items are stored too, so the next cancel reaches every id of this call.
        store(context).edit().putString("items", stored.toString()).apply();
    }

    public static void cancel(Context context) throws JSONException {
        SharedPreferences store = store(context);
        JSONArray stored = new JSONArray(store.getString("items", "[]"));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < stored.length(); i++) {
            alarmManager.cancel(fireIntent(context, stored.getJSONObject(i).getInt("id"), null, null));
        }
        store.edit().clear().apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("azan_native_schedule", Context.MODE_PRIVATE);
    }

    private static PendingIntent fireIntent(Context context, int id, String name, String path) {
        Intent intent = new Intent(context, AzanReceiver.class);
        // The action carries the id, so the intents for different ids never match each other.
        intent.setAction("com.example.quran_app.AZAN_FIRE_" + id);
        intent.putExtra("name", name);
        intent.putExtra("path", path);
        // The request code is offset by the id, and FLAG_UPDATE_CURRENT puts the new name and path
        // into a PendingIntent already made for that id.
        return PendingIntent.getBroadcast(context, 70000 + id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
