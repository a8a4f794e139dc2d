// Stand-in for the media library's audio capabilities receiver; changes records each change.
package audio;

import android.content.Context;
import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public final class AudioCapabilitiesTracker {
    public Context context;
    public Object audioAttributes;
    public AudioDeviceInfo routedDevice;
    public final List<AudioCaps> changes = new ArrayList<>();

    public void onCapabilitiesChanged(AudioCaps caps) {
        changes.add(caps);
    }
}
