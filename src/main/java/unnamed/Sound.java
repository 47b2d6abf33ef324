package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and jingles: the tracks of /res/sound.bin (WAV clips), one playing at a time.
 * Where the phone has no audio the calls do nothing and the game goes on.
 */
public final class Sound {

    private byte[][] tracks;
    private Player player;
    private int volume = 100;

    private Sound() {
    }

    /** Reads parts 0..count-1 of file as the tracks. */
    public static Sound load(int kind, String file, int count) {
        Sound sound = new Sound();
        sound.tracks = new byte[count][];
        for (int i = 0; i < count; ++i) {
            sound.tracks[i] = DataReader.readResource(file, i);
        }
        return sound;
    }

    /** Plays a track loops times; -1 loops for ever. */
    public final void play(int track, int loops) {
        // Stopping first keeps only one player alive.
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/x-wav");
            player.realize();
            // The last level set is applied to each new player, since setVolume between plays only
            // stores it.
            setVolume(volume);
            // A loop count of 1 is the Player default, so it is not set.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
            // After a failure there is no player, and stop and setVolume then do nothing.
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                // A failing stop is ignored so that close still runs.
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /** 0..100 */
    public final void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }
}
