/*
 * Bridges MediaPlayer completion to the service: with kind 0 the target is cast to AzanService and
 * its stopAzan runs, and any other kind ignores the event.
 */
package app.audio;

import android.media.MediaPlayer;

import com.example.quran_app.AzanService;

/** Ends the azan (kind 0) when its playback completes. */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object target;

    public CompletionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (kind == 0) {
            ((AzanService) target).stopAzan();
        }
    }
}
