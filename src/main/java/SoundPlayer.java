/*
 * Plays looping background music through two media players, one for the menu track and one for the
 * in-game track, each read from a MIDI resource. playTrack(n) must run before playSound(n): it
 * creates and realizes that player, then sets every existing player to loop forever. playSound
 * starts a player only while the shared soundEnabled flag is true, and stopSound stops whichever
 * players exist.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Handles sound playback functionality
 */
public final class SoundPlayer {
    /**
     * Shared by all instances and false by default, so playSound does nothing until it is set.
     */
    public static boolean soundEnabled;
    public Player menuPlayer;
    public Player ingamePlayer;
    public InputStream soundStream;
    
    public SoundPlayer(GameCanvas canvas) {
        // Constructor with canvas parameter (currently unused)
    }
    
    /**
     * Track 0 builds the menu player and 1 the in-game player; any other value builds nothing but
     * still reapplies looping. Errors are printed, not thrown.
     */
    public final void playTrack(int trackType) {
        try {
            switch (trackType) {
                case 0:
                    createPlayer("Sounds/Ramayana_Menu.mid", (byte) 0);
                    break;
                    
                case 1:
                    createPlayer("Sounds/Ramayan_Ingame.mid", (byte) 1);
                    break;
            }
            setLoopForever();
        } catch (Exception e) {
            System.out.println("Exception1111111:" + e);
        }
    }
    
    private void createPlayer(String soundFile, byte playerType) {
        try {
            soundStream = getClass().getResourceAsStream(soundFile);
            String mimeType = getMimeType(soundFile);
            
            switch (playerType) {
                case 0:
                    menuPlayer = Manager.createPlayer(soundStream, mimeType);
                    menuPlayer.realize();
                    break;
                    
                case 1:
                    ingamePlayer = Manager.createPlayer(soundStream, mimeType);
                    ingamePlayer.realize();
                    VolumeControl volumeControl = (VolumeControl) ingamePlayer.getControl("VolumeControl");
                    // Volume levels run from 0 to 100 and higher values are clamped, so 255 sets
                    // full volume.
                    volumeControl.setLevel(255);
                    break;
            }
        } catch (Exception e) {
            System.out.println("Exception  in sound " + e.toString());
        }
    }
    
    /**
     * Matches on the path suffix only, so a path ending in mid gives audio/midi; an unknown suffix
     * prints a notice and returns null.
     */
    private static String getMimeType(String filePath) {
        String mimeType = null;
        if (filePath.endsWith("wav")) {
            mimeType = "audio/x-wav";
        } else if (filePath.endsWith("jts")) {
            mimeType = "audio/x-tone-seq";
        } else if (filePath.endsWith("mid")) {
            mimeType = "audio/midi";
        } else if (filePath.endsWith("amr")) {
            mimeType = "audio/amr";
        } else {
            System.out.println("Cannot guess content type from URL: " + filePath);
        }
        return mimeType;
    }
    
    private void setLoopForever() {
        try {
            if (menuPlayer != null) {
                // A loop count of -1 repeats playback indefinitely.
                menuPlayer.setLoopCount(-1);
            }
            if (ingamePlayer != null) {
                ingamePlayer.setLoopCount(-1);
            }
        } catch (Exception e) {
            System.out.println("Error set loop" + e.toString());
        }
    }
    
    /**
     * Calling this before playTrack for the same type hits a null player, and the exception is
     * caught and printed. Types other than 0 and 1 do nothing.
     */
    public final void playSound(byte soundType) {
        try {
            if (!soundEnabled) {
                return;
            }
            
            switch (soundType) {
                case 0:
                    menuPlayer.start();
                    break;
                    
                case 1:
                    ingamePlayer.start();
                    break;
            }
        } catch (Exception e) {
            System.out.println("Error sound" + e.toString());
        }
    }
    
    /**
     * Stops both players whatever soundEnabled holds.
     */
    public final void stopSound() {
        try {
            if (menuPlayer != null) {
                menuPlayer.stop();
            }
            if (ingamePlayer != null) {
                ingamePlayer.stop();
            }
        } catch (Exception e) {
            System.out.println("Error stop sound" + e.toString());
        }
    }
}
