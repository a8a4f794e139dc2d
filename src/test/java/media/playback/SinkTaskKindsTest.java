/*
 * Drives the remaining SinkTask kinds, one test per kind group. Each SinkTask is built from a
 * target, an int kind and an argument, and run on the calling thread. Each test wires up a target
 * from the stubs, runs one or more kinds on it and asserts the effect on that target. Kinds not
 * handled elsewhere, 99 here, fall through to a playlist reload.
 */
package media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.ActivityResultData;

import analytics.MetricsReporter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import audio.AudioCapabilitiesTracker;
import audio.AudioOutput;
import audio.RouteListener;

import binding.ChannelBinding;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import common.FrameSize;
import common.MediaFormatInfo;
import common.TimelineBase;

import hls.MediaPlaylistRef;
import hls.PlaylistRefresher;
import hls.PlaylistTracker;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jobs.Job;
import jobs.JobSlot;
import jobs.JobState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;

import player.DecodeCounters;
import player.DecoderStats;
import player.MediaHolder;
import player.PlaybackInfoUpdate;
import player.PlaybackSnapshot;
import player.PlayerCore;
import player.PlayerListenerAdapter;
import player.PlaylistTimeline;

import playlist.PlaylistBundle;

import ref.ValueRef;

import routing.AudioRouteMonitor;
import routing.JobRegistry;

import source.PeriodId;

import util.LooperHandler;
import util.NetworkTypeObserver;
import util.StateHolder;
import util.TelephonyHelper;
import util.WakeLockController;

import video.PlayerEventBridge;
import testing.Reply;

import video.VideoOutputState;

@RunWith(RobolectricTestRunner.class)
public class SinkTaskKindsTest {
    /**
     * Builds a task and runs it at once on the test thread, so its direct effects are visible when
     * this returns.
     */
    static void run(Object target, int kind, Object argument) {
        new SinkTask(target, kind, argument).run();
    }

    @Test
    public void stateIsStoredAndPostedWhileTheLooperThreadLives() throws Exception {
        HandlerThread thread = new HandlerThread("state");
        thread.start();
        StateHolder holder = new StateHolder();
        holder.state = "a";
        holder.handlerWrapper = new LooperHandler(new Handler(thread.getLooper()));
        // Kind 2 applies the transform to holder.state in place and posts the result through the
        // holder's handler. "a" plus "b" gives "ab".
        run(holder, 2, (player.StateTransform) state -> state + "b");
        assertEquals("ab", holder.state);
        // Posting goes through the HandlerThread's looper, so the test waits for it rather than
        // asserting at once.
        Reply.idleUntil(() -> "ab".equals(holder.posted));
        // Quitting and joining makes sure the looper is dead before the second run.
        thread.quit();
        thread.join();
        run(holder, 2, (player.StateTransform) state -> state + "c");
        assertEquals("abc", holder.state);
        // With the looper gone the state still updates to "abc", but the post never lands, so
        // posted keeps "ab".
        assertEquals("ab", holder.posted);
    }

