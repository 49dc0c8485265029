import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music: one MIDI tune played through MMAPI, looped or once, at a volume of 0..100.
 */
public final class MusicPlayer {
    private Player player;
    private int loops = 1;

    final void setLoops(int count) {
        this.loops = count;
    }

    /**
     * Starts the tune from the top at that volume; a device without sound plays nothing.
     */
    final void playAtVolume(int volume) {
        stop();
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/music/title.mid"), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(this.loops);
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            this.player.start();
        } catch (Exception e) {
            this.player = null;
        }
    }

    final void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
