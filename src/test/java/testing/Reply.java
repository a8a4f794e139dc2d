package testing;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        long end = System.currentTimeMillis() + 60000;
        while (!done.await(5, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return value;
    }
}
