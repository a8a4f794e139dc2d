package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.example.quran_app.AzanService;

import media.playback.SinkTask;

/** Kind 0: a connectivity change updates the owner's network type. Kind 3: a volume key ends the azan. */
public final class VolumeChangeReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public VolumeChangeReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 0) {
            new SinkTask(this, 4, context).run();
        } else if (kind == 3) {
            AzanService service = (AzanService) owner;
            // A change in the first second after the start is the system's own, not the user's.
            if (SystemClock.elapsedRealtime() - service.startTime > 1000) {
                service.stopAzan();
            }
        }
    }
}
