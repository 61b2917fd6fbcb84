/*
 * Plays level 1 of the first region as the first character in one running game, checking the run,
 * the speed keys, jumping, striking, being struck, healing, falling, the pause menu, and pausing
 * when the screen is hidden. The methods run in name order on the shared static level and rama.
 * Each event is forced by placing an asura or a pickup at a height measured from the ledge layer's
 * y plus Rama's offsetY, instead of waiting for one to come.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 of Janasthan as Rama, hints on; one MIDlet for the class, in the order of the methods. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    static LevelScreen level;
    static Fighter rama;

    /** Waits until Rama runs on a ledge, and slows the run so that he stays on it a while. */
    static void runningOnALedge() {
        Phone.waitFor("running on a ledge", () -> rama.animState == 6 && rama.knockback == 0);
        Phone.press('4', '4', '4', '4', '4', '4', '4', '4', '4');
        Phone.waitFor("running on a ledge", () -> rama.animState == 6 && rama.knockback == 0);
    }

    /** Sends an asura at the height of Rama's middle, just in front of him (full health, as setupDifficulty gives). */
    static Player2 asuraInFront(int x) {
        Player2 asura = level.asuras[0];
        // 32 px below Rama's offsetY puts the asura at his middle; LevelEndTest uses 18 px above
        // to put one over him.
        asura.spawn(level.layers[2].firstLayer, x, level.layers[2].firstLayer.y + rama.offsetY + 32);
        // With health 1, a single strike kills it.
        asura.health = 1;
        return asura;
    }

    @Test
    public void a_theFighterRunsInAndRunsOnTheLedgesUnderTheHud() {
        Phone.toMenu(false);
        level = Phone.newGame(0, 0);
        rama = level.players[0];
        // Right after loading, Rama is in the run-in, animState 0.
        assertEquals(0, rama.animState);
        Phone.waitFor("curtains open", () -> level.curtainTop.height == 0 && rama.animState == 0);
        // Popup type 0 is the kill-target hint; DOWN closes it only once its transition has
        // finished.
        Phone.waitFor("kill target hint", () -> level.popupActive && level.popupType == 0);
        Phone.waitFor("hint shown", () -> Phone.pixel(120, 140) == 0 && level.transitionTimer <= 0);
        Phone.press(Phone.DOWN);
        assertFalse(level.popupActive);
        Phone.waitFor("running on a ledge", () -> rama.animState == 6);
        // On the ledge, Rama's offsetY is 760 - 64 = 696.
        assertEquals(240 + 520, rama.offsetY + 64);
        assertEquals(0x285AC8, Phone.pixel(3, 3));
        assertEquals(0xFF3300, Phone.pixel(30, 11));
        assertEquals(0x503C1E, Phone.pixel(239, 10));
        assertEquals(0xEF7201, Phone.pixel(2, 317));
        assertEquals(0x285AC8, Phone.pixel(5 + 20, level.layers[2].firstLayer.y + rama.offsetY + 25));
        GameMidlet.hintsEnabled = false; // hints off from here on (the SETTINGS choice)
    }

    @Test
    public void b_fourSlowsAndSixSpeedsTheRun() {
        int speed = level.layers[2].scrollSpeed;
        Phone.press('4');
        assertTrue(level.layers[2].scrollSpeed < speed);
        // After eight LEFT presses the ledge layer scrolls at 8, and layer 1 at a third of it in
        // integer division, 8 / 3 = 2.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(8, level.layers[2].scrollSpeed);
        assertEquals(8 / 3, level.layers[1].scrollSpeed);
        Phone.press('6', Phone.RIGHT);
        assertTrue(level.layers[2].scrollSpeed > 8);
    }

    @Test
    public void c_twoJumpsAndAStrikeKillsAnAsura() {
        runningOnALedge();
        int y = rama.offsetY;
        Phone.press('2');
        // offsetY shrinks as Rama rises, so a drop of more than 60 px shows the jump.
        Phone.waitFor("jump", () -> rama.offsetY < y - 60);
        Phone.waitFor("landed", () -> rama.animState == 6 && rama.knockback == 0);
        runningOnALedge();
        // Health is set to 900 so that the gain from the kill can show.
        rama.health = 900;
        int health = rama.health;
        Player2 asura = asuraInFront(30);
        Phone.press('5');
        Phone.waitFor("asura struck", () -> asura.animState >= 2 || !asura.alive);
        assertEquals(1, rama.hitCount);
        // One kill counts once in hitCount and scores 10.
        assertEquals(10, GameMidlet.levelScore);
        assertTrue(rama.health > health);
        Phone.waitFor("asura dead", () -> !asura.alive);
    }

    @Test
    public void d_anAsuraStrikeTakesHealthAndShowsTheRedFrame() {
        runningOnALedge();
        int health = rama.health;
        Player2 asura = asuraInFront(60);
        Phone.waitFor("red frame", () -> Phone.pixel(2, 160) == 0xFF0000);
        assertEquals(1, asura.animState);
        assertTrue(rama.health < health);
        // Each strike costs the asura's damage minus Rama's defence, so the total loss is a whole
        // multiple of it.
        assertEquals(0, (health - rama.health) % (asura.damage - rama.defence));
    }

    @Test
    public void e_theHealthPotHeals() {
        runningOnALedge();
        level.asuras[0].alive = false; // the asura of the last test strikes no more
        rama.health = 500;
        // The pickup is launched 30 px in, at Rama's height, and heals 90: 500 becomes 590.
        level.pickups[0].launch(30, level.layers[2].firstLayer.y + rama.offsetY + 10);
        Phone.waitFor("healed", () -> rama.health == 590);
    }

    @Test
    public void f_fallingToTheBottomCostsHealthAndBounces() {
        // Five presses of 6 raise the speed so the slowdown from the fall can be measured.
        Phone.press('6', '6', '6', '6', '6');
        rama.health = 900; // no pickup comes at 800 and above
        // An active pickup could heal Rama and hide the 15 lost.
        level.pickups[0].active = false;
        int health = rama.health;
        int speed = level.layers[2].scrollSpeed;
        // 840 - 64 - 2 = 774 puts Rama 2 px above the bottom; the bounce is seen once offsetY is
        // below 676.
        rama.offsetY = 840 - 64 - 2;
        rama.animState = 1;
        Phone.waitFor("red frame", () -> Phone.pixel(2, 160) == 0xFF0000);
        assertEquals(health - 15, rama.health);
        assertTrue(level.layers[2].scrollSpeed < speed);
        Phone.waitFor("bounce", () -> rama.offsetY < 840 - 64 - 100);
    }

    @Test
    public void g_leftSoftKeyPausesAndMainMenuAsksBeforeLeaving() {
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(level.paused);
        Phone.waitFor("Resume highlighted", () -> Phone.pixel(91, 149) == 0x44B0C4);
        int distance = level.distanceTravelled;
        int x = level.layers[2].firstLayer.x;
        // Half a second with neither the ledge layer nor the distance moving shows the level is
        // frozen.
        Phone.sleep(500);
        assertEquals(x, level.layers[2].firstLayer.x);
        assertEquals(distance, level.distanceTravelled);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(level.paused);

        // Pause, DOWN to the sound entry and open it; each further left soft key flips sound.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT);
        assertTrue(SoundPlayer.soundEnabled);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(SoundPlayer.soundEnabled);
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        // menuIndex 4 is the leave question; the left soft key answers no and returns to entry 2
        // while still paused.
        assertEquals(4, level.menuIndex);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, level.menuIndex);
        assertTrue(level.paused);
        // Asking again and answering yes with the right soft key leaves to the main menu.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        assertEquals(4, Phone.canvas.state);
        assertFalse(level.paused);
        // With menuBase 0 there is no CONTINUE entry, and NEW GAME, entry 1, is selected.
        assertEquals(0, Phone.canvas.menuBase);
        assertEquals(1, Phone.canvas.menuSelection[0]);
    }

    @Test
    public void h_hiddenAndShownAgainTheLevelPausesIntoTheMenuAndContinueReturns() {
        Phone.waitFor("main menu", () -> Phone.canvas.canInput);
        level = Phone.play(Phone.newGame(0, 0));
        rama = level.players[0];
        // Showing another Displayable hides the canvas, as an incoming call would.
        Phone.midlet.display.setCurrent(new Form("call"));
        Phone.waitFor("hidden", () -> !Phone.canvas.isShown());
        Phone.midlet.display.setCurrent(Phone.canvas);
        Phone.waitFor("menu with CONTINUE", () -> Phone.canvas.state == 4 && Phone.canvas.canInput);
        assertTrue(level.paused);
        // menuBase 1 adds CONTINUE at entry 0, and it is selected.
        assertEquals(1, Phone.canvas.menuBase);
        assertEquals(0, Phone.canvas.menuSelection[0]);
        Phone.press('5');
        // CONTINUE returns to the level, state 9, still paused until the left soft key.
        assertEquals(9, Phone.canvas.state);
        assertTrue(level.paused);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(level.paused);
        int x = level.layers[2].firstLayer.x;
        Phone.waitFor("running again", () -> level.layers[2].firstLayer.x != x);
        // FIRE acts as the select key in the pause menu, and the FIRE presses there must not be
        // taken as a strike.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, level.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.canvas.state);
        assertFalse(rama.attackRequested);
    }
}
