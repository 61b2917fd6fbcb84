/*
 * JUnit tests that drive one running game through Phone across the ends of levels. They cover game
 * over on too few kills, the score summary and pictures, multi-tap name entry into the saved
 * high-score table, level up into the next level, an asura dropping onto the fighter, and the end
 * of a region opening the second region. The methods run in name order and share the static canvas
 * and level, so each later test starts where the one before stopped. Run alone, a later test finds
 * canvas and level unset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ends of a level and of a region, and name entry; hints off; one MIDlet for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

    static GameCanvas canvas;
    static LevelScreen level;

    /**
     * trim drops the spaces and control characters around the typed letters, so only the letters
     * are compared.
     */
    static String typed(TextField2 field) {
        return new String(field.text).trim();
    }

    @Test
    public void a_tooFewKillsAtTheEndIsGameOverThenTheSummaryThePictureAndNameEntry() {
        Phone.toMenu(false);
        canvas = Phone.canvas;
        // Entry 2 is SETTINGS; DOWN then 5 flips the hints choice, off as the next assert checks,
        // and the right soft key leaves.
        Phone.choose(2);
        Phone.press(Phone.DOWN, '5', Phone.SOFT_RIGHT);
        assertFalse(canvas.hintsEnabled);
        // With hints off, play only waits for the run-in and presses nothing.
        level = Phone.play(Phone.newGame(0, 0));
        assertFalse(GameMidlet.hintsEnabled);
        GameMidlet.levelScore = 20;
        // No asura has been killed, so the kill target is missed and 9, which runs to the level's
        // end, ends it failed.
        Phone.press('9');
        Phone.waitFor("GAME OVER", () -> level.levelFailed && Phone.pixel(98, 160) == 0x44B0C4);
        Phone.waitFor("score summary", () -> level.showingSummary);
        assertFalse(level.popupShown);
        // The total is just this level's 20.
        assertEquals(20, GameMidlet.totalScore);
        Phone.press(Phone.SOFT_LEFT);
        // A curtainTop height of 0 means the curtains are fully open over the picture.
        Phone.waitFor("game over picture", () -> level.showingText && level.curtainTop.height == 0
                && Phone.pixel(120, 100) == 0x3C0A0A);
        Phone.press(Phone.SOFT_LEFT);
        // State 10 is name entry; the next test types into it without leaving.
        assertEquals(10, canvas.state);
    }

    @Test
    public void b_nameEntryTypesByMultiTapEditsAndSubmitsIntoTheTableHighestFirst() throws Exception {
        String[] names = { "ANGAD", "JAMBU", "NALA", "NILA", "TARA" };
        int[] scores = { 50, 10, 40, 30, 5 };
        // addScore takes each name with GameMidlet.totalScore, filling all five rows of the table.
        for (int i = 0; i < 5; i++) {
            GameMidlet.totalScore = scores[i];
            canvas.addScore(names[i]);
        }
        GameMidlet.totalScore = 20;
        TextField2 field = canvas.nameEntryScreen.textField;
        // Three taps of 7 cycle through that key's letters to R; the field stays repeating until
        // the letter is taken.
        Phone.press('7', '7', '7');
        assertEquals("R", typed(field));
        Phone.waitFor("letter taken", () -> !field.repeating);
        Phone.press('2');
        Phone.waitFor("letter taken", () -> !field.repeating);
        Phone.press('6');
        Phone.waitFor("letter taken", () -> !field.repeating);
        assertEquals("RAM", typed(field));
        // RIGHT moves the cursor to the end, so 2 appends A: RAM becomes RAMA.
        Phone.press(Phone.RIGHT, '2');
        assertEquals("RAMA", typed(field));
        Phone.waitFor("letter taken", () -> !field.repeating);
        // CLEAR deletes the last A (RAM), LEFT moves before M, CLEAR deletes the A before it,
        // leaving RM; 2 then inserts A at the cursor.
        Phone.press(Phone.CLEAR, Phone.LEFT, Phone.CLEAR);
        assertEquals("RM", typed(field));
        Phone.press('2');
        assertEquals("RAM", typed(field));
        Phone.waitFor("letter taken", () -> !field.repeating);

        Phone.press(Phone.SOFT_LEFT);
        // Submitting returns to the main menu, state 4.
        assertEquals(4, canvas.state);
        ScoreStore table = Phone.midlet.recordStore;
        // RAM's 20 falls between NILA's 30 and JAMBU's 10, and TARA's 5 drops out since the table
        // holds five.
        assertArrayEquals(new String[] { "ANGAD", "NALA", "NILA", "RAM", "JAMBU" }, table.playerNames);
        assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, table.scores);
        // Record 1 of the store holds the count, then for each row the name and the score as UTF
        // strings.
        RecordStore store = RecordStore.openRecordStore("Ramayan_score", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(5, saved.readInt());
        for (String name : table.playerNames) {
            assertEquals(name, saved.readUTF());
            // The score string is skipped; only the names are compared.
            saved.readUTF();
        }
    }

    @Test
    public void c_enoughKillsAtTheEndIsLevelUpThenSummaryPosterAndTheNextLevel() {
        Phone.waitFor("main menu", () -> canvas.canInput);
        level = Phone.play(Phone.newGame(0, 0));
        // levelUp sets hitCount to the kill target, so this 300 is scored on a won level.
        GameMidlet.levelScore = 300;
        Phone.levelUp(level);
        // The new game's total holds only this level's 300, not the 20 from before.
        assertEquals(300, GameMidlet.totalScore);
        assertEquals(0x3C3C96, Phone.pixel(50, 100));
        assertEquals(0x14283C, Phone.pixel(230, 300));
        Phone.press(Phone.SOFT_LEFT);
        // The left soft key on the poster starts level index 1 in the same LevelScreen, with a
        // kill target of 50.
        assertEquals(1, GameMidlet.regionLevel);
        assertEquals(50, GameMidlet.killTarget);
        // Right after moving on, reachedLevels for the first region still reads 0.
        assertEquals(0, GameMidlet.reachedLevels[0][0]);
        assertFalse(level.levelCompleted);
        assertEquals(0, level.distanceTravelled);
        // animState 0 is the run-in, so any other value means the fighter is playing.
        Phone.waitFor("next level runs", () -> level.players[0].animState != 0);
    }

    @Test
    public void d_inTheSecondLevelAnAsuraJustInFrontButAboveTheFighterComesDownAndStrikes() {
        Fighter rama = level.players[0];
        Phone.waitFor("running on a ledge", () -> rama.animState == 6 && rama.knockback == 0);
        // Nine presses of 4 slow the run so the fighter stays on the ledge while the asura comes.
        Phone.press('4', '4', '4', '4', '4', '4', '4', '4', '4');
        Phone.waitFor("running on a ledge", () -> rama.animState == 6 && rama.knockback == 0);
        Player2 asura = level.asuras[0];
        // The asura appears 40 px ahead and 18 px above the fighter's offsetY on the ledge layer,
        // where LevelTest's asuraInFront uses 32 px below.
        asura.spawn(level.layers[2].firstLayer, rama.posX + 40, level.layers[2].firstLayer.y + rama.offsetY - 18);
        // A 3 s limit lets the assert below report a missing strike instead of waitFor's 60 s
        // timeout.
        long end = System.currentTimeMillis() + 3000;
        Phone.waitFor("asura strikes", () -> asura.animState == 1 || System.currentTimeMillis() > end);
        assertEquals(1, asura.animState);
        // Killing the asura keeps it from striking during the next test.
        asura.alive = false;
    }

    @Test
    public void e_tooFewKillsAfterALevelUpAddTheLevelsScoreToTheEarlierTotal() {
        GameMidlet.levelScore = 440;
        Phone.press('9');
        // The kill count is below level 1's target of 50, so 9 ends this level failed too.
        Phone.waitFor("score summary", () -> level.levelFailed && level.showingSummary);
        assertEquals(300, GameMidlet.previousScore);
        // previousScore keeps the 300 won on level 0, and the total is 300 + 440 = 740.
        assertEquals(740, GameMidlet.totalScore);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("game over picture", () -> level.showingText && level.curtainTop.height == 0);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, canvas.state);
        Phone.press('2');
        Phone.waitFor("letter taken", () -> !canvas.nameEntryScreen.textField.repeating);
        Phone.press(Phone.SOFT_LEFT);
        // 740 is above the table's top 50, so it lands in row 0.
        assertEquals(740, Phone.midlet.recordStore.scores[0]);
    }

    @Test
    public void f_afterTheFifthLevelTheRegionEndsThenNameEntryAndKhundgiriIsOpen() {
        Phone.waitFor("main menu", () -> canvas.state == 4 && canvas.canInput);
        // With 3 levels reached, the three DOWN presses in newGame can select level index 3.
        GameMidlet.reachedLevels[0][0] = 3;
        level = Phone.play(Phone.newGame(0, 3));
        Phone.levelUp(level);
        Phone.press(Phone.SOFT_LEFT);
        // Winning level index 3 moves on to index 4, the fifth level.
        assertEquals(4, GameMidlet.regionLevel);
        Phone.waitFor("fifth level runs", () -> level.players[0].animState != 0);
        Phone.levelUp(level);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(level.regionComplete);
        Phone.waitFor("REGION ENDS", () -> level.showingText);
        // After the fifth win the region is complete and reachedLevels for it reads 4.
        assertEquals(4, GameMidlet.reachedLevels[0][0]);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, canvas.state);
        String[] table = Phone.midlet.recordStore.playerNames.clone();
        // Leaving name entry here returns to the menu with the table unchanged, as the clone taken
        // before shows.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, canvas.state);
        assertArrayEquals(table, Phone.midlet.recordStore.playerNames);

        Phone.waitFor("main menu", () -> canvas.canInput);
        Phone.choose(1);
        Phone.press('5');
        Phone.waitFor("story", () -> canvas.state == 5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("region select", () -> canvas.state == 6 && canvas.canInput);
        // The pixel that is grey B4B4B4 while Khundgiri is locked is now near black; the mask
        // ignores the low four bits of each channel.
        assertEquals(0x000000, Phone.pixel(90, 170) & 0xF0F0F0);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.regionIndex);
        Phone.press('5');
        assertEquals("KHUNDGIRI", canvas.titleText);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        Phone.waitFor("character select", () -> canvas.state == 8 && canvas.canInput);
        // Character select for the second region starts at index 2, and RIGHT moves to 3.
        assertEquals(2, canvas.characterIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(3, canvas.characterIndex);
    }
}
