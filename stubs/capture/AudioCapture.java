// Stand-in for the recording plugin's capture: reads 16-bit PCM blocks from AudioRecord.
package capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.File;
import java.util.Arrays;

public final class AudioCapture {
    public final AudioRecord record;
    public final byte[] buffer;

    public AudioCapture(File config, MediaFormat format) {
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
        buffer = new byte[size];
    }

    public byte[] read() {
        int count = record.read(buffer, 0, buffer.length);
        return count > 0 ? Arrays.copyOf(buffer, count) : new byte[0];
    }

    public void release() {
        record.stop();
        record.release();
    }
}
