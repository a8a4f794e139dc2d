// Stand-in for the media library's wake lock manager.
package util;

import binding.ChannelBinding;

public final class WakeLockController {
    public final ChannelBinding binding;

    public WakeLockController(ChannelBinding binding) {
        this.binding = binding;
    }
}
