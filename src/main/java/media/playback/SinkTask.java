/*
 * Packs many small deferred actions into one Runnable: a constructor stores a target, an argument
 * and a kind, and run casts the first two to the types that kind expects before acting. The
 * actions cover capture and queue workers, state transforms posted to a looper, connectivity
 * classification, wake-lock release, forwarding player events to analytics and listeners, counting
 * playback-info acknowledgements, audio route changes, job registry bookkeeping and playlist
 * reloads. Some kinds chain into others: kind 5 starts a thread running kind 6, and kind 25 posts
 * kind 26 to a handler. So the thread an action runs on depends on who schedules the task.
 */
package media.playback;

import activity.ActivityResultData;
import activity.ResultDispatch;

import analytics.EventCallback;
import analytics.EventCollector;
import analytics.EventStamp;
import analytics.MetricsReporter;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.MediaFormat;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import audio.AudioCapabilitiesTracker;
import audio.AudioCaps;
import audio.AudioOutput;
import audio.RouteListener;

import binding.ChannelBinding;

import capture.AudioCapture;
import capture.RecordState;
import capture.RecordStateStream;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.internal.auth.LangUtils;

import common.FrameSize;
import common.MediaFormatInfo;
import common.PeriodInfo;
import common.TimelineBase;

import events.EventPayload;

import hls.MediaPlaylistRef;
import hls.PlaylistRefresher;
import hls.PlaylistTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import messaging.CallDispatcher;

import jobs.Job;
import jobs.JobSlot;
import jobs.JobState;

import player.DecodeCounters;
import player.DecoderStats;
import player.FrameSizeEvent;
import player.MediaHolder;
import player.PlaybackInfoUpdate;
import player.PlaybackSnapshot;
import player.PlayerCallback;
import player.PlayerCore;
import player.PlayerListenerAdapter;
import player.PlaylistTimeline;
import player.StateTransform;

import playlist.PlaylistBundle;

import recorder.RecordingSession;

import ref.ValueRef;

import routing.AudioRouteMonitor;
import routing.JobRegistry;

import source.PeriodId;

import receivers.VolumeChangeReceiver;

import util.LooperHandler;
import util.NetworkTypeObserver;
import util.StateHolder;
import util.StateUpdateTask;
import util.TelephonyHelper;
import util.MapEntry;
import util.WakeLockController;

import video.PlayerEventBridge;
import video.VideoOutputState;

/** Runnable that performs one of several actions on {@code target}, selected by {@code kind}. */
public final class SinkTask implements Runnable {
    /**
     * Picks the branch in run; 0 through 28 each have a case, and any other value falls to the
     * default playlist reload.
     */
    public final int kind;
    /**
     * Untyped on purpose so one class serves every kind; run casts it, so a target of the wrong
     * type fails with ClassCastException only when the task runs, not when it is built.
     */
    public final Object target;
    /**
     * Per-kind payload such as a request, a context, a flag, an event or a job; some kinds read
     * nothing from target beyond what this argument needs.
     */
    public final Object argument;

