/*
 * Keeps one MIDI Player per track slot, 0 to 17, and records the slot last started in
 * currentIndex. loadTrack creates and realizes a player from a resource and takes its
 * VolumeControl as the shared one, so setVolume acts on the most recently loaded track. play
 * starts a slot, closing the current one first when it differs.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static Player[] players = new Player[18];
    private static VolumeControl volumeControl;
    /**
     * Last level applied; loadTrack reapplies it to each new player.
     */
    private static int volume = 99;
    private static int currentIndex;

    public final void loadTrack(int index, String path) {
        // An open player in the slot is closed before being replaced.
        if (players[index] != null && players[index].getState() != Player.CLOSED) {
            players[index].close();
        }

        // Retry loop until player is created successfully
        boolean created = false;
        // There is no retry limit: this loops until createPlayer returns without throwing. A
        // missing file can never load, so the slot is left empty and the track stays silent.
        while (!created) {
            created = true;
            try {
                InputStream stream = getClass().getResourceAsStream(path);
                if (stream == null) {
                    players[index] = null;
                    return;
                }
                players[index] = Manager.createPlayer(stream, "audio/midi");
            } catch (Exception e) {
                System.out.println("e>" + e);
                created = false;
            }
        }

        try {
            players[index].realize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Replaces the shared control, so earlier tracks keep whatever level they last had.
        volumeControl = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
        setVolume(volume);
    }

    public static void play(int index, int loopCount) {
        // Repeats until the player reports STARTED; a failure is printed and the track stays
        // silent. An empty slot plays nothing.
        while (players[index] != null && players[index].getState() != Player.STARTED) {
            try {
                if (index != currentIndex) {
                    // stop2 closes the old player, so that slot needs loadTrack again before it
                    // can play.
                    stop2();
                    try {
                        players[index].prefetch();
                    } catch (Exception ignored) {
                    }
                }

                players[index].prefetch();
                if (loopCount == 0) {
                    // A count of -1 makes the player loop without end.
                    loopCount = -1;
                }
                players[index].setLoopCount(loopCount);
                players[index].start();
                currentIndex = index;
            } catch (Exception e) {
                System.out.println("taro " + e);
                e.printStackTrace();
                return;
            }
        }
    }

    public static final void stop2() {
        int index = currentIndex;
        if (players[index] != null) {
            // Repeats until close succeeds, since close leaves the player CLOSED.
            while (players[index].getState() != Player.CLOSED) {
                try {
                    players[index].stop();
                    players[index].deallocate();
                    players[index].close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static final boolean isReady(int index) {
        if (players[index] != null && players[index].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public static final void setVolume(int level) {
        // Levels above 99 are capped, and the level is stored only when a control exists.
        if (level > 99) {
            level = 99;
        }
        if (volumeControl != null) {
            volume = level;
            volumeControl.setLevel(level);
        }
    }
}
