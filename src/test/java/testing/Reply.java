package testing;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import reply.MethodResult;

/** The Dart side's view of one reply. */
public final class Reply implements MethodResult {
    public final CountDownLatch done = new CountDownLatch(1);
    public Object value;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
        value = result;
        done.countDown();
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        done.countDown();
    }

    /** Idles the main looper until the reply arrives. */
    public Object await() throws InterruptedException {
        idleUntil(() -> done.getCount() == 0);
        return value;
    }

    /** Idles the main looper until the condition holds, for at most a minute. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 12000 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
