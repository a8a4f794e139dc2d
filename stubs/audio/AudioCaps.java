// Stand-in for the media library's audio capabilities of a device.
package audio;

import android.content.Context;
import android.media.AudioDeviceInfo;

public final class AudioCaps {
    public final AudioDeviceInfo device;

    public AudioCaps(AudioDeviceInfo device) {
        this.device = device;
    }

    public static AudioCaps fromDevice(Context context, Object audioAttributes, AudioDeviceInfo device) {
        return new AudioCaps(device);
    }
}