    /**
     * Parameters come in the order target, kind, argument, which differs from the field order, so
     * callers must pass the kind second.
     */
    public SinkTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SinkWorker worker = (SinkWorker) this.target;
                SinkRequest request = (SinkRequest) this.argument;
                // A released worker drops the request without queueing it.
                if (worker.released) {
                    return;
                }
                worker.queue.add(request);
                // A negative state leaves the request queued without processing it here.
                if (worker.state >= 0) {
                    worker.process();
                    return;
                }
                return;
            case 1:
                SinkWorker worker2 = (SinkWorker) this.target;
                // The semaphore is swapped in before processing, so process runs with the new one
                // when the state allows.
                worker2.semaphore = (Semaphore) this.argument;
                if (worker2.state >= 0) {
                    worker2.process();
                    return;
                }
                return;
            case 2:
                StateHolder stateHolder = (StateHolder) this.target;
                // The transform receives the current state and its result replaces it at once,
                // before any listener hears of the change.
                Object newState = ((StateTransform) this.argument).apply(stateHolder.state);
                stateHolder.state = newState;
                StateUpdateTask updateTask = new StateUpdateTask(stateHolder, newState, 1);
                LooperHandler looperHandler = (LooperHandler) stateHolder.handlerWrapper;
                // The update is posted only while the looper thread is alive; if it has ended, the
                // state still changes but no StateUpdateTask is posted.
                if (looperHandler.handler.getLooper().getThread().isAlive()) {
                    looperHandler.post(updateTask);
                }
                return;
            case 3:
                NetworkTypeObserver observer = (NetworkTypeObserver) this.target;
                Context context = (Context) this.argument;
                // Each run registers a new receiver, so running this kind twice registers two
                // receivers for the same observer.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(new VolumeChangeReceiver(0, observer), intentFilter);
                return;
            case 4:
                VolumeChangeReceiver volumeChangeReceiver = (VolumeChangeReceiver) this.target;
                Context context2 = (Context) this.argument;
                NetworkTypeObserver networkObserver = (NetworkTypeObserver) volumeChangeReceiver.owner;
                // getSystemService may return null, which is treated below the same as a
                // SecurityException.
                ConnectivityManager connectivityManager = (ConnectivityManager) context2.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Maps the active network to a network type constant; 0 when it cannot be determined.
                int networkType;
                NetworkInfo activeNetworkInfo = null;
                boolean available = connectivityManager != null;
                if (available) {
                    try {
                        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException securityException) {
                        available = false;
                    }
                }
                if (!available) {
                    networkType = 0;
                } else if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    networkType = 1;
                } else {
                    int type = activeNetworkInfo.getType();
                    // Types 0, 4 and 5 are classified further by subtype; types 1, 6 and 9 map
                    // directly, and any other type yields 8.
                    switch (type) {
                        case 0:
                        case 4:
                        case 5:
                            // For example subtype 13 gives 5, subtypes 1 and 2 give 3, and a
                            // subtype not listed gives 6.
                            switch (activeNetworkInfo.getSubtype()) {
                                case 1:
                                case 2:
                                    networkType = 3;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    networkType = 4;
                                    break;
                                case 13:
                                    networkType = 5;
                                    break;
                                case 18:
                                    networkType = 2;
                                    break;
                                case 20:
                                    // Subtype 20 gives 9 only on API 29 and above; older releases
                                    // report 0 for it.
                                    networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 9 : 0;
                                    break;
                                default:
                                    networkType = 6;
                                    break;
                            }
                            break;
                        case 1:
                            networkType = 2;
                            break;
                        case 6:
                            networkType = 5;
                            break;
                        case 9:
                            networkType = 7;
                            break;
                        default:
                            networkType = 8;
                            break;
                    }
                }
                // On API 31 and above a result of 5 is not stored here; the observer is handed to
                // TelephonyHelper.registerDisplayCallback instead, and every other result updates
                // the observer directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkType == 5) {
                    TelephonyHelper.registerDisplayCallback(context2, networkObserver);
                } else {
                    networkObserver.updateNetworkType(networkType);
                }
                return;
            case 5:
                WakeLockController wakeLockController = (WakeLockController) this.target;
                AtomicBoolean releaseFlag = (AtomicBoolean) this.argument;
                ChannelBinding channelBinding = wakeLockController.binding;
                // Releases the wake lock on a separate thread.
                if (releaseFlag.get()) {
                    // The new thread runs kind 6, which checks the flag again under the binding's
                    // lock, so a flag cleared between this check and that run skips the release.
                    new Thread(new SinkTask(channelBinding, 6, releaseFlag), "ExoPlayer:WakeLockManager").start();
                }
                return;
            case 6:
                ChannelBinding channelBinding2 = (ChannelBinding) this.target;
                AtomicBoolean releaseFlag2 = (AtomicBoolean) this.argument;
                // Locking the binding keeps the flag check and the release together against other
                // code that locks the same binding.
                synchronized (channelBinding2) {
                    if (releaseFlag2.get()) {
                        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) channelBinding2.resource;
                        // A binding with no wake lock stored makes this a no-op.
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
                return;
            case 7:
                ChannelBinding channelBinding3 = (ChannelBinding) this.target;
                FrameSize frameSize = (FrameSize) this.argument;
                ((VideoOutputState) channelBinding3.resource).listener.onFrameSizeChanged(frameSize);
                return;
            case 8:
                PlayerEventBridge bridge = (PlayerEventBridge) this.target;
                DecoderStats decoderStats = (DecoderStats) this.argument;
                PlayerListenerAdapter adapter = bridge.adapter;
                // Decoder statistics go to the video stats listeners; kind 24 sends the same type
                // to the audio stats listeners.
                ChannelBinding.deliver(adapter.player.videoStatsListeners, decoderStats);
                return;
            case 9:
                PlayerEventBridge bridge2 = (PlayerEventBridge) this.target;
                FrameSize frameSize2 = (FrameSize) this.argument;
                PlayerListenerAdapter adapter2 = bridge2.adapter;
                PlayerCore player = adapter2.player;
                // The frame size is stored on the player before event 25 is sent, so a listener
                // that reads the player during the event sees the new size.
                player.frameSize = frameSize2;
                player.listeners.sendEvent(25, new FrameSizeEvent(frameSize2));
                return;
            case 10:
                PlayerEventBridge bridge3 = (PlayerEventBridge) this.target;
                MediaFormatInfo format = (MediaFormatInfo) this.argument;
                PlayerListenerAdapter adapter3 = bridge3.adapter;
                PlayerCore player2 = adapter3.player;
                // The format is stored before the analytics event is sent, stamped with the
                // collector's current stamp rather than the reading period's.
                player2.videoFormat = format;
                EventCollector collector = player2.analytics;
                collector.send(collector.currentEventStamp(), 1017, new EventCallback(22));
                return;
            case 11:
                PlayerEventBridge bridge4 = (PlayerEventBridge) this.target;
                DecodeCounters counters = (DecodeCounters) this.argument;
                // Takes the lock once so that pending updates to the counters become visible.
                synchronized (counters) {
                }
                PlayerListenerAdapter adapter4 = bridge4.adapter;
                PlayerCore player3 = adapter4.player;
                EventCollector collector2 = player3.analytics;
                // The stamp comes from the reading period id, not the current one used by kind 10.
                EventStamp stamp = collector2.stampFor((PeriodId) collector2.periodQueue.readingPeriodId);
                collector2.send(stamp, 1020, new EventPayload(stamp, counters, 12));
                // The video format is cleared only after the event is sent, so the analytics send
                // runs before the clear.
                player3.videoFormat = null;
                return;
            case 12:
                RecordingSession session = (RecordingSession) this.target;
                CountDownLatch startLatch = (CountDownLatch) this.argument;
                AudioCapture capture = null;
                PlaybackSink playbackSink = null;
                // Captures audio and feeds it to the sink until the session stops; a pause blocks on the resume signal.
                try {
                    // The factory returns the sink as the entry's key and the MediaFormat for
                    // capture as its value.
                    MapEntry entry = session.encoderFactory().create(session.config, session);
                    PlaybackSink createdSink = (PlaybackSink) entry.key;
                    // The sink is kept at once, so release frees it when the capture fails to
                    // start.
                    playbackSink = createdSink;
                    MediaFormat mediaFormat = (MediaFormat) entry.value;
                    capture = new AudioCapture(session.config, mediaFormat);
                    // Recording starts before the sink, and both start before the session is
                    // marked active and the latch released.
                    capture.record.startRecording();
                    playbackSink.start();
                    // activeCapture is set and onStarted runs before countDown, so a thread freed
                    // by the latch finds the capture already set.
                    session.activeCapture = capture;
                    session.onStarted();
                    // The latch is counted down here on success and again in finally; a second
                    // countDown on a zero count does nothing, so a waiting thread is freed whether
                    // setup succeeds or throws.
                    startLatch.countDown();
                    while (session.isActive()) {
                        // Pausing applies only when a pause requester exists; after resumeSignal
                        // is acquired the loop checks isActive and the pause flag again, so a
                        // session still paused emits PAUSE once more and blocks again.
                        if (session.pauseRequester != null && session.paused.get()) {
                            session.listener.events.emit(RecordState.PAUSE);
                            session.resumeSignal.acquire();
                            continue;
                        }
                        byte[] audioData = capture.read();
                        // Empty reads are skipped and never reach the sink.
                        if (audioData.length == 0) {
                            continue;
                        }
                        playbackSink.writeData(audioData);
                    }
                } catch (Exception recordingError) {
                    // Any Exception reaches the listener, including failures to create or start
                    // the sink and capture and an InterruptedException while blocked on
                    // resumeSignal.
                    session.listener.onError(recordingError);
                } finally {
                    startLatch.countDown();
                    // activeCapture is cleared before release runs, so nothing reading it gets a
                    // capture that is being released.
                    session.activeCapture = null;
                    // release may receive null for capture or playbackSink when setup stopped
                    // before either was assigned, or a sink that was never started.
                    session.release(capture, playbackSink);
                }
                return;
            case 13:
                SignInHubActivity signInHubActivity = (SignInHubActivity) this.target;
                ActivityResultData resultData = (ActivityResultData) this.argument;
                // The result is not handled on this thread; a ResultDispatch carrying it and the
                // activity is posted to the activity's handler.
                signInHubActivity.handler.post(new ResultDispatch(resultData, signInHubActivity));
                return;
            case 14:
                ChannelBinding channelBinding4 = (ChannelBinding) this.target;
                byte[] bytes = (byte[]) this.argument;
                CallDispatcher callDispatcher = (CallDispatcher) channelBinding4.dispatcher;
                // With no dispatcher attached the bytes are dropped.
                if (callDispatcher != null) {
                    callDispatcher.send(bytes);
                    return;
                }
                return;
            case 15:
                RecordStateStream stateStream = (RecordStateStream) this.target;
                RecordState recordState = (RecordState) this.argument;
                CallDispatcher callDispatcher2 = stateStream.sink;
                if (callDispatcher2 != null) {
                    // Only the state's code is sent, and only when the stream has a sink;
                    // otherwise the state is dropped.
                    callDispatcher2.send(recordState.code);
                    return;
                }
                return;
            case 16:
                RecordStateStream stateStream2 = (RecordStateStream) this.target;
                Exception exc = (Exception) this.argument;
                CallDispatcher callDispatcher3 = stateStream2.sink;
                if (callDispatcher3 != null) {
                    // Errors go out with the fixed code "-1"; the message is whatever getMessage
                    // returns and may be null.
                    callDispatcher3.sendError("-1", exc.getMessage(), exc);
                    return;
                }
                return;
            case 17:
                PlayerCore player4 = (PlayerCore) this.target;
                PlaybackInfoUpdate update = (PlaybackInfoUpdate) this.argument;
                // The update's acknowledgements are subtracted from the pending count, and the
                // update is applied only when the count reaches zero. For example, pending 2 and
                // an update carrying 1 leave 1 and nothing is applied yet, apart from recording a
                // discontinuity.
                int remainingAcks = player4.pendingOperationAcks -= update.operationAcks;
                if (update.hasDiscontinuity) {
                    // Reason and flag are kept across updates that are not applied, so a
                    // discontinuity from an earlier, still-unapplied update is reported with the
                    // later one.
                    player4.pendingDiscontinuityReason = update.discontinuityReason;
                    player4.pendingDiscontinuity = true;
                }
                if (remainingAcks == 0) {
                    TimelineBase newTimeline = ((PlaybackSnapshot) update.snapshot).timeline;
                    boolean wasEmpty = player4.snapshot.timeline.isEmpty();
                    int windowIndex = -1;
                    // Going from a non-empty timeline to an empty one resets the masking window
                    // index to -1 and the masking position to 0.
                    if (!wasEmpty && newTimeline.isEmpty()) {
                        player4.maskingWindowIndex = -1;
                        player4.maskingPositionMs = 0L;
                    }
                    if (!newTimeline.isEmpty()) {
                        List timelines = Arrays.asList(((PlaylistTimeline) newTimeline).timelines);
                        // The new playlist timeline must have exactly one child per media holder;
                        // the child at each index is given to the holder at the same index.
                        LangUtils.require(timelines.size() == player4.mediaHolders.size());
                        for (int index = 0; index < timelines.size(); index++) {
                            ((MediaHolder) player4.mediaHolders.get(index)).timeline = (TimelineBase) timelines.get(index);
                        }
                    }
                    // These defaults are what updatePlaybackInfo gets when no discontinuity is
                    // pending.
                    boolean positionDiscontinuity = true;
                    long discontinuityPosition = -9223372036854775807L;
                    if (player4.pendingDiscontinuity) {
                        boolean bothEmpty = ((PlaybackSnapshot) update.snapshot).timeline.isEmpty() && player4.snapshot.timeline.isEmpty();
                        boolean samePeriod = ((PlaybackSnapshot) update.snapshot).periodId.equals(player4.snapshot.periodId);
                        boolean samePosition = ((PlaybackSnapshot) update.snapshot).requestedPosition == player4.snapshot.position;
                        // No position discontinuity is reported when both timelines are empty, or
                        // when the period is unchanged and the requested position equals the
                        // current position.
                        if (bothEmpty || samePeriod && samePosition) {
                            positionDiscontinuity = false;
                        }
                        if (positionDiscontinuity) {
                            // The window index is read from the player before the snapshot is
                            // applied, so it reflects the old state.
                            windowIndex = player4.currentWindowIndex();
                            if (!newTimeline.isEmpty() && !((PlaybackSnapshot) update.snapshot).periodId.isAd()) {
                                PlaybackSnapshot newSnapshot = (PlaybackSnapshot) update.snapshot;
                                PeriodId periodId = newSnapshot.periodId;
                                long requestedPosition = newSnapshot.requestedPosition;
                                Object periodUid = periodId.uid;
                                PeriodInfo period = player4.period;
                                newTimeline.getPeriod(periodUid, period);
                                // For a content period the position is made relative to the
                                // window: a requested position of 5000 with positionInWindow 2000
                                // reports 7000. Ad periods and empty timelines report the
                                // requested position unchanged.
                                discontinuityPosition = requestedPosition + period.positionInWindow;
                            } else {
                                discontinuityPosition = ((PlaybackSnapshot) update.snapshot).requestedPosition;
                            }
                        }
                    } else {
                        windowIndex = -1;
                        discontinuityPosition = -9223372036854775807L;
                        positionDiscontinuity = false;
                    }
                    // The flag is cleared before the update is applied, so each pending
                    // discontinuity is reported at most once; the stored reason is left in place
                    // and is overwritten by the next update that has one.
                    player4.pendingDiscontinuity = false;
                    player4.updatePlaybackInfo((PlaybackSnapshot) update.snapshot, 1, positionDiscontinuity, player4.pendingDiscontinuityReason, discontinuityPosition, windowIndex, false);
                    return;
                }
                return;
            case 18:
                // Kinds 18 to 22 each hand one metrics event type to the matching static method of
                // MetricsReporter.
                MetricsReporter.reportTrackChange((MetricsReporter) this.target, (TrackChangeEvent) this.argument);
                return;
            case 19:
                MetricsReporter.reportNetworkEvent((MetricsReporter) this.target, (NetworkEvent) this.argument);
                return;
            case 20:
                MetricsReporter.reportPlaybackError((MetricsReporter) this.target, (PlaybackErrorEvent) this.argument);
                return;
            case 21:
                MetricsReporter.reportPlaybackMetrics((MetricsReporter) this.target, (PlaybackMetrics) this.argument);
                return;
            case 22:
                MetricsReporter.reportPlaybackState((MetricsReporter) this.target, (PlaybackStateEvent) this.argument);
                return;
            case 23:
                PlayerEventBridge bridge5 = (PlayerEventBridge) this.target;
                // As in kind 11, the counters' lock is taken once before the event is sent; unlike
                // kind 11, event 1013 carries no counters and no format is cleared.
                synchronized ((DecodeCounters) this.argument) {
                }
                PlayerListenerAdapter adapter5 = bridge5.adapter;
                EventCollector collector3 = adapter5.player.analytics;
                collector3.send(collector3.stampFor((PeriodId) collector3.periodQueue.readingPeriodId), 1013, new EventCallback(20));
                return;
            case 24:
                PlayerEventBridge bridge6 = (PlayerEventBridge) this.target;
                DecoderStats decoderStats2 = (DecoderStats) this.argument;
                PlayerListenerAdapter adapter6 = bridge6.adapter;
                ChannelBinding.deliver(adapter6.player.audioStatsListeners, decoderStats2);
                return;
            case 25:
                AudioRouteMonitor audioRouteMonitor = (AudioRouteMonitor) this.target;
                // The routed device is read on the thread that runs this task; only the device is
                // passed on, in a kind-26 task posted to the monitor's handler.
                AudioDeviceInfo audioDeviceInfo = ((AudioRouting) this.argument).getRoutedDevice();
                // A null routed device is ignored and nothing is posted.
                if (audioDeviceInfo != null) {
                    ((Handler) audioRouteMonitor.handler).post(new SinkTask(audioRouteMonitor, 26, audioDeviceInfo));
                    return;
                }
                return;
            case 26:
                AudioRouteMonitor audioRouteMonitor2 = (AudioRouteMonitor) this.target;
                AudioDeviceInfo audioDeviceInfo2 = (AudioDeviceInfo) this.argument;
                // Nothing changes when no listener is attached, when the output has no
                // capabilities tracker, or when the device equals the one already stored, so the
                // same route is never reported twice in a row.
                if (((RouteListener) audioRouteMonitor2.listener) != null) {
                    AudioCapabilitiesTracker capabilitiesTracker = ((AudioOutput) ((ValueRef) audioRouteMonitor2.owner).value).capabilitiesTracker;
                    if (capabilitiesTracker != null && !audioDeviceInfo2.equals(capabilitiesTracker.routedDevice)) {
                        // The device is stored before capabilities are recomputed from it with the
                        // tracker's context and audio attributes.
                        capabilitiesTracker.routedDevice = audioDeviceInfo2;
                        capabilitiesTracker.onCapabilitiesChanged(AudioCaps.fromDevice(capabilitiesTracker.context, capabilitiesTracker.audioAttributes, audioDeviceInfo2));
                        return;
                    }
                    return;
                }
                return;
            case 27:
                JobSlot jobSlot = (JobSlot) this.target;
                Job job = (Job) this.argument;
                // The action runs first; if it throws, the slot keeps its previous job and
                // onChange does not run.
                job.action.run();
                jobSlot.current = job;
                jobSlot.onChange.run();
                return;
            case 28:
                JobRegistry jobRegistry = (JobRegistry) this.target;
                JobSlot jobSlot2 = (JobSlot) this.argument;
                synchronized (jobRegistry) {
                    // The copy of the active set is taken before the slot is added, so the loop
                    // below refreshes the slots active before this call; a slot already active is
                    // refreshed twice.
                    HashSet hashSet = new HashSet((HashSet) jobRegistry.active);
                    ((HashSet) jobRegistry.pending).remove(jobSlot2);
                    ((HashSet) jobRegistry.active).add(jobSlot2);
                    Job currentJob = jobSlot2.current;
                    ValueRef jobRef;
                    // The current job's key is removed from byKey unless the job exists, has a ref
                    // and its state is retained; a job without a key leaves the map unchanged.
                    if (currentJob == null || (jobRef = currentJob.ref) == null || !((JobState) jobRef.value).isRetained()) {
                        Job currentJob2 = jobSlot2.current;
                        if ((currentJob2 != null ? currentJob2.key() : null) != null) {
                            HashMap jobsByKey = (HashMap) jobRegistry.byKey;
                            Job currentJob3 = jobSlot2.current;
                            jobsByKey.remove(currentJob3 != null ? currentJob3.key() : null);
                        }
                    }
                    // All changes and refreshes happen while holding the registry's lock, so other
                    // code locking the registry sees the sets, the map and the refreshes as one
                    // step.
                    jobRegistry.refresh(jobSlot2);
                    for (JobSlot otherSlot : (HashSet<JobSlot>) hashSet) {
                        jobRegistry.refresh(otherSlot);
                    }
                }
                return;
            default:
                PlaylistRefresher playlistRefresher = (PlaylistRefresher) this.target;
                MediaPlaylistRef playlistRef = (MediaPlaylistRef) this.argument;
                ((PlaylistBundle) ((PlaylistTracker) playlistRefresher.trackerRef.value).source.bundles.get(playlistRef.uri)).loadPlaylist(true);
                return;
        }
    }

    /**
     * Builds a kind-10 task that stores the player's new video format when it runs.
     */
    public SinkTask(PlayerEventBridge bridge, MediaFormatInfo format, PlayerCallback callback) {
        this.kind = 10;
        this.target = bridge;
        this.argument = format;
    }
}
