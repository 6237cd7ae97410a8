/*
 * Runs the game on its own thread and feeds it input from the UI thread. run() first reads the
 * screen size, derives layout constants and the language list, then plays a timed splash. It then
 * enters a loop that, each frame, installs a queued screen, drains queued key events into it,
 * draws, updates and waits for the display. Key callbacks, pause/resume and the drain step all
 * hold the object's monitor, so the 64-slot key arrays are touched only under that lock.
 * refreshDisplay and paint hand off through a volatile flag: the game thread sets it and waits,
 * and paint clears it, while frame timing sets a fixed-point speed factor that other classes apply
 * through scaleByFrame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends GameScreen implements Runnable, Renderable {

    /**
     * Last canvas constructed; refreshDisplay repaints through this static reference, so the
     * constructor must have run before any refresh.
     */
    public static GameCanvas instance;
    public boolean running;
    /**
     * Set and cleared under the monitor by pause() and resume(), and read without it by the game
     * loops, which skip their work while it is true.
     */
    public volatile boolean paused;
    public boolean inputReady;   // gates keyPressed/keyReleased until the splash has finished
    /**
     * When non-null, paint copies this image to the screen; when null, paint stores its Graphics
     * in screenGraphics instead.
     */
    public Image frameImage;
    /**
     * Taken from the Graphics passed to paint; the splash and every screen draw through it from
     * the game thread, and it stays null until the first requested paint has run.
     */
    public static Graphics screenGraphics;

    // Input event queue — IDs and actions (0=press, 1=release)
    public int[] keyCodes = new int[64];
    public byte[] keyActions = new byte[64];
    /**
     * Number of queued events, from 0 to 64; the key handlers drop events once it reaches 64, and
     * the frame drain, setScreen and resume reset it to zero.
     */
    public byte keyCount;

    public static Vector[] eventQueues = new Vector[6];
    public static Random rng = new Random();
    /**
     * Receives the queued key events and the per-frame draw and update calls; it stays null during
     * the splash, which resume uses to tell the two states apart.
     */
    public BaseScreen currentScreen;
    /**
     * Written by setScreen and installed at the start of the next main-loop frame, so screens are
     * destroyed and initialised on the game thread.
     */
    public BaseScreen pendingScreen;

    // Splash-screen image assets
    public static Image logoImage;
    public static Image textImage;
    public static Image tileImage;

    // Frame-rate compensation scale factor (8.8 fixed-point)
    public static int frameScale;
    /**
     * Three seconds after layout loading; the splash phases are measured from it, and resume
     * pushes it back by the paused time while no screen is active.
     */
    public long splashEndTime;
    public long pauseStartTime;    // timestamp when the game last paused
    public static boolean showSplash;
    /**
     * Duration of the previous frame that overran 40 ms; fast frames leave it unchanged.
     */
    public long lastFrameTime;

    /**
     * True when no settings were saved; it selects page 0 of the list screen and sends start-up
     * down the language-0 path instead of startGame.
     */
    public boolean trialMode;

    // Cheat-code detection ring buffer
    public int[] cheatBuffer = new int[4];

    // Requests one extra repaint on the next frame after resuming
    public boolean repaintPending;

    // Colour table data (loaded lazily) and the flag that is set while a repaint is awaited
    private static byte[] colorTableData;
    /**
     * Handshake between refreshDisplay, which sets it and waits, and paint, which clears it;
     * volatile so the waiting thread sees paint's write.
     */
    private static volatile boolean pendingImage;

    public GameCanvas(MIDlet m) {
        instance = this;
        midlet = m;
        running = true;
        showSplash = true;
        inputReady = false;

        Robinsons.loadSettings();

        version = midlet.getAppProperty("MIDlet-Version");

        if (!Robinsons.hasSettings()) {
            trialMode = true;
            Robinsons.savedTarget = 0;
        }

        // Text metrics from the current width, 70% for lines and 5% for gaps: width 240 gives 168
        // and 12, and since the division comes first, 239 gives 161 and 11.
        lineWidth = (screenWidth / 10) * 7;
        lineGap = screenWidth / 20;
    }

    public static final Image loadImage(short resId) {
        return loadImage(resId, false);
    }

    /**
     * Builds "/<id>.png", or for local images "/<id>__<code>.png" with the current language code,
     * where a negative languageIndex falls back to the first code; any failure such as a missing
     * file yields null, and only a successful load is followed by the 50 ms sleep.
     */
    public static final Image loadImage(short resId, boolean local) {
        Image img = null;
        try {
            if (local) {
                int lang = languageIndex;
                if (lang < 0) lang = 0;
                img = Image.createImage("/" + resId + "__" + languageCodes[lang] + ".png");
            } else {
                img = Image.createImage("/" + resId + ".png");
            }
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Does nothing unless refreshDisplay asked for this paint; being synchronized, it cannot run
     * while a key handler, pause/resume or the frame's key drain holds the monitor.
     */
    public final synchronized void paint(Graphics g) {
        if (!pendingImage) return;

        if (frameImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 20 is TOP|LEFT, so the image's top-left corner sits at the origin.
            g.drawImage(frameImage, 0, 0, 20);
        } else {
            screenGraphics = g;   // cache graphics reference for off-thread repaints
        }

        // Clearing the flag last releases refreshDisplay's wait only after the frame image is
        // drawn or the Graphics is stored.
        pendingImage = false;
    }

    public final void loadLayoutAndLanguages() {
        try {
            Thread.sleep(200L);
        } catch (Exception e) {}

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Spin-wait for the first paint callback before proceeding
        while (screenGraphics == null) {
            // Each call blocks until paint clears the flag, and with frameImage null that paint
            // stores the Graphics, so the loop normally ends after one pass.
            refreshDisplay();
        }

        // Derive all layout constants from the display dimensions
        cellSize = screenHeight / 8;
        // One eighth of the height plus one, e.g. a height of 320 gives 41.
        ++cellSize;

        // Percentages of the screen: on 240x320 these give 272, 137, 31 and 228, each rounded
        // down.
        menuHeight = 85 * screenHeight / 100;
        footerY = (screenHeight * 43) / 100;
        margin = (13 * screenWidth) / 100;
        contentWidth = 95 * screenWidth / 100;

        tileImage = loadImage((short) 18);
        logoImage = loadImage((short) 6);

        splashEndTime = System.currentTimeMillis() + 3000L;
        pauseStartTime = 0;

        // Lookup tables
        labelsTop = GameTables.tableSteps;
        labelsBottom = GameTables.tableInverseSteps;
        itemKeys = labelsTop;
        // Plain reference assignments, so itemKeys and itemValues are the same arrays as labelsTop
        // and labelsBottom and share any change.
        itemValues = labelsBottom;

        // Segment tables: 3 in the first half, 5 from the middle on, content height is the rest of 14.
        int dimension = screenHeight / 14;
        // Entry count is height/14 minus 2, e.g. 320 gives 20; below 28 pixels the count is
        // negative and the allocation throws.
        dimension -= 2;
        ruleEnds = new int[dimension];
        ruleStarts = new int[dimension];

        int currentHalfWidth = 3;

        // With 20 entries, indexes 0 to 9 get 3 and 11, indexes 10 to 19 get 5 and 9, and index 10
        // is then overwritten with 4 and 10; every pair sums to 14.
        for (int i = 0; i < dimension; ++i) {
            if (i == dimension / 2) {
                currentHalfWidth += 2;
            }
            ruleEnds[i] = currentHalfWidth;
            ruleStarts[i] = 14 - currentHalfWidth;
        }

        // The middle entry gets its own values.
        ruleEnds[dimension / 2] = 4;
        ruleStarts[dimension / 2] = 10;

        // Load language list from the packaged resource
        DataInputStream langStream =
            new DataInputStream(getClass().getResourceAsStream("/lang"));

        try {
            languageCodes = readStringArray(langStream);
            languageCount = 0;

            // Keep only languages whose text resource is present
            for (int i = 0; i < languageCodes.length; ++i) {
                DataInputStream test = null;
                // A missing text resource gives a null stream, so close throws and that code is
                // skipped; kept codes are moved to the front in order, with languageCount as the
                // write index, and slots past it keep leftover entries.
                try {
                    test = new DataInputStream(
                        getClass().getResourceAsStream(
                            "/text__" + languageCodes[i] + ".txt"));
                    test.close();
                    System.gc();
                } catch (Exception e) {
                    languageCodes[i] = null;
                    continue;
                }
                languageCodes[languageCount++] = languageCodes[i];
            }

            // Sized to the kept languages and indexed like the compacted languageCodes.
            demoUrls = new String[languageCount];
            demoMessages = new String[languageCount];

            // Key/value pairs are read until the stream ends
            while (true) {
                // "demo" is the only key read without a value; the loop has no exit of its own and
                // ends when readUTF throws at the end of the stream.
                String key = langStream.readUTF();

                if ("demo".equals(key)) {
                    demoMode = true;
                } else {
                    String value = langStream.readUTF();
                    int keyLen = key.length();

                    if ("portalURL".equals(key)) {
                        portalUrl = value;
                    }

                    // Only keys of exactly the prefix plus two characters match, e.g.
                    // "demoURL__xy" has length 11, and each kept code is compared with the text at
                    // offset 9.
                    if (key.startsWith("demoURL__") && keyLen == "demoURL__".length() + 2) {
                        for (int j = 0; j < languageCount; ++j) {
                            if (key.startsWith(languageCodes[j], keyLen - 2)) {
                                demoUrls[j] = value;
                            }
                        }
                    }

                    if (key.startsWith("demoMsg__") && keyLen == "demoMsg__".length() + 2) {
                        for (int j = 0; j < languageCount; ++j) {
                            if (key.startsWith(languageCodes[j], keyLen - 2)) {
                                demoMessages[j] = value;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // the key/value pairs end with the stream
            try {
                langStream.close();
            } catch (Exception closeError) {
            }
            // Every run of the try ends in this catch; with saved settings start-up goes straight
            // to startGame, so the three lines below run only in trial mode.
            if (!trialMode) {
                startGame();
                return;
            }
        }

        languageIndex = 0;
        loadResources();
        computeCheckBoxSize();
    }

    // Applies the saved language and loads the resources.
    public final void startGame() {
        // Uses the language index stored in the settings, then loads the same resources as the
        // trial path.
        setLanguage(Robinsons.savedTarget);
        loadResources();
        computeCheckBoxSize();
    }

    /**
     * Game-thread entry: layout and languages come first, since the splash needs the
     * screenGraphics, images and splashEndTime they set up.
     */
    public final void run() {
        loadLayoutAndLanguages();

        if (showSplash) {
            // Load the subtitle image now (blocking is acceptable at splash time)
            textImage = loadImage((short) 6, true);

            boolean splashDone = false;

            // While paused, the loop neither draws nor sleeps and just re-checks the flag.
            while (!splashDone) {
                if (!paused) {
                    // Timeline from splashEndTime E: before E the tile image; after E up to E+1500
                    // the studio card; from E+1500 to E+3000 nothing is redrawn, so the card
                    // stays; after E+3000 the logo screen; after E+6000 the splash ends. The
                    // middle branch is also taken at exactly E.
                    if (System.currentTimeMillis() < splashEndTime) {
                        // Phase 0: black background with the first splash image
                        screenGraphics.setColor(0, 0, 0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        screenGraphics.drawImage(
                            tileImage,
                            (screenWidth  - tileImage.getWidth())  / 2,
                            (screenHeight - tileImage.getHeight()) / 2,
                            20);

                    } else if (System.currentTimeMillis() <= splashEndTime || System.currentTimeMillis() >= splashEndTime + 1500L) {
                        if (System.currentTimeMillis() > splashEndTime + 3000L) {
                            // Phase 2: background with logo and subtitle
                            screenGraphics.setColor(2369131);
                            screenGraphics.fillRect(0, 0, screenWidth, screenHeight >> 1);
                            screenGraphics.setColor(2369131);
                            screenGraphics.fillRect(
                                0, screenHeight >> 1, screenWidth, screenHeight >> 1);

                            int logoTop = (screenHeight - logoImage.getHeight()) >> 1;
                            screenGraphics.drawImage(
                                logoImage,
                                (screenWidth - logoImage.getWidth()) >> 1,
                                logoTop,
                                20);

                            // Draw the subtitle centred horizontally, placed relative to the logo's middle
                            if (textImage != null) {
                                // The subtitle's top is the logo's vertical middle plus 50 minus
                                // its own height, so its bottom edge lands 50 pixels below the
                                // logo's middle.
                                int logoBottom = logoTop + (logoImage.getHeight() >> 1);
                                int subtitleY  = logoBottom
                                    + (50 - textImage.getHeight());
                                screenGraphics.drawImage(
                                    textImage,
                                    screenWidth >> 1,
                                    subtitleY,
                                    17);  // anchor: HCENTER | TOP
                            }
                        }
                    } else {
                        // Phase 1: studio card
                        screenGraphics.setColor(3290260);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                        // Draw the splash image if there is one, otherwise a text layout
                        // using the game's own bitmap font.
                        if (logo == null) {
                            // inputReady is still false during the splash, so nothing new can be
                            // queued here.
                            keyCount = 0;   // clear any stale queued events

                            // Characters separated by '|' are drawn one per line, top-to-bottom
                            String text =
                                "l u m e|n  |   o|v  |   a||lumenova studio";
                            int totalTextWidth = BitmapFont.stringWidth(0, text);
                            int lineHeight = BitmapFont.charsWidth(0, text.toCharArray());

                            // Dark background
                            screenGraphics.setColor(0x33);
                            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                            // Vertical text block, horizontally centred
                            BitmapFont.drawStringTo(
                                0, screenGraphics, text,
                                screenWidth  >> 1,
                                (screenHeight >> 1) - (lineHeight >> 1),
                                1);  // anchor: HCENTER

                            // Border rectangle around the text block
                            screenGraphics.setColor(0xFFFFFF);
                            int fontH = BitmapFont.getLineHeight(0);
                            // The frame starts one font line below the text's top and is 1 +
                            // 4*(fontH + 1) high, e.g. 45 pixels for a 10-pixel font.
                            screenGraphics.drawRect(
                                (screenWidth >> 1) - (totalTextWidth >> 1),
                                (screenHeight >> 1) - (lineHeight >> 1) + fontH,
                                totalTextWidth,
                                1 + (fontH + 1) * 4);
                        } else {
                            screenGraphics.drawImage(
                                logo,
                                (screenWidth  - logo.getWidth())  / 2,
                                (screenHeight - logo.getHeight()) / 2,
                                20);
                        }
                    }

                    // Six seconds past splashEndTime the splash images are released and the first
                    // screen is queued; inputReady turns on just before setScreen clears the
                    // queue, so keys count only from then.
                    if (System.currentTimeMillis() > splashEndTime + 6000L) {
                        splashDone = true;
                        showSplash = false;

                        tileImage = null;
                        logo = null;
                        logoImage  = null;
                        textImage  = null;

                        MenuScreen2 previous =
                            new MenuScreen2(this, 7, false, 0, -1);
                        inputReady = true;
                        setScreen(
                            new PageListScreen(
                                previous, this, trialMode ? 0 : 1));
                    }

                    // Blocks until paint has run, which paces the splash loop to the display.
                    refreshDisplay();
                }
            }
        }

        // -----------------------------------------------------------------
        // Main game loop — runs until the player quits or the MIDlet exits
        // -----------------------------------------------------------------
        while (running) {
            // Spins without sleeping until resume clears the flag.
            if (paused) continue;

            // Set by resume so the screen is redrawn once before the next frame's work.
            if (repaintPending) {
                repaintPending = false;
                refreshDisplay();
            }

            long frameStart = System.currentTimeMillis();

            // Swap in the pending screen if one was queued
            if (pendingScreen != null) {
                Runtime.getRuntime();
                // The old screen is destroyed before the new one is initialised; a screen queued
                // during this frame's update takes over only at the start of the next frame.
                if (currentScreen != null) {
                    currentScreen.destroy();
                    currentScreen = null;
                }
                currentScreen = pendingScreen;
                currentScreen.init();
                pendingScreen = null;
            }

            // Drain the input queue into the current screen.
            // the UI thread queues keys meanwhile: none is lost when the count is reset
            synchronized (this) {
                // Holding the monitor blocks the key handlers, pause, resume and paint until the
                // queue is handed over, so presses and releases arrive in their original order.
                for (int i = 0; i < keyCount; ++i) {
                    int action = keyActions[i];
                    int keyCode  = keyCodes[i];

                    if (action == 0) {
                        currentScreen.onKeyPressed(keyCode);

                        // Shift the ring buffer and append the new key for cheat detection
                        for (int j = 1; j < 4; ++j) {
                            // The buffer keeps the last four pressed codes, oldest first; releases
                            // never enter it.
                            cheatBuffer[j - 1] = cheatBuffer[j];
                        }
                        cheatBuffer[3] = keyCode;

                        // Check for cheat sequences: "# 0 1 *" / "# 1 0 *"
                        if (cheatBuffer[0] == 35 && keyCode == 42) {
                            if (cheatBuffer[1] == 48 && cheatBuffer[2] == 49) {
                                LevelScene2 level = LevelScene2.current;
                                if (level != null) {
                                    level.player.paused = true;
                                    level.resetPending = true;
                                }
                            } else if (cheatBuffer[1] == 49 && cheatBuffer[2] == 48) {
                                LevelScene2.invincible = !LevelScene2.invincible;
                            }
                        }
                    } else {
                        currentScreen.onKeyReleased(keyCode);
                    }
                }

                keyCount = 0;
            }
            // Draw runs before update, so each frame shows the state left by the previous update.
            currentScreen.draw(screenGraphics);
            currentScreen.update(System.currentTimeMillis());
            refreshDisplay();

            // Under 40 ms the frame sleeps to about 40 ms and the factor is 256, meaning 1.0;
            // slower frames average this and the last slow frame, so 60 and 40 ms average 50,
            // giving 50*65536/10240 = 320 (1.25), capped at 1792 (7.0), which is reached at 280
            // ms.
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 40L) {
                sleepFor(40L - (System.currentTimeMillis() - frameStart));
                frameScale = 256;
            } else {
                elapsed = System.currentTimeMillis() - frameStart;
                frameScale = Math.min(
                    (int)((lastFrameTime + elapsed) / 2L) * 256 * 256 / 10240,
                    1792);
                lastFrameTime = elapsed;
                Thread.yield();
            }
        }

        // The loop exits only once running is false; quit is skipped if a pause arrived as well.
        if (!running && !paused) {
            quit();
        }
    }

    // Scales a per-frame value by the current frame-rate factor.
    public static final int scaleByFrame(int value) {
        // Equals value*frameScale/256 rounded down: 8 at factor 320 gives 10, and -1 at 320 gives
        // -2; at the 1792 cap, values above 4681 overflow int.
        return frameScale * (value * 256) >> 8 >> 8;
    }

    /**
     * An interrupt just ends the sleep early.
     */
    public final void sleepFor(long ms) {
        try {
            Thread.currentThread();
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Requires the MIDlet to be a Robinsons instance, since settings are saved through that cast
     * before notifyDestroyed.
     */
    public final void quit() {
        running = false;

        if (currentScreen != null) {
            currentScreen.destroy();
            currentScreen = null;
        }

        ((Robinsons) midlet).saveSettings();
        midlet.notifyDestroyed();
    }

    /**
     * Clearing keyCount drops keys meant for the old screen; a second call before the next frame
     * replaces the first screen, which is then never initialised.
     */
    public final void setScreen(BaseScreen screen) {
        keyCount = 0;
        pendingScreen = null;
        pendingScreen = screen;
    }

    public final synchronized void pause() {
        // The timestamp is taken even when already paused, so a repeated pause moves the pause
        // start forward.
        pauseStartTime = System.currentTimeMillis();
        if (!paused) {
            paused = true;
            stopMusic();
            if (currentScreen != null) {
                currentScreen.pause();
            }
        }
    }

    /**
     * Only undoes an actual pause; the splash extension keeps the phases aligned, e.g. a 2000 ms
     * pause during the splash delays every later phase by 2 s.
     */
    public final synchronized void resume() {
        if (!paused) return;

        paused = false;
        if (currentScreen != null) {
            currentScreen.resume();
        } else {
            // No active screen (still on splash): extend splash window by elapsed time
            splashEndTime += System.currentTimeMillis() - pauseStartTime;
        }

        if (keyCodes != null) {
            // Keys queued before or during the pause are discarded.
            keyCount = 0;
        }

        repaintPending = true;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Soft keys -6 and -7 are queued raw; other positive codes are queued unchanged, and other
     * negative codes as their game action.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (!inputReady) return;

        int gameKey = keyCode;
        if (keyCode != -6 && gameKey != -7) {
            // Translate MIDP key codes to game-action codes
            int action;
            if (keyCode > 0) {
                action = keyCode;
            } else {
                action = getGameAction(keyCode);
            }

            // Ignore game action 8 unless it came from key code -5
            if (action == 8 && keyCode != -5) return;

            // Action 8 (FIRE) is queued only from key -5, so a positive key code of 8 is dropped
            // too; with 64 events waiting, the press is lost.
            if (keyCount < 64) {
                keyCodes[keyCount]   = action;
                int slot = keyCount++;
                keyActions[slot] = 0;
            }
        } else if (keyCount < 64) {
            keyCodes[keyCount]  = gameKey;
            int slot = keyCount++;
            keyActions[slot] = 0;
        }
    }

    /**
     * Releases use the same mapping without the soft-key and action-8 rules, so a soft-key release
     * goes through getGameAction, and any key's release may be queued as 8.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (!inputReady) return;

        int action;
        if (keyCode > 0) {
            action = keyCode;
        } else {
            action = getGameAction(keyCode);
        }

        if (keyCount < 64) {
            keyCodes[keyCount]  = action;
            int slot = keyCount++;
            keyActions[slot] = 1;
        }
    }

    public final synchronized void hideNotify() {
        pause();
    }

    public final synchronized void showNotify() {
        resume();
    }

    // Fast approximate 2D Euclidean distance (octagonal approximation), scaled by 256
    public static final int distance(int x1, int y1, int x2, int y2) {
        int horizontal = Math.abs(x1 - x2);
        int vertical   = Math.abs(y1 - y2);

        int minAxis;
        int maxAxis;

        if (horizontal < vertical) {
            minAxis = horizontal;
            maxAxis = vertical;
        } else {
            minAxis = vertical;
            maxAxis = horizontal;
        }

        // Sums 246*max + 102*min: an offset of 3 and 4 gives 1290 against an exact 5*256 = 1280,
        // and the result is 0 only when the points coincide.
        return (maxAxis * 256) + (maxAxis * 8) - (maxAxis * 16)
             - (maxAxis * 2) + (minAxis * 128) - (minAxis * 32)
             + (minAxis * 8) - (minAxis * 2);
    }

    /**
     * The resource is read once into a 758-byte cache holding blocks of a count byte followed by
     * that many RGB triples; direction picks a block by skipping the earlier ones, so 2 skips two
     * blocks.
     */
    public static final int[] loadColorTable(int direction) {
        try {
            if (colorTableData == null) {
                colorTableData = new byte[758];
                InputStream is = GameScreen.midlet.getClass().getResourceAsStream("/0.bin");
                DataInputStream dis = new DataInputStream(is);
                dis.readFully(colorTableData);
                dis.close();
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(colorTableData);
            DataInputStream dataIn = new DataInputStream(bais);

            for (int j = 0; j < direction; ++j) {
                dataIn.skip(dataIn.readUnsignedByte() * 3);
            }

            int entryCount;
            int[] colors = new int[entryCount = dataIn.readUnsignedByte()];

            for (int k = 0; k < entryCount; ++k) {
                int r = dataIn.readUnsignedByte();
                int g = dataIn.readUnsignedByte();
                int b = dataIn.readUnsignedByte();
                // Packed as 0xRRGGBB, the format Graphics.setColor(int) takes.
                colors[k] = (r << 16) | (g << 8) | b;
            }

            dataIn.close();
            // Any read error, including reading past the data, returns null instead of an array.
            return colors;
        } catch (Exception e) {
            return null;
        }
    }

    // Posts a repaint request and busy-waits until the UI thread calls paint() to clear the flag.
    public static final void refreshDisplay() {
        // The flag is set before repaint so that paint does not skip; serviceRepaints runs the
        // pending paint before returning, then the loop polls every 10 ms until the flag is clear,
        // and an interrupt ends the wait early.
        pendingImage = true;
        Canvas c = instance;
        c.repaint();
        c.serviceRepaints();

        try {
            while (pendingImage) {
                Thread.sleep(10L);
            }
        } catch (Exception e) {
        }
    }
}
