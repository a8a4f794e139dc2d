// Stand-in for the media library's state update, run on the looper thread.
package util;

public final class StateUpdateTask implements Runnable {
    public final StateHolder holder;
    public final Object state;
    public final int kind;

    public StateUpdateTask(StateHolder holder, Object state, int kind) {
        this.holder = holder;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
        holder.posted = state;
    }
}