    @Test
    public void connectivityChangesMapTheActiveNetworkType() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkTypeObserver observer = new NetworkTypeObserver();
        // Kind 3 with a Context registers the observer for connectivity-change broadcasts.
        run(observer, 3, context);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, observer.networkType);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 1, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        // A mobile network with subtype 1 maps to 3, where Wi-Fi mapped to 2.
        assertEquals(3, observer.networkType);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        // No active network maps to 1.
        assertEquals(1, observer.networkType);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        // For subtype 13 the observer registers itself with TelephonyHelper instead. networkType
        // keeps the 1 from the previous broadcast.
        assertSame(observer, TelephonyHelper.registered);
        assertEquals(1, observer.networkType);
    }

    @Test
    public void wakeLockIsReleasedOnItsThreadOnlyWhileTheFlagIsSet() throws Exception {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        lock.acquire();
        ChannelBinding binding = new ChannelBinding();
        binding.resource = lock;
        WakeLockController controller = new WakeLockController(binding);
        // Kind 5 with a false flag leaves the lock held; the 50 ms sleep gives any stray release a
        // chance to show.
        run(controller, 5, new AtomicBoolean(false));
        Thread.sleep(50);
        assertTrue(lock.isHeld());
        run(controller, 5, new AtomicBoolean(true));
        // With the flag set, the release happens off the test thread, so the test polls until the
        // lock is free.
        Reply.idleUntil(() -> !lock.isHeld());
    }

    @Test
    public void videoEventsReachThePlayerItsListenersAndItsCollector() {
        PlayerCore player = new PlayerCore();
        PlayerEventBridge bridge = new PlayerEventBridge(new PlayerListenerAdapter(player));
        List<Object> seen = new ArrayList<>();
        player.videoStatsListeners.add(seen::add);
        player.audioStatsListeners.add(seen::add);
        FrameSize size = new FrameSize(640, 360);
        VideoOutputState output = new VideoOutputState();
        output.listener = seen::add;
        ChannelBinding binding = new ChannelBinding();
        binding.resource = output;
        // Kind 7 on a binding whose resource is a VideoOutputState passes the frame size to that
        // output's listener.
        run(binding, 7, size);
        DecoderStats stats = new DecoderStats();
        run(bridge, 8, stats);
        // Kinds 8 and 24 each pass the stats to one of the player's stats listener lists. Both
        // lists feed seen, so it holds the size and then the stats twice.
        run(bridge, 24, stats);
        assertEquals(Arrays.asList(size, stats, stats), seen);
        run(bridge, 9, size);
        assertSame(size, player.frameSize);
        // Besides storing the size, kind 9 notifies the player's listeners, whose first recorded
        // event starts with 25.
        assertEquals(25, player.listeners.sent.get(0)[0]);
        MediaFormatInfo format = new MediaFormatInfo();
        // This constructor takes a format with a null third argument and stores the format as the
        // player's video format.
        new SinkTask(bridge, format, null).run();
        assertSame(format, player.videoFormat);
        run(bridge, 11, new DecodeCounters());
        // Kind 11 with decode counters clears the video format again.
        assertNull(player.videoFormat);
        run(bridge, 23, new DecodeCounters());
        // Over these runs the analytics collector records three event ids, in this order.
        assertEquals(Arrays.asList(1017, 1020, 1013), player.analytics.sent);
    }

    @Test
    public void signInResultIsDispatchedThroughTheActivity() {
        SignInHubActivity activity = new SignInHubActivity();
        ActivityResultData data = new ActivityResultData();
        // Kind 13 hands the result to the activity. The stub Dispatcher runs the delivery at once,
        // so result is already set here.
        run(activity, 13, data);
        assertSame(data, activity.result);
    }

    /**
     * Builds a timeline with one period, keyed by uid at the given position in its window.
     */
    static TimelineBase timeline(Object uid, long positionInWindow) {
        TimelineBase timeline = new TimelineBase();
        timeline.periods.put(uid, positionInWindow);
        return timeline;
    }

    @Test
    public void playbackInfoUpdatesApplyOnceTheirAcksAreIn() {
        PlayerCore player = new PlayerCore();
        player.snapshot = new PlaybackSnapshot(new TimelineBase(), new PeriodId("a", false), 0, 0);
        player.mediaHolders.add(new MediaHolder());
        player.mediaHolders.add(new MediaHolder());
        // Two acks are pending and each update carries one, so the first run must apply nothing.
        player.pendingOperationAcks = 2;
        player.windowIndex = 1;
        TimelineBase first = timeline("b", 0);
        PlaylistTimeline timeline = new PlaylistTimeline(first, timeline("c", 0));
        timeline.periods.put("b", 2000L);
        PlaybackInfoUpdate update = new PlaybackInfoUpdate();
        update.operationAcks = 1;
        update.hasDiscontinuity = true;
        // The discontinuity of the first run is remembered even though that update is not yet
        // applied.
        update.discontinuityReason = 4;
        update.snapshot = new PlaybackSnapshot(timeline, new PeriodId("b", false), 5000, 0);
        run(player, 17, update);
        assertNull(player.updated);
        // The second run clears its own flag, yet the result below still reports a discontinuity
        // with reason 4, taken from the first run.
        update.hasDiscontinuity = false;
        run(player, 17, update);
        // Holder 0 receives the playlist's first child timeline.
        assertSame(first, player.mediaHolders.get(0).timeline);
        assertSame(update.snapshot, player.snapshot);
        // 7000 matches the snapshot's 5000 plus the 2000 stored for b in the playlist timeline.
        // The final 1 matches the window index set above.
        assertEquals(Arrays.asList(true, 4, 7000L, 1), Arrays.asList(player.updated));
        assertFalse(player.pendingDiscontinuity);
        // With one holder left against two child timelines, applying the update must fail with
        // IllegalArgumentException.
        player.mediaHolders.remove(1);
        update.operationAcks = 0;
        assertThrows(IllegalArgumentException.class, () -> run(player, 17, update));
    }

    @Test
    public void metricsEventsReachTheReporter() {
        MetricsReporter reporter = new MetricsReporter();
        Object[] events = {new TrackChangeEvent.Builder(TrackChangeEvent.TRACK_TYPE_AUDIO).build(), new NetworkEvent.Builder().build(),
                new PlaybackErrorEvent.Builder().setException(new Exception("x")).build(), new PlaybackMetrics.Builder().build(), new PlaybackStateEvent.Builder().build()};
        // Kinds 18 to 22 map one-to-one, in order, onto track change, network, playback error,
        // playback metrics and playback state; kind 18 takes index 0.
        for (int kind = 18; kind <= 22; kind++) {
            run(reporter, kind, events[kind - 18]);
        }
        assertEquals(Arrays.asList(events), reporter.reported);
    }

    @Test
    public void aRoutedDeviceReachesTheCapabilitiesTrackerOnce() {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // A proxy stands in for AudioRouting. It answers getRoutedDevice with the speaker device
        // and null for every other method.
        AudioRouting routing = (AudioRouting) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AudioRouting.class},
                (proxy, method, args) -> method.getName().equals("getRoutedDevice") ? device : null);
        AudioOutput output = new AudioOutput();
        output.capabilitiesTracker = new AudioCapabilitiesTracker();
        AudioRouteMonitor monitor = new AudioRouteMonitor();
        monitor.handler = new Handler(Looper.getMainLooper());
        monitor.owner = new ValueRef(output);
        run(monitor, 25, routing);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a RouteListener on the monitor, kind 25 leads to no capabilities change.
        assertTrue(output.capabilitiesTracker.changes.isEmpty());
        monitor.listener = new RouteListener();
        run(monitor, 25, routing);
        shadowOf(Looper.getMainLooper()).idle();
        run(monitor, 26, device);
        // Kind 26 with the device sets it as the tracker's routed device. After both runs exactly
        // one change records that device.
        assertSame(device, output.capabilitiesTracker.routedDevice);
        assertEquals(1, output.capabilitiesTracker.changes.size());
        assertSame(device, output.capabilitiesTracker.changes.get(0).device);
    }

    /**
     * Builds a job with an action and a key, plus a ref to a JobState whose retained flag decides
     * whether its key survives.
     */
    static Job job(Runnable action, Object key, boolean retained) {
        Job job = new Job();
        job.action = action;
        job.key = key;
        JobState state = new JobState();
        state.retained = retained;
        job.ref = new ValueRef(state);
        return job;
    }

    @Test
    public void jobsRunBeforeTheyAreCurrentAndSlotsMoveToActive() {
        JobSlot slot = new JobSlot();
        List<Object> order = new ArrayList<>();
        slot.onChange = () -> order.add(slot.current);
        Job first = job(() -> order.add(slot.current), "k", false);
        run(slot, 27, first);
        // Kind 27 runs the job's action while slot.current is still null, then sets current and
        // calls onChange, which sees the job.
        assertEquals(Arrays.asList(null, first), order);
        JobRegistry registry = new JobRegistry();
        JobSlot other = new JobSlot();
        registry.active.add(other);
        registry.pending.add(slot);
        registry.byKey.put("k", first);
        // Kind 28 moves the slot from pending to active. It drops its current job's key because
        // that job is not retained, and refreshes the slots in the order slot, other.
        run(registry, 28, slot);
        assertFalse(registry.pending.contains(slot));
        assertTrue(registry.active.contains(slot));
        assertFalse(registry.byKey.containsKey("k"));
        assertEquals(Arrays.asList(slot, other), registry.refreshed);
        slot.current = job(() -> { }, "k", true);
        registry.byKey.put("k", slot.current);
        run(registry, 28, slot);
        // A retained current job keeps its key in byKey.
        assertTrue(registry.byKey.containsKey("k"));
    }

    @Test
    public void anyOtherKindReloadsThePlaylistOfItsUri() {
        PlaylistTracker tracker = new PlaylistTracker();
        PlaylistBundle bundle = new PlaylistBundle();
        tracker.source.bundles.put("https://example.org/a.m3u8", bundle);
        // Kind 99 matches no other kind, so the refresher reloads the playlist bundle for the
        // given URI once.
        run(new PlaylistRefresher(new ValueRef(tracker)), 99, new MediaPlaylistRef("https://example.org/a.m3u8"));
        assertEquals(1, bundle.loads);
    }
}
