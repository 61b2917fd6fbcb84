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
    public static boolean isReady;
    public static int frameCounter;
    public static int score;
    public static int timer;
    public static int bonus;
    public static int gameState;
    public static int stageIndex;

    public static int currentLevel = 0;
    public static int hitCount = 0;
    public static int lives = 0;
    public static int combo = 0;
    public static int hudIcon = 0;

    public GameMidlet() {
        try {
            this.slotStates = new int[2][1];
            this.savedSlotStates = new int[2][1];
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas(this);
            this.random = new Random();

                        this.canvas.scores.playTrack(0);
                        this.canvas.scores.playTrack(1);

            this.canvas.loadStateImages((byte) 0);
            this.canvas.canInput = true;

            display.setCurrent( this.canvas );

            hud = new Rect();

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
            this.canvas.scores.stopSound();
        }

    }

    public void destroyApp(boolean force) {
     this.canvas.scores.stopSound();

        try {
            this.recordStore.saveScores();
        } catch (Exception e) {
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
    }

    public static int randomInt(int range) {
        return Math.abs(random.nextInt() % range);
    }

    public int[][] slotStates;
    public static int[][] savedSlotStates;

    public static Rect hud;

    public static int maxLife;

    public static int level;

    public ScoreStore recordStore;

public final boolean resetGame() {
        isReady = true;
        gameState = 0;

        maxLife = 1000;

        stageIndex = 0;

        GameMidlet.level = 0;

        currentLevel = 0;
        hitCount = 0;
        for (int i = 0; i < 2; ++i) {
            switch (this.slotStates[i][0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    continue;
                }
            }
            this.slotStates[i][0] = 0;
        }
        if (this.slotStates[0][0] != 4) {
            this.slotStates[1][0] = 0;
        }
        savedSlotStates[0][0] = this.slotStates[0][0];
        savedSlotStates[1][0] = this.slotStates[1][0];
        frameCounter = 0;
        attack = 0;
        defence = 0;
        maxHealth = 0;
        score = 0;
        timer = 0;
        return true;
    }

}
