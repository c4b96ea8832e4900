/*
 * Wraps one MIDP media Player created from a classpath resource. The constructor realizes and
 * prefetches it and applies the loop count and full volume, and start and stop then only delegate.
 * Failures are printed rather than thrown, so a failed construction leaves player null.
 */
package tools;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player player = null;
    private int volume = 100;

    public SoundPlayer(String path, int type, int loopCount) {
        // type selects the content type: 0 for MIDI and 1 for WAV.
        String[] contentTypes = {"audio/midi", "audio/x-wav"};

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), contentTypes[type]);
            this.player.realize();
            this.player.prefetch();
            // Per Player.setLoopCount, -1 loops indefinitely and 0 is rejected.
            this.player.setLoopCount(loopCount);
            this.setVolume(this.volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void start() {
        try {
            this.player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            this.player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void setVolume(int value) {
        try {
            ((VolumeControl) this.player.getControl("VolumeControl"))
                    .setLevel(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
