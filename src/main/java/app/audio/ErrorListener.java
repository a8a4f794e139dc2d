package app.audio;

import android.media.MediaPlayer;

import com.example.quran_app.AzanService;

/** Ends the azan (kind 0) on a player error; the error counts as handled. */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final Object target;

    public ErrorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (kind == 0) {
            ((AzanService) target).stopAzan();
        }
        return true;
    }
}
