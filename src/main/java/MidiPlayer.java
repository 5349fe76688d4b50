/*
 * Plays one MIDI resource at a time, each track index either looping or single-shot. The looping
 * track's index is recorded in MonkeyBallCanvas.pendingTrack so ensurePlaying can restart it after
 * stopTrack. Each playTrack call builds a new Player from the resource bytes and closes the
 * previous one first. Every failure is swallowed silently.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private static Player[] players;
    private static Player currentPlayer;
    private static int[] midiIds = {101,102,103, 104, 105, 106, 107, 108};
    private static VolumeControl volumeControl;
    private static boolean[] loopFlags = { true, true, true, true, true, false, false, true };
    
    
    public static final void loadPlayers() {
        try {

            players = new Player[midiIds.length];
    
            for (int i = 0; i < players.length; i++) {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(midiIds[i])), "audio/midi");
            }

        } catch (Exception ex) {}
    }

    public static final void playTrack(int index) {
        
        // The track is recorded before the mute and pause check, so a request made while paused
        // can start later through ensurePlaying. Single-shot tracks, indices 5 and 6, store -1 and
        // are never resumed.
        MonkeyBallCanvas.pendingTrack = loopFlags[index] ? index : -1;

        if (!MonkeyBallCanvas.musicOn || MonkeyBallCanvas.paused) {
            return;
        }

        try {

            // Closing the old player first keeps at most one track sounding.
            stopTrack();

            currentPlayer = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(midiIds[index])), "audio/midi");
            currentPlayer.realize();
            volumeControl = (VolumeControl) currentPlayer.getControl("VolumeControl");

            if (volumeControl != null) {
                // Level 30 on VolumeControl's 0 to 100 scale.
                volumeControl.setLevel(30);
            }

            currentPlayer.prefetch();
            // A loop count of -1 repeats without end.
            currentPlayer.setLoopCount(loopFlags[index] ? -1 : 1);
            currentPlayer.start();

        } catch (Exception ex) {}
    }

    public static final void stopTrack() { 
        
        try {

            if(currentPlayer != null) {
                currentPlayer.close();
                currentPlayer=null;
            }

        } catch (Exception ex) {}
    }

    private static final boolean isPlayerStarted() {

        if ((currentPlayer != null) && (currentPlayer.getState() == Player.STARTED)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when there is nothing to do: music off, no pending track, or already started.
     * It returns false only when a restart was tried and the player still isn't STARTED, as when
     * paused or when playTrack failed silently.
     */
    public static final boolean ensurePlaying() { 
        
        final int index = MonkeyBallCanvas.pendingTrack;

        if (MonkeyBallCanvas.musicOn && (index != -1) && !isPlayerStarted()) {
            playTrack(index);
            return isPlayerStarted();
        }

        return true;
    }
}
