/*
 * Plays one of 15 MIDI tracks at a time through a single static Player. loadMidiData copies the
 * track bytes out of the resource index "/20" and must run before playTrack. playTrack stops any
 * current player, builds a new one from the chosen bytes and registers this object as its
 * listener. playerUpdate closes whichever player reports end of media or stop, and resets the
 * shared fields only if that player is still the current one. stopTrack only stops playback and
 * leaves closing to the listener.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {

    static byte[][] midiData = null;
    static boolean enabled = true;
    static int currentTrack = -1;
    static Player player = null;

    public final void playerUpdate(Player player, String str, Object obj) {
        // The player that sent the event is closed. Only the current one clears the fields, and
        // clearing currentTrack lets the same track be started again.
        if (str == PlayerListener.END_OF_MEDIA || str == PlayerListener.STOPPED) {
            try {
                player.close();
            } catch (Exception e) {
            }

            if (player == MusicPlayer.player) {
                MusicPlayer.player = null;
                currentTrack = -1;
            }

        }

    }

    final void loadMidiData() {
        midiData = new byte[15][];

        GameCanvas.loadResourceIndex("/20");

        // Each entry is copied into its own array before GameCanvas.clearResources runs.
        for (int i = 0; i < 15; i++) {
            midiData[i] = new byte[GameCanvas.resourceEntries[i].length];
            System.arraycopy(GameCanvas.resourceEntries[i], 0, midiData[i], 0, GameCanvas.resourceEntries[i].length);
        }

        GameCanvas.clearResources();
    }

    final void playTrack(int trackIndex) {
        if (!enabled || trackIndex < 0 || trackIndex >= 15) {
            return;
        }
        // Asking for the track that is already current leaves it running instead of restarting it.
        if (trackIndex == currentTrack) {
            return;
        }

        stopTrack();

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(midiData[trackIndex]);
            player = Manager.createPlayer(in, "audio/midi");
            in.close();
            System.gc();
            Thread.yield();
            // This is set before realize, so a failure in any later step reaches the catch, which
            // resets it to -1 and lets the same track be tried again.
            currentTrack = trackIndex;

            player.realize();
            player.addPlayerListener(this);
            VolumeControl volCtl = (VolumeControl) player.getControl("VolumeControl");
            volCtl.setLevel(100);

            player.start();
        } catch (Exception exp) {
            if (player != null) {
                player.close();
                player = null;
            }
            currentTrack = -1;
        }
    }

    final void stopTrack() {

        if (player != null) {
            try {

                player.stop();
                System.gc();
                Thread.yield();
            } catch (MediaException e) {
            }
        }

    }

    final boolean isMusicTrack(int trackIndex) {
         return (trackIndex >= 5 && trackIndex <= 9);
        
    }
}
