/*
 * Foreground service that plays the azan and owns every resource that goes with playback.
 * onStartCommand posts an ongoing notification whose stop button sends AZAN_STOP back to this
 * service. It then takes a partial wake lock, prepares a MediaPlayer from the given file or the
 * bundled raw "azan" resource, and registers a VolumeChangeReceiver. stopAzan is the single
 * teardown, used for the stop action, for a missing source, for a failure and by onDestroy. The
 * player, wakeLock and volumeListener fields are the state it shares with onStartCommand. Each
 * field is nulled after release, so teardown can run more than once.
 */
package com.example.quran_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import receivers.VolumeChangeReceiver;

import java.io.File;
import java.util.Objects;

import app.audio.CompletionListener;
import app.audio.ErrorListener;

public final class AzanService
extends Service {
    public MediaPlayer player;
    public PowerManager.WakeLock wakeLock;
    public long startTime;
    public VolumeChangeReceiver volumeListener;

    /**
     * Each release sits in its own try block, so a failure in one step, such as unregistering a
     * receiver that was never registered, still lets the player, the wake lock and the foreground
     * state be freed.
     */
    public final void stopAzan() {
        if (this.volumeListener != null) {
            try {
                this.unregisterReceiver(this.volumeListener);
            }
            catch (Exception exception) {
            }
        }
        // Cleared so a later onStartCommand sees null and registers a fresh receiver.
        this.volumeListener = null;
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }
        catch (Exception exception) {
        }
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        catch (Exception exception) {
        }
        // Nulling prevents a second stopAzan or onStartCommand from touching an already released
        // player.
        this.player = null;
        try {
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
        catch (Exception exception) {
        }
        this.wakeLock = null;
        try {
            // STOP_FOREGROUND_REMOVE also takes down notification 9100.
            this.stopForeground(STOP_FOREGROUND_REMOVE);
        }
        catch (Exception exception) {
        }
        // stopSelf runs last, after resources are freed. When onDestroy has called this method,
        // the service is already stopping.
        this.stopSelf();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through start intents.
        return null;
    }

    @Override
    public final void onDestroy() {
        // Routing destruction through stopAzan frees the player and the wake lock even when the
        // system ends the service.
        this.stopAzan();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is checked before anything is posted, so a stop request never calls
        // startForeground and never starts playback.
        if (Objects.equals(intent != null ? intent.getAction() : null, "com.example.quran_app.AZAN_STOP")) {
            this.stopAzan();
            return START_NOT_STICKY;
        }
        // A missing intent or extra falls back to the generic Arabic label, and a null path later
        // leads to the raw resource.
        String name = intent != null ? intent.getStringExtra("name") : null;
        if (name == null) {
            name = "الصلاة";
        }
        String path = intent != null ? intent.getStringExtra("path") : null;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("azan_playing_v1", "الأذان", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("تشغيل الأذان عند دخول وقت الصلاة");
            // The channel sound is null, so the MediaPlayer is the only audio and the notification
            // adds only vibration.
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent stopIntent = new Intent(this, AzanService.class);
        stopIntent.setAction("com.example.quran_app.AZAN_STOP");
        // The stop action targets this same service with AZAN_STOP, which is handled at the top of
        // onStartCommand.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        PendingIntent openIntent;
        if (launchIntent != null) {
            openIntent = PendingIntent.getActivity(this, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            openIntent = null;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "azan_playing_v1");
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing and not auto-cancelled, so the user cannot swipe it away. The stop action or
        // stopAzan removes it.
        builder.setContentTitle("حان وقت " + name).setContentText("الله أكبر، حيّ على الصلاة").setSmallIcon(this.getApplicationInfo().icon).setOngoing(true).setAutoCancel(false).addAction(new Notification.Action.Builder(null, "إيقاف الأذان", stopPendingIntent).build());
        if (openIntent != null) {
            builder.setContentIntent(openIntent);
        }
        Notification notification = builder.build();
        // startForeground runs before the slower wake-lock and media setup, to meet the foreground
        // deadline that follows startForegroundService.
        this.startForeground(9100, notification);
        try {
            PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
            // A repeat start releases the earlier lock before taking a new one.
            PowerManager.WakeLock oldLock = this.wakeLock;
            // A repeat start releases the earlier lock before taking a new one, so locks do not
            // pile up.
            if (oldLock != null) {
                oldLock.release();
            }
            PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qurany:azan");
            // The lock is not reference counted, so the single release in stopAzan frees it no
            // matter how it was acquired.
            lock.setReferenceCounted(false);
            // Timeout of 360000 ms is 6 minutes; after that the lock releases itself even if
            // stopAzan never runs.
            lock.acquire(360000L);
            this.wakeLock = lock;
        }
        catch (Exception exception) {
        }
        // elapsedRealtime is monotonic, so startTime is unaffected by wall-clock changes.
        this.startTime = SystemClock.elapsedRealtime();
        try {
            MediaPlayer oldPlayer = this.player;
            if (oldPlayer != null) {
                // A second start releases the earlier player first, so two players never sound at
                // once.
                oldPlayer.release();
            }
            MediaPlayer mediaPlayer = new MediaPlayer();
            // player is set at once, so stopAzan releases it when no source is found or an
            // exception below ends the service.
            this.player = mediaPlayer;
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            boolean hasSource = false;
            // The file is used only when the path is non-empty and exists on disk; otherwise
            // playback falls to the raw resource.
            if (path != null && path.length() != 0 && new File(path).exists()) {
                mediaPlayer.setDataSource(path);
                hasSource = true;
            }
            // Fall back to the bundled raw "azan" resource.
            int identifier;
            // getIdentifier returns 0 when no raw resource named "azan" is packaged, and then
            // hasSource stays false.
            if (!hasSource && (identifier = this.getResources().getIdentifier("azan", "raw", this.getPackageName())) != 0) {
                AssetFileDescriptor descriptor = this.getResources().openRawResourceFd(identifier);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                hasSource = true;
            }
            if (!hasSource) {
                this.stopAzan();
            } else {
                // The listeners are attached before prepare. prepare is synchronous, so it blocks
                // the calling thread until the source is ready.
                mediaPlayer.setOnCompletionListener(new CompletionListener(0, this));
                mediaPlayer.setOnErrorListener(new ErrorListener(0, this));
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        }
        catch (Exception exception) {
            // Any failure in setDataSource, prepare or start tears everything down through
            // stopAzan.
            this.stopAzan();
        }
        // Registration happens once per service instance; later starts reuse the existing
        // receiver.
        if (this.volumeListener == null) {
            VolumeChangeReceiver receiver = new VolumeChangeReceiver(3, this);
            this.volumeListener = receiver;
            IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            try {
                // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to
                // broadcasts the system or this app sends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(receiver, filter);
                }
            }
            catch (Exception exception) {
                // Left null after a failed registration, so stopAzan does not try to unregister
                // it.
                this.volumeListener = null;
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service to resume
        // playback.
        return START_NOT_STICKY;
    }
}
