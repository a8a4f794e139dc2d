// Stand-in for the media library's video listener.
package player;

import common.FrameSize;

public interface PlayerCallback {
    void onFrameSizeChanged(FrameSize frameSize);
}
