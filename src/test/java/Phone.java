import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs GameMidlet in MicroEmulator in-process, as the phone does (headless, 240x320, RMS in memory),
 * and presses its keys through the canvas.
 */
final class Phone {

    /**
     * The phone's negative key codes; digit keys are passed as their chars, as '5'.
     */
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameMidlet midlet;
    static GameCanvas canvas;

    /** Starts MicroEmulator with GameMidlet, or starts GameMidlet again in the running emulator. */
    static GameMidlet start() {
        GameMidlet previous = midlet;
        // Watching it turn 0 below shows the new instance's constructor has finished.
        GameMidlet.characterIndex = -1; // the constructor's last step, resetGame, sets it to 0
        if (previous == null) {
            // Daemon, so the emulator's thread never keeps the test VM from exiting.
            Thread host = new Thread(() -> Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet" }));
            host.setDaemon(true);
            host.start();
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Comparing with the previous instance keeps an ending MIDlet from being taken for the new
        // one.
        waitFor("GameMidlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && MIDletBridge.getCurrentMIDlet() != previous
                && GameMidlet.characterIndex == 0);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        return midlet;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Sixty seconds at most, polled every 20 ms; the failure names the canvas state.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (canvas == null ? "" : " (canvas state " + canvas.state + ")"));
            }
            sleep(20);
        }
    }

    /** Each key as the phone sends it (pressed, released), then a frame for the game to take it. */
    static void press(int... keys) {
        for (int key : keys) {
            // Pressed and released together, as a tap on the phone.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            // Lets the game loop take the key before the next one.
            sleep(100);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the game (unless just started), answers the sound question and opens the main menu from the title. */
    static void toMenu(boolean sound) {
        if (midlet == null) {
            start();
        }
        waitFor("sound question", () -> canvas.state == 2);
        press(sound ? SOFT_RIGHT : SOFT_LEFT);
        waitFor("PRESS 5 on the title", () -> canvas.state == 3 && canvas.introDone && canvas.introPhase >= 12);
        press('5');
        waitFor("main menu", () -> canvas.state == 4 && canvas.canInput);
    }

    /** Moves the main menu's selection to an entry and opens it. */
    static void choose(int entry) {
        // Loops until the entry is selected, so an entry DOWN never reaches would never return.
        while (canvas.menuSelection[0] != entry) {
            press(DOWN);
        }
        press('5');
    }

    /** NEW GAME from the main menu through story, region, level and character select, into the level. */
    static LevelScreen newGame(int region, int level) {
        choose(1);
        // NEW GAME takes a second 5 before the story shows.
        press('5');
        waitFor("story", () -> canvas.state == 5);
        // The story must be drawn before the left soft key is taken.
        waitFor("story shown", () -> pixel(3, 311) == 0x666666);
        press(SOFT_LEFT);
        waitFor("region select", () -> canvas.state == 6 && canvas.canInput);
        // Only regions 0 and 1 are handled; 1 is reached by one DOWN.
        if (region == 1) {
            press(DOWN);
        }
        press(SOFT_LEFT, SOFT_LEFT);
        waitFor("level select", () -> canvas.state == 7);
        // Only levels already reached can be chosen; more presses wrap.
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        waitFor("character select", () -> canvas.state == 8 && canvas.canInput);
        press(SOFT_LEFT);
        waitFor("level", () -> canvas.state == 9 && canvas.levelScreen != null && canvas.levelScreen.loaded);
        return canvas.levelScreen;
    }

    /** Waits for the run-in and the level's opening hint, and skips the hint. */
    static LevelScreen play(LevelScreen level) {
        waitFor("run-in over", () -> level.players[0].animState != 0);
        // With hints off no opening hint comes and no DOWN is sent.
        if (GameMidlet.hintsEnabled) {
            waitFor("kill target hint", () -> level.popupActive && level.transitionTimer <= 0);
            press(DOWN);
        }
        return level;
    }

    /** Slays the level's target, runs to its end with 9, and takes LEVEL UP, the summary and the poster. */
    static void levelUp(LevelScreen level) {
        // Setting the hits to the target makes 9 end the level as won.
        level.players[0].hitCount = GameMidlet.killTarget;
        press('9');
        waitFor("LEVEL UP", () -> level.levelCompleted && pixel(101, 160) == 0x44B0C4);
        waitFor("score summary", () -> level.showingSummary);
        press(SOFT_LEFT);
        waitFor("poster", () -> level.showingText && level.curtainTop.height == 0);
    }

    /** A pixel of what the phone's screen shows; -1 before the emulator has a screen. */
    static int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        if (screen == null) {
            return -1;
        }
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha masked off, so values compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    private Phone() {
    }
}
