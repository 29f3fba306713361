/*
 * Plays one MIDI resource at a time through a single static Player shared by all callers. play
 * closes any current player before building a new one. stop, pause and resume do nothing while no
 * player exists.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private static Player player = null;

    /**
     * One instance registered on every player; its playerUpdate ignores all events.
     */
    private static PlayerListener listener;

    public final void playerUpdate(Player player, String event, Object data) {
    }

    public static void play(String resource, int loopCount) {
        if (player != null) {
            stop();
        }
        try {
            // Any failure in this block prints the resource name and the stack trace instead of
            // propagating.
            Thread.sleep(50L);
            InputStream input = "".getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(input, "audio/midi");
            if (listener == null) {
                listener = new SoundPlayer();
            }
            player.addPlayerListener(listener);
            // loopCount goes to Player.setLoopCount, where -1 repeats indefinitely.
            player.setLoopCount(loopCount);
            player.start();
            ((Controllable) player).getControl("VolumeControl");
        } catch (Exception e) {
            System.out.println(new StringBuffer("sound id:").append(resource).toString());
            e.printStackTrace();
        }
    }

    public static void stop() {
        try {
            if (player == null) {
                return;
            }
            player.removePlayerListener(listener);
            player.close();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        try {
            if (player == null) {
                return;
            }
            // Player.stop keeps the player and its position, so resume can restart it; exceptions
            // here are ignored.
            player.stop();

        } catch (Exception e) {
        }
    }

    public static void resume() {
        try {
            if (player == null) {
                return;
            }
            player.start();

        } catch (Exception e) {
        }
    }
}
