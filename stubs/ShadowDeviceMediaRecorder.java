// Stand-in for a device's microphone and AAC encoder behind MediaRecorder. Robolectric's own
// ShadowMediaRecorder keeps the recorder's state but writes no file; this one also writes the
// output file as a recorder would: an MPEG-4 header at start, then the encoded audio at the
// configured bit rate for the time spent recording (pauses excluded), appended at stop.
// The sound at its microphone is a level (0 to 32767) that a run or test sets with
// setMicrophoneLevel; getMaxAmplitude answers the peak since its previous call while recording,
// as a device does, and 0 while paused or not recording. Like a device's, it refuses a stop with
// IllegalStateException unless it is recording.
package stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

    private static final byte[] FTYP = {
        0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0, 'M', '4', 'A', ' ', 'i', 's', 'o', 'm' };

    private static ShadowDeviceMediaRecorder listening;
    private static int microphoneLevel;

    private long runningSince;
    private long recordedMs;
    private int peak;

    public static synchronized void setMicrophoneLevel(int level) {
        microphoneLevel = level;
        if (listening != null) listening.peak = Math.max(listening.peak, level);
    }

    @Implementation
    protected int getMaxAmplitude() {
        synchronized (ShadowDeviceMediaRecorder.class) {
            if (listening != this) return 0;
            int read = peak;
            peak = microphoneLevel;
            return read;
        }
    }

    private static synchronized void listen(ShadowDeviceMediaRecorder recorder) {
        listening = recorder;
        if (recorder != null) recorder.peak = microphoneLevel;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        write(FTYP, false);
        recordedMs = 0;
        runningSince = System.currentTimeMillis();
        listen(this);
    }

    @Implementation
    protected void pause() {
        recordedMs += System.currentTimeMillis() - runningSince;
        runningSince = -1;
        listen(null);
    }

    @Implementation
    protected void resume() {
        if (runningSince < 0) runningSince = System.currentTimeMillis();
        listen(this);
    }

    @Implementation
    @Override
    protected void stop() {
        // As on a device, a recorder that is not recording (stopped, reset or released) refuses.
        if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in state " + getState());
        super.stop();
        if (runningSince >= 0) recordedMs += System.currentTimeMillis() - runningSince;
        listen(null);
        write(new byte[(int) (recordedMs * getAudioEncodingBitRate() / 8000)], true);
    }

    private void write(byte[] bytes, boolean append) {
        try (FileOutputStream out = new FileOutputStream(getOutputPath(), append)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the recording", e);
        }
    }
}
