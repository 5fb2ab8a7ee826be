import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one tune, /name.mid, through MIDP's media API.
 */
public class MusicPlayer {
    public Player player;

    /**
     * Makes a player for /name.mid; loop -1 repeats it forever.
     */
    public final void load(int channel, String name, int loop) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            // Realized here so that play only has to start it.
            player.realize();
            player.setLoopCount(loop);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed load leaves player null, and play then does nothing.
            stop();
        }
    }

    public final void play() {
        if (player == null) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Stops and frees the player, if there is one.
     */
    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed even when stop failed, and always cleared afterwards.
        player.close();
        player = null;
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
