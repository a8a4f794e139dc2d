package callbacks;

import reply.MethodResult;

/** Answers a result with a value, posted to the thread that must answer it. */
public final class ResultPost implements Runnable {
    public final MethodResult result;
    public final int kind;
    public final Object value;

    public ResultPost(MethodResult result, int kind, Object value) {
        this.result = result;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        result.success(value);
    }
}
