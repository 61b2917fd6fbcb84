/*
 * Follows the two tunes through one game: the menu tune plays in the menus, the in-game tune takes
 * over in a level, stops on pause and starts again on resume. At the level's end it stops; name
 * entry plays no tune, and the menu tune comes back on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void theMenuTunePlaysInTheMenusAndTheInGameTuneInALevelUntilPauseOrItsEnd() {
        Phone.toMenu(true);
        SoundPlayer sound = Phone.canvas.sound;
        assertEquals(Player.STARTED, sound.menuPlayer.getState());
        // In the menus the in-game player is at least realized but not started.
        assertTrue(sound.ingamePlayer.getState() >= Player.REALIZED);
        assertTrue(sound.ingamePlayer.getState() != Player.STARTED);

        LevelScreen level = Phone.play(Phone.newGame(0, 0));
        GameMidlet.hintsEnabled = false; // no more hints
        assertTrue(sound.menuPlayer.getState() != Player.STARTED);
        assertEquals(Player.STARTED, sound.ingamePlayer.getState());
        Phone.press(Phone.SOFT_LEFT);
        // Pausing stops the in-game tune, and the second left soft key resumes it.
        assertTrue(sound.ingamePlayer.getState() != Player.STARTED);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Player.STARTED, sound.ingamePlayer.getState());

        Phone.press('9');
        Phone.waitFor("level end", () -> level.levelFailed && sound.ingamePlayer.getState() != Player.STARTED);
        Phone.waitFor("game over picture", () -> level.showingSummary);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("game over picture", () -> level.showingText && level.curtainTop.height == 0);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, Phone.canvas.state);
        // Name entry, state 10, plays neither tune.
        assertTrue(sound.menuPlayer.getState() != Player.STARTED);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, Phone.canvas.state);
        assertEquals(Player.STARTED, sound.menuPlayer.getState());
    }
}
