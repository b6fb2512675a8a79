package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: one MIDI track at a time from /sound/N.mid. A track asked for while muted is queued
 * and starts when sound is turned on again. A phone without sound only stays silent.
 */
public final class Audio {

    public int track = -1;
    public int queued = -1;
    public boolean muted;
    public int volume = 50;
    private Player player;

    public void play(int track, int loops) {
        stop();
        this.track = track;
        if (muted) {
            queued = track;
            return;
        }
        queued = -1;
        player = start("/sound/" + track + ".mid", "audio/midi", loops);
        applyVolume();
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted && player != null) {
            stop();
            queued = track;
        } else if (!muted && queued != -1) {
            play(queued, -1);
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        applyVolume();
    }

    private void applyVolume() {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable t) {
        }
    }

    /**
     * Starts a player for a resource, or gives null when the resource or the sound device is
     * missing. loops -1 repeats for ever.
     */
    static Player start(String path, String type, int loops) {
        try {
            InputStream in = Audio.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            Player p = Manager.createPlayer(in, type);
            p.realize();
            p.setLoopCount(loops);
            p.start();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }
}
