/*
 * Walks a fresh game from start-up through the logos, the sound question and the title into the
 * main menu, then through its entries. The tests check selection wrapping, the SETTINGS toggles,
 * the paging tabs of INSTRUCTIONS, HIGH SCORES and ABOUT, and EXIT saving the score table to the
 * record store. The methods run in name order on one MIDlet and the static canvas, so each test
 * starts on the main menu the previous one left. entryY computes where an entry is drawn, so
 * pixels can be checked on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start and the main menu, in the order a player goes through them; one MIDlet for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameCanvas canvas;

    /** Where the main menu draws entry i (GameCanvas.drawMenu). */
    static int entryY(int i) {
        int fh = canvas.largeFont.getHeight();
        // If the font were 20 px high: (320 - 154) / 2 - 10 - 27 = 46, plus 23 per entry.
        int y = (320 - (fh * 7 + 14)) / 2 - 10 + (fh + 3) * i - 27;
        // Entries from 2 on sit lower by the eye image's height plus 6.
        return i >= 2 ? y + canvas.ramEyeOpen.getHeight() + 6 : y;
    }

    @Test
    public void a_startShowsTwoLogosAsksForSoundAndTheTitleOpensTheMenu() {
        Phone.start();
        canvas = Phone.canvas;
        Phone.waitFor("first logo", () -> canvas.state == 0 && Phone.pixel(120, 160) == 0xC81E1E);
        Phone.waitFor("second logo", () -> canvas.state == 1 && Phone.pixel(120, 160) == 0x1E78C8);
        // States 0 and 1 are the two logos and state 2 is the sound question.
        Phone.waitFor("sound question", () -> canvas.state == 2 && Phone.pixel(3, 312) == 0x255971);
        Phone.press(Phone.SOFT_LEFT);
        // The left soft key leaves sound off; the right one turns it on.
        assertFalse(SoundPlayer.soundEnabled);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(SoundPlayer.soundEnabled);
        Phone.waitFor("PRESS 5 on the title", () -> canvas.state == 3 && canvas.introDone && canvas.introPhase >= 12);
        Phone.press('5');
        Phone.waitFor("main menu", () -> canvas.state == 4 && canvas.canInput);
        // The selection starts on NEW GAME, entry 1, since entry 0 is not offered before a game.
        assertEquals(1, canvas.menuSelection[0]);
        assertEquals("NEW GAME", canvas.currentMenuText[1]);
    }

    @Test
    public void b_upAndDownMoveTheSelectionAndWrap() {
        Phone.press(Phone.UP);
        // UP from 1 wraps to 6, and DOWN from 6 wraps back to 1, skipping entry 0.
        assertEquals(6, canvas.menuSelection[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.menuSelection[0]);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(3, canvas.menuSelection[0]);
        Phone.waitFor("INSTRUCTIONS highlighted", () -> Phone.pixel(110, entryY(3) + 5) == 0x8DBDD9);
        // The highlighted entry is light blue while the one above stays dark.
        assertEquals(0x255971, Phone.pixel(110, entryY(2) + 5));
    }

    @Test
    public void c_settingsToggleSoundAndHintsAndTheHintsChoiceReachesTheLevel() {
        Phone.choose(2);
        assertTrue(canvas.inOptionEdit);
        Phone.press('5');
        assertFalse(SoundPlayer.soundEnabled);
        Phone.press('5');
        assertTrue(SoundPlayer.soundEnabled);
        // DOWN moves to the hints line, so the next 5 flips hints and leaves sound alone; the
        // canvas and GameMidlet copies change together.
        Phone.press(Phone.DOWN, '5');
        assertTrue(SoundPlayer.soundEnabled);
        assertFalse(canvas.hintsEnabled);
        assertFalse(GameMidlet.hintsEnabled);
        Phone.press('5');
        assertTrue(canvas.hintsEnabled);
        assertTrue(GameMidlet.hintsEnabled);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(canvas.inOptionEdit);
    }

    @Test
    public void d_instructionsHighScoresAndAboutAreTabsThatPageAndGoBack() {
        GameMidlet.totalScore = 150;
        // The score row is SITA with the current total of 150.
        canvas.addScore("SITA");
        Phone.choose(3);
        assertTrue(canvas.inOptionEdit);
        assertFalse(canvas.showOverlay);
        int firstLine = canvas.firstLine;
        Phone.press(Phone.DOWN);
        // DOWN and UP scroll the text by one line.
        assertEquals(firstLine + 1, canvas.firstLine);
        Phone.press(Phone.UP);
        assertEquals(firstLine, canvas.firstLine);

        // RIGHT steps through the tabs 3, 4 and 5 and wraps to 3; only HIGH SCORES, tab 4, shows
        // the overlay.
        Phone.press(Phone.RIGHT);
        assertEquals(4, canvas.menuSelection[0]);
        assertTrue(canvas.showOverlay);
        Phone.waitFor("SITA 150 listed", () -> Phone.pixel(6, 52) == 0x797979 && Phone.pixel(212, 52) == 0x797979);
        // The row below SITA's is black, so only one score is listed.
        assertEquals(0, Phone.pixel(6, 52 + 54));

        Phone.press(Phone.RIGHT);
        assertEquals(5, canvas.menuSelection[0]);
        assertFalse(canvas.showOverlay);
        Phone.press(Phone.RIGHT);
        assertEquals(3, canvas.menuSelection[0]);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(4, canvas.menuSelection[0]);

        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(canvas.inOptionEdit);
        assertEquals(4, canvas.state);
    }

    @Test
    public void e_exitAsksAndNoGoesBackAndYesSavesTheScoresAndEnds() throws Exception {
        Phone.choose(6);
        assertTrue(canvas.inOptionEdit);
        // The left soft key answers no, and the same MIDlet keeps running.
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(canvas.inOptionEdit);
        assertEquals(GameMidlet.class, MIDletBridge.getCurrentMIDlet().getClass());

        ScoreStore table = Phone.midlet.recordStore;
        table.playerNames[1] = "RAVI";
        table.scores[1] = 90;
        // A second row is written straight into the table to show that exiting saves it.
        table.scoreCount = 2;
        // 5 opens EXIT again and the right soft key answers yes.
        Phone.press('5', Phone.SOFT_RIGHT);
        Phone.waitFor("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

        RecordStore store = RecordStore.openRecordStore("Ramayan_score", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Each row is saved as its name and its score, both as UTF strings.
        assertEquals(2, in.readInt());
        assertEquals("SITA", in.readUTF());
        assertEquals("150", in.readUTF());
        assertEquals("RAVI", in.readUTF());
        assertEquals("90", in.readUTF());
    }

    @Test
    public void f_theFontIsLoadedInTheColourAsked() {
        canvas.loadResourceImage("/Images/font", 0, 8);
        int[] rgb = new int[1];
        canvas.loadedImage.getRGB(rgb, 0, 1, 100, 5, 1, 1);
        // A pixel of the font image loaded with arguments 0 and 8 is checked for its colour.
        assertEquals(0x0082B3, rgb[0] & 0xFFFFFF);
    }
}
