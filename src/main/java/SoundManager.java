import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time. Every media call is guarded: without a sound device the game
 * stays silent.
 */
public final class SoundManager {
    private Player player;
    /**
     * True when stop() halted a playing track, so resume() may start it again.
     */
    private boolean halted;

    /**
     * Closes any old player and prepares /ingame.mid (inGame) or /intro.mid.
     */
    public void prepare(boolean inGame) {
        release();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(inGame ? "/ingame.mid" : "/intro.mid"),
                    "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * Starts the prepared track when sound is on; loops -1 repeats it forever. track is not used:
     * the prepared file is the track.
     */
    public void play(int track, int loops) {
        if (player != null && GameCanvas.soundOn) {
            try {
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
                halted = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the track again if stop() halted it and sound is on.
     */
    public void resume() {
        if (halted && GameCanvas.soundOn) {
            halted = false;
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public void release() {
        halted = false;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
