/*
 * Wraps one media Player for a MIDI resource. The player is built lazily on the first play call
 * and reused afterward. Volume changes take effect only once that player exists.
 */
package tank;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private final String resource;
    private Player player;

    MusicPlayer(String resource) {
        this.resource = resource;
    }

    // starts the music, looping; a player that failed is tried again on the next call
    void play() {
        try {
            if (player == null) {
                Player created = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
                created.realize();
                // A loop count of -1 makes the Player repeat forever.
                created.setLoopCount(-1);
                // The field is set only after realize and setLoopCount succeed, so a failure
                // leaves it null.
                player = created;
            }
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    void setVolume(int level) {
        // Before the first successful play there is no player, and the level is dropped rather
        // than kept.
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }
}
