/*
 * Runs one level of a side-scrolling game on a fixed 240 by 320 screen. The constructor reads
 * three text tables and builds three scroll layers, the player, a pickup and five asuras;
 * loadLevelResources loads region and character images, calls setupHud and only then sets loaded.
 * Each frame paint draws into an off-screen buffer, choosing intro, gameplay, stage-clear,
 * game-over or region-end from the player's animState and the state flags, then copies the buffer
 * out. Key handlers flip the same flags, and transitionTimer, lowered once per painted frame,
 * locks input while positive. Goals, scores and progress live in static GameMidlet fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-level state in public fields, most of them read and written by several methods.
 * Throughout the class an animation frame's width is used as its vertical size and its height as
 * its horizontal size, as checkCollisions, overlapsHitbox and updateCameraScroll show.
 */
public final class LevelScreen {
    // --- Animations ---
    public LevelData swordAnim;
    /**
     * healthAnim is attached to the pickup as its sheet and filled from animation group 2;
     * swordAnim is passed to every asura's constructor and is filled from group 3 with either the
     * sword or the bow file, depending on the region.
     */
    public LevelData healthAnim;

    // --- Background layers ---
    public Level[] layers;

    // --- Player ---
    public Fighter[] players;

    // --- Pickups (e.g., health) ---
    public Enemy[] pickups;

    // --- Asuras ---
    public Player2[] asuras;

    // --- UI / Text ---
    public String[] levelupText;
    /**
     * hintText is indexed by popupType, 0 to 4, and regionText by GameMidlet.region; levelupText
     * holds six lines per level and region, read by drawStageScreen at index regionLevel * 6 +
     * region * 30.
     */
    public String[] hintText;
    public String[] regionText;

    // --- Images ---
    public Image hudIcon;
    /**
     * hudIcon is only loaded while it is null, so the icon chosen on the first setupHud call stays
     * for later calls; posterImage is replaced by loadPoster for each level and region.
     */
    public Image hudPanel;
    public Image scoreBoard;
    public Image posterImage;
    public Image gameOverImage;

    // --- Screen effects ---
    public Rect curtainTop;
    /**
     * The two curtain rectangles serve both as the 36-pixel intro bars and as the 165-pixel
     * end-screen curtains; a curtainTop height of 0 marks the closing animation as finished, which
     * the key handlers wait for before leaving the stage-clear screen.
     */
    public Rect curtainBottom;
    public Rect textBox;

    // --- State flags ---
    public boolean curtainsMoving;
    /**
     * curtainsMoving, showingSummary and showingText select the phases of the end screens:
     * curtains sliding in, then the title text or the score summary, then the poster or result
     * text.
     */
    public boolean showingText;
    public boolean regionComplete;
    public boolean levelCompleted;
    public boolean levelFailed;
    public boolean playerDefeated;
    /**
     * paused freezes the updates in drawGameplay and overlays the pause menu; popupActive does the
     * same for hint banners, while popupShown and the other Shown flags limit how often each hint
     * appears.
     */
    public boolean paused;
    public boolean showingSummary;
    public boolean popupActive;
    public boolean popupShown;
    public boolean tutorialShown;
    public boolean warningShown;
    public boolean pickupTipShown;
    public boolean goalTipShown;
    /**
     * Stays false until loadLevelResources finishes without an exception; until then paint only
     * draws the loading text.
     */
    public boolean loaded = false;

    // --- Gameplay counters ---
    public int activeAsuras;
    /**
     * Counts painted frames: paint lowers it by one per frame while positive, and until it reaches
     * 0 onKeyPressed ignores keys and onKeyReleased does nothing. The curtain animations keep
     * setting it to 5, so input stays locked while they move.
     */
    public int transitionTimer = 5;
    /**
     * distanceTravelled advances by one when frameCounter * frameDelay reaches 999: with
     * frameDelay 65 that is every 16 frames (16 * 65 = 1040, 15 * 65 = 975), with the intro value
     * 80 every 13 frames.
     */
    public int frameCounter;
    public int frameDelay;
    public int distanceTravelled;
    public int targetDistance;
    /**
     * Distance values at the last asura spawn and the last pickup launch; spawnAsuras waits 5
     * steps after lastAsuraDistance and trySpawnPickup at least 15 after lastPickupDistance.
     */
    public int lastAsuraDistance;
    public int lastPickupDistance;

    // --- Scores ---
    public int killScore;
    /**
     * Points per kill up to the kill target and per kill beyond it: 10 and 15 in region 0, 15 and
     * 20 in region 1; any other region leaves both unchanged, which is 0 on a fresh screen.
     */
    public int bonusAward;

    // --- Menus / UI ---
    public int menuIndex;
    /**
     * menuIndex is the highlighted pause item, 0 to 2, or 4 while the exit confirmation is shown;
     * popupType picks the hintText line; textShown is 0 while the level-up text still has to be
     * laid out and 1 afterwards.
     */
    public int popupType;
    public int textShown = 0;
    public int textIndex;

    // --- Core engine ---
    public GameCanvas canvas;
    /**
     * Off-screen 240 by 320 image that every screen draws into; paint copies it to
     * canvas.lastGraphics at the end of each frame, so a frame that draws nothing shows the
     * previous picture again.
     */
    public Image buffer;

    // --- Fonts ---
    public Image[] fontImages;

    /**
     * Builds the fixed-size arrays and helper objects, reads the three text tables and then calls
     * initLevel; the image resources are loaded later by loadLevelResources, so paint shows the
     * loading screen in between.
     */
    public LevelScreen(GameCanvas gc) {
        loaded = false;
        canvas = gc;

        // initialize objects
        layers = new Level[3];
        players = new Fighter[1];
        pickups = new Enemy[1];
        asuras = new Player2[5];

        // Array sizes bound the text files: loadTextFile writes one element per line before the
        // '#' line, so a file with more lines than its array throws and ends loading through the
        // alert path.
        levelupText = new String[61];
        hintText = new String[6];
        regionText = new String[3];
        curtainTop = new Rect();
        curtainBottom = new Rect();
        textBox = new Rect();
        fontImages = new Image[5];
        // Both animation holders must exist before initLevel runs, since initLevel passes
        // swordAnim to each asura's constructor and loadLevelResources later calls loadLevel on
        // these same objects.
        healthAnim = new LevelData();
        swordAnim = new LevelData();
        buffer = Image.createImage(240, 320);

        loadTextFile("Text/LevelupText.txt", levelupText);
        loadTextFile("Text/RegionCompleteText.txt", regionText);
        loadTextFile("Text/IngameHintText.txt", hintText);

        menuIndex = 0;
        GameMidlet.isRunning = false;
        initLevel();
    }

    private void initLevel() {
        // cam is passed to the far layer while it is 240 by 320 and then set to 240 by 840 before
        // the other two layers are built with it; layers[2] is the one that holds the collision
        // objects.
        Rect cam = new Rect(0, 0, 240, 320);
        layers[0] = new Level(cam, 0, 0, 0, 0, 0, 0, 0, false, false);
        players[0] = new Fighter(0, 0, 0, false);

        // Loads four font images through the canvas, which leaves each result in
        // canvas.loadedImage; slots 0, 1, 2 and 4 are filled here, and slot 3 is filled per level
        // by loadPoster.
        canvas.loadResourceImage("/Images/font", 0, 5);
        fontImages[0] = canvas.loadedImage;
        canvas.loadResourceImage("/Images/font", 0, 9);
        fontImages[1] = canvas.loadedImage;
        canvas.loadResourceImage("/Images/font", 0, 2);
        fontImages[2] = canvas.loadedImage;
        canvas.loadResourceImage("/Images/font", 0, 15);
        fontImages[4] = canvas.loadedImage;

        cam.set(0, 0, 240, 840);
        layers[1] = new Level(cam, 0, 0, 0, 0, 0, 0, 0, false, false);

        // The loop further down fills 25 left and 25 right object slots for this layer, the same
        // count that the collision scans in checkCollisions walk.
        layers[2] = new Level(cam, 0, 0, 0, 0, 25, 0, 0, false, false);

        // Derives the back-layer speeds from the foreground speed right after creation; see
        // updateParallax for the division by 3.
        updateParallax();

        pickups[0] = new Enemy(0, 0, 0, false);

        GameMidlet.hudIcon = 0;

        for (int i = 0; i < 5; i++) {
            // Asuras start past the right edge of the 240-pixel screen and fan downward, e.g.
            // index 4 at x 260, y 70; setupHud marks them all dead before play and spawnAsuras
            // revives free slots.
            asuras[i] = new Player2(240 + 5 * i, 10 + 15 * i, swordAnim, false);
        }

        // closeCurtains sets curtainsMoving, then both rectangles are replaced by 36-pixel bars at
        // the top and bottom edges (284 + 36 = 320), which drawIntro shrinks away.
        closeCurtains();
        curtainTop.set(0, 0, 240, 42 - 6);
        curtainBottom.set(0, 284, 240, 42 - 6);

        textBox.x = 5;
        textBox.y = 10;
        textBox.width = 480;
        // 296 pixels: the screen height minus the top offset 10 and a 14-pixel margin;
        // drawStageScreen and drawRegionEndScreen later overwrite these values.
        textBox.height = 320 - (textBox.y + 14);

        // init game state variables
        paused = false;
        showingSummary = false;
        menuIndex = 0;
        frameCounter = 0;
        distanceTravelled = 0;
        showingSummary = false;
        regionComplete = false;
        levelCompleted = false;
        levelFailed = false;
        playerDefeated = false;
        transitionTimer = 0;
        lastAsuraDistance = 0;
        lastPickupDistance = 0;

        activeAsuras = 0;

        // setupDifficulty can itself mark the region complete and start the curtains when
        // regionLevel is 5 or more, so it runs after the flags above are cleared; the timer is set
        // afterwards so the first 5 frames ignore keys.
        setupDifficulty();
        transitionTimer = 5;
        popupActive = false;
        popupShown = false;

        goalTipShown = false;

        // Level 0 of a region shows the tutorial hints; on later levels the first two are marked
        // as shown and pickupTipShown keeps whatever value it already had.
        if (GameMidlet.regionLevel == 0) {
            tutorialShown = false;
            warningShown = false;
            pickupTipShown = false;
        } else {
            tutorialShown = true;
            warningShown = true;
        }

        for (int i = 0; i < 25; i++) {
            layers[2].leftObjects[i] = new PositionedBox(0, 0, 0, 0);
            layers[2].rightObjects[i] = new PositionedBox(0, 0, 0, 0);
        }
        if (GameMidlet.region == 0) {
            killScore = 10;
            bonusAward = 15;
        } else if (GameMidlet.region == 1) {
            killScore = 15;
            bonusAward = 20;
        }
    }

    /**
     * Rebuilds the level layout, loads the HUD images
     * and resets the runtime variables for a new run.
     */
    private void setupHud() {
        // Reads frame and segment sizes from LevelData.layers, so it needs the sheets loaded by
        // loadLevelResources first. An IOException from any image load is swallowed below, which
        // skips every step after the failing call.
        try {
            // --- Segment variants ---
            layers[2].leftVariant = 0;
            // Left and right segments use rows 0 and 1 of LevelData.layers[0] for their widths and
            // heights.
            layers[2].rightVariant = 1;

            // --- Initialize background positions ---
            layers[1].firstLayer.y = -(layers[1].firstLayer.height - 320);
            // Draw offsets anchor an image to the bottom of its layer: the layer height minus the
            // image height.
            layers[1].drawOffsetY = layers[1].firstLayer.height - layers[1].tileImage.getHeight();
            layers[2].drawOffsetY = layers[2].firstLayer.height - LevelData.layers[0][layers[2].leftVariant].height;
            layers[2].drawOffsetX = 0;

            // Regenerate collision objects for left segment
            layers[2].spawnObjects(
                layers[2].leftVariant,
                layers[2].leftObjects,
                layers[2].firstLayer,
                layers[2].drawOffsetX,
                layers[2].drawOffsetY
            );

            // A y of -(height - 320) lines the layer's bottom up with the screen bottom; an
            // 840-pixel layer gets y = -520 and shows its rows 520 to 839.
            layers[2].firstLayer.y = -(layers[2].firstLayer.height - 320);
            layers[2].secondLayer.y = -(layers[2].secondLayer.height - 320);
            layers[2].firstLayer.width = LevelData.layers[0][layers[2].leftVariant].width;
            // The right segment starts where the left one ends and takes over its height, which
            // the right draw offset below is computed from.
            layers[2].secondLayer.x = layers[2].firstLayer.x + layers[2].firstLayer.width;
            layers[2].secondLayer.width = LevelData.layers[0][layers[2].rightVariant].width;
            layers[2].secondLayer.height = layers[2].firstLayer.height;

            // Regenerate collision objects for right segment
            layers[2].secondDrawY = layers[2].secondLayer.height - LevelData.layers[0][layers[2].rightVariant].height;
            layers[2].secondDrawX = 0;
            // Right-segment objects are generated only after the second segment's height and draw
            // offsets are set, since those values are passed in.
            layers[2].spawnObjects(
                layers[2].rightVariant,
                layers[2].rightObjects,
                layers[2].secondLayer,
                layers[2].secondDrawX,
                layers[2].secondDrawY
            );

            int b = 0;

            // --- Horizontal scroll offsets ---
            layers[1].firstLayer.x = -30;
            // Once the first segments move to x = -30, each second segment is placed again at the
            // new right edge; without this line it would keep an x computed from an older
            // position.
            layers[1].secondLayer.x = layers[1].firstLayer.x + layers[1].firstLayer.width;
            layers[2].firstLayer.x = -30;
            layers[2].secondLayer.x = layers[2].firstLayer.x + layers[2].firstLayer.width;

            // --- Load HUD images ---
            hudPanel = Image.createImage("/Images/Hud/pannel.png");
            scoreBoard = Image.createImage("/Images/Hud/score_board.png");
            gameOverImage = Image.createImage("/Images/game_over.png");

            // Set HUD face icon and offset for the player character
            switch (GameMidlet.characterIndex) {
                // Each case loads the face icon only if none is loaded yet and gives the player a
                // per-character posX; an unknown characterIndex changes neither, possibly leaving
                // hudIcon null, and drawHud's catch absorbs the resulting exception.
                case 0:
                    if (hudIcon == null) hudIcon = Image.createImage("/Images/Hud_Icons/rama.png");
                    players[0].posX = -6;
                    break;
                case 1:
                    if (hudIcon == null) hudIcon = Image.createImage("/Images/Hud_Icons/lakshman.png");
                    players[0].posX = -3;
                    break;
                case 2:
                    if (hudIcon == null) hudIcon = Image.createImage("/Images/Hud_Icons/bharat.png");
                    players[0].posX = 2;
                    break;
                case 3:
                    if (hudIcon == null) hudIcon = Image.createImage("/Images/Hud_Icons/Shatrughna.png");
                    players[0].posX = 2;
                    break;
                default:
                    break;
            }

            // --- Initialize player stats ---
            players[0].offsetY = layers[2].firstLayer.height -
                LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width - 100 + 20;
            // offsetY is the layer height minus the frame's vertical size minus 80, so velocity,
            // the gap between the player's feet and the layer bottom, starts at exactly 80
            // whatever the frame size.
            players[0].velocity = layers[2].firstLayer.height -
                (players[0].offsetY + LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width);
            transitionTimer = 2 + LevelData.layers[1][players[0].animState].frameCount;

            // animState 0 routes paint to drawIntro, so every run restarts with the intro
            // animation unless the region-complete branch below sets state 1.
            players[0].animState = 0;
            players[0].frameIndex = 0;
            players[0].hitCount = 0;
            players[0].frameIndex = 0;
            frameCounter = 0;
            distanceTravelled = 0;
            transitionTimer = 0;

            lastAsuraDistance = 0;
            lastPickupDistance = 0;

            // --- Reset visual elements ---
            if (!regionComplete) {
                curtainTop.set(0, 0, 240, 42 - 6);
                curtainBottom.set(0, 284, 240, 42 - 6);
            } else {
                players[0].animState = 1;
            }

            // --- Clear all asuras ---
            for (int i = 0; i < 5; i++) {
                // Alive flags are cleared but activeAsuras is not touched here; drawGameplay
                // recounts the living asuras every frame.
                asuras[i].alive = false;
            }
            return;

        } catch (IOException e) {
            // Handle image/resource load failures
            return;
        }
    }

