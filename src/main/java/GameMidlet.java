/*
 * Sets up the application: creates the canvas, starts sound, gets the score store and resets the
 * shared static state that other classes read directly, such as the random source, stats,
 * playerBounds and maxLife. pauseApp and destroyApp stop sound, and destroyApp also saves scores.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
        extends MIDlet
        implements CommandListener {

    public Display display;
    public GameCanvas canvas;
    public static Random random;
    public static int attack;
    public static int defence;
    public static int maxHealth;
    public static boolean isRunning;
    public static boolean hintsEnabled;
    public static int regionLevel;
    public static int region;
    public static int characterIndex;
    public static int killTarget;
    public static int spawnCount;
    public static int targetDistance;

    public static int previousScore = 0;
    public static int levelScore = 0;
    public static int bonusScore = 0;
    public static int totalScore = 0;
    public static int hudIcon = 0;

    public GameMidlet() {
        // Any exception is swallowed, leaving fields after the failing step unset; random and
        // playerBounds must exist before randomInt is called or a fighter updates.
        try {
            this.storedLevels = new int[2][1];
            this.reachedLevels = new int[2][1];
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas(this);
            this.random = new Random();

                        this.canvas.sound.playTrack(0);
                        this.canvas.sound.playTrack(1);

            this.canvas.loadStateImages((byte) 0);
            this.canvas.canInput = true;

            display.setCurrent( this.canvas );

            playerBounds = new Rect();

            this.recordStore = ScoreStore.getInstance(this);

            this.resetGame();

            return;
        } catch (Exception e) {
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (SoundPlayer.soundEnabled) {
            this.canvas.sound.stopSound();
        }

    }

    /**
     * Sound stops before saving; a failing save is ignored.
     */
    public void destroyApp(boolean force) {
     this.canvas.sound.stopSound();

        try {
            this.recordStore.saveScores();
        } catch (Exception e) {
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * The remainder lies between -(range-1) and range-1, so its absolute value falls in
     * 0..range-1; a range of 0 throws ArithmeticException.
     */
    public static int randomInt(int range) {
        return Math.abs(random.nextInt() % range);
    }

    public int[][] storedLevels;
    public static int[][] reachedLevels;

    public static Rect playerBounds;

    public static int maxLife;

    public static int level;

    public ScoreStore recordStore;

/**
 * Each stored level is kept only when it is 0 to 4, otherwise set to 0, and the second entry is
 * kept only when the first is 4; for example {4, 2} stays while {3, 2} becomes {3, 0}. The result
 * is copied into the static reachedLevels.
 */
public final boolean resetGame() {
        hintsEnabled = true;
        spawnCount = 0;

        maxLife = 1000;

        targetDistance = 0;

        GameMidlet.level = 0;

        previousScore = 0;
        levelScore = 0;
        for (int i = 0; i < 2; ++i) {
            switch (this.storedLevels[i][0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    continue;
                }
            }
            this.storedLevels[i][0] = 0;
        }
        if (this.storedLevels[0][0] != 4) {
            this.storedLevels[1][0] = 0;
        }
        reachedLevels[0][0] = this.storedLevels[0][0];
        reachedLevels[1][0] = this.storedLevels[1][0];
        regionLevel = 0;
        attack = 0;
        defence = 0;
        maxHealth = 0;
        region = 0;
        characterIndex = 0;
        return true;
    }

}
