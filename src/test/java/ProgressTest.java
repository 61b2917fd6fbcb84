/*
 * Checks that won levels and high scores survive a restart. It wins three levels with hints off,
 * leaves to the menu, wins level 0 again, adds a score and exits. It then clears the ScoreStore
 * singleton through reflection and starts the MIDlet again, so everything must be read back from
 * the record store. Level select then offers levels 0 to 2 and wraps.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProgressTest {

    @Test
    public void highScoresAndTheLevelsDoneComeBackAfterARestart() throws Exception {
        Phone.toMenu(false);
        GameCanvas canvas = Phone.canvas;
        Phone.choose(2);
        Phone.press(Phone.DOWN, '5', Phone.SOFT_RIGHT);
        LevelScreen level = Phone.play(Phone.newGame(0, 0));
        for (int done = 0; done < 3; done++) {
            Phone.levelUp(level);
            Phone.press(Phone.SOFT_LEFT);
            // Each win moves regionLevel on by one, 1 to 3.
            assertEquals(done + 1, GameMidlet.regionLevel);
            Phone.waitFor("next level runs", () -> level.players[0].animState != 0);
        }
        // Pause, move to the main-menu entry, open it and answer yes to leave.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        Phone.waitFor("main menu", () -> canvas.state == 4 && canvas.canInput);
        // level 1 won once more: the levels reached stay saved
        LevelScreen replay = Phone.play(Phone.newGame(0, 0));
        Phone.levelUp(replay);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("next level runs", () -> replay.players[0].animState != 0);
        GameMidlet.totalScore = 345;
        canvas.addScore("HANUMAN");
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        Phone.waitFor("main menu", () -> canvas.state == 4 && canvas.canInput);
        Phone.choose(6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

        // a phone starts the MIDlet in a new VM: no ScoreStore yet
        Field instance = ScoreStore.class.getDeclaredField("instance");
        // The private static field is cleared so the restarted MIDlet builds a new ScoreStore from
        // the record store.
        instance.setAccessible(true);
        instance.set(null, null);
        GameMidlet midlet = Phone.start();
        assertEquals("HANUMAN", midlet.recordStore.playerNames[0]);
        assertEquals(345, midlet.recordStore.scores[0]);
        // Three won levels leave 2 reached, and winning level 0 again does not lower it.
        assertEquals(2, GameMidlet.reachedLevels[0][0]);

        Phone.toMenu(false);
        Phone.choose(1);
        Phone.press('5');
        Phone.waitFor("story shown", () -> Phone.pixel(3, 311) == 0x666666);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("region select", () -> Phone.canvas.state == 6 && Phone.canvas.canInput);
        Phone.press('5', Phone.SOFT_LEFT);
        Phone.waitFor("level select", () -> Phone.canvas.state == 7);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.canvas.regionLevel);
        Phone.press(Phone.DOWN);
        // DOWN past the last reached level, 2, wraps to 0.
        assertEquals(0, Phone.canvas.regionLevel);
    }
}
