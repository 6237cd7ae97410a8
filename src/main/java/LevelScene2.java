/*
 * Runs one playable level: init loads palette tables, images, a pre-rendered background and the
 * level's event list, then builds the camera, player and HUD state. update drives the menu state
 * and, while the game is idle with no menu open, spawns events the camera has reached, updates the
 * player and every object in GameCanvas.eventQueues by its kind, and adds to the score. draw
 * paints the background and the queues in a fixed layer order, then the HUD. Events come from
 * level data as FrameData records sorted by height; wall and boss events are parked in
 * deferredEvents until createLevelObjects builds them. Most images and the queues are static and
 * shared, so destroy clears them when the level ends.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene2 extends BaseScreen implements Renderable {
    /**
     * init transposes this 5x3 table into tileGrid (3 rows of 5). For example tileGrid[0] is {5,
     * 0, 1, 10, 1} and tileGrid[1] is {1, 5, 0, 5, 10}. createLevelObjects reads only the values
     * up to 5 from every row but the last and uses them as palette tile indices.
     */
    public static final int[][] TRANSITION_TABLE = {
            { 5, 1, 0 }, { 0, 5, 1 }, { 1, 0, 5 }, { 10, 5, 0 }, { 1, 10, 1 } };
    public GameCanvas canvas;
    public LevelScene player;
    public Position camera;
    /**
     * Points at the running scene from init until destroy clears it, so other classes can reach it
     * statically.
     */
    public static LevelScene2 current;
    /**
     * Holds 36 colour tables filled in init. Palette images for enemies, tiles and blocks index
     * into it, so it must be loaded before createLevelObjects runs.
     */
    public static int[][] pathTable;
    public int levelIndex;
    public int startMode;
    public MenuScreen gameState;
    /**
     * FrameData events pushed in ascending height order by loadLevel, so peek and pop always
     * return the remaining event with the greatest height.
     */
    public Stack pendingEvents;
    /**
     * Created lazily by spawnEvents for kinds 9 and 11 to 14, then drained from the bottom by
     * createLevelObjects, so its items are built in the order they were pushed.
     */
    public Stack deferredEvents;
    /**
     * Kind 2 events collected by spawnEvents and handed to Stage objects through setTrack.
     */
    public Stack missileTracks;
    public Stack spawnStack;
    /**
     * init fills this with the same sprite twice. currentPhase only returns a phase while the size
     * stays exactly 2.
     */
    public Stack pathStack;
    /**
     * loadLevelImages sets this to -268435456. It is later overwritten with a boss event's height
     * minus that boss kind's margin from GameTables.tableBossMargins.
     */
    public int lastY;
    /**
     * Time at which the player was first seen in state 2. update sets gameOpen once 2000 ms have
     * passed since then.
     */
    public long stallStartTime;
    public boolean started;
    /**
     * Look-ahead in pixels, half the screen height. An event spawns once its height plus this
     * value reaches the camera Y.
     */
    public int spawnDistance;
    /**
     * Copied from the wall's elapsed value on each update. drawTimer treats it as a deadline in
     * milliseconds and subtracts the current time.
     */
    public long timerEnd;
    /**
     * Width in pixels of the orange timer bar still left, recomputed by drawTimer and clamped at
     * 0.
     */
    public long barOffset;
    public Sprite digitFont;
    /**
     * Only element 0 is written, with the current phase, by the action key.
     */
    public int[] levelEndArgs = new int[2];
    public boolean levelFinished;
    /**
     * While true, update counts 60 blink ticks and then clears it. drawTimer blinks texts[68] in
     * place of the lane count meanwhile.
     */
    public boolean timeUp;
    public boolean blinkOn;
    public int blinkTicks;
    /**
     * Mirrors the wall's stage value. Reaching 9 stops the wall and sets wallOpen.
     */
    public int lanesOpen;
    public boolean wallOpen;
    public int digitX;
    public int digitY;
    /**
     * Set when a pause ends, so the next wall update moves its deadline later by pauseTime.
     */
    public boolean pausePending;
    /**
     * Holds the pause start time while a menu is open. When the pause ends it is turned into the
     * pause length.
     */
    public long pauseTime;
    public int score;
    public boolean tracksSet = false;
    /**
     * Starts at 200 and mirrors the boss Stage's spawnInterval. drawTimer scales the red bar as
     * bossHealth / 200 of the image width.
     */
    public int bossHealth;
    public static Image timerImage;
    public int timerTextX;
    public int barHeightOffset;
    public long lastUpdateTime;
    public boolean blinkPhase;
    public int[][] tileGrid;
    /**
     * Sized from GameTables.tableSpawnPointCounts for the level and filled in arrival order by
     * events of kind 16, 17 and 37, counted by spawnCount.
     */
    public int[] spawnX, spawnY;
    /**
     * Wall x plus half the gap between its first two sprites. Stage kinds 11 to 13 start at this
     * x.
     */
    public int wallCenterX;
    public boolean bossBeaten;
    public int spawnCount;
    /**
     * Snapshot of Robinsons.unlockedLevel taken in init. Later unlocks during this level do not
     * change it.
     */
    public int maxLevel;
    /**
     * Indexed by event kind. init fills slots 4, 5, 6, 51 and 52, and spawnEvents uses
     * tileImages[kind] for those kinds.
     */
    public static Image[] tileImages = new Image[54];
    public static Image hudBackground;
    public static Image weaponImage, impactImage;
    public static Image flagImage;
    public static Image endImageA, endImageB;
    public static Image blockImage;
    public static Image bossImage;
    public static Image softKeyImage;
    /**
     * Screen-sized image that loadLevelImages pre-renders the tile background into. draw blits it
     * first on each frame.
     */
    public static Image frameBuffer;
    public Sprite softKeySprite;
    public int lastPhase;
    public static Image enemyImage;
    public Sprite progressBar;
    /**
     * Slots 0 to 5 hold palette variants created on demand in createLevelObjects. The last slot
     * holds the unmodified image 35, and backTiles does the same with image 48.
     */
    public static Image[] frontTiles = new Image[7];
    public static Image[] backTiles = new Image[7];
    public static Image[] enemyImages;
    public long lastBarUpdate;
    /**
     * Tutorial progress. draw advances finishStep each time finishedFlags[finishStep] is true, and
     * leaves the tutorial after step 3.
     */
    public static int finishStep = 0;
    public static boolean[] finishedFlags = new boolean[4];
    /**
     * Screen shake plays the three offsets in shakeX/shakeY, one per draw call, then turns itself
     * off and resets shakeIndex.
     */
    public static boolean shakeActive = false;
    public static int[] shakeX = new int[3];
    public static int[] shakeY = new int[3];
    public static int shakeIndex = 0;
    /**
     * When set, update sends any seeker in state 7 a full screen height down over a move time of
     * 100.
     */
    public static boolean fastMode = false;
    /**
     * When set, a wall's pendingDrop is left alone and no energy is taken.
     */
    public static boolean invincible = false;
    /**
     * When set, the next update with the player paused moves the player to y -1, so the next draw
     * sees y below 0 and leaves the level.
     */
    public boolean resetPending = false;

    /**
     * Releases everything this level loaded into statics. Music stops first, and the tutorial flag
     * saved by init is put back. The queue Vectors are only emptied here, not replaced, because
     * init gives each slot a new Vector anyway.
     */
    public final void destroy() {
        Robinsons.tutorialMode = Robinsons.savedTutorialMode;
        ((GameScreen) this.canvas).stopMusic();
        hudBackground = null;
        for (int i = 0; i < tileImages.length; i++)
            tileImages[i] = null;
        enemyImage = null;
        weaponImage = null;
        impactImage = null;
        flagImage = null;
        endImageA = null;
        endImageB = null;
        blockImage = null;
        enemyImages = null;
        bossImage = null;
        softKeyImage = null;
        Tiles.release();
        Stage.backImage = null;
        Stage.frontImage = null;
        if (frontTiles != null) {
            for (int i = 0; i < frontTiles.length; i++) {
                frontTiles[i] = null;
            }
        }
        if (backTiles != null) {
            for (int i = 0; i < backTiles.length; i++) {
                backTiles[i] = null;
            }
        }
        if (enemyImages != null) {
            for (int i = 0; i < enemyImages.length; i++) {
                enemyImages[i] = null;
            }
        }
        for (int i = 0; i < HazardEffect.images.length; i++) {
            HazardEffect.images[i] = null;
        }
        HazardEffect.sharedImage = null;
        player = null;
        // Empties every shared queue so that no level object stays reachable after the scene is
        // gone.
        for (int i = 0; i < GameCanvas.eventQueues.length; i++) {
            GameCanvas.eventQueues[i].removeAllElements();
        }
        current = null;
        System.gc();
    }

    /**
     * Records the start only if no menu is open yet, so a repeated pause does not move the start
     * of the current pause.
     */
    public final void recordPauseTime() {
        if (!this.gameState.menuOpen) {
            this.pauseTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears all four direction flags so that the player stops moving while the menu is up.
     */
    public final void openMenu() {
        this.gameState.menuOpen = true;
        if (this.player != null) {
            LevelScene p = this.player;
            LevelScene p1 = this.player;
            LevelScene p2 = this.player;
            this.player.downPressed = false;
            p2.upPressed = false;
            p1.rightPressed = false;
            p.leftPressed = false;
        }
    }

    /**
     * recordPauseTime must come first because it checks menuOpen, which openMenu then sets.
     */
    public final void pause() {
        this.recordPauseTime();
        this.openMenu();
    }

    public LevelScene2(GameCanvas canvas, int levelIndex, int startMode) {
        this.canvas = canvas;
        this.levelIndex = levelIndex;
        this.startMode = startMode;
    }

    /**
     * Draws the energy bar under the HUD image, then the score. barWidth is energy / 650 of the
     * image width, worked out in 1/16 steps. For example a width of 100 and energy of 325 give
     * (32500 << 4) / 650 = 800, and 800 >> 4 = 50 px. The bar is painted grey in full, then green
     * again under a clip barWidth + 3 wide, so only the filled part turns green. The hudBackground
     * image is drawn over both.
     */
    public final void drawScore(Graphics graphics) {
        int width = hudBackground.getWidth();
        int barWidth = (player.energy * width << 4) / 650 >> 4;
        graphics.setColor(125, 125, 125);
        graphics.fillRect(1, 1, hudBackground.getWidth() / 2, hudBackground.getHeight() - 1);
        graphics.fillRect(1, 1, hudBackground.getWidth() - 2, hudBackground.getHeight() / 4);
        graphics.setClip(0, 3, barWidth + 3, hudBackground.getHeight());
        graphics.setColor(0, 255, 0);
        graphics.fillRect(1, 1, hudBackground.getWidth() / 2, hudBackground.getHeight() - 1);
        graphics.fillRect(1, 1, hudBackground.getWidth() - 2, hudBackground.getHeight() / 4);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.drawImage(hudBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        String text;
        // Digits are drawn from the last to the first, each at digitX plus its index times one
        // glyph width, so the score reads left to right starting at digitX.
        for (int idx = (text = Integer.toString(score)).length() - 1; idx >= 0; idx--) {
            char ch;
            int digit = Character.digit(ch = text.charAt(idx), 10);
            digitFont.draw(graphics, digitX + digitFont.width * idx, digitY, digit, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the timer panel at the top right: an orange countdown bar, a red boss bar, the frame
     * image, then a text line.
     */
    public final void drawTimer(Graphics graphics) {
        // Gives the countdown bar 3/5 of the image width. With a 100 px image the bar is 60 px,
        // and barOffset gains 60 / 10 = 6 px per remaining second, so 7 seconds left give 42 px.
        int barWidth = this.timerImage.getWidth() / 5 * 3;
        // barOffset is recomputed only while play is running, so the bar stays frozen while a menu
        // is open.
        if (this.gameState.idle && !this.gameState.menuOpen) {
            this.barOffset = barWidth / 10 * ((timerEnd - System.currentTimeMillis()) / 1000L);
        }
        if (this.barOffset < 0L || this.timeUp) {
            this.barOffset = 0L;
        }
        graphics.setColor(107, 7, 18);
        graphics.fillRect(GameScreen.screenWidth - this.timerImage.getWidth(), this.timerImage.getHeight() / 3, 34,
                this.timerImage.getHeight() - this.timerImage.getHeight() / 3);
        graphics.setColor(125, 125, 125);
        graphics.fillRect(GameScreen.screenWidth - this.timerImage.getWidth(), 0, 34, this.timerImage.getHeight() / 3);
        graphics.fillRect(GameScreen.screenWidth - this.timerImage.getWidth() + 34, 0, 34, this.timerImage.getHeight());
        // Once the wall is open no orange bar is drawn. Otherwise the clip starts barWidth -
        // barOffset pixels in, so the bar shrinks from its left side as time runs out.
        if (!this.wallOpen) {
            if (this.barOffset == 0L) {
                graphics.setClip(GameScreen.screenWidth - this.timerImage.getWidth(), 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else {
                graphics.setClip(
                        GameScreen.screenWidth - this.timerImage.getWidth() + (barWidth - (int) this.barOffset), 0,
                        GameScreen.screenWidth, GameScreen.screenHeight);
            }
            graphics.setColor(255, 127, 0);
            graphics.fillRect(GameScreen.screenWidth - this.timerImage.getWidth(), this.timerImage.getHeight() / 3,
                    barWidth, this.timerImage.getHeight() - this.timerImage.getHeight() / 3);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        int clipX;
        // The red boss bar width is ((width << 8) / 200 * bossHealth) >> 8, with at least 5 px.
        // With a 100 px image, bossHealth 200 gives 100 px and bossHealth 100 gives 50 px. The
        // clip starts at the right screen edge, so the bar shrinks toward the right.
        int clipW = (clipX = (this.timerImage.getWidth() << 8) / 200
                * this.bossHealth >> 8) < 5 ? 5 : clipX;
        if (this.bossHealth > 0) {
            graphics.setColor(255, 0, 0);
            graphics.setClip(GameScreen.screenWidth - clipW, 0, GameScreen.screenWidth,
                    GameScreen.screenHeight);
            graphics.fillRect(GameScreen.screenWidth - this.timerImage.getWidth(), 0,
                    barWidth, this.timerImage.getHeight() / 3);
            graphics.fillRect(GameScreen.screenWidth - this.timerImage.getWidth() + barWidth, 0,
                    barWidth, this.timerImage.getHeight());
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        graphics.drawImage(this.timerImage, GameScreen.screenWidth - this.timerImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        // While time is up and the wall is closed, texts[68] appears only on blink-on ticks,
        // starting 1/8 of the way in. Otherwise the lane count "X n" is drawn 1/4 of the way in.
        if (this.timeUp && !this.wallOpen) {
            if (this.blinkOn) {
                this.timerTextX = GameScreen.screenWidth - this.timerImage.getWidth()
                        + this.timerImage.getWidth() / 8;

                BitmapFont.drawStringTo(0, graphics, GameScreen.texts[68], this.timerTextX, this.barHeightOffset,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            this.timerTextX = GameScreen.screenWidth - this.timerImage.getWidth()
                    + this.timerImage.getWidth() / 4;
            BitmapFont.drawStringTo(0, graphics, "X " + Integer.toString(this.lanesOpen), this.timerTextX,
                    this.barHeightOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints one frame and also handles two screen changes: the end of the tutorial, and leaving
     * the level once the player's y drops below 0.
     */
    public final void draw(Graphics graphics) {
        if (Robinsons.tutorialMode) {
            // After the fourth flagged step, and only once the menu is idle, the tutorial is
            // turned off, saved, and the game moves to MenuScreen2 in state 6.
            if (finishStep > 3) {
                if (this.gameState.idle) {
                    Robinsons.setTutorialMode(false);
                    Robinsons.saveSettings();
                    finishStep = 0;
                    this.gameState.menuState = 6;
                    this.canvas.setScreen(
                            new MenuScreen2(this.canvas, 6, false, 0, 0));
                }
            } else if (finishedFlags[finishStep]) {
                this.gameState.menuState = 2 + finishStep;
                finishStep++;
            }
        }

        // maxLevel is the unlock count from before this level. Clearing a level below it passes
        // levelIndex and false; clearing the newest level passes true and levelIndex + 1.
        if (((Sprite) this.player).position.getY() < 0) {
            this.gameState.menuState = 6;
            if (this.levelIndex < this.maxLevel) {
                this.canvas.setScreen(new MenuScreen2(
                        this.canvas, 6, false, this.levelIndex, 1));
            } else {
                this.canvas.setScreen(new MenuScreen2(
                        this.canvas, 6, true, this.levelIndex + 1, 1));
            }
        }
        Stack stack = new Stack();
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int shakeDx = 0;
        int shakeDy = 0;
        // The offset at shakeIndex is used, then the index moves on. After the third offset the
        // shake stops.
        if (shakeActive) {
            shakeDx = shakeX[shakeIndex];
            shakeDy = shakeY[shakeIndex];
            if (++shakeIndex >= shakeX.length) {
                shakeActive = false;
                shakeIndex = 0;
            }
        }

        graphics.drawImage(frameBuffer, shakeDx, shakeDy, Graphics.TOP | Graphics.LEFT);
        int camX = this.camera.getX();
        int camY = this.camera.getY();
        // Walls (kind 9) are only collected here and drawn after the Stage queue so that they
        // appear above it. Seekers (kind 1) in queue 0 first get the camera position, then draw
        // relative to the player.
        for (int idx = 0; idx < GameCanvas.eventQueues[0].size(); idx++) {
            Object o1;
            int kind;
            if ((kind = ((Sprite) (o1 = GameCanvas.eventQueues[0].elementAt(idx))).kind) == 9) {
                stack.push(o1);
            } else if (kind == 1) {
                Seeker lp;
                (lp = (Seeker) o1).cameraX = camX;
                lp.cameraY = camY;
                lp.draw(graphics, ((Sprite) this.player).position.getX(), ((Sprite) this.player).position.getY());
            }
        }
        boolean hasTrackStage = false;
        for (int idx = 0; idx < GameCanvas.eventQueues[4].size(); idx++) {
            Stage lo;
            (lo = (Stage) GameCanvas.eventQueues[4].elementAt(idx)).draw(graphics, camX, camY);
            if ((((Sprite) lo).kind == 11 || ((Sprite) lo).kind == 14) && lo.phase == 1) {
                hasTrackStage = true;
            }
        }
        // Walls are popped in reverse order. While shaking they use the same offset the frame
        // buffer got on this frame, at shakeIndex - 1 after the increment above.
        for (int idx = stack.size(); idx > 0; idx--) {
            Tiles lb = (Tiles) stack.pop();
            int sx = 0;
            int sy = 0;
            if (shakeActive) {
                sx = shakeX[shakeIndex - 1];
                sy = shakeY[shakeIndex - 1];
            }
            lb.draw(graphics, camX - sx, camY - sy);
        }
        // If any Stage of kind 11 or 14 is in phase 1, the effect of the first Stage in queue 4 is
        // drawn once over the walls.
        if (hasTrackStage) {
            Stage lo;
            (lo = (Stage) GameCanvas.eventQueues[4].elementAt(0)).drawEffect(graphics, camX, camY);
        }
        for (int idx = 0; idx < GameCanvas.eventQueues[1].size(); idx++) {
            Object o1;
            int kind;
            if ((kind = ((Sprite) (o1 = GameCanvas.eventQueues[1].elementAt(idx))).kind) == 4 || kind == 5 || kind == 6) {
                AnimatedSprite ln;
                (ln = (AnimatedSprite) o1).render(
                        graphics, camX, camY);
            }
        }
        // The player is drawn only in states 0 and 1, between the queue 1 sprites and the queue 3
        // seekers, so seekers moved into queue 3 appear in front.
        if (this.player.state == 0 || this.player.state == 1) {
            this.player.render(graphics);
        }

        for (int idx = 0; idx < GameCanvas.eventQueues[3].size(); idx++) {
            Sprite lc;
            Seeker lp;
            (lp = (Seeker) (lc = (Sprite) GameCanvas.eventQueues[3].elementAt(idx))).cameraX = camX;
            lp.cameraY = camY;
            lp.draw(graphics, ((Sprite) this.player).position.getX(), ((Sprite) this.player).position.getY());
        }
        this.drawScore(graphics);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // The progress bar's animation range changes only when the phase changes, and each phase
        // gets its own three frames. Phase 4, and -1 from a wrong-sized pathStack, keep the
        // current range.
        int phase = this.currentPhase(this.pathStack);
        if (this.lastPhase != phase) {
            switch (phase) {
                case 0:
                    this.progressBar.setFrameRange(3, 5);
                    this.progressBar.frame = 3;
                    break;
                case 1:
                    this.progressBar.setFrameRange(6, 8);
                    this.progressBar.frame = 6;
                    break;
                case 2:
                    this.progressBar.setFrameRange(9, 11);
                    this.progressBar.frame = 9;
                    break;
                case 3:
                    this.progressBar.setFrameRange(12, 14);
                    this.progressBar.frame = 12;
                    break;
                case 5:
                    this.progressBar.setFrameRange(0, 2);
                    this.progressBar.frame = 0;
                    break;
            }
        }
        this.lastPhase = phase;
        this.progressBar.draw(graphics, 22, 6,
                Graphics.TOP | Graphics.LEFT);
        this.drawTimer(graphics);
        this.gameState.paint(graphics);
        Runtime.getRuntime();
        System.gc();
    }

    /**
     * Advances one tick at time now. Level logic runs only while the menu state is idle and no
     * menu is open; the progress bar animation below always runs.
     */
    public final void update(long now) {
        int landed = 0;
        this.gameState.update();
        if (this.gameState.idle && !this.gameState.menuOpen) {
            // Blink on and off every 5 ticks. After 60 ticks, that is 12 toggles, timeUp ends.
            if (this.timeUp) {
                if (this.blinkTicks % 5 == 0) {
                    this.blinkOn = !this.blinkOn;
                }
                this.blinkTicks++;
                if (this.blinkTicks == 60) {
                    this.blinkTicks = 0;
                    this.timeUp = false;
                }
            }
            // The player's paused flag marks the level as done. Demo mode hands control to menu
            // command 15 and skips the rest of the update.
            if (this.player.paused) {
                if (GameScreen.demoMode) {
                    this.gameState.runCommand(15);
                    return;
                }
                // The unlock and the switch to menuState 1 happen once per level because of
                // levelFinished. The high score check and the save run on every update while
                // paused.
                if (!this.levelFinished) {
                    this.levelFinished = true;
                    if (this.levelIndex == Robinsons.unlockedLevel
                            && Robinsons.unlockedLevel < 4) {
                        Robinsons.unlockedLevel++;
                    }
                    this.gameState.menuState = 1;
                }
                if (this.score > Robinsons.highScores[this.levelIndex]) {
                    Robinsons.highScores[this.levelIndex] = this.score;
                    this.gameState.messageShown = true;
                }
                Robinsons.saveSettings();
                // A y of -1 makes the next draw call take the level-exit branch.
                if (resetPending) {
                    resetPending = false;
                    this.player.topLimit = -1;
                    ((Sprite) this.player).position.setY(-1);
                }
            }
            if (this.player.state == 2) {
                if (!this.started) {
                    this.started = true;
                    this.stallStartTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() > this.stallStartTime
                        + 2000L) {
                    this.gameState.gameOpen = true;
                }
            }
            this.spawnEvents();
            // pathMode is forced back to 0 until the boss has been beaten.
            if (this.player.pathMode > 0 && !this.bossBeaten) {
                this.player.pathMode = 0;
            }
            this.player.update(now, this.pathStack, this.spawnStack);
            if (now - this.lastUpdateTime > 500L) {
                this.lastUpdateTime = now;
                this.blinkPhase = !this.blinkPhase;
            }
            // Walks every queue by hand. When an element is removed or moved, advance is 0, so the
            // element that shifts into idx is not skipped.
            if (this.player.onScreen) {
                int lastLane = 0;
                for (int layer = 0; layer < GameCanvas.eventQueues.length; layer++) {
                    int advance;
                    int oldState;
                    for (int idx = 0; idx < GameCanvas.eventQueues[layer].size(); idx += advance) {
                        advance = 1;
                        Object o1;
                        int kind;
                        if ((kind = ((Sprite) (o1 = GameCanvas.eventQueues[layer].elementAt(idx))).kind) == 1) {
                            Seeker lp = (Seeker) o1;
                            // A seeker in any queue but 3 whose lower edge passes player.topLimit
                            // moves into queue 3, which draw paints after the player.
                            if (layer != 3 && lp.position.getY() + lp.radius > this.player.topLimit) {
                                GameCanvas.eventQueues[layer].removeElementAt(idx);
                                GameCanvas.eventQueues[3].addElement(lp);
                                advance = 0;
                            }
                            oldState = lp.state;
                            if (fastMode && lp.state == 7) {
                                lp.state = 7;
                                ((Sprite) lp).position.moveTo(((Sprite) lp).position.getX(),
                                        ((Sprite) lp).position.getY() + GameScreen.screenHeight, 100);
                            }
                            // landed counts seekers in state 2 in queue order. From the fifth one
                            // onward, updateState gets true in place of the player's ascending
                            // flag.
                            if (lp.state == 2) {
                                landed++;
                            }
                            // A landed seeker whose x is off the screen is put into state 7.
                            if (lp.state == 2 && (((Sprite) lp).position.getX() > GameScreen.screenWidth
                                    || ((Sprite) lp).position.getX() < 0)) {
                                lp.state = 7;
                            }
                            if (landed > 4) {
                                lp.updateState(((Sprite) this.player).position.getX(),
                                        this.player.position.getY(), this.player.radius, now, true);
                            } else {
                                lp.updateState(((Sprite) this.player).position.getX(),
                                        this.player.position.getY(), this.player.radius, now,
                                        this.player.ascending);
                            }
                            // 117 points are scored only on the tick when a seeker enters state 5.
                            // spawnEvents culls it on a later tick.
                            if (lp.state != oldState && lp.state == 5) {
                                this.score += 117;
                            }
                        } else if (kind == 11 || kind == 12 || kind == 13 || kind == 14) {
                            Stage lo = (Stage) o1;
                            // The first Stage updated gets missileTracks once. While the wall is
                            // open, a Stage with no laneX and tracks available is given them
                            // again.
                            if (!this.tracksSet) {
                                lo.setTrack(this.missileTracks);
                                this.tracksSet = true;
                            }
                            lo.update(now, ((Sprite) this.player).position);
                            if (lo.spawnInterval > 0) {
                                if (this.wallOpen && lo.laneX == null && this.missileTracks.size() > 0) {
                                    lo.setTrack(this.missileTracks);
                                }
                            } else {
                                // A spawnInterval of 0 or less means the boss is beaten. Kinds 11
                                // and 13 move 100 px left over a move time of 50, and pausing the
                                // player starts the level-end branch above.
                                this.bossBeaten = true;
                                if (((Sprite) lo).kind == 11 || ((Sprite) lo).kind == 13) {
                                    ((Sprite) lo).position.moveX(-100,
                                            50);
                                }
                                if (!this.player.paused) {
                                    this.player.paused = true;
                                }
                            }
                            // Each change in the boss's spawnInterval scores 585 points, and
                            // bossHealth follows it so the red bar shrinks.
                            if (lo.spawnInterval != this.bossHealth) {
                                this.score += 585;
                                this.bossHealth = lo.spawnInterval;
                            }
                        } else if (kind == 9) {
                            Tiles lb = (Tiles) o1;
                            if (this.lanesOpen != lb.stage) {
                                this.score += 234;
                            }
                            // Adding the pause length to elapsed moves the wall's deadline later.
                            // timerEnd is then copied from it, so the time spent paused does not
                            // count.
                            if (this.pausePending) {
                                lb.elapsed += this.pauseTime;
                                this.pausePending = false;
                                this.pauseTime = 0L;
                            }
                            lb.update(now, false);
                            this.timerEnd = lb.elapsed;
                            this.lanesOpen = lb.stage;
                            // Stage 9 opens the wall once: the wall stops and the timer bar is
                            // hidden from then on.
                            if (this.lanesOpen == 9 && !this.wallOpen) {
                                lb.stop();
                                this.wallOpen = true;
                            }
                            if (lb.pendingDrop && !invincible) {
                                lb.pendingDrop = false;
                                this.player.energy -= 216;
                            }
                            // Scans the wall entries: any entry of kind 4 sets timeUp. When the
                            // count of kind 3 or 0 entries reaches one less than the total, timeUp
                            // is cleared.
                            if (!this.wallOpen) {
                                int count = 0;
                                for (int t = 0; t < Tiles.entries.length; t++) {
                                    if (Tiles.entries[t].kind == 4) {
                                        this.timeUp = true;
                                        break;
                                    }
                                    if (Tiles.entries[t].kind == 3 || Tiles.entries[t].kind == 0) {
                                        count++;
                                        if (count == Tiles.entries.length - 1) {
                                            this.timeUp = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            Sprite lc;
                            (lc = (Sprite) o1).update();
                            AnimatedSprite ln;
                            // Kinds 4 to 6 are removed as soon as their animation reports done.
                            if (kind >= 4 && kind <= 6 && (ln = (AnimatedSprite) lc).done) {
                                GameCanvas.eventQueues[layer].removeElementAt(idx);
                                advance = 0;
                            }
                        }
                    }
                }
            }
        }

        if (now - this.lastBarUpdate > 200L) {
            this.progressBar.advance();
            this.lastBarUpdate = now;
        }
        this.progressBar.update();
    }

    /**
     * Returns the animationId of element 1 if the stack holds exactly two entries, and -1
     * otherwise.
     */
    public final int currentPhase(Stack stack) {
        int size = stack.size();
        int phase = -1;
        if (size == 2) {
            stack.elementAt(0);
            AnimatedSprite ln, ln2 = null;
            phase = (ln = (AnimatedSprite) stack.elementAt(1)).animationId;
        }
        return phase;
    }

    /**
     * The menu sees the key first, so the checks below see the menu state after this key.
     * Direction input reaches the player only while menuState is -1, and is cleared otherwise.
     */
    public final void onKeyPressed(int key) {
        this.gameState.handleKey(key);
        if (this.gameState.menuState == -1) {
            this.player.onKeyPressed(key);
        } else {
            this.player.leftPressed = false;
            this.player.rightPressed = false;
            this.player.upPressed = false;
            this.player.downPressed = false;
        }
        switch (key) {
            // Key -7 records the pause start while a menu is open. For -7, -6 and the action keys,
            // if a menu has just closed without the state being idle, pauseTime becomes the pause
            // length and pausePending is set.
            case -7:
                if (this.gameState.menuOpen) {
                    this.pauseTime = System.currentTimeMillis();
                }
                if (!this.gameState.idle) {
                    if (!this.gameState.menuOpen) {
                        this.pauseTime = System.currentTimeMillis() - this.pauseTime;
                        this.pausePending = true;
                    }
                }
                break;
            case -6:
                if (!this.gameState.idle) {
                    if (!this.gameState.menuOpen) {
                        this.pauseTime = System.currentTimeMillis() - this.pauseTime;
                        this.pausePending = true;
                    }
                }
                break;
            // 8 and 53 match the values of Canvas.FIRE and Canvas.KEY_NUM5. The hero takes the
            // current phase as its kind, and a change resets its tick to cycleLength.
            case 8:
            case 53:
                this.levelEndArgs[0] = this.currentPhase(this.pathStack);
                int previousPhase = player.hero.kind;
                player.hero.kind = this.levelEndArgs[0];
                if (previousPhase != player.hero.kind) {
                    player.hero.tick = player.hero.cycleLength;
                }
                if (this.gameState.idle && !this.player.paused) {
                    this.player.updatePlayer();
                }
                if (!this.gameState.idle) {
                    if (!this.gameState.menuOpen) {
                        this.pauseTime = System.currentTimeMillis() - this.pauseTime;
                        this.pausePending = true;
                    }
                }
                break;
        }
    }

    /**
     * Releases reach the player only while it is not paused and no menu is shown. Otherwise all
     * four direction flags are cleared.
     */
    public final void onKeyReleased(int key) {
        this.gameState.onKeyRelease(key);
        if (!this.player.paused && this.gameState.menuState == -1) {
            this.player.onKeyReleased(key);
        } else {
            this.player.rightPressed = false;
            this.player.leftPressed = false;
            this.player.upPressed = false;
            this.player.downPressed = false;
        }
    }

    /**
     * Pre-renders the level's tile map into frameBuffer from 8x8 cells of image imageId, then
     * loads the zone's events. The tile grid is read from GameScreen.dataBuffer before resetData
     * clears it.
     */
    public final void loadLevelImages(short imageId, int zoneIndex) {
        try {
            frameBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        } catch (Exception e1) {
        }
        this.pendingEvents = new Stack();
        GameScreen.loadSecondaryData(this.levelIndex, GameTables.tableMapModes[zoneIndex]);
        int[][] grid = this.readTileGrid(GameScreen.dataBuffer);
        GameScreen.resetData();
        Object o1 = null;
        Image image = GameCanvas.loadImage(imageId);
        int drawX = 0;
        int drawY = 0;
        // Source cells are 8 px wide. A tile value t comes from column t % cellsAcross and pixel
        // row (t / cellsAcross) * 8. For example, with a 64 px wide image and t = 19, the cell is
        // at source (24, 16), drawn at drawX - 24, drawY - 16 under an 8x8 clip.
        int cellsAcross = image.getWidth() / 8;
        Graphics graphics = frameBuffer.getGraphics();
        // Rows are rounded up so that a partial last row is still filled: a 130 px screen gives 16
        // + 1 = 17 rows. Columns use screenWidth >> 3, rounded down.
        int rows = GameScreen.screenHeight / 8;
        if (GameScreen.screenHeight % 8 > 0) {
            rows++;
        }
        // Pre-render the background tiles into the frame buffer
        for (int row = 0; row < rows; row++) {
            int[] rowData = grid[row];
            int drawXRow = 0;
            for (int col = 0; col < GameScreen.screenWidth >> 3; col++) {
                int srcCol = cellsAcross > 1 ? rowData[col] % cellsAcross : 0;
                int srcRow = rowData[col] / cellsAcross * 8;
                graphics.setClip(drawXRow, drawY, 8, 8);
                graphics.drawImage(image, drawXRow - srcCol * 8, drawY - srcRow, Graphics.TOP | Graphics.LEFT);
                drawXRow += 8;
            }
            drawY += 8;
        }
        System.gc();
        // lastY is reset before loadLevel fills pendingEvents; boss events overwrite it later.
        this.lastY = -268435456;
        this.loadLevel(GameTables.tableEventChunks[zoneIndex]);
    }

    /**
     * Builds the palette images, then turns the deferred wall and boss events into Tiles and Stage
     * objects in queues 0 and 4. It reads deferredEvents, so it must run after spawnEvents has
     * filled it.
     */
    public final void createLevelObjects() {
        blockImage = GameCanvas.loadImage((short) 25);
        // Slots 2 and 3 share the images in slots 5 and 0, and slot 4 stays null.
        enemyImages = new Image[6];
        enemyImages[5] = GameCanvas.loadImage((short) 47);
        enemyImages[0] = GameScreen.createPaletteImage((short) 47, pathTable[20]);
        enemyImages[1] = GameScreen.createPaletteImage((short) 47, pathTable[21]);
        enemyImages[2] = enemyImages[5];
        enemyImages[3] = enemyImages[0];
        int[] paletteIndices = { 6, 7, 5, 5, 5, 5 };
        Object o1 = null;
        // Each tile value up to 5 found in tileGrid gets one front and one back palette image,
        // created only the first time that value appears.
        for (int idx = 0; idx < this.tileGrid.length - 1; idx++) {
            for (int col = 0; col < this.tileGrid[idx].length; col++) {
                int tile;
                if ((tile = this.tileGrid[idx][col]) <= 5) {
                    int[] palette = pathTable[paletteIndices[tile]];
                    if (frontTiles[tile] == null) {
                        frontTiles[tile] = GameScreen.createPaletteImage((short) 35,
                                palette);
                    }
                    if (backTiles[tile] == null) {
                        backTiles[tile] = GameScreen.createPaletteImage((short) 48, palette);
                    }
                }
            }
        }
        frontTiles[frontTiles.length - 1] = GameCanvas.loadImage((short) 35);
        backTiles[backTiles.length - 1] = GameCanvas.loadImage((short) 48);
        bossImage = GameCanvas.loadImage(GameTables.tableBossImages[this.levelIndex]);
        // Levels 2 and 3 use the same pair of end images.
        if (this.levelIndex == 0) {
            endImageB = GameCanvas.loadImage((short) 11251);
            endImageA = GameCanvas.loadImage((short) 11261);
        } else if (this.levelIndex == 1) {
            endImageB = GameCanvas.loadImage((short) 11253);
            endImageA = GameCanvas.loadImage((short) 11263);
        } else if (this.levelIndex == 2) {
            endImageB = GameCanvas.loadImage((short) 11252);
            endImageA = GameCanvas.loadImage((short) 11262);
        } else if (this.levelIndex == 3) {
            endImageB = GameCanvas.loadImage((short) 11252);
            endImageA = GameCanvas.loadImage((short) 11262);
        }
        // Taking elementAt(0) drains the stack from the bottom, in the order spawnEvents pushed
        // the events.
        while (this.deferredEvents.size() > 0) {
            FrameData ll = (FrameData) this.deferredEvents.elementAt(0);
            this.deferredEvents.removeElementAt(0);
            switch (ll.duration) {
                case 9:
                    Tiles lb = new Tiles(GameScreen.screenWidth, ll.height, this.levelIndex, this.tileGrid);
                    Image[] images = { tileImages[5], tileImages[4], tileImages[6] };
                    lb.setImages(endImageA, endImageB, images, frontTiles, backTiles, blockImage, enemyImages);
                    // wallCenterX and player.topLimit come from the wall just built. topLimit is
                    // the event height plus the first wall sprite's height plus half the player
                    // image height.
                    int half = (((Sprite) Tiles.sprites[1]).position.getX()
                            - ((Sprite) Tiles.sprites[0]).position.getX()) / 2;
                    this.wallCenterX = lb.x + half;
                    this.player.topLimit = ll.height + Tiles.sprites[0].image.getHeight()
                            + (((Sprite) this.player).image.getHeight() >> 1);
                    GameCanvas.eventQueues[0].addElement(lb);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    int zero = 0;
                    Image image = null;
                    if (ll.duration == 11) {
                        image = GameCanvas.loadImage((short) 5);
                    }
                    int startX;
                    // Kind 14 starts at the event's own x. Kinds 11 to 13 use wallCenterX, so they
                    // get the value set by an earlier kind 9 event in this queue, or whatever the
                    // field held before.
                    if (ll.duration == 14) {
                        startX = ll.width;
                    } else {
                        startX = this.wallCenterX;
                    }
                    Stage lo = new Stage(startX, ll.height, enemyImage,
                            impactImage, bossImage, image, ll.duration, GameTables.tableBossSteps, this.spawnX, this.spawnY);
                    this.lastY = ll.height - GameTables.tableBossMargins[ll.duration - 11];
                    GameCanvas.eventQueues[4].addElement(lo);
                    break;
            }
        }
    }

    /**
     * Turns every pending event the camera has come within spawnDistance of into objects or
     * records, then culls finished and off-screen objects. For example, with spawnDistance 80 and
     * camera y 1000, an event at height 920 spawns (920 + 80 >= 1000) and one at 919 waits.
     */
    public final void spawnEvents() {
        int idx = 0;
        while (this.pendingEvents.size() > 0
                && ((FrameData) ((FrameData) this.pendingEvents.peek())).height + this.spawnDistance >= this.camera.getY()) {
            FrameData ll;
            // Kind 7 is replaced at random: abs(nextInt() % 3) + 1 is 1 to 3, so the kind becomes
            // 6, 5 or 4 and falls into the animated-sprite case.
            if ((ll = (FrameData) this.pendingEvents.pop()).duration == 7) {
                ll.duration -= Math.abs(GameCanvas.rng.nextInt() % 3) + 1;
            }
            switch (ll.duration) {
                case 1:
                    // Seekers go straight into queue 3 with a random value from 1 to 100.
                    GameCanvas.eventQueues[3]
                            .addElement(new Seeker(enemyImage, impactImage, ll.width, ll.height,
                                    Math.abs(GameCanvas.rng.nextInt() % 100) + 1, ll.xOffsets, ll.yOffsets,
                                    false));
                    break;
                case 2:
                    this.missileTracks.push(ll);
                    break;
                case 4:
                case 5:
                case 6:
                case 51:
                case 52:
                    Sprite ln;
                    (ln = new AnimatedSprite(tileImages[ll.duration], ll.width, ll.height, 0, ll.duration, null))
                            .kind = ll.duration;
                    GameCanvas.eventQueues[1].addElement(ln);
                    break;
                case 9:
                    if (this.deferredEvents == null) {
                        this.deferredEvents = new Stack();
                    }
                    this.deferredEvents.push(ll);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    this.lastY = ll.height - GameTables.tableBossMargins[ll.duration - 11];
                    if (this.deferredEvents == null) {
                        this.deferredEvents = new Stack();
                    }
                    this.deferredEvents.push(ll);
                    break;
                case 16:
                case 17:
                case 37:
                    // Spawn points are stored in arrival order and indexed by spawnCount.
                    this.spawnX[this.spawnCount] = ll.width;
                    this.spawnY[this.spawnCount] = ll.height;
                    ++this.spawnCount;
                    break;
            }
        }
        // Removes seekers in state 5 and any object more than a screen height below the camera.
        // Decrementing idx2 makes the loop look at the same index again, which now holds the next
        // element.
        for (int layer = 0; layer < GameCanvas.eventQueues.length; layer++) {
            for (int idx2 = 0; idx2 < GameCanvas.eventQueues[layer].size(); idx2++) {
                Object o1 = GameCanvas.eventQueues[layer].elementAt(idx2);
                int remove = 0;
                int kind;
                Seeker lp;
                if ((kind = ((Sprite) o1).kind) == 1 && (lp = (Seeker) o1).state == 5) {
                    remove = 1;
                }
                if (((Sprite) o1).getY() - this.camera.getY() > GameScreen.screenHeight) {
                    remove = 1;
                }
                if (remove != 0) {
                    Vector vector = GameCanvas.eventQueues[layer];
                    int at = idx2;
                    idx2 = at - 1;
                    vector.removeElementAt(at);
                }
            }
        }
    }

    /**
     * Reads a zone's event records and leaves them in pendingEvents, sorted by height. Data
     * layout: a record count, one skipped value, then count - 1 records. Each record is a nonzero
     * value and then a point count n, followed by n points of x (high, low), y (high, low) and a
     * type byte shifted right by 1.
     */
    public final void loadLevel(int zone) {
        try {
            GameScreen.loadPrimaryData(this.levelIndex, zone);
            int count = GameScreen.readDataValue();
            GameScreen.readDataValue();
            Stack stack = new Stack();
            for (int idx = 0; idx < count - 1; idx++) {
                int b3;
                int b4;
                // A zero first value ends that record without reading n, and so does n == 0. In
                // both cases no event is created.
                if ((b3 = GameScreen.readDataValue()) != 0 && (b4 = GameScreen.readDataValue()) != 0) {
                    short[][] ss;
                    (ss = new short[2][])[0] = new short[b4];
                    ss[1] = new short[b4];
                    byte[] bs = new byte[b4];
                    short s1 = 0;
                    short s2 = 0;
                    short s3 = 0;
                    for (int col = 0; col < b4; col++) {
                        // The first point's x, y and type are also kept on their own in s1, s2 and
                        // s3 and passed to FrameData together with the full arrays. Its entry in
                        // bs is always 0.
                        if (col == 0) {
                            s1 = (short) (GameScreen.readDataValue() << 8
                                    | GameScreen.readDataValue());
                            s2 = (short) (GameScreen.readDataValue() << 8
                                    | GameScreen.readDataValue());
                            ss[0][col] = s1;
                            ss[1][col] = s2;
                            bs[col] = (byte) 0;
                            if ((s3 = (short) (GameScreen.readDataValue()
                                    >> 1)) != 11 && s3 != 12 && s3 != 13) {
                            }
                        } else {
                            ss[0][col] = (short) (GameScreen.readDataValue() << 8
                                    | GameScreen.readDataValue());
                            ss[1][col] = (short) (GameScreen.readDataValue() << 8
                                    | GameScreen.readDataValue());
                            bs[col] = (byte) (GameScreen.readDataValue() >> 1);
                        }
                    }
                    stack.push(new FrameData(s1, s2, s3,
                            ss[0], ss[1], bs));
                }
            }
            FrameData[] lls = new FrameData[stack.size()];
            for (int idx = 0; idx < stack.size(); idx++) {
                lls[idx] = (FrameData) stack.elementAt(idx);
            }
            // Insertion sort by height
            for (int idx = 0; idx < lls.length; idx++) {
                FrameData ll = lls[idx];
                int pos;
                for (pos = idx - 1; pos >= 0 && lls[pos].height > ll.height; pos--) {
                    lls[pos + 1] = lls[pos];
                }
                lls[pos + 1] = ll;
            }
            for (int idx = 0; idx < lls.length; idx++) {
                FrameData ll = lls[idx];
                this.pendingEvents.push(ll);
            }
            GameScreen.resetData();
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Header values 0 and 1 give the column count and values 2 and 3 the row count, each as two
     * 8-bit halves. The cells follow row by row, two values per cell. For example a header of 0,
     * 20, 0, 17 gives a 17x20 grid read from index 4 onward.
     */
    public final int[][] readTileGrid(short[] ss) {
        int pos = 0;
        pos++;
        int high = ss[0] << 8;
        pos++;
        int cols = high | ss[1];
        pos++;
        int high2 = ss[2] << 8;
        pos++;
        int rows;
        int[][] grid = new int[rows = high2 | ss[3]][];
        for (int row = 0; row < rows; row++) {
            grid[row] = new int[cols];
            for (int col = 0; col < cols; col++) {
                grid[row][col] = ss[pos++] << 8 | ss[pos++];
            }
        }
        return grid;
    }

    /**
     * Sets up a fresh level, calling drawScreen between loading steps. Order matters: the colour
     * tables come before any palette image, and the queues are replaced after loadLevelImages but
     * before the start-mode-1 path adds objects to them.
     */
    public final void init() {
        Robinsons.savedTutorialMode = Robinsons.tutorialMode;
        current = this;
        this.canvas.drawScreen();
        System.gc();
        // Captured before play, so the exit branch in draw compares against the unlock count at
        // the start of the level.
        this.maxLevel = Robinsons.unlockedLevel;
        this.gameState = new MenuScreen(this.canvas, this.levelIndex, this.startMode);
        bossBeaten = false;
        finishStep = 0;
        Stage.ghostsNeedReset = true;
        this.canvas.drawScreen();
        for (int idx = 0; idx < finishedFlags.length; idx++) {
            finishedFlags[idx] = false;
        }
        // The tutorial always runs on level 0, with its first step already marked done.
        if (Robinsons.tutorialMode) {
            finishedFlags[0] = true;
            this.levelIndex = 0;
        }
        pathTable = new int[36][];
        for (int idx = 0; idx <= 35; idx++)
            pathTable[idx] = GameCanvas.loadColorTable(idx);

        this.canvas.drawScreen();
        this.loadLevelImages((short) 13, this.levelIndex);
        this.canvas.drawScreen();
        this.camera = new Position();
        this.camera.x = 0;
        this.camera.y = 0;
        this.missileTracks = new Stack();
        for (int idx = 0; idx < GameCanvas.eventQueues.length; idx++) {
            GameCanvas.eventQueues[idx] = new Vector();
        }
        this.canvas.drawScreen();
        hudBackground = GameCanvas.loadImage((short) 27);
        this.timerImage = GameCanvas.loadImage((short) 1122);
        softKeyImage = MenuScreen2.footerSprite.image;
        this.softKeySprite = new Sprite(softKeyImage, 8, 0);
        this.softKeySprite.frame = 7;
        this.canvas.drawScreen();
        this.wallOpen = false;
        this.levelFinished = false;
        this.score = 0;
        this.bossHealth = 200;
        this.tileGrid = new int[TRANSITION_TABLE[0].length][];
        this.canvas.drawScreen();
        // Transposes TRANSITION_TABLE: tileGrid[idx][col] = TRANSITION_TABLE[col][idx], giving 3
        // rows of 5.
        for (int idx = 0; idx < this.tileGrid.length; idx++) {
            this.tileGrid[idx] = new int[TRANSITION_TABLE.length];
            for (int col = 0; col < this.tileGrid[idx].length; ++col) {
                this.tileGrid[idx][col] = TRANSITION_TABLE[col][idx];
            }
        }
        this.lastUpdateTime = 0L;
        this.blinkPhase = false;
        tileImages[6] = GameCanvas.loadImage((short) 10);
        tileImages[5] = GameScreen.createPaletteImage((short) 10, pathTable[10]);
        tileImages[4] = GameScreen.createPaletteImage((short) 10, pathTable[11]);
        // Kinds 51 and 52 share the palette images of kinds 5 and 4.
        tileImages[51] = tileImages[5];
        tileImages[52] = tileImages[4];
        this.canvas.drawScreen();
        flagImage = GameCanvas.loadImage((short) 46);
        weaponImage = GameCanvas.loadImage((short) 28);
        // Starts the progress bar on frames 3 to 5, the range draw uses for phase 0, matching
        // lastPhase = 0 set below.
        this.progressBar = new Sprite(weaponImage, 15, 0);
        this.progressBar.setFrameRange(3, 5);
        this.progressBar.frame = 3;
        impactImage = GameCanvas.loadImage((short) 16);
        if (this.levelIndex == 2) {
            enemyImage = GameScreen.createPaletteImage((short) 14, pathTable[9]);
        } else {
            enemyImage = GameCanvas.loadImage((short) 14);
        }
        this.canvas.drawScreen();
        this.spawnDistance = GameScreen.screenHeight >> 1;
        this.stallStartTime = 0L;
        this.started = false;
        this.pausePending = false;
        this.timeUp = false;
        this.blinkOn = false;
        this.blinkTicks = 0;
        this.digitFont = new Sprite((short) 41, 10, 0);
        this.lanesOpen = 0;
        this.canvas.drawScreen();
        // The player gets the same camera object used for drawing and spawning.
        this.player = new LevelScene(GameScreen.screenWidth >> 3, GameScreen.screenHeight >> 3, 512, this.levelIndex, this.camera);
        this.player.frame = 1;
        this.canvas.drawScreen();
        this.spawnStack = new Stack();
        Sprite ln;
        ((Sprite) (ln = new AnimatedSprite(tileImages[5], 0, 0, 0, 5, null))).kind = 5;
        this.pathStack = new Stack();
        // One sprite pushed twice gives pathStack the size of 2 that currentPhase requires.
        for (int idx = 0; idx < 2; idx++) {
            this.pathStack.addElement(ln);
        }
        this.spawnCount = 0;
        this.spawnX = new int[GameTables.tableSpawnPointCounts[this.levelIndex]];
        this.spawnY = new int[GameTables.tableSpawnPointCounts[this.levelIndex]];
        this.canvas.drawScreen();
        // Start mode 1 places the player at a boss event and builds the objects at once.
        // pendingEvents is scanned from the bottom (lowest height) up, so the last matching boss
        // event, the one with the greatest height, decides the final position.
        if (this.startMode == 1) {
            for (int idx = 0; idx < this.pendingEvents.size(); idx++) {
                FrameData ll;
                if ((ll = (FrameData) this.pendingEvents.elementAt(idx)).duration == 11
                        || ll.duration == 12
                        || ll.duration == 13
                        || ll.duration == 14) {
                    this.lastY = ll.height - GameTables.tableBossMargins[ll.duration - 11];
                    // Rounds lastY toward zero to a multiple of 8, for example 1003 becomes 1000,
                    // so the start lines up with the 8 px tile rows.
                    this.lastY -= this.lastY % 8;
                    ((Sprite) this.player).position.moveTo(GameScreen.screenWidth >> 1, this.lastY
                            + GameScreen.screenHeight - this.player.height, 0);
                    this.gameState.lastMenu = 0;
                }
            }
            this.spawnEvents();
            this.createLevelObjects();
        }
        this.canvas.drawScreen();
        this.lastPhase = 0;
        // The score starts one glyph width from the left, and its top sits 1.5 glyph heights above
        // the bottom of the screen.
        this.digitX = this.digitFont.width;
        this.digitY = GameScreen.screenHeight - this.digitFont.height
                - this.digitFont.height / 2;
        this.barHeightOffset = this.timerImage.getHeight() / 5 * 2;
        this.canvas.inputReady = true;
        // Music starts only if the canvas is not paused.
        if (!this.canvas.paused) {
            ((GameScreen) this.canvas).startMusic("/game.mid", true);
        }
        fastMode = false;
        this.canvas.drawScreen();
    }
}