    /**
     * Handles rendering of the level scene:
     * - Shows loading screen if resources not ready
     * - Draws either the intro, stage-clear, gameplay, region end or game-over screens
     * - Draws the final frame
     */
    public final void paint(Graphics g) {
        // All screens draw into gi; the display's own graphics is only used for the final copy.
        Graphics gi = buffer.getGraphics();

        if (loaded) {
            // --- Game state screen selection ---
            if (players[0].animState == 0) {
                // Intro
                popupShown = false;
                goalTipShown = false;
                // Intro frames clear the first-hint and goal-hint flags, so the kill-target banner
                // is shown once more after each new intro.
                drawIntro(gi);

            } else if (levelCompleted) {
                // Stage-clear screen
                canvas.sound.stopSound();
                // The checks run in a fixed order: the intro wins over every flag, a completed
                // level over a defeat or failure, and those over a completed region; each end
                // screen stops the music before drawing.
                drawStageScreen(gi);

            } else if (playerDefeated || levelFailed) {
                // Game-over screen
                canvas.sound.stopSound();
                drawGameOverScreen(gi);

            } else if (regionComplete) {
                // Region completion screen
                canvas.sound.stopSound();
                drawRegionEndScreen(gi);

            } else {
                // Active gameplay
                drawGameplay(gi);
            }

            // --- Transition timer update ---
            if (transitionTimer > 0) {
                // Lowered after drawing, so a value set by a draw method in this frame is already
                // one lower when the next key event arrives.
                transitionTimer--;
            }

        } else {
            // --- Loading screen while resources prepare ---
            gi.setColor(0);
            gi.fillRect(0, 0, 240, 320);
            // 255 as a single RGB int is pure blue.
            gi.setColor(255); // blue text
            gi.drawString("Loading..", 103, 157, Graphics.LEFT | Graphics.TOP);
        }

        // --- Draw the final buffered image to the main canvas ---
        canvas.lastGraphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Handles key press logic during active gameplay.
     */
    public final void onKeyPressed(int key) {

        // Ignore input during transitions or when level interaction is locked
        if (transitionTimer > 0 || paused || levelCompleted || levelFailed || playerDefeated || regionComplete || popupActive)
            return;

        // Presses handle only gameplay actions; menus and end screens are driven by onKeyReleased,
        // which repeats the attack, speed, 8 and jump actions, so a full press and release of 6
        // calls speedUp twice.
        switch (key) {

        // --- Fire / 5: attack ---
        case -5:
        case Canvas.KEY_NUM5:
            // Attacks start only from states 1, 3, 6 and 11; clearRequests drops any pending
            // request first and frameIndex 0 restarts the animation.
            switch (players[0].animState) {
            case 1:
            case 3:
            case 6:
            case 11:
                players[0].clearRequests();
                players[0].attackRequested = true;
                players[0].frameIndex = 0;
                break;
            }
            return;

        // --- -4 / 6: raise the scroll speed ---
        case -4:
        case Canvas.KEY_NUM6:
            // Speeding up first clears the pause and deceleration flags of all three layers,
            // undoing what propagateLayerState set, and resets their scroll intervals.
            for (int i = 0; i < 3; i++) {
                layers[i].decelerating = false;
                layers[i].paused = false;
                layers[i].scrollInterval = 0;
            }
            // The key handlers keep the foreground speed within 8 to 50: raising stops at 50 and
            // lowering only happens above 8.
            if (layers[2].scrollSpeed < 50) {
                layers[2].speedUp(1);
                updateParallax();
            }
            return;

        // --- -3 / 4: lower the scroll speed ---
        case -3:
        case Canvas.KEY_NUM4:
            if (layers[2].scrollSpeed > 8) {
                layers[2].slowDown(1);
                updateParallax();
            }
            return;

        // --- -2 / 8 ---
        case -2:
        case Canvas.KEY_NUM8:
            // In states 3 and 6, while the foreground moves, 8 copies the player's defence into
            // recoil.
            if ((players[0].animState == 3 || players[0].animState == 6) && layers[2].scrollSpeed > 0) {
                players[0].recoil = players[0].defence;
            }
            return;

        // --- -1 / 2: jump ---
        case -1:
        case Canvas.KEY_NUM2:
            if ((players[0].animState == 3 || players[0].animState == 4 || players[0].animState == 5
                    || players[0].animState == 6 || players[0].animState == 7 || players[0].animState == 8)
                    && layers[2].scrollSpeed > 0) {
                // The jump is allowed from states 3 to 8 while moving: knockback takes the defence
                // value, which also makes checkCollisions do nothing until knockback is 0 again,
                // and the player enters state 1 with resetRequested set.
                players[0].knockback = players[0].defence;
                players[0].clearRequests();
                players[0].resetRequested = true;
                players[0].animState = 1;
            }
            return;

        // --- 9: jump almost to the end of the level ---
        case Canvas.KEY_NUM9:
            // Skips ahead to two distance steps before the goal, e.g. 178 of 180; the level ends
            // two steps later, each taking 16 frames at frameDelay 65.
            distanceTravelled = targetDistance - 2;
            break;
        }
    }

    /**
     * Sets the speed of the two back layers to a third of the speed of the
     * layer in front of them. When the front layer stands still, the
     * farthest layer is flagged instead.
     */
    private void updateParallax() {
        // Runs from layer 1 down to 0 so each back layer is derived from the already updated one
        // in front: foreground speed 25 gives layer 1 a speed of 8 and layer 0 a speed of 2. When
        // the foreground is stopped no speed changes and only layers[0] is flagged.
        for (int i = 1; i >= 0; i--) {
            if (layers[2].scrollSpeed > 0) {
                int targetLayerIndex = i + 1;
                layers[i].scrollSpeed = layers[targetLayerIndex].scrollSpeed / 3;
            } else {
                layers[0].decelerating = true;
            }
        }
    }

    /**
     * When a layer is paused, flags the layer behind it (unless that one is
     * paused or flagged already) and gives it a longer scroll interval.
     */
    private void propagateLayerState() {
        // Walks the pairs (0,1) and (1,2): a paused layer flags the next higher layer with an
        // interval one larger, e.g. layer 0 paused with interval 0 gives layer 1 interval 1; layer
        // 2 only follows when layer 1 is itself paused, which this method never sets.
        for (int i = 1; i < 3; i++) {
            if (layers[i - 1].paused && !layers[i].paused && !layers[i].decelerating) {
                layers[i].decelerating = true;
                layers[i].scrollTick = 0;
                layers[i].scrollInterval = layers[i - 1].scrollInterval + 1;
            }
        }
    }

    /**
     * Updates the pending scroll of the foreground and middle layers
     * so that the player stays within the visible screen area.
     */
    private void updateCameraScroll() {

        // i first measures how far the player's top is inside one frame height of the screen top,
        // e.g. frame height 40 with the player drawn at y 30 gives 10, which is added to the
        // foreground's pending scroll.
        int i;

        // Distance by which the player is above the top of the screen
        i = LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width
                - (players[0].offsetY + layers[2].firstLayer.y);

        if (i > 0) {
            layers[2].pendingScroll += i;
        } else {
            // Overflow past the bottom edge
            i = players[0].offsetY
                    + LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width
                    + layers[2].firstLayer.y - (320 - LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width);

            // Otherwise i measures how far the feet pass row 320 minus the frame height: drawn at
            // y 250 with height 40 gives 250 + 40 - 280 = 10, which is subtracted from the pending
            // scroll.
            if (i > 0) {
                layers[2].pendingScroll -= i;
            }
        }

        // The middle layer scrolls at half the foreground speed
        for (int j = 1; j >= 1; j--) {
            // The loop body runs once, for layer 1 only. It gets half of the foreground's pending
            // scroll with the same sign, rounded toward zero, e.g. -11 gives -5; a negative share
            // is only set while the foreground's y is not 0.
            int halfRemaining = Math.abs(layers[2].pendingScroll) / 2;

            if (layers[2].pendingScroll >= 0) {
                layers[j].pendingScroll = halfRemaining;
            } else if (layers[2].firstLayer.y != 0) {
                layers[j].pendingScroll = -1 * halfRemaining;
            }

            // Once the foreground's bottom would rise to or above the screen bottom, both layers
            // are pinned with their bottoms on row 320, so scrolling never shows space below the
            // level.
            if (layers[2].firstLayer.y + layers[2].firstLayer.height - 320 <= 0) {
                // Prevent background from scrolling past its bottom edge
                layers[2].firstLayer.y = -(layers[2].firstLayer.height - 320);
                layers[1].firstLayer.y = -(layers[1].firstLayer.height - 320);
            }
        }
    }

    /**
     * Handles player movement against the level objects: keeps the player
     * within the level, lands it on objects and switches the animation state.
     */
    private void checkCollisions() {
        // velocity here is the player's gap to the layer bottom; the foreground scroll speed only
        // enters the step size below.
        int currentVelocityY = layers[2].scrollSpeed;
        int playerVelocity = players[0].velocity;
        int objectIndex = 0;
        int collisionIndex = -1; // -1 = no collision, index otherwise

        // Current frame size of the player
        int playerHeight = LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width;

        // While knockback is non-zero the whole method does nothing, so after a jump objects
        // neither stop nor land the player until knockback returns to 0.
        if (players[0].knockback == 0) {
            // Clamp to the level bounds
            if (playerVelocity + playerHeight > layers[2].firstLayer.height) {
                // Feet below the layer bottom are moved back by recomputing velocity from offsetY;
                // a negative gap is clamped to 0 and, while the level moves, starts a knockback of
                // the player's defence.
                players[0].velocity = layers[2].firstLayer.height - (
                        players[0].offsetY + playerHeight);
                playerVelocity = players[0].velocity;
            } else if (playerVelocity < 0) {
                players[0].velocity = 0;
                playerVelocity = 0;

                if (layers[2].scrollSpeed > 0) {
                    players[0].knockback = players[0].defence;
                }
            }

            // --- Collision detection ---
            // Step size for movement checks
            int i = 4 + playerVelocity / 35 - currentVelocityY / 2;

            // Step size grows with the gap below the player and shrinks with speed, never below 4:
            // gap 80 at speed 25 gives 4 + 2 - 12 = -6, raised to 4; gap 350 at speed 8 gives 4 +
            // 10 - 4 = 10. States 1 and 9 to 12 pass it to knockDown, and each hitbox test gets it
            // as extra depth.
            if (i < 4) i = 4;

            switch (players[0].animState) {
                case 1:
                case 9:
                case 10:
                case 11:
                case 12:
                    players[0].knockDown(i);
                    break;
                default:
                    break;
            }

            // States 11 and 12 skip both object scans, so they never land here and reach the
            // no-collision branch, which leaves them unchanged.
            if (players[0].animState != 11 && players[0].animState != 12) {
                // Check collisions with left-segment objects
                for (objectIndex = 0; objectIndex < 25; objectIndex++) {
                    // Empty slots have width 0; objects whose left edge is at x 30 or more are
                    // skipped, so only objects reaching the player's column near the left edge are
                    // tested.
                    if (layers[2].leftObjects[objectIndex].box.width == 0 ||
                            layers[2].leftObjects[objectIndex].box.x >= 30) continue;

                    // On a hit the player is placed with its feet on the object's top edge,
                    // converted to layer coordinates through firstLayer.y.
                    if (overlapsHitbox(layers[2], players[0], layers[2].leftObjects[objectIndex], i)) {
                        collisionIndex = objectIndex;

                        // Place the player on top of the object
                        players[0].offsetY = layers[2].leftObjects[objectIndex].box.y - playerHeight - layers[2].firstLayer.y;

                        switch (players[0].animState) {
                            case 3: case 4: case 5: case 6: case 7: case 8:
                                break;
                            default:
                                // Landing from any state outside 3 to 8: while the feet stay at
                                // least 160 pixels above the layer bottom, updatePlayerMovement
                                // turns the position change into scroll; the animation then
                                // restarts at frame 0 with posX 5.
                                if (
                                        (players[0].offsetY +
                                        LevelData.layers[1][players[0].animState]
                                        .items[players[0].frameIndex].width) <=
                                        layers[2].firstLayer.height -
                                        (215 - 55)) {
                                    updatePlayerMovement(layers[2]);
                                }
                                players[0].frameIndex = 0;
                                players[0].posX = 5;
                                break;
                        }

                        // previousY is synced to the new position so the next updatePlayerMovement
                        // measures movement from the landing spot.
                        players[0].previousY = players[0].offsetY;

                        // A landing sets state 6 above speed 7 and state 3 otherwise, while states
                        // 4, 5, 7 and 8 keep running; knockback and recoil are cleared, and the
                        // break keeps the first matching object.
                        if (players[0].animState != 7 && players[0].animState != 8 &&
                                players[0].animState != 4 && players[0].animState != 5) {
                            if (layers[2].scrollSpeed > 7) {
                                players[0].animState = 6;
                            } else {
                                players[0].animState = 3;
                            }
                        }

                        players[0].knockback = 0;
                        players[0].recoil = 0;
                        break;
                    }
                }

                // Check collisions with right-segment objects
                for (objectIndex = 0; objectIndex < 25 && collisionIndex == -1; objectIndex++) {

                    // The right-segment scan runs only when no left object matched; it mirrors the
                    // left one but converts the object's y through secondLayer.y.
                    if (layers[2].rightObjects[objectIndex].box.width == 0 ||
                            layers[2].rightObjects[objectIndex].box.x >= 30) continue;

                    if (overlapsHitbox(layers[2], players[0], layers[2].rightObjects[objectIndex], i)) {

                        collisionIndex = objectIndex;

                        // Place the player on top of the object
                        players[0].offsetY = layers[2].rightObjects[objectIndex].box.y - playerHeight - layers[2].secondLayer.y;

                        switch (players[0].animState) {
                            case 3: case 4: case 5: case 6: case 7: case 8:
                                break;
                            default:
                                if (
                                        (players[0].offsetY +
                                        LevelData.layers[1][players[0].animState]
                                        .items[players[0].frameIndex].width) <=
                                        layers[2].firstLayer.height - (215 - 55)) {
                                    updatePlayerMovement(layers[2]);
                                }
                                players[0].frameIndex = 0;
                                players[0].posX = 5;
                                break;
                        }

                        players[0].previousY = players[0].offsetY;

                        if (players[0].animState != 7 && players[0].animState != 8 && players[0].animState != 4 && players[0].animState != 5) {
                            if (layers[2].scrollSpeed > 7) {
                                players[0].animState = 6;
                            } else {
                                players[0].animState = 3;
                            }
                        }

                        players[0].knockback = 0;
                        players[0].recoil = 0;
                        break;
                    }
                }
            }

            // --- No collision ---
            if (collisionIndex == -1) {
                // Nothing under the feet: states 0 and 9 to 12 are kept as they are; any other
                // becomes state 1, and frameIndex is reset only when it is greater than state 1's
                // frameCount, so a value equal to it is kept.
                switch (players[0].animState) {
                    case 0: case 9: case 10: case 11: case 12:
                        return;
                    default:
                        players[0].animState = 1;
                        if (players[0].frameIndex > LevelData.layers[1][players[0].animState].frameCount) {
                            players[0].frameIndex = 0;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Updates the player's movement relative to the level scroll.
     *
     * @param level The current Level being updated
     */
    private void updatePlayerMovement(Level level) {
        // Turns the player's vertical movement since the last frame into foreground scroll and
        // into the gap value velocity.
        int delta = 0;

        // Only update if the level is not paused
        if (!level.paused) {
            // Ensure previousY is initialized to avoid scroll jumps
            if (players[0].previousY == 0) players[0].previousY = players[0].offsetY;

            // delta is positive when the player moved up: previousY 200 and offsetY 190 give 10,
            // which becomes the foreground's pending scroll and adds 10 to velocity.
            delta = players[0].previousY - players[0].offsetY;

            // The pending scroll is replaced, not added to, and only when there is no knockback or
            // the feet are at least 160 pixels above the layer bottom.
            if (players[0].knockback == 0 ||
                (players[0].offsetY + LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width) <=
                level.firstLayer.height - (215 - 55))
            {
                level.pendingScroll = delta;
            }

            // Both branches add delta, so a delta of -6 lowers velocity by 6; velocity only
            // changes, and is only clamped below, while LevelData.lastGroupCount is non-zero.
            if (LevelData.lastGroupCount != 0) {
                if (delta >= 0) {
                    players[0].velocity += delta;
                } else {
                    players[0].velocity -= -1 * delta;
                }
            }
        }

        // Clamp within the level bounds
        if (LevelData.lastGroupCount != 0) {
            // Clamps velocity to the range from 0 to the layer height minus the frame's vertical
            // size.
            if (players[0].velocity < 0) {
                players[0].velocity = 0;
            } else if (players[0].velocity >
                      level.firstLayer.height - LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width) {
                players[0].velocity = level.firstLayer.height - LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width;
            }
        }
    }

    /**
     * Simple axis-aligned bounding box collision check.
     *
     * @param level Current level (for offset)
     * @param player Player object
     * @param obj Collision box (level tile or object)
     * @param i Extra depth below the player's feet
     * @return true if player intersects the object
     */
    private static boolean overlapsHitbox(Level level, Fighter player, PositionedBox obj, int i) {
        // The offsets are always 0. An extra depth i above 10 is replaced by 5, so i = 11 tests a
        // shallower band than i = 10.
        int offsetX = 0, offsetY = 0;

        // Values above 10 are reset to 5
        if (i > 10) i = 5;

        // Horizontally the player box is the frame's horizontal size with its left 8 pixels cut
        // off: posX 5 and size 40 give 13 to 45.
        int playerLeft = player.posX - offsetX + 8;
        int playerRight = playerLeft + LevelData.layers[1][player.animState].items[player.frameIndex].height + offsetX - 8;

        int objectLeft = obj.box.x;
        int objectRight = obj.box.x + obj.box.width;

        // Vertically only a thin band at the feet is tested, from 4 pixels above them to i pixels
        // below: feet at screen y 240 with i 4 give 236 to 244. States 3 to 8 reach 10 pixels
        // further, so a player already standing keeps contact more easily.
        int playerTop = (level.firstLayer.y + player.offsetY) + LevelData.layers[1][player.animState].items[player.frameIndex].width - 4 - offsetY;
        int playerBottom = playerTop + 4 + i + offsetY;

        int objectTop = obj.box.y;
        int objectBottom = obj.box.y + obj.box.height;

        // Deeper check for certain animation states
        if (player.animState == 7 || player.animState == 8 ||
                player.animState == 6 || player.animState == 4 ||
                player.animState == 5 || player.animState == 3) {
            playerBottom += 10;
        }

        // Comparisons are strict, so boxes that only share an edge count as overlapping.
        if (playerBottom < objectTop || playerTop > objectBottom || playerRight < objectLeft || playerLeft > objectRight) {
            return false;
        }

        return true;
    }

    /**
     * Checks collision between the player and an asura.
     *
     * @param level Current level (for vertical offsets)
     * @param player Player instance
     * @param obj Asura instance
     * @param flag true to use the asura's fixed attack box
     * @return true if player and asura overlap
     */
    private static boolean overlapsAsura(Level level, Fighter player, Player2 obj, boolean flag) {
        // Boxes are in screen coordinates: the asura's x is used directly, while the asura's y and
        // the player's offsetY are shifted by the foreground's y.
        int offsetX = 0, offsetY = 0;

        // Calculate player hitbox
        int playerLeft = player.posX - offsetX;
        int playerRight = playerLeft + LevelData.layers[1][player.animState].items[player.frameIndex].height + offsetX;
        int playerTop = (level.firstLayer.y + player.offsetY) + offsetY;
        int playerBottom = playerTop + LevelData.layers[1][player.animState].items[player.frameIndex].width + offsetY;

        int objectLeft, objectRight, objectTop, objectBottom;

        // With flag set the asura's attack area is a fixed box, 18 by 14 starting 21 pixels below
        // its y in region 0 and 27 by 24 starting 33 below in any other region, and the player's
        // box starts 15 pixels below its top.
        if (flag) {
            playerTop = (level.firstLayer.y + player.offsetY) + 15;

            if (GameMidlet.region == 0) {
                objectLeft = obj.x;
                objectRight = objectLeft + 18;

                objectTop = (level.firstLayer.y + obj.y) + 21;
                objectBottom = objectTop + 14;
            } else {
                objectLeft = obj.x;
                objectRight = objectLeft + 27;

                objectTop = (level.firstLayer.y + obj.y) + 33;
                objectBottom = objectTop + 24;
            }
        } else {
            // Without flag the asura's current frame from LevelData.layers[3] is used, narrowed by
            // 10 pixels on each side in region 0 and by 20 otherwise, e.g. horizontal size 60 in
            // region 1 gives a 20-pixel-wide box.
            if (GameMidlet.region == 0) {
                objectLeft = obj.x + 10;
                objectRight = objectLeft + LevelData.layers[3][obj.animState].items[obj.frameIndex].height - 20;

                objectTop = (level.firstLayer.y + obj.y);
                objectBottom = objectTop + LevelData.layers[3][obj.animState].items[obj.frameIndex].width;
            } else {
                objectLeft = obj.x + 20;
                objectRight = objectLeft + LevelData.layers[3][obj.animState].items[obj.frameIndex].height - 40;

                objectTop = (level.firstLayer.y + obj.y);
                objectBottom = objectTop + LevelData.layers[3][obj.animState].items[obj.frameIndex].width;
            }
        }

        // Intersection check using bounding boxes
        return !(playerBottom < objectTop || playerTop > objectBottom || playerRight < objectLeft || playerLeft > objectRight);
    }

    /**
     * Selects the segment the player is on, based on the segment positions.
     */
    private void updateSegment(Level level) {
        // The first segment wins while its x is 15 or less; if neither segment qualifies, segment
        // keeps its previous value. drawGameplay uses segment to choose which layer rectangle the
        // asuras are updated against.
        if (level.firstLayer.x <= 15) {
            players[0].segment = 0;
        } else if (level.secondLayer.x <= 15) {
            players[0].segment = 1;
        }
    }

    /**
     * Draws the HUD: panel, face icon, health bar, and score.
     */
    private void drawHud(Graphics g) {
        // Any exception while drawing, such as a null hudIcon, ends the HUD for that frame without
        // reaching the caller.
        g.setClip(0, 0, 240, 320);
        try {
            Rect r = new Rect();
            // Draw panel and face icon
            g.drawImage(hudPanel, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(hudIcon, 2, 2, Graphics.LEFT | Graphics.TOP);

            // Draw score board on the right side
            g.drawImage(scoreBoard, 240 - scoreBoard.getWidth(), 7, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 240, 320);
            // Health bar calculations
            r.set(29, 10, (240 - (29 + scoreBoard.getWidth() + 1)) * players[0].health / GameMidlet.maxLife, 5);
            if (r.width < 0) r.width = 0;
            // White background of the bar
            g.setColor(0xffffff);
            g.fillRect(r.x, r.y, 240 - (29 + scoreBoard.getWidth() + 1), r.height);
            // Draw red health bar
            g.setColor(0xff3300);
            g.fillRect(r.x, r.y, r.width, r.height);
            // Display kill count
            canvas.drawText(g, "" + players[0].hitCount, 240 - scoreBoard.getWidth() + 25, 15, (byte) 1);
            return;
        } catch (Exception E) {
            return;
        }
    }

    /**
     * Draws the level progress bar at the bottom of the screen.
     */
    private void drawProgressBar(Graphics g) {
        Rect r = new Rect();

        // Background bar
        r.set(0, 315, 240, 5);
        g.setColor(0);
        g.fillRect(r.x, r.y, r.width, r.height);

        // Progress bar fill
        r.set(0 + 1, 315 + 1, (240 - 2 * 1) * (targetDistance - distanceTravelled) / targetDistance, 5 - 2 * 1);
        // The fill shrinks as the goal nears: 238 pixels times the remaining distance over
        // targetDistance, e.g. 90 of 180 travelled gives 119.
        g.setColor(239, 114, 1);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    /**
     * Configures the level goals based on the current level.
     */
    private void setupDifficulty() {

        // Level 5 or higher means the region is finished: the level is clamped to 4, the player
        // set to state 1 so paint skips the intro, and the curtains start; targetDistance keeps
        // its previous value.
        if (GameMidlet.regionLevel >= 5) {
            GameMidlet.regionLevel = 4;
            regionComplete = true;
            players[0].animState = 1;
            closeCurtains();
        } else {

            // Levels 0 to 4 set kill targets 30, 50, 70, 80 and 100 and distances 180, 180, 210,
            // 210 and 220, and give every asura 1 health.
            switch (GameMidlet.regionLevel) {
                case 0:
                    GameMidlet.killTarget = 30;
                    targetDistance = 180;
                    for (int i = 0; i < 5; i++) {
                        asuras[i].health = 1;
                    }
                    break;

                case 1:
                    GameMidlet.killTarget = 50;
                    targetDistance = 180;
                    for (int i = 0; i < 5; i++) {
                        asuras[i].health = 1;
                    }
                    break;

                case 2:
                    GameMidlet.killTarget = 70;
                    targetDistance = 210;
                    for (int i = 0; i < 5; i++) {
                        asuras[i].health = 1;
                    }
                    break;

                case 3:
                    GameMidlet.killTarget = 80;
                    targetDistance = 210;
                    for (int i = 0; i < 5; i++) {
                        asuras[i].health = 1;
                    }
                    break;

                case 4:
                    GameMidlet.killTarget = 100;
                    targetDistance = 220;
                    for (int i = 0; i < 5; i++) {
                        asuras[i].health = 1;
                    }
                    break;

                default:
                    regionComplete = true;
                    players[0].animState = 1;
                    closeCurtains();
                    break;
            }
        }
        // Publishes the distance for trySpawnPickup, which divides the player's health by it.
        GameMidlet.targetDistance = targetDistance;
    }

    /**
     * Checks if the player has reached the level end and updates state accordingly.
     */
    private void checkLevelEnd() {
        // At the goal distance the kill count decides: with a target of 30, 30 kills complete the
        // level and 29 fail it.
        if (distanceTravelled >= targetDistance) {
            if (players[0].hitCount >= GameMidlet.killTarget) {
                // Mark level as completed
                GameMidlet.hudIcon = 0;
                popupActive = false;
                levelCompleted = true;
                popupShown = false;
                goalTipShown = false;
                activeAsuras = 0;
                players[0].animState = 1;
                players[0].frameIndex = 0;
                players[0].posX = 5;
                players[0].clearRequests();
                transitionTimer = 15;

                // previousScore must take the old total before computeTotalScore overwrites it,
                // since the summary shows it and the new total includes it.
                GameMidlet.previousScore = GameMidlet.totalScore;
                computeTotalScore();
                startCurtainClose();

                // The poster is loaded now so drawStageScreen has it, and a failure is ignored;
                // the stored progress is then capped at level 4.
                try { loadPoster(); } catch (Exception e) {}
                GameMidlet.reachedLevels[GameMidlet.region][0] = GameMidlet.regionLevel; // save progress
                if (GameMidlet.reachedLevels[GameMidlet.region][0] > 4) {
                    GameMidlet.reachedLevels[GameMidlet.region][0] = 4;
                    return;
                }
            } else {
                // Level failed
                levelFailed = true;
                // A failed level stores the current level as reached, starts the curtains, totals
                // the score and locks input for 5 frames.
                GameMidlet.reachedLevels[GameMidlet.region][0] = GameMidlet.regionLevel;
                closeCurtains();
                GameMidlet.previousScore = GameMidlet.totalScore;
                computeTotalScore();
                transitionTimer = 5;
            }
        }
    }

    /**
     * Handles key releases while the LevelScreen is active.
     * Manages navigation, state transitions, and UI interactions including
     * stage completion, pause menu, and region end screens.
     */
    public final void onKeyReleased(int key) {

        // Releases are only handled once the timer has run out; while a hint is open they only
        // close it, at the end of the method.
        if (transitionTimer <= 0 && !popupActive) {

            switch (key) {

            // ------------------------------
            // Soft keys (-8, -6)
            // ------------------------------
            case -8:
            case -6:
                // --- Region Complete Screen ---
                if (regionComplete) {
                    // On the region-end screen a first release while the summary shows moves to
                    // the text with 9 locked frames; the next one leaves the level. Region 1 goes
                    // to canvas state 10 only when reachedLevels[0][0] is 4, otherwise only the
                    // flags change; any other region always goes to state 10.
                    if (showingSummary) {
                        showingSummary = false;
                        curtainsMoving = false;
                        showingText = true;
                        transitionTimer = 9;
                        return;
                    }
                    regionComplete = false;
                    canvas.sound.stopSound();
                    GameMidlet.isRunning = false;
                    canvas.menuBase = 0;
                    canvas.menuSelection[canvas.menuIndex] = 1;
                    if (GameMidlet.region == 1) {
                        if (GameMidlet.reachedLevels[0][0] == 4) {
                            canvas.state = 10;
                            return;
                        }
                        break;
                    }
                    canvas.state = 10;
                    return;
                }
                // --- Open the pause menu during gameplay ---
                if (!paused && !levelCompleted && !levelFailed && !playerDefeated && !regionComplete && !popupActive) {
                    // A soft key during gameplay pauses; drawGameplay then draws the pause menu on
                    // top of the frozen scene.
                    canvas.sound.stopSound();
                    canvas.sound.stopSound();
                    paused = true;
                    return;
                }
                if (popupActive) {
                    popupActive = false;
                    return;
                }
                // Index 4 is the exit confirmation; a soft key here backs out to the Main Menu
                // item.
                if (paused && menuIndex == 4) {
                    menuIndex = 2;
                    return;
                }
                // --- Pause Menu ---
                if (paused) {
                    // Key -6 acts on the highlighted item, while -8 just resumes and resets the
                    // highlight.
                    if (key == -6) {
                        switch (menuIndex) {
                            case 0: // Resume
                                paused = false;
                                if (SoundPlayer.soundEnabled) {
                                    canvas.sound.playSound((byte) 1);
                                }
                                break;
                            case 1: // Toggle Sound
                                // Toggling only flips the flag; the music is started again when
                                // the menu is resumed with sound enabled.
                                if (SoundPlayer.soundEnabled)
                                    SoundPlayer.soundEnabled = false;
                                else
                                    SoundPlayer.soundEnabled = true;
                                break;
                            case 2: // Ask for exit confirmation
                                menuIndex = 4;
                                break;
                            case 4:
                                menuIndex = 2;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    paused = false;
                    menuIndex = 0;
                    if (SoundPlayer.soundEnabled) {
                        canvas.sound.playSound((byte) 1);
                        return;
                    }
                    break;
                }
                // --- Level Completed ---
                if (levelCompleted) {
                    // Clearing textShown makes drawStageScreen lay the level-up text out again. A
                    // first release goes from the LEVEL UP title to the summary with 3 locked
                    // frames, the next from the summary to the poster text with 9; only when the
                    // closing curtains have reached height 0 does a release start the next level.
                    textShown = 0;

                    if (!showingText && !curtainsMoving && !showingSummary) {
                        showingSummary = true;
                        curtainsMoving = false;
                        showingText = false;
                        transitionTimer = 3;
                    } else if (showingSummary) {
                        showingSummary = false;
                        curtainsMoving = false;
                        showingText = true;
                        transitionTimer = 9;
                    }

                    // --- After Curtains Closed ---
                    if (curtainTop.height == 0) {
                        levelFailed = false;
                        levelCompleted = false;
                        playerDefeated = false;
                        // --- Save Progress ---
                        try {
                            // Progress is saved for region 0 or 1 before regionLevel advances; any
                            // exception from the record store is ignored.
                            if (GameMidlet.region == 0) {
                                GameMidlet.reachedLevels[0][0] = GameMidlet.regionLevel;
                                canvas.midlet.recordStore.saveRegion1Levels();
                            }
                            if (GameMidlet.region == 1) {
                                GameMidlet.reachedLevels[1][0] = GameMidlet.regionLevel;
                                canvas.midlet.recordStore.saveRegion2Levels();
                            }
                        } catch (Exception e) {  }
                        GameMidlet.levelScore = 0;
                        GameMidlet.bonusScore = 0;
                        showingSummary = false;
                        showingText = false;
                        curtainsMoving = false;
                        // Advancing past level 4 makes setupDifficulty clamp the level and flag
                        // the region complete, so setupHud then puts the player in state 1 instead
                        // of replaying the intro.
                        GameMidlet.regionLevel++;

                        setupDifficulty();

                        if (GameMidlet.regionLevel > 4) {
                            regionComplete = true;
                            GameMidlet.regionLevel = 4;
                            closeCurtains();
                        }

                        setupHud();
                        canvas.sound.stopSound();

                        if (SoundPlayer.soundEnabled) {
                            canvas.sound.playSound((byte) 1);
                            return;
                        }
                    }
                    break;
                }
                // --- Open the options menu ---
                if (!playerDefeated && !levelFailed) {
                    if (!levelCompleted && !levelFailed && !playerDefeated && !regionComplete && players[0].animState != 0) {
                        paused = true;
                    }

                    canvas.sound.stopSound();
                    GameMidlet.isRunning = true;
                    canvas.menuBase = 1;
                    canvas.menuSelection[canvas.menuIndex] = 0;
                    canvas.layoutPanels();
                    canvas.state = 4;
                    return;
                }
                // --- Game Over State ---
                if (showingSummary) {
                    // Game over: a release on the summary moves to the result text with 9 locked
                    // frames; the following release resets the run's counters and leaves the
                    // level.
                    transitionTimer = 9;
                    showingSummary = false;
                    curtainsMoving = false;
                    showingText = true;
                    return;
                }
                levelFailed = false;
                levelCompleted = false;
                playerDefeated = false;

                frameCounter = 0;
                players[0].hitCount = 0;
                distanceTravelled = 0;
                transitionTimer = 0;
                lastAsuraDistance = 0;
                lastPickupDistance = 0;

                GameMidlet.isRunning = false;
                canvas.menuBase = 0;
                canvas.menuSelection[canvas.menuIndex] = 1;

                // -8 always returns to canvas state 4; otherwise a score that qualifies goes to
                // state 10 and any other to state 4 with sound 0, matching the Next or Menu label
                // drawn by drawGameOverScreen.
                if (key == -8) {
                    canvas.layoutPanels();
                    canvas.state = 4;
                    return;
                }
                if (canvas.midlet.recordStore.qualifiesForScore(GameMidlet.totalScore)) {
                    canvas.sound.stopSound();
                    canvas.state = 10;
                    return;
                }
                canvas.sound.stopSound();
                canvas.layoutPanels();
                canvas.state = 4;
                if (SoundPlayer.soundEnabled) {
                    canvas.sound.playSound((byte) 0);
                    return;
                }
                break;

            // ------------------------------
            // Soft key -7: confirm exit
            // ------------------------------
            case -7:
                // -7 only acts in the exit confirmation: it unpauses, plays sound 0 if enabled and
                // returns to canvas state 4 with menuBase 0.
                if (paused && menuIndex == 4) {
                    paused = false;
                    menuIndex = 0;
                    canvas.sound.stopSound();
                    if (SoundPlayer.soundEnabled) {
                        canvas.sound.playSound((byte) 0);
                    }
                    GameMidlet.isRunning = false;
                    canvas.menuBase = 0;
                    canvas.menuSelection[canvas.menuIndex] = 1;
                    canvas.layoutPanels();
                    canvas.state = 4;
                    return;
                }
                break;

            // ------------------------------
            // Fire / 5
            // ------------------------------
            case -5:
            case Canvas.KEY_NUM5:
                // Fire also confirms the exit, with the same steps as -7.
                if (paused && menuIndex == 4) {
                    // Return to main menu
                    paused = false;
                    menuIndex = 0;
                    canvas.sound.stopSound();
                    if (SoundPlayer.soundEnabled) {
                        canvas.sound.playSound((byte) 0);
                    }
                    GameMidlet.isRunning = false;
                    canvas.menuBase = 0;
                    canvas.menuSelection[canvas.menuIndex] = 1;
                    canvas.layoutPanels();
                    canvas.state = 4;
                    return;
                }
                // Handle region completion screen → summary or next screen
                if (regionComplete) {
                    // The same region-end flow as the soft key, except that in regions other than
                    // 1 fire loads image set 6 and switches to canvas state 6 instead of 10.
                    if (showingSummary) {
                        transitionTimer = 9;
                        showingSummary = false;
                        curtainsMoving = false;
                        showingText = true;
                        return;
                    }
                    regionComplete = false;
                    canvas.sound.stopSound();
                    GameMidlet.isRunning = false;
                    canvas.menuBase = 0;
                    canvas.menuSelection[canvas.menuIndex] = 1;

                    if (GameMidlet.region == 1) {
                        if (GameMidlet.reachedLevels[0][0] == 4) {
                            canvas.state = 10;
                            return;
                        }
                        break;
                    }
                    canvas.loadStateImages((byte) 6);
                    canvas.state = 6;
                    return;
                }
                // Handle level completion → summary or next level
                if (levelCompleted) {
                    // Same three-step stage-clear flow as the soft key; here the next level's
                    // setup returns without restarting the music.
                    textShown = 0;

                    // Start summary display if not shown yet
                    if (!showingText && !curtainsMoving && !showingSummary) {
                        showingSummary = true;
                        curtainsMoving = false;
                        showingText = false;
                        transitionTimer = 3;
                    } else if (showingSummary) {
                        transitionTimer = 9;
                        curtainsMoving = false;
                        showingText = true;
                        showingSummary = false;
                    }
                    // Transition after curtains close
                    if (curtainTop.height == 0) {
                        levelFailed = false;
                        levelCompleted = false;
                        playerDefeated = false;

                        // Save progress
                        try {
                            if (GameMidlet.region == 0) {
                                GameMidlet.reachedLevels[0][0] = GameMidlet.regionLevel;
                                canvas.midlet.recordStore.saveRegion1Levels();
                            }
                            if (GameMidlet.region == 1) {
                                GameMidlet.reachedLevels[1][0] = GameMidlet.regionLevel;
                                canvas.midlet.recordStore.saveRegion2Levels();
                            }
                        } catch (Exception e) {  }
                        GameMidlet.levelScore = 0;
                        GameMidlet.bonusScore = 0;
                        GameMidlet.regionLevel++;

                        // Setup goals for next level
                        setupDifficulty();

                        if (GameMidlet.regionLevel > 4) {
                            regionComplete = true;
                            closeCurtains();
                            GameMidlet.regionLevel = 4;
                        }

                        setupHud();
                        return;
                    }
                    break;
                }
                // Handle pause menu and attacks
                if (!playerDefeated && !levelFailed) {
                    // With the game paused fire acts on the highlighted item; Resume restarts
                    // sound 1 if enabled.
                    if (paused) {
                        switch (menuIndex) {
                            case 0: // Resume
                                canvas.sound.stopSound();
                                if (SoundPlayer.soundEnabled) {
                                    canvas.sound.playSound((byte) 1);
                                }
                                paused = false;
                                break;
                            case 1: // Toggle Sound
                                if (SoundPlayer.soundEnabled)
                                    SoundPlayer.soundEnabled = false;
                                else
                                    SoundPlayer.soundEnabled = true;
                                break;
                            case 2: // Ask for exit confirmation
                                menuIndex = 4;
                                break;
                            case 4: // Return to main menu
                                paused = false;
                                menuIndex = 0;
                                canvas.sound.stopSound();
                                GameMidlet.isRunning = false;
                                canvas.menuBase = 0;
                                canvas.menuSelection[canvas.menuIndex] = 1;
                                canvas.layoutPanels();
                                canvas.state = 4;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    // Outside the pause menu fire attacks, from the same states as in
                    // onKeyPressed.
                    switch (players[0].animState) {
                        case 1:
                        case 3:
                        case 6:
                        case 11:
                            players[0].clearRequests();
                            players[0].attackRequested = true;
                            players[0].frameIndex = 0;
                            return;
                        default:
                            return;
                    }
                }
                // Handle game over / level failed
                if (showingSummary) {
                    // Fire on the game-over screen follows the soft-key flow without the -8
                    // shortcut: a qualifying score goes to state 10, any other to state 4.
                    transitionTimer = 9;
                    showingSummary = false;
                    curtainsMoving = false;
                    showingText = true;
                    return;
                }
                levelFailed = false;
                levelCompleted = false;
                playerDefeated = false;

                // Reset per-level stats
                frameCounter = 0;
                players[0].hitCount = 0;
                distanceTravelled = 0;
                transitionTimer = 0;
                lastAsuraDistance = 0;
                lastPickupDistance = 0;

                GameMidlet.isRunning = false;
                canvas.menuBase = 0;
                canvas.menuSelection[canvas.menuIndex] = 1;
                canvas.sound.stopSound();

                if (canvas.midlet.recordStore.qualifiesForScore(GameMidlet.totalScore)) {
                    canvas.state = 10;
                    return;
                }
                canvas.layoutPanels();
                canvas.state = 4;
                return;

            // ------------------------------
            // -4 / 6: raise the scroll speed
            // ------------------------------
            case -4:
            case Canvas.KEY_NUM6:
                // Same speed change as on press, checked here only against the pause flag.
                if (!paused) {
                    for (int i = 0; i < 3; i++) {
                        layers[i].decelerating = false;
                        layers[i].paused = false;
                        layers[i].scrollInterval = 0;
                    }
                    if (layers[2].scrollSpeed < 50) {
                        layers[2].speedUp(1);
                        updateParallax();
                        return;
                    }
                }
                break;

            // ------------------------------
            // -3 / 4: lower the scroll speed
            // ------------------------------
            case -3:
            case Canvas.KEY_NUM4:
                if (!paused && layers[2].scrollSpeed > 8) {
                    layers[2].slowDown(1);
                    updateParallax();
                }
                break;

            // ------------------------------
            // -2 / 8: next page or menu item
            // ------------------------------
            case -2:
            case Canvas.KEY_NUM8:
                // On the region-end text, 8 moves one page on. pageNumber counts from 1; with
                // scrollByPage firstLine jumps a page of lines, otherwise one line. E.g. 10 line
                // ranges, 4 lines per page, line mode: page 7 gives firstLine 6, and 6 + 4 > 9
                // marks the last page.
                if (regionComplete && !showingSummary) {
                    if (!canvas.atLastPage && canvas.pageNumber + 1 < canvas.lineRanges.size()) {
                        canvas.pageNumber++;
                    } else if (canvas.atLastPage) {
                        return;
                    }
                    if (canvas.scrollByPage) {
                        canvas.firstLine = (canvas.pageNumber - 1) * canvas.linesPerPage;
                    } else {
                        canvas.firstLine = canvas.pageNumber - 1;
                    }
                    // checks if last page is reached
                    if (canvas.firstLine + canvas.linesPerPage > canvas.lineRanges.size() - 1) {
                        canvas.atLastPage = true;
                        return;
                    }
                    canvas.atLastPage = false;
                    return;
                }
                if (paused) {
                    // In the pause menu 8 moves down and wraps from item 2 to item 0; index 4 also
                    // goes back to 0.
                    if (menuIndex < 2) {
                        menuIndex++;
                        return;
                    }
                    menuIndex = 0;
                    return;
                }
                if (levelCompleted) {
                    // Paging the level-up text is only possible once the closing curtains are
                    // gone.
                    if (curtainTop.height == 0) {
                        if (!canvas.atLastPage && canvas.pageNumber + 1 < canvas.lineRanges.size()) {
                            canvas.pageNumber++;
                        } else if (canvas.atLastPage) {
                            return;
                        }
                        if (canvas.scrollByPage) {
                            canvas.firstLine = (canvas.pageNumber - 1) * canvas.linesPerPage;
                        } else {
                            canvas.firstLine = canvas.pageNumber - 1;
                        }
                        // checks if last page is reached
                        if (canvas.firstLine + canvas.linesPerPage > canvas.lineRanges.size() - 1) {
                            canvas.atLastPage = true;
                            return;
                        }
                        canvas.atLastPage = false;
                        return;
                    }
                    break;
                }
                // During gameplay 8 sets recoil exactly as in onKeyPressed.
                if ((players[0].animState != 3 && players[0].animState != 6) || layers[2].scrollSpeed <= 0) {
                    break;
                }
                players[0].recoil = players[0].defence;
                return;

            // ------------------------------
            // -1 / 2: previous page, menu item or jump
            // ------------------------------
            case -1:
            case Canvas.KEY_NUM2:
                if (regionComplete && !showingSummary) {
                    // 2 pages back while above page 1 and clears atLastPage; on page 1 nothing
                    // changes.
                    if (canvas.pageNumber > 1) {
                        canvas.pageNumber--;
                        canvas.atLastPage = false;
                        if (canvas.scrollByPage) {
                            canvas.firstLine = (canvas.pageNumber - 1) * canvas.linesPerPage;
                            return;
                        }
                        canvas.firstLine = canvas.pageNumber - 1;
                        return;
                    }
                    break;
                }
                if (paused) {
                    // In the pause menu 2 moves up and wraps from item 0 to item 2.
                    if (menuIndex > 0) {
                        menuIndex--;
                        return;
                    }
                    menuIndex = 2;
                    return;
                }
                if (levelCompleted) {
                    if (curtainTop.height == 0 && canvas.pageNumber > 1) {
                        canvas.pageNumber--;
                        canvas.atLastPage = false;
                        if (canvas.scrollByPage) {
                            canvas.firstLine = (canvas.pageNumber - 1) * canvas.linesPerPage;
                            return;
                        }
                        canvas.firstLine = canvas.pageNumber - 1;
                        return;
                    }
                    break;
                }
                if ((players[0].animState != 3 && players[0].animState != 4 && players[0].animState != 5
                        && players[0].animState != 6 && players[0].animState != 7 && players[0].animState != 8)
                        || layers[2].scrollSpeed <= 0) {
                    break;
                }
                // During gameplay 2 jumps, with the same checks and steps as in onKeyPressed.
                players[0].knockback = players[0].defence;
                players[0].clearRequests();
                players[0].resetRequested = true;
                players[0].animState = 1;
                return;

            // ------------------------------
            // 3: attack
            // ------------------------------
            case Canvas.KEY_NUM3:
                // 3 attacks only on release, from the same states as fire.
                if (!paused) {
                    switch (players[0].animState) {
                        case 1:
                        case 3:
                        case 6:
                        case 11:
                            players[0].clearRequests();
                            players[0].attackRequested = true;
                            players[0].frameIndex = 0;
                            return;
                        default:
                            return;
                    }
                }
                break;

            default:
                break;
            }
            return;
        }
        // Any key dismisses an open hint
        if (transitionTimer <= 0 && popupActive) {
            // A hint opened by checkPopupTrigger sets the timer to 10, so releases in its first 10
            // frames are ignored and the first one after that closes it.
            popupActive = false;
        }
    }

    /**
     * Pauses the gameplay and switches to the menu screen.
     */
    public final void pauseGame() {

        // Pauses and switches the canvas to state 4 with menuBase 1 and the first item selected;
        // the level keeps all its state for when it is shown again.
        paused = true;
        canvas.layoutPanels();

        canvas.menuBase = 1; // show pause menu
        canvas.state = 4; // switch to menu state

        canvas.sound.stopSound();

        canvas.menuSelection[canvas.menuIndex] = 0;
    }

    /**
     * Loads all level resources including background images,
     * object sprites, player animation, and animation files.
     * Sets loaded=true when complete.
     */
    public final void loadLevelResources() {

        try {
            canvas.sound.stopSound();
            // Mid-game, with no end flag set and the intro over, the level is paused, so it comes
            // back under the pause menu.
            if (!levelCompleted && !levelFailed && !playerDefeated && !regionComplete && players[0].animState != 0) {
                paused = true;
            }

            canvas.sound.stopSound();
            GameMidlet.isRunning = true;

            // --- Load backgrounds and tiles based on current region ---
            if (GameMidlet.region == 0) {

                // Region 0 uses the first set of images, any other region the second. LevelData
                // group 0 holds the platform sprites read for segment sizes, group 1 the player,
                // group 2 the pickup and group 3 the asuras, matching the LevelData.layers indices
                // used elsewhere.
                layers[0].loadImage("/Images/Bg/janasthan_bg1.png"); // far background
                layers[1].loadImage("/Images/Bg/janasthan_bg2.png"); // mid background
                LevelData.loadImage(0, "/Images/Bg/Spr_platforms_janasthan.png"); // tiles sprites
                layers[2].renderer.loadLevel(0, "/Images/Bg/janasthan.ani"); // tile layout
            } else {

                layers[0].loadImage("/Images/Bg/khundgiri_bg1.png");
                layers[1].loadImage("/Images/Bg/khundgiri_bg2.png");
                LevelData.loadImage(0, "/Images/Bg/Spr_platforms_khundgiri.png");
                layers[2].renderer.loadLevel(0, "/Images/Bg/khundgiri.ani");
            }

            // --- Load player character animation ---
            switch (GameMidlet.characterIndex) {
                case 0:
                    LevelData.loadImage(1, "/Images/Ram Animations/ram_sprite.png");
                    players[0].animation.loadLevel(1, "/Images/Ram Animations/ram.ani");
                    break;
                case 1:
                    LevelData.loadImage(1, "/Images/Lakshman Animations/lakshman_sprite.png");
                    players[0].animation.loadLevel(1, "/Images/Lakshman Animations/lakshman.ani");
                    break;
                case 2:
                    LevelData.loadImage(1, "/Images/Bharat Animations/bharat_sprite.png");
                    players[0].animation.loadLevel(1, "/Images/Bharat Animations/bharat.ani");
                    break;
                case 3:
                    LevelData.loadImage(1, "/Images/Shatrugan Animations/shatrugan_sprite.png");
                    players[0].animation.loadLevel(1, "/Images/Shatrugan Animations/shatrugan.ani");
                    break;
                default:
                    // An unknown character index is reset to 0 and that character's files are
                    // loaded.
                    GameMidlet.characterIndex = 0;
                    LevelData.loadImage(1, "/Images/Ram Animations/ram_sprite.png");
                    players[0].animation.loadLevel(1, "/Images/Ram Animations/ram.ani");
                    break;
            }

            // --- Load health pickup ---
            LevelData.loadImage(2, "/Images/Power Ups/health_sprite.png");
            healthAnim.loadLevel(2, "/Images/Power Ups/health.ani");
            pickups[0].sheet = healthAnim;

            // --- Load asuras (sword or bow/arrow based on region) ---
            if (GameMidlet.region == 0) {
                LevelData.loadImage(3, "/Images/Asura Sword Animations/asura_sword_sprite.png");
                swordAnim.loadLevel(3, "/Images/Asura Sword Animations/asura_sword.ani");
            } else {
                LevelData.loadImage(3, "/Images/Asura Bow Arrow Animations/asura_bow_arrow_sprite.png");
                swordAnim.loadLevel(3, "/Images/Asura Bow Arrow Animations/asura_bow_arrow.ani");
            }

            // --- Initialize layout and HUD ---
            setupHud();

            // --- Start background music ---
            if (SoundPlayer.soundEnabled) {
                canvas.sound.playSound((byte) 1);
            }
            // loaded is set only after every load above succeeded; any exception leaves it false,
            // so paint keeps drawing the loading text.
            System.gc();

            // Indicate resources are loaded
            loaded = true;
            canvas.introFrame++;
            return;

        } catch (Exception e) {
            // Ignore any exceptions during resource loading
            return;
        }
    }

    /**
     * Draws the level-up screen:
     * - Handles opening curtain animation
     * - Shows the "LEVEL UP" message and the score summary
     * - Shows the poster and text of the next level
     */
    private void drawStageScreen(Graphics g) {

        // Any exception, such as a malformed number in the text table, ends this frame's drawing;
        // paint still copies the buffer.
        try {
            // Clear background
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            // --- Opening curtain sequence ---
            if (curtainsMoving) {

                // Phase 1: the level is drawn under the curtains sliding in, and updatePlayerLane
                // moves the player to the middle and decides when the summary starts.
                layers[0].render(g);
                layers[1].render(g);
                layers[2].renderObjects(g);

                drawOpeningCurtains(g);

                showingText = false;
                showingSummary = false;

                updatePlayerLane(players[0], layers[2]);

            }
            // --- After curtains, before text appears ---
            else if ((!curtainsMoving && !showingText) || showingSummary) {

                // Phase 2: before the summary, LEVEL UP is centred at 5 pixels per character, (240
                // - 40) / 2 = 100; the summary resets the shared text state so the next layout
                // starts on page 1.
                curtainsMoving = false;
                showingText = false;

                if (showingSummary) {
                    drawScoreSummary(g);
                    resetTextState();
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    canvas.drawText(g, "LEVEL UP", (240 - "LEVEL UP".length() * 5) / 2, 156, (byte) 1);

                    updatePlayerLane(players[0], layers[2]);
                }
            }
            // --- Show poster and text of the next level ---
            else if (showingText) {

                loadPoster();
                Object TXT = null;

                // 6 lines per level: alignment, background colour (r, g, b), title, text
                int frame = GameMidlet.regionLevel;
                textIndex = frame * 6 + GameMidlet.region * 5 * 6;

                int r = Integer.parseInt(levelupText[textIndex + 1].trim());
                int gg = Integer.parseInt(levelupText[textIndex + 2].trim());
                int b = Integer.parseInt(levelupText[textIndex + 3].trim());

                String alignment = levelupText[textIndex];

                showingSummary = false;
                textBox.y = 15;

                players[0].frameTick = 1;
                int textBoardX = 0;

                // Set up background for poster display
                g.setClip(0, 0, 240, 320);
                g.setColor(r, gg, b);
                g.fillRect(0, 0, 240, 320);

                // An alignment starting with L puts the poster at x 0 and the text right of it; R
                // puts the text at x 5 and the poster at the right edge; any other value leaves
                // textBox.x as it was, with the poster at x 0.
                if (alignment.startsWith("L")) {
                    textBoardX = 0;
                    textBox.x = posterImage.getWidth() + 5;
                } else if (alignment.startsWith("R")) {
                    textBox.x = 5;
                    textBoardX = 240 - posterImage.getWidth();
                }

                // set the drawing size for the text box
                textBox.width = 240 - posterImage.getWidth() - 5;
                // 286 pixels: the screen height minus the top 15, a 14-pixel margin and 5 more.
                textBox.height = 320 - textBox.y - 14 - 5;
                g.setClip(textBoardX, 0, posterImage.getWidth(), posterImage.getHeight());
                g.drawImage(posterImage, textBoardX, 0, Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, 240, 320);

                // Layout runs once per visit, since textShown is then set to 1; the key handlers
                // clear it to lay the text out again.
                if (textShown == 0) {
                    layoutText(levelupText[textIndex + 5], canvas.largeFont, textBox.width, 320 - canvas.largeFont.getHeight() - 20, 5, levelupText[textIndex + 4], false);
                    textShown = 1;
                }
                canvas.drawTextBox(g, textBox.x, 3, 4, 4, 0x7f92ba);
                // Title centring, e.g. a 10-character title with textBox.x 125 lands at 125 + (120
                // - 25) / 2 - 5 = 167.
                canvas.drawText(g, levelupText[textIndex + 4], textBox.x + (120 - levelupText[textIndex + 4].length() * 5 / 2) / 2 - 5, 15, (byte) 3);
                // Draw footer text
                g.setColor(0);
                g.fillRect(0, 307, 240, 13);
                canvas.drawText(g, "START", 3, 307, (byte) 2);

                // Draw closing curtain if transitioning
                if (curtainTop.height != 0) {
                    // Closing curtains are drawn over the text until curtainTop reaches height 0,
                    // which the key handlers wait for.
                    drawClosingCurtains(g);
                }

            }

            // --- Draw player only when not showing text or summary ---
            if (!showingText && !showingSummary) {
                // The player appears only in the curtain and title phases.
                players[0].draw(g, layers[2]);
            }
            return;

        } catch (Exception e) {
            // Ignore exceptions
            return;
        }
    }

    /**
     * Loads the poster image and font resources for the current region and level.
     */
    private void loadPoster() {

        try {

            showingSummary = false;

            String imagePath = "";
            int fontType = 0;

            // Each level 0 to 4 has one poster and one font index for region 1 and another pair
            // for any other region; a level outside that range returns and keeps the previous
            // poster.
            switch (GameMidlet.regionLevel) {

                case 0:
                    if (GameMidlet.region == 1) {
                        imagePath = "/Images/Levelup_Posters/ram.png";
                        fontType = 15;
                    } else {
                        imagePath = "/Images/Levelup_Posters/vanaras.png";
                        fontType = 10;
                    }
                    break;

                case 1:
                    if (GameMidlet.region == 1) {
                        imagePath = "/Images/Levelup_Posters/lakshman.png";
                        fontType = 16;
                    } else {
                        imagePath = "/Images/Levelup_Posters/garudas.png";
                        fontType = 11;
                    }
                    break;

                case 2:
                    if (GameMidlet.region == 1) {
                        imagePath = "/Images/Levelup_Posters/hanuman.png";
                        fontType = 17;
                    } else {
                        imagePath = "/Images/Levelup_Posters/rakshasa.png";
                        fontType = 12;
                    }
                    break;

                case 3:
                    if (GameMidlet.region == 1) {
                        imagePath = "/Images/Levelup_Posters/meghnath.png";
                        fontType = 18;
                    } else {
                        imagePath = "/Images/Levelup_Posters/lanka.png";
                        fontType = 13;
                    }
                    break;

                case 4:
                    if (GameMidlet.region == 1) {
                        imagePath = "/Images/Levelup_Posters/daityas.png";
                        fontType = 19;
                    } else {
                        imagePath = "/Images/Levelup_Posters/ravan.png";
                        fontType = 14;
                    }
                    break;

                default:
                    return;
            }

            // Load poster image
            posterImage = Image.createImage(imagePath);

            // Load matching font for that level
            canvas.loadResourceImage("/Images/font", 0, fontType);
            // The matching font goes into slot 3, the slot initLevel leaves free.
            fontImages[3] = canvas.loadedImage;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the Game Over screen:
     * - Handles opening and closing curtain animations
     * - Displays "GAME OVER" text after curtains open
     * - Shows the score summary
     * - Draws the Next or Menu button
     */
    private void drawGameOverScreen(Graphics g) {

        // --- Clear background ---
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // --- Opening curtain ---
        if (curtainsMoving) {

            // Phase 1 matches drawStageScreen: the level is drawn under the curtains and the
            // player is moved to the middle.
            layers[0].render(g);
            layers[1].render(g);
            layers[2].renderObjects(g);

            drawOpeningCurtains(g);

            showingText = false;
            showingSummary = false;
            updatePlayerLane(players[0], layers[2]);
        }

        else if ((!curtainsMoving && !showingText) || showingSummary) {

            curtainsMoving = false;
            showingText = false;

            if (showingSummary) {
                drawScoreSummary(g);
            } else {

                // Clear screen and draw "GAME OVER" text
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // GAME OVER is centred at (240 - 45) / 2 = 97.
                canvas.drawText(g, "GAME OVER", (240 - "GAME OVER".length() * 5) / 2, 156, (byte) 1);

                updatePlayerLane(players[0], layers[2]);
            }
        }
        else if (showingText) {

            players[0].frameTick = 1;

            // Clear screen
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            // Draw Game Over background image
            g.drawImage(gameOverImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            // Draw text
            canvas.drawText(g, "GAME OVER", (240 - "GAME OVER".length() * 5) / 2, 259, (byte) 1);

            // The footer label follows where a release goes next: Next when the score qualifies
            // for the score table, Menu otherwise.
            if (canvas.midlet.recordStore.qualifiesForScore(GameMidlet.totalScore)) {
                canvas.drawText(g, "Next", 2, 307, (byte) 2);
            } else {
                canvas.drawText(g, "Menu", 2, 307, (byte) 2);
            }

            // Draw closing curtain if active
            if (curtainTop.height != 0) {
                drawClosingCurtains(g);
            }
        }

        // Draw player if not showing text or summary
        if (!showingText && !showingSummary) {
            players[0].draw(g, layers[2]);
        }
    }

    /**
     * Spawns asuras periodically, depending on the current level,
     * and varies their position.
     */
    private void spawnAsuras() {
        int maxAsuras = 3;
        int spawnCount = 1;

        // Per level the cap on living asuras and the number per wave are (3, 1), (3, 2), (4, 2),
        // (4, 3) and (5, 4); any other level keeps (3, 1).
        switch (GameMidlet.regionLevel) {
            case 0:
                maxAsuras = 3;
                spawnCount = 1;
                break;
            case 1:
                maxAsuras = 3;
                spawnCount = 2;
                break;
            case 2:
                maxAsuras = 4;
                spawnCount = 2;
                break;
            case 3:
                maxAsuras = 4;
                spawnCount = 3;
                break;
            case 4:
                maxAsuras = 5;
                spawnCount = 4;
                break;
        }

        // Only spawn if enough distance has passed since last spawn
        // and we don't exceed the max number of asuras
        if ((distanceTravelled - lastAsuraDistance) < 5 || activeAsuras >= maxAsuras)
            return;

        // Cap the actual number to spawn
        int toSpawn = spawnCount;
        // A wave needs 5 distance steps since the last spawn and room under the cap, and is
        // trimmed to that room: level 4 with 3 alive spawns 2.
        if (toSpawn > (maxAsuras - activeAsuras))
            toSpawn = maxAsuras - activeAsuras;

        for (int i = 0; i < toSpawn; i++) {

            for (int j = 0; j < 5; j++) {
                if (asuras[j].alive) continue;

                // Vertical position grows with the wave index: random draws of 50 and 5 give 50 +
                // 20 + 35 + 5 = 110 for the second asura; values within 50 pixels of the bottom
                // are pulled up by another random amount.
                int spacing = GameMidlet.randomInt(100) + (2 * 10) + (35 * (i) + GameMidlet.randomInt(15));
                if (spacing + 50 >= 320) {
                    spacing = spacing - GameMidlet.randomInt(10);
                }
                lastAsuraDistance = distanceTravelled;
                // x starts past the right edge, at 245 plus 15 per wave index plus a random
                // amount.
                asuras[j].spawn(layers[2].firstLayer, 245 + 15 * i + GameMidlet.randomInt(15), spacing);
                activeAsuras++;

                // setupDifficulty runs after each spawn and gives all five asuras 1 health again,
                // along with setting the level's kill target and distance again.
                setupDifficulty();

                // Only the first free slot is used per iteration; when all five are alive that
                // iteration spawns nothing.
                break;
            }
        }
    }

    /**
     * Spawns a health pickup after some distance has passed.
     * The spawn interval is random and depends on the player's health.
     */
    private void trySpawnPickup(Fighter player) {
        int j = 0;

        j = GameMidlet.randomInt(100);
        // i is twice health divided by the goal distance, e.g. health 500 and distance 200 give 4;
        // a health below the distance gives 0, replaced by 5.
        int i = ((player.health / GameMidlet.targetDistance) << 1);

        if (i <= 0)
            i = 5;

        // --- Check if spawn is allowed ---
        j = (distanceTravelled - lastPickupDistance) - (GameMidlet.randomInt(i) + 15);
        // A pickup waits at least 15 distance steps plus randomInt(i) since the last one.
        if (j < 0) return;

        // --- Random vertical position ---
        int randomY = GameMidlet.randomInt(100) + (2 * 20);

        // --- Adjust if pickup would go below screen ---
        if ((randomY + 50) >= 320)
            randomY = randomY - GameMidlet.randomInt(30);

        // --- Update last spawn distance ---
        lastPickupDistance = distanceTravelled;

        // The pickup starts 2 pixels past the right edge; drawGameplay calls this only while no
        // pickup is active and health is below 800.
        pickups[0].launch(240 + 2, randomY);
    }

    /**
     * Used when a level is completed; it only delegates to closeCurtains.
     */
    private void startCurtainClose() {
        closeCurtains();
    }

    /**
     * Moves the top and bottom curtains off-screen and
     * starts the curtain animation.
     */
    private void closeCurtains() {
        // Both 165-pixel curtains are placed just outside the screen, above and below;
        // drawOpeningCurtains then slides them in until they cover it with a 5-pixel overlap.
        curtainTop.set(0, -165, 240, 165);
        curtainBottom.set(0, 320, 240, 165);
        curtainsMoving = true;
        showingText = false;
    }

    /**
     * Draws the curtains moving in and ends the animation
     * when the top curtain is in place.
     */
    private void drawOpeningCurtains(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Top and bottom curtains
        g.setColor(0);
        g.fillRect(curtainTop.x, curtainTop.y, curtainTop.width, curtainTop.height);

        g.setColor(0);
        g.fillRect(curtainBottom.x, curtainBottom.y, curtainBottom.width, curtainBottom.height);

        // Each frame holds the timer at 5 to lock input. The top curtain moves 5 pixels per frame
        // from -165, reaching 0 after 33 frames, when the animation ends and the timer drops to 0;
        // the bottom one stops at y 160.
        transitionTimer = 5;

        if (curtainTop.y < 0) curtainTop.y += (5);

        if (curtainBottom.y > (160)) {
            curtainBottom.y -= (5);
        }

        if (curtainTop.y >= 0) {
            curtainTop.y = 0;
            curtainsMoving = false;
            transitionTimer = 0;
        }

        // Clamp curtain positions
        if (curtainBottom.y + curtainBottom.height < 320)
            curtainBottom.y = 320 - curtainBottom.height;
    }

    /**
     * Draws the curtains moving out of the screen.
     */
    private void drawClosingCurtains(Graphics g) {

        g.setColor(0);
        g.fillRect(curtainTop.x, curtainTop.y, curtainTop.width, curtainTop.height);
        g.fillRect(curtainBottom.x, curtainBottom.y, curtainBottom.width, curtainBottom.height);

        // The reverse motion: from y 0 the top curtain needs 33 frames to leave and then gets
        // height 0, the value the key handlers wait for; the bottom one goes from 160 to 325 in
        // the same 33 frames and is then set to 320 with height 0.
        transitionTimer = 5;

        if ((curtainTop.y + curtainTop.height) > 0)
            curtainTop.y -= 5;

        if (curtainBottom.y < 320) {
            curtainBottom.y += 5;
        }

        if ((curtainTop.y + curtainTop.height) <= 0) {
            curtainTop.y = -1 * curtainTop.height;
            curtainTop.height = 0;
            transitionTimer = 0;
        }

        if (curtainBottom.y > 320) {
            curtainBottom.y = 320;
            curtainBottom.height = 0;
            transitionTimer = 0;
        }
    }

    /**
     * Draws the score summary panel.
     * Shows previous score, current score, bonus, and total score.
     */
    private void drawScoreSummary(Graphics g) {

        // Score Summary is centred at 7 pixels per character: (240 - 91) / 2 = 74.
        canvas.drawText(g, "Score Summary", (240 - "Score Summary".length() * 7) / 2, 15, (byte) 1);

        int ySpace = 22;
        int lines = 4; // Number of summary lines to display

        // No previous score line when there is no previous score
        if (GameMidlet.previousScore == 0) {
            lines = 3;
        }

        // The block is centred on row 160 using 22 pixels per line, while rows are 15 apart: four
        // lines start at 116 and the first row is drawn at 131; three lines start at 127, first
        // row 142.
        int y = 160 - (ySpace * lines >> 1);

        // --- Previous score ---
        if (GameMidlet.previousScore != 0) {
            y += 15;

            canvas.drawText(g, "Previous", 66, y, (byte) 0);
            canvas.drawText(g, ":", 140, y, (byte) 0);
            canvas.drawText(g, " " + GameMidlet.previousScore, 145, y, (byte) 0);
        }

        // --- Score ---
        y += 15;

        canvas.drawText(g, "Score", 66, y, (byte) 0);
        canvas.drawText(g, ":", 140, y, (byte) 0);
        canvas.drawText(g, " " + GameMidlet.levelScore, 145, y, (byte) 0);

        // --- Bonus ---
        y += 15;

        canvas.drawText(g, "Bonus", 66, y, (byte) 0);
        canvas.drawText(g, ":", 140, y, (byte) 0);
        canvas.drawText(g, " " + GameMidlet.bonusScore, 145, y, (byte) 0);

        // --- Total score ---
        y += 15;

        canvas.drawText(g, "Total", 66, y, (byte) 0);
        canvas.drawText(g, ":", 140, y, (byte) 0);
        // The total is recomputed from its parts rather than read from totalScore.
        canvas.drawText(g, " " + (GameMidlet.previousScore + GameMidlet.levelScore + GameMidlet.bonusScore), 145, y, (byte) 0);

        // Footer
        canvas.drawText(g, "Next", 2, 307, (byte) 0);
    }

    /**
     * Draws the Region End screen.
     */
    private void drawRegionEndScreen(Graphics g) {

        // Region-end phase 1 draws only the curtains, holds the timer at 5 and resets the text
        // state; the level is not drawn behind them.
        if (curtainsMoving) {
            drawOpeningCurtains(g);
            transitionTimer = 5;
            showingText = false;
            showingSummary = false;
            resetTextState();
        } else if ((!curtainsMoving && !showingText)) {

            curtainsMoving = false;
            showingText = false;

            // Phase 2 draws nothing new and waits until the timer is 1: the curtain's last frame
            // leaves it at 4 after paint's decrement, so four frames repeat the buffer's previous
            // picture before the text starts.
            if (transitionTimer == 1) {

                showingSummary = false;
                showingText = true;
                curtainsMoving = false;
            }
        }

        else {
            if (showingText) {

                Rect rect = new Rect();
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                // Constructing textbox
                textBox.x = 5;
                textBox.y = 10;
                // The text box covers the screen minus 5 pixels at the sides and 10 at top and
                // bottom: 230 by 300.
                textBox.width = 240 - (textBox.x << 1);
                textBox.height = 320 - (textBox.y << 1);

                rect.set(0, 20, 240, 1);
                g.setColor(0x4d4e4f);
                g.fillRect(0, 0, 240, 320);

                canvas.drawText(g, "REGION ENDS", textBox.x + (240 - "REGION ENDS".length() * 7) / 2 - 5, 8, (byte) 3);
                // The region text is laid out again every frame with an empty title; layoutText
                // keeps the current pageNumber, so paging from the key handlers survives the
                // rebuild.
                layoutText(regionText[GameMidlet.region], canvas.largeFont, 240, 320 - canvas.largeFont.getHeight() - 20, 5, "", false);
                canvas.drawTextBox(g, 0, 15, 4, 4, 0x7f92ba);
                canvas.drawText(g, "Next", 3, 307, (byte) 0);

                if (curtainTop.height != 0) {
                    drawClosingCurtains(g);
                }
            }

        }

    }

    /**
     * Calculates the total score by summing the previous score,
     * the score of the level and the bonus.
     */
    private static void computeTotalScore() {
        // E.g. previous 300, level 150 and bonus 20 give 470; callers copy totalScore to
        // previousScore first, so the earlier total is carried forward.
        GameMidlet.totalScore = GameMidlet.previousScore + GameMidlet.levelScore + GameMidlet.bonusScore;
    }

    /**
     * Moves the player toward the vertical middle of the screen.
     * Once the player is there, the next animation state is assigned;
     * after that animation the score summary is shown.
     */
    private void updatePlayerLane(Fighter player, Level world) {
        // horizontalDelta receives the vertical distance between the player's centre and row 160;
        // direction becomes 1 when the centre is at or above that row.
        int horizontalDelta = 0;
        int direction = 0;

        // Stop any current actions while aligning the player
        player.clearRequests();

        // Show the summary once the final animation has ended
        if (transitionTimer < 1 && player.frameTick == 10 &&
            (player.animState == 1 || player.animState == 12)) {
            // frameTick 10 is set at the snap below together with state 10; once the player's
            // state is 1 or 12 again and the timer has run out, the summary phase starts.
            showingText = false;
            curtainsMoving = false;
            showingSummary = true;
        }

        // A player in state 10 is left where it is; the centring only runs for other states.
        if (player.animState != 10) {

            // Distance of the player's centre from the screen middle
            if (world.firstLayer.y + player.offsetY +
                (LevelData.layers[1][player.animState]
                    .items[player.frameIndex].width >> 1) <= (320 / 2)) {
                direction = 1;

                horizontalDelta = (320 / 2) - (world.firstLayer.y +
                    player.offsetY + (
                    LevelData.layers[1][player.animState]
                        .items[player.frameIndex].width >> 1));
            } else {
                horizontalDelta = world.firstLayer.y +
                    player.offsetY +
                    (LevelData.layers[1][player.animState]
                         .items[player.frameIndex].width >> 1) -
                    (320 / 2);
            }

            // Snap player to the middle when close enough
            if (player.frameIndex == 0 &&
                Math.abs((320 / 2) - (world.firstLayer.y + player.offsetY +
                                      (LevelData.layers[1][player.animState]
                                           .items[player.frameIndex].width >> 1))) <= (215 / 14)) {

                // A centre within 15 pixels (215 / 14 in integer division) snaps exactly to row
                // 160, but only on frame 0; e.g. a centre at 150 snaps.
                player.offsetY = (320 / 2) - world.firstLayer.y -
                                 (LevelData.layers[1][player.animState]
                                      .items[player.frameIndex].width >> 1);

                direction = 0;
                horizontalDelta = 0;

                // During the curtains, or after the final animation, the player just runs in state
                // 1; otherwise state 10 starts with frameTick 10 and the timer set to its
                // frameCount plus 10, e.g. 18 frames for an 8-frame animation.
                if (curtainsMoving || player.frameTick == 10) {
                    player.animState = 1;
                } else {
                    player.animState = 10;
                    player.frameTick = 10;
                    transitionTimer = LevelData.layers[1][player.animState].frameCount + 10;
                }

                player.posX = 5;
                player.frameIndex = 0;
                player.recoil = 0;
                player.knockback = 0;
            }
        }
        // Move depending on the direction
        if (direction != 0) {

            // Distances under 10 are covered in one step, longer ones 1 pixel per frame while
            // curtains move and 2 afterwards; direction 1 uses knockDown, 0 uses knockUp, which
            // also receives 0 after a snap.
            if (horizontalDelta < 10) {
                player.knockDown(horizontalDelta);
            } else {
                if (curtainsMoving) {
                    player.knockDown(1);
                } else {
                    player.knockDown(2);
                }
            }
        } else {
            if (horizontalDelta < 10) {
                player.knockUp(horizontalDelta);
            } else {
                if (curtainsMoving) {
                    player.knockUp(1);
                } else {
                    player.knockUp(2);
                }
            }
        }

        // Update player movement and animation
        player.update(layers[2]);

        // Update background layers
        for (int i = 0; i < 3; i++) {
            // Layers keep scrolling on the end screens, at the speeds left from gameplay.
            layers[i].scroll();
        }

    }

    /**
     * Draws the level intro: the player runs in while the
     * black bars at the top and bottom shrink away.
     */
    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        players[0].visible = true;
        // The intro counts distance with frameDelay 80; the switch to running sets 65.
        frameDelay = 80;
        players[0].clearRequests();
        // The scroll is held still for the intro animation's first 14 frames.
        if (players[0].frameIndex < 14) {
            for (int i = 0; i < 3; i++) {
                layers[i].scrollSpeed = 0;
                layers[i].pendingScroll = 0;
            }
        }
        // Both foreground segments stay pinned to the screen bottom throughout the intro.
        layers[2].firstLayer.y = -(layers[2].firstLayer.height - 320);
        layers[2].secondLayer.y = -(layers[2].secondLayer.height - 320);
        players[0].knockback = 0;
        players[0].recoil = 0;
        players[0].update(layers[2]);
        // After frame 14 the foreground runs at 25 and the black bars shrink 6 pixels a frame, 36
        // to 0 in six frames; the bottom bar moves down while its height stays 36 until the top
        // bar is gone.
        if (players[0].frameIndex > 14) {
            layers[2].scrollSpeed = 25;
            updateParallax();
            curtainTop.height -= 6;
            curtainBottom.y += 6;
            if (curtainTop.height <= 0) {
                curtainTop.height = 0;
                curtainBottom.height = 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            layers[i].scroll();
        }
        layers[0].render(g);
        layers[1].render(g);
        layers[2].renderObjects(g);
        drawHud(g);
        // Intro animation finished: start running
        if (players[0].frameIndex == 0) {
            // When update leaves frameIndex at 0 the intro ends: state 1 makes paint switch to
            // drawGameplay on the next frame, with the foreground at speed 25.
            players[0].frameIndex = 0;
            players[0].posX = 5;
            layers[2].firstLayer.y = -(layers[2].firstLayer.height - 320);
            layers[2].secondLayer.y = -(layers[2].secondLayer.height - 320);
            players[0].animState = 1;
            frameDelay = 65;
            layers[2].scrollSpeed = 25;
            updateParallax();
        }
        players[0].draw(g, layers[2]);
        // velocity is kept equal to the gap below the feet so gameplay starts with a matching
        // value.
        players[0].velocity = layers[2].firstLayer.height - (players[0].offsetY
                + LevelData.layers[1][players[0].animState].items[players[0].frameIndex].width);
        // The bars are drawn last, over the HUD and the player.
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(curtainTop.x, curtainTop.y, curtainTop.width, curtainTop.height);
        g.fillRect(curtainBottom.x, curtainBottom.y, curtainBottom.width, curtainBottom.height);
    }

    /**
     * Updates and draws one frame of the running game.
     */
    private void drawGameplay(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int hitTaken = 0;
        // While paused or showing a hint only the drawing part runs, so the frozen scene stays
        // under the menu or banner.
        if (!paused && !popupActive) {
            if (players[0].animState == 0) {
                players[0].clearRequests();
                layers[2].scrollSpeed = 0;
                layers[2].pendingScroll = 0;
                if (players[0].frameIndex > 14) {
                    layers[2].scrollSpeed = 25;
                }
            }
            // && binds tighter than ||: layer 0 flagged, or layer 0 stopped outside the intro,
            // spreads the state to the higher layers.
            if (layers[0].decelerating || layers[0].scrollSpeed <= 0 && players[0].animState != 0) {
                propagateLayerState();
            }
            // Asuras hitting the player
            for (int i = 0; i < 5; i++) {
                // An asura in state 1 from frame 3 on hurts the player on every frame in region 0
                // but only on frame 3 in region 1, by damage minus defence, e.g. 30 - 10 = 20;
                // states 11 and 12 take no hits. hitTaken makes the red border flash.
                if (players[0].visible && asuras[i].alive && asuras[i].animState == 1
                        && asuras[i].frameIndex >= 3
                        && (GameMidlet.region == 1 && asuras[i].frameIndex == 3 || GameMidlet.region == 0)
                        && overlapsAsura(layers[2], players[0], asuras[i], true)
                        && players[0].animState != 11 && players[0].animState != 12) {
                    players[0].frameIndex = 0;
                    players[0].health -= asuras[i].damage - players[0].defence;
                    hitTaken = 1;
                }
            }
            // Player attacks against asuras
            switch (players[0].animState) {
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                    // States 4, 5, 7, 8, 9 and 10 strike: a touched asura enters state 2, and
                    // asuras in state 2 or 3 are skipped, so one is not struck again while in
                    // those states. The player gains the asura's damage as health; kills up to the
                    // target add killScore to the level score, later ones bonusAward to the bonus,
                    // e.g. the 31st kill in region 0 adds 15.
                    for (int i = 0; i < 5; i++) {
                        if (players[0].visible && asuras[i].alive
                                && overlapsAsura(layers[2], players[0], asuras[i], false)
                                && asuras[i].animState != 2 && asuras[i].animState != 3
                                && asuras[i].health > 0) {
                            asuras[i].animState = 2;
                            asuras[i].frameIndex = 0;
                            players[0].health += asuras[i].damage;
                            asuras[i].health--;
                            if (asuras[i].health <= 0) {
                                players[0].hitCount++;
                                if (players[0].hitCount <= GameMidlet.killTarget) {
                                    GameMidlet.levelScore += killScore;
                                } else {
                                    GameMidlet.bonusScore += bonusAward;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            try {
                // Exceptions from the collision pass, such as an index outside a frame table, are
                // dropped for the frame.
                checkCollisions();
            } catch (Exception e) {}
            players[0].update(layers[2]);
            // When the landed flag is set, slowDown gets a fifth of the speed, 5 at speed 25, and
            // the speed is raised back to 8 if it ends below; the back layers follow.
            if (players[0].landed) {
                layers[2].slowDown(layers[2].scrollSpeed / 5);
                if (layers[2].scrollSpeed < 8) {
                    layers[2].scrollSpeed = 8;
                }
                updateParallax();
            }
            updateSegment(layers[2]);
            // States 1, 2, 11 and 12 turn vertical movement into scroll every frame; landing
            // states do it inside checkCollisions.
            switch (players[0].animState) {
                case 1:
                case 2:
                case 11:
                case 12:
                    updatePlayerMovement(layers[2]);
                    break;
                default:
                    break;
            }
            // The camera correction comes after all movement of this frame, and every layer
            // scrolls after it.
            updateCameraScroll();
            for (int i = 0; i < 3; i++) {
                layers[i].scroll();
            }
            pickups[0].update(layers[2], players[0]);
            // Asuras move against the rectangle of the segment the player stands on.
            if (players[0].segment == 0) {
                int count = 0;
                for (int i = 0; i < 5; i++) {
                    if (asuras[i].alive) {
                        asuras[i].update(layers[2].firstLayer, GameMidlet.playerBounds, layers[2].scrollSpeed);
                        count++;
                    }
                }
                // Subtracting activeAsuras - count leaves exactly count: 4 recorded with 3 alive
                // gives 4 - 1 = 3.
                activeAsuras -= activeAsuras - count;
            } else {
                int count = 0;
                for (int i = 0; i < 5; i++) {
                    if (asuras[i].alive) {
                        asuras[i].update(layers[2].secondLayer, GameMidlet.playerBounds, layers[2].scrollSpeed);
                        count++;
                    }
                }
                activeAsuras -= activeAsuras - count;
            }
            if (GameMidlet.hintsEnabled) {
                checkPopupTrigger();
            }
            // State 12 means defeat: the player is reset to state 1 with 1 health, the curtains
            // start, scores are totalled, progress stored and input locked for 8 frames; otherwise
            // the goal check runs.
            if (players[0].animState != 12) {
                checkLevelEnd();
            } else {
                playerDefeated = true;
                players[0].health = 1;
                players[0].animState = 1;
                players[0].frameIndex = 0;
                closeCurtains();
                GameMidlet.previousScore = GameMidlet.totalScore;
                computeTotalScore();
                GameMidlet.reachedLevels[GameMidlet.region][0] = GameMidlet.regionLevel;
                transitionTimer = 8;
            }
            players[0].previousY = players[0].offsetY;
            players[0].previousY = players[0].offsetY;
            // Advance the distance every few frames
            if (distanceTravelled < targetDistance) {
                // Counts frames toward the next distance step; the distance stops growing at the
                // goal.
                frameCounter++;
                if (frameCounter * frameDelay >= 999) {
                    frameCounter = 0;
                    distanceTravelled++;
                }
            }
            // Spawning starts after the intro: asuras only while the player is visible, and a
            // pickup only when none is active and health is below 800.
            if (players[0].animState != 0) {
                if (players[0].visible) {
                    spawnAsuras();
                }
                if (!pickups[0].active && players[0].health < 800) {
                    trySpawnPickup(players[0]);
                }
            }
        }
        // Drawn back to front: layers, player, asuras against the first segment, pickup, HUD and
        // progress bar, then the flash border, hint banner and pause menu on top.
        layers[0].render(g);
        layers[1].render(g);
        layers[2].renderObjects(g);
        players[0].draw(g, layers[2]);
        for (int i = 0; i < 5; i++) {
            if (asuras[i].alive) {
                asuras[i].draw(g, layers[2].firstLayer);
            }
        }
        pickups[0].draw(g);
        drawHud(g);
        drawProgressBar(g);
        if (players[0].landed || hitTaken != 0) {
            drawFrameBorder(g);
        }
        if (GameMidlet.hintsEnabled && popupActive) {
            drawHintBanner(g);
        }
        // landed is cleared after drawing, so a landing flashes the border for a single frame;
        // while paused it stays set.
        if (!paused) {
            players[0].landed = false;
        }
        if (paused) {
            drawPauseMenu(g);
        }
    }

    /**
     * Draws a multi-layer border frame around the screen.
     */
    private void drawFrameBorder(Graphics g) {
        // A white rectangle at the screen edge and three red ones, each 1 pixel further in.
        Rect t = new Rect(0, 0, 240, 320);

        // Outer white border
        g.setColor(255, 255, 255);
        g.drawRect(t.x, t.y, t.width, t.height);

        // Inner red border layers (1px step each)
        for (int i = 1; i < 4; i++) {
            t.set(t.x + 1, t.y + 1, t.width - 2, t.height - 2);
            g.setColor(255, 0, 0);
            g.drawRect(t.x, t.y, t.width, t.height);
        }
    }

    /**
     * Draws the Pause menu on top of the gameplay.
     */
    private void drawPauseMenu(Graphics g) {

        String[] items = { "Resume", "Sound", "Main Menu" };
        Rect screenClip = new Rect();

        // --- Draw background panel ---
        screenClip.set(0, 130, 240, 60);

        g.setColor(0);
        g.fillRect(screenClip.x, screenClip.y + 5, screenClip.width, screenClip.height);

        // Draw menu options
        canvas.drawText(g, items[0], 90, 144, (byte) 0);

        String sndText = (SoundPlayer.soundEnabled ? " ON" : " OFF");
        canvas.drawText(g, items[1] + sndText, 90, 160, (byte) 0);

        canvas.drawText(g, items[2], 90, 176, (byte) 0);

        // --- Highlight the currently selected option ---
        if (menuIndex == 0) {
            // The selected item is drawn again in style 1 over its style-0 text; both sound
            // branches draw the same.
            canvas.drawText(g, items[0], 90, 144, (byte) 1);

        } else if (menuIndex == 1) {
            if (SoundPlayer.soundEnabled) {
                canvas.drawText(g, items[1] + sndText, 90, 160, (byte) 1);
            } else {
                canvas.drawText(g, items[1] + sndText, 90, 160, (byte) 1);
            }

        } else if (menuIndex == 2) {
            canvas.drawText(g, items[2], 90, 176, (byte) 1);

        }

        // --- Confirm exit dialog if menuIndex == 4 ---
        if (menuIndex == 4) {
            // Index 4 covers the items with the exit question and shows NO and YES in the footer;
            // onKeyReleased maps -6 and -8 to going back to item 2 and -7 or fire to leaving.
            g.setColor(0);
            g.fillRect(screenClip.x, screenClip.y, screenClip.width, screenClip.height);

            canvas.drawText(g, "Do you want to exit?", (240 - "Do you want to exit?".length() * 7) / 2, screenClip.y + (screenClip.height - 7) / 2, (byte) 0);

        }
        if (menuIndex == 4) {
            g.setColor(0);
            g.fillRect(0, 307, 240, 13);
            canvas.drawText(g, "NO", 2, 307, (byte) 2);
            canvas.drawText(g, "YES", 216, 307, (byte) 2);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 307, 240, 13);
        canvas.drawText(g, "SELECT", 2, 307, (byte) 2);
    }

    /**
     * Decides which hint to show during gameplay
     * based on the current level conditions and player progress.
     */
    private void checkPopupTrigger() {
        // --- First hint: the kill target of the level ---
        if (!popupShown) {
            // The first call in a level always shows the kill-target hint and locks input for 10
            // frames; later calls show at most one hint each, in the priority order below.
            popupType = 0;
            popupActive = true;
            popupShown = true;
            transitionTimer = 10;
            return;
        }

        // --- First level: hint when the player is near the bottom ---
        if (GameMidlet.regionLevel == 0 && !tutorialShown) {
            // On level 0, feet within 30 pixels of the layer bottom trigger the second tutorial
            // hint.
            int remainingDistance = layers[2].firstLayer.height -
                (players[0].offsetY +
                 LevelData.layers[1][players[0].animState]
                     .items[players[0].frameIndex].width);

            if (remainingDistance <= 30) {
                popupType = 1;
                popupActive = true;
                tutorialShown = true;
                transitionTimer = 10;
                return;
            }
        }

        // --- First level: hint when an asura is active ---
        if (GameMidlet.regionLevel == 0 && !warningShown) {
            for (int i = 0; i < 5; i++) {
                if (asuras[i].alive) {
                    popupType = 2;
                    popupActive = true;
                    warningShown = true;
                    transitionTimer = 10;
                    return;
                }
            }
            // Until the asura hint has been shown on level 0, the goal and pickup hints are not
            // checked.
            return;
        }

        // --- Goal reached hint ---
        if (!goalTipShown && players[0].hitCount == GameMidlet.killTarget) {
            // Equality is required, so the goal hint shows only when a check runs while hitCount
            // equals killTarget.
            popupType = 4;
            popupActive = true;
            goalTipShown = true;
            transitionTimer = 10;
            return;
        }

        // --- Pickup available hint ---
        if (!pickupTipShown) {
            // The pickup hint appears once the single pickup is active.
            for (int i = 0; i < 1; i++) {
                if (pickups[i].active) {
                    popupType = 3;
                    popupActive = true;
                    pickupTipShown = true;
                    transitionTimer = 10;
                    return;
                }
            }
        }
    }

    /**
     * Draws a dark panel with the current hint text
     * and a prompt to skip it.
     */
    private void drawHintBanner(Graphics g) {

        Rect r = new Rect();

        // --- Draw background panel ---
        Rect screenClip = new Rect();
        screenClip.set(0, 135, 240, 50);

        g.setColor(0, 0, 0);
        g.fillRect(screenClip.x, screenClip.y, screenClip.width, screenClip.height);

        r.x = 0;
        r.y = 135;
        r.width = 240;
        r.height = 50;

        if (popupType == 0) {
            // Text is centred at 6 pixels per character and vertically at 135 + 43 / 2 = 156; hint
            // 0 is prefixed with the kill target, e.g. 30 plus a space and a 20-character line
            // gives 23 characters and x 51.
            canvas.drawText(g, GameMidlet.killTarget + " " + hintText[popupType], (240 - (GameMidlet.killTarget + " " + hintText[popupType]).length() * 6) / 2, screenClip.y + (screenClip.height - 7) / 2, (byte) 0);
        } else {
            canvas.drawText(g, hintText[popupType], (240 - hintText[popupType].length() * 6) / 2, screenClip.y + (screenClip.height - 7) / 2, (byte) 0);
        }
        g.setColor(0);
        g.fillRect(0, 307, 240, 13);
        canvas.drawText(g, "SKIP", 2, 307, (byte) 2);
    }

    /**
     * Splits long text into lines that fit inside a drawable area.
     * Does word wrapping; '|' forces a line break and the
     * last character is replaced by the end marker '#'.
     */
    private void layoutText(String textHolder, Font fontHolder, int iWidth, int iHeight, int iOffSet, String iTitle, boolean scrolls) {
        // Fills the canvas text fields used to draw a paged text box: the characters, font, title,
        // box size and a list of line ranges.
        canvas.textChars = new char[textHolder.toCharArray().length + 2];

        canvas.textChars = textHolder.toCharArray();
        // The final character is replaced by '#', which the wrapping below treats like a space
        // when choosing where a line may break.
        canvas.textChars[canvas.textChars.length - 1] = '#';

        canvas.menuFont = fontHolder;

        // Each line is one pixel taller than the font.
        canvas.lineHeight = (short) (canvas.menuFont.getHeight() + 1);
        short lTitleWidth = 0, lTitleHeight = (short) fontHolder.getHeight();

        canvas.titleText = iTitle;
        canvas.titleHeight = 0;
        if (canvas.titleText != "") {
            canvas.titleHeight = (short) (lTitleHeight + 2);
            lTitleWidth = (short) (canvas.menuFont.stringWidth(canvas.titleText) + (canvas.textPadding << 1));
        } else {
            canvas.titleHeight = 0;
        }

        canvas.textWidth = iWidth;
        canvas.textHeight = iHeight;

        canvas.scrollByPage = scrolls;
        canvas.textPadding = iOffSet;

        // Validate text attributes
        if (canvas.textWidth < ((canvas.menuFont.charWidth('W') << 2) + (canvas.textPadding << 1))) {
            canvas.textWidth = (canvas.menuFont.charWidth('W') << 2) + (canvas.textPadding << 1);
        }
        if (canvas.textHeight < (canvas.lineHeight + (canvas.textPadding << 1) + canvas.titleHeight)) {
            canvas.textHeight = (canvas.lineHeight + (canvas.textPadding << 1) + canvas.titleHeight);
        }

        if (canvas.textWidth <= lTitleWidth) {
            canvas.textWidth = lTitleWidth;
        }
        // --- Text pagination ---

        int lineDisplayRow = 1, lineCount = 1, lineWidth = 0, lineStart = 0, lineLength;
        // lineCount and lineDisplayRow start equal and are only raised together when a page fills,
        // so every line found is recorded; lineRanges holds one "start,length" string per line.
        int pageLines = 0;
        int charWidth = 0;
        int stringPos, endPos = canvas.textChars.length;
        canvas.textInnerWidth = canvas.textWidth - (canvas.textPadding << 1);
        canvas.textInnerHeight = canvas.textHeight - (canvas.textPadding << 1) - canvas.titleHeight;
        // Lines per page is the inner height over the line height, e.g. 280 - 10 = 270 over 14
        // gives 19.
        canvas.linesPerPage = canvas.textInnerHeight / canvas.lineHeight;

        canvas.lineRanges = new Vector<>(1);

        // Processing text character by character to format for display
        for (stringPos = 0; stringPos < endPos; stringPos++) {

            // '|' adds no width and forces a break; the index then skips past it.
            if (canvas.textChars[stringPos] != '|')
                lineWidth += canvas.menuFont.charWidth(canvas.textChars[stringPos]);

            if (canvas.textChars[stringPos] == '|') {
                // Forced line break
                if (lineCount == lineDisplayRow) {
                    canvas.lineRanges.addElement(new String(lineStart + "," + (stringPos - lineStart)));
                    pageLines++;
                } else
                    lineCount++;

                lineStart = stringPos + 1;
                stringPos++;
                lineWidth = 0;
            }

            else if (lineWidth > canvas.textInnerWidth) {

                // Line finished => start a new one
                if (canvas.textChars[stringPos] != ' ' && canvas.textChars[stringPos] != '#') {
                    // A line overflowing on a letter steps back to the space before the word, so
                    // the word moves to the next line. E.g. inner width 20 and 6-pixel characters,
                    // "ab cd": at 'c' the width is 24, the scan steps back to the space at index
                    // 2, the line is "ab" (0,2) and the next starts at the space.
                    short wordWidth = (short) (0 + canvas.menuFont.charWidth(canvas.textChars[stringPos]));
                    int lastCharCount = stringPos;

                    // Step back to the start of the current word
                    for (; canvas.textChars[stringPos] != ' ' && wordWidth < canvas.textInnerWidth;
                            wordWidth += canvas.menuFont.charWidth(canvas.textChars[stringPos])) {
                        charWidth = canvas.menuFont.charWidth(canvas.textChars[stringPos - 1]);
                        charWidth = canvas.menuFont.charWidth(canvas.textChars[stringPos]);
                        if (stringPos > 0) {
                            stringPos--;
                        }
                    }
                    // Word too long for one line: break it inside
                    if (wordWidth >= canvas.textInnerWidth) {
                        // A word as wide as the line can't move: the break returns to the overflow
                        // point and, when the character two places before it is not a space, moves
                        // two characters earlier.
                        stringPos = lastCharCount;
                        if (lastCharCount > 1 && canvas.textChars[stringPos - 2] != ' ') {
                            charWidth = canvas.menuFont.charWidth(canvas.textChars[stringPos - 2]);
                            charWidth = canvas.menuFont.charWidth(canvas.textChars[stringPos - 1]);
                            charWidth = canvas.menuFont.charWidth(canvas.textChars[stringPos]);
                            if (stringPos > 1) {
                                stringPos -= 2;
                            }
                        }
                    }
                }

                // lineStart moves to the break and the index steps back one, so the loop's
                // increment re-reads the character at the break as the first of the new line.
                lineLength = stringPos - lineStart;

                if (lineCount == lineDisplayRow) {
                    canvas.lineRanges.addElement(new String(lineStart + "," + lineLength));
                    pageLines++;
                } else
                    lineCount++;

                lineStart = stringPos;
                lineWidth = 0;
                if (stringPos > 0) {
                    stringPos--;
                }
                charWidth = canvas.menuFont.charWidth(canvas.textChars[stringPos]);
            }

            // pageLines counts lines on the current page; the page counters above are raised each
            // time it reaches linesPerPage.
            if (pageLines == canvas.linesPerPage) {
                // New Page
                lineDisplayRow++;
                lineCount++;
                pageLines = 0;
            }
        }
        // The remaining text is the last line; its length leaves out the final '#' marker.
        if (lineCount == lineDisplayRow)
            canvas.lineRanges.addElement(new String(lineStart + "," + (endPos - lineStart - 1)));

        // The first visible line follows the current pageNumber, so a rebuild keeps the page;
        // resetTextState sets it back to 1.
        canvas.firstLine = 0;
        if (canvas.scrollByPage) {
            canvas.firstLine = (canvas.pageNumber - 1) * canvas.linesPerPage;
        } else {
            canvas.firstLine = canvas.pageNumber - 1;
        }

        if (canvas.firstLine + canvas.linesPerPage > (canvas.lineRanges.size() - 1)) {
            canvas.atLastPage = true;
            return;
        }
        canvas.atLastPage = false;
    }

    /**
     * Loads the lines of a text file, up to the end marker '#'.
     */
    private void loadTextFile(String filename, String[] holder) {

        int lineCnt = 0, lineNumber = 0, c;
        lineNumber++;
        // Resources are looked up from the class-path root, hence the leading '/'.
        InputStream tmpStream = getClass().getResourceAsStream("/" + filename);
        lineNumber++;
        try {
            lineNumber++;
            c = tmpStream.read();

            // Reads byte by byte: each line runs up to '\n', which is dropped while a '\r' before
            // it stays in the string, hence the trim before numbers are parsed; a line starting
            // with '#' ends the file. Each byte is cast to one char.
            while ((char) c != '#') {
                holder[lineCnt] = "";

                while ((char) c != '\n') {
                    holder[lineCnt] += (char) c;
                    c = tmpStream.read();
                }

                c = tmpStream.read();
                lineCnt++;
                lineNumber++;
            }
            tmpStream.close();

        } catch (Exception e) {
            // A failure shows the canvas's alert once with the file name and counter, then clears
            // exceptionAlert so later failures show nothing.
            if (canvas.exceptionAlert != null) {
                canvas.exceptionAlert.setString("exception = " + e + filename + "line no" + lineNumber);
                Display.getDisplay(canvas.midlet).setCurrent(canvas.exceptionAlert, canvas);
                canvas.exceptionAlert = null;
            }
        }
        System.gc();
    }

    /**
     * Sets all variables used for textbox to its initial value.
     */
    private void resetTextState() {
        // Clears the canvas text fields shared with layoutText; pageNumber goes back to 1 so the
        // next text opens on its first page.
        canvas.textWidth = 0;
        canvas.textHeight = 0;
        canvas.textInnerWidth = 0;
        canvas.textInnerHeight = 0;
        canvas.textPadding = 0;
        canvas.pageNumber = 1;
        canvas.firstLine = 0;
        canvas.scrollByPage = false;
        canvas.atLastPage = false;
    }
}
