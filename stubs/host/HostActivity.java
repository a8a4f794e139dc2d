// Stand-in for the Flutter engine's activity: a plain Activity that holds the named channels.
package host;

import android.app.Activity;

import core.ChannelBinding;

import java.util.HashMap;
import java.util.Map;

public class HostActivity extends Activity {
    public final Map<String, ChannelBinding> channels = new HashMap<>();

    public final ChannelBinding channel(String name) {
        return channels.computeIfAbsent(name, n -> new ChannelBinding());
    }
}
