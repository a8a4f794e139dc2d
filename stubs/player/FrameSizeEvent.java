// Stand-in for the media library's video size event.
package player;

import common.FrameSize;

public final class FrameSizeEvent {
    public final FrameSize frameSize;

    public FrameSizeEvent(FrameSize frameSize) {
        this.frameSize = frameSize;
    }
}
