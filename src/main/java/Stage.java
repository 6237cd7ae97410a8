/*
 * Runs one of four enemy behaviours picked by kind: 11 walks with three head and body parts and
 * fires a periodic flash column, 12 jumps between spawn points through a timed frame sequence, 13
 * walks and pops a second sprite out at spawn points, and 14 fires the flash while sending three
 * sprites down the screen. update advances timers and triggers, then the sprite's own update, then
 * per-kind follow-up; draw and drawEffect render from that state. Walking kinds move in runs
 * through moveStep, which pauses 4 seconds between runs and reads Tiles.tiles to turn. Seekers are
 * built from the track given to setTrack and added to GameCanvas.eventQueues[0]; the backdrop
 * images and ghost flags are static and shared by every Stage.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage extends Sprite implements Renderable {

    /**
     * Pixel length of each step of a run, from enemyConfigs[0]; index 0 is never used as a move,
     * since moveStep increments stepIndex before reading it.
     */
    public int[] stepLengths;
    /**
     * Set when a run ends or is blocked; the next run re-checks the tiles and may reverse
     * pathStep.
     */
    public boolean turnPending = false;
    public Image spriteSheet;
    /**
     * World positions of the three kind-11 parts, recomputed after every update from the offset
     * tables.
     */
    public int[] headX;
    public int[] headY;
    public int[] bodyX;
    public int[] bodyY;
    /**
     * Indexed [part][frame][0 for x, 1 for y], relative to the stage position; filled once by the
     * constructor for kind 11.
     */
    public int[][][] headOffsets;
    public int[][][] bodyOffsets;
    public Sprite dogSprite;
    public Sprite flashSprite;
    public Image lightImage;
    public Image darkImage;
    /**
     * 0 when idle, 1 while the kind's flash, jump or pop-up runs.
     */
    public int phase;
    /**
     * 1 while paused or idle; kind 11 sets 0 when moving left and 2 when moving right, and kind 13
     * uses 2 to hold off its pop-up roll.
     */
    public int moveDir;
    /**
     * Kinds 12 and 14 start an attack only while this is above 0.
     */
    public int spawnInterval;

    public int stepIndex;

    /**
     * Index into Tiles.tiles, put back into 0..2 whenever a turn is checked.
     */
    public int pathIndex;

    /**
     * +1 walks right through tiles and steps, -1 left.
     */
    public int pathStep;

    /**
     * Position in the flash, jump or bite timing table.
     */
    public int frameIndex;

    /**
     * Frame of the base flash sprite, toggled every 5 ticks.
     */
    public int flipFlag;

    /**
     * Holds a frame number from tableFlashFrames, used for the flash column.
     */
    public int frameDuration;

    /**
     * Drop of the flash sprite below the position: a ninth of the image height for kind 11, 0 for
     * kind 14.
     */
    public int offsetY;

    /**
     * Index into tableAttackIntervals, wrapping to 0.
     */
    public int cycleIndex;

    public static boolean paused;

    public static boolean vulnerable;

    /**
     * Counts updates so moveStep runs on every fourth one.
     */
    public int tickCounter;

    /**
     * moveStep returns early while now is before this, except for the tile override.
     */
    public long nextMoveTime;

    /**
     * Updates since the last phase or frame change.
     */
    public long stateTicks;

    /**
     * Up to three distinct track widths, in the order first seen.
     */
    public int[] laneX;

    public Stack track;

    /**
     * Cap on queued Seekers in spawnMissiles: 5, 6, 3 and 8 for kinds 11 to 14.
     */
    public int maxCount;

    public boolean started;

    public Sprite[] ghosts;

    /**
     * When the ghosts were last launched; unpausing and relaunching wait 8000 ms from it.
     */
    public long ghostTime;

    public Image ghostImage;

    /**
     * Static, so the images from the latest Stage constructed are the ones every Stage passes to
     * new Seekers.
     */
    public static Image backImage;
    public static Image frontImage;

    /**
     * Static; draw sets it when a ghost falls below the screen and update clears it on relaunch.
     * The constructor resets both ghost flags.
     */
    public static boolean ghostsNeedReset = true;

    public static boolean ghostsPaused = false;

    /**
     * Current frame of each part, reset to 0 by setDirection.
     */
    public int[] bodyFrame;

    public int[] headFrame;

    /**
     * Spawn points: kind 12 picks from the first 4 and kind 13 from the first 6, so the arrays
     * need at least that many entries.
     */
    public int[] spawnXs;

    public int[] spawnYs;



    public Stage(int spawnX, int spawnY, Image backdrop, Image frontdrop, Image spriteImage, Image headSheet, int configIndex, int[][] enemyConfigs, int[] stepXs, int[] stepYs) {
        super.position = new Position();
        ghostsNeedReset = true;
        ghostsPaused = false;
        spawnXs = stepXs;
        spawnYs = stepYs;
        super.kind = configIndex;
        super.image = spriteImage;
        if (super.kind == 11) {
            frameCount = 4;
            maxCount = 5;
            int frameDimension = super.image.getWidth() / frameCount;
            int frameHeight = super.image.getHeight();
            spriteSheet = headSheet;
            // With a 400 pixel wide image each of the four columns is 100, giving left 22, center
            // 26 and right 20, and head rows at 109%, 49% and 3% of the image height.
            int left = 22 * frameDimension / 100;
            int center = 26 * frameDimension / 100;
            int right = 20 * frameDimension / 100;
            int headYLeft = 109 * frameHeight / 100;
            int headYCenter = 49 * frameHeight / 100;
            int headYRight = 3 * frameHeight / 100;
            // Only rows 0 to 2 are filled and every loop takes its length from row 0, so the
            // tables need at least three rows of equal length, with tableFrames matching them.
            headOffsets = new int[GameTables.tableFrameOrigins.length][GameTables.tableFrameOrigins[0].length][2];
            bodyOffsets = new int[GameTables.tableFrameBoxes.length][GameTables.tableFrameBoxes[0].length][2];
            for (int i = 0; i < headOffsets[0].length; i++) {
                // A head sits left of its anchor by its box width plus tableFrames percent of it,
                // a body right of it: with left 22, width 30 and 50 percent, the head x is
                // -22-30-15 = -67 and the body x is 22+15 = 37.
                headOffsets[0][i][0] = -left - GameTables.tableFrameOrigins[0][i][2] - GameTables.tableFrames[0][i][0] * GameTables.tableFrameOrigins[0][i][2] / 100;
                headOffsets[0][i][1] = headYLeft - GameTables.tableFrameOrigins[0][i][3] - GameTables.tableFrames[0][i][1] * GameTables.tableFrameOrigins[0][i][3] / 100;
            }
            for (int i = 0; i < headOffsets[0].length; i++) {
                headOffsets[1][i][0] = -center - GameTables.tableFrameOrigins[1][i][2] - GameTables.tableFrames[1][i][0] * GameTables.tableFrameOrigins[1][i][2] / 100;
                headOffsets[1][i][1] = headYCenter - GameTables.tableFrameOrigins[1][i][3] - GameTables.tableFrames[1][i][1] * GameTables.tableFrameOrigins[1][i][3] / 100;
            }
            for (int i = 0; i < headOffsets[0].length; i++) {
                headOffsets[2][i][0] = -right - GameTables.tableFrameOrigins[2][i][2] - GameTables.tableFrames[2][i][0] * GameTables.tableFrameOrigins[2][i][2] / 100;
                headOffsets[2][i][1] = headYRight - GameTables.tableFrameOrigins[2][i][3] - GameTables.tableFrames[2][i][1] * GameTables.tableFrameOrigins[2][i][3] / 100;
            }
            for (int i = 0; i < bodyOffsets[0].length; i++) {
                bodyOffsets[0][i][0] = left + GameTables.tableFrames[0][i][0] * GameTables.tableFrameBoxes[0][i][2] / 100;
                bodyOffsets[0][i][1] = headYLeft - GameTables.tableFrameBoxes[0][i][3] - GameTables.tableFrames[0][i][1] * GameTables.tableFrameBoxes[0][i][3] / 100;
            }
            for (int i = 0; i < bodyOffsets[0].length; i++) {
                bodyOffsets[1][i][0] = center + GameTables.tableFrames[1][i][0] * GameTables.tableFrameBoxes[1][i][2] / 100;
                bodyOffsets[1][i][1] = headYCenter - GameTables.tableFrameBoxes[1][i][3] - GameTables.tableFrames[1][i][1] * GameTables.tableFrameBoxes[1][i][3] / 100;
            }
            for (int i = 0; i < bodyOffsets[0].length; i++) {
                bodyOffsets[2][i][0] = right + GameTables.tableFrames[2][i][0] * GameTables.tableFrameBoxes[2][i][2] / 100;
                bodyOffsets[2][i][1] = headYRight - GameTables.tableFrameBoxes[2][i][3] - GameTables.tableFrames[2][i][1] * GameTables.tableFrameBoxes[2][i][3] / 100;
            }
            headX = new int[3];
            headY = new int[3];
            bodyX = new int[3];
            bodyY = new int[3];
            bodyFrame = new int[3];
            headFrame = new int[3];
            flashSprite = new Sprite((short) 52, 5, 0);
            offsetY = super.image.getHeight() / 9;
            cycleIndex = 0;
            // frameCount becomes 3 only now, so width below is a third of the image, although the
            // offsets above used a quarter.
            frameCount = 3;
        } else if (super.kind == 12) {
            maxCount = 6;
            frameCount = 5;
        } else if (super.kind == 13) {
            maxCount = 3;
            lightImage = GameCanvas.loadImage((short) 50);
            darkImage = GameCanvas.loadImage((short) 51);
            dogSprite = new Sprite(lightImage, 3, 2);
            frameCount = 3;
        } else if (super.kind == 14) {
            maxCount = 8;
            ghostImage = GameScreen.createPaletteImage((short) 15, GameCanvas.loadColorTable(22));
            flashSprite = new Sprite((short) 52, 5, 0);
            offsetY = 0;
            cycleIndex = 0;
            ghosts = new Sprite[3];
            for (int i = 0; i < 3; i++) {
                ghosts[i] = new Sprite(ghostImage, 3, 1);
                ghosts[i].position.setX(spawnX + (width >> 1));
                ghosts[i].position.setY(spawnY + (height >> 1));
            }
            frameCount = 1;
        }
        phase = 0;
        moveDir = 1;
        frame = 1;
        // The frame range and frame size use the frameCount set by the branch above.
        setFrameRange(0, frameCount - 1);
        width = super.image.getWidth() / frameCount;
        height = super.image.getHeight();
        startFrame = 0;
        radius = width >> 1;
        stepLengths = enemyConfigs[0];
        backImage = backdrop;
        frontImage = frontdrop;
        pathIndex = 0;
        stepIndex = 0;
        stateTicks = 0L;
        frameIndex = 0;
        pathStep = 1;
        super.position.setX(spawnX);
        super.position.setY(spawnY);
        started = true;
        spawnInterval = 200;
    }

    /**
     * Once frameIndex passes 0, draws 13 copies of flashSprite one image height apart below the
     * anchor with frameDuration as the frame, then always one at the anchor with flipFlag.
     */
    public final void drawEffect(Graphics g, int offsetX, int offsetY) {
        if (frameIndex > 0) {
            for (int i = 0; i < 13; i++) {
                flashSprite.draw(g, super.position.getX() - offsetX, (super.position.getY() - offsetY) + flashSprite.image.getHeight() * i + this.offsetY, frameDuration, 3);
            }
        }
        flashSprite.draw(g, super.position.getX() - offsetX, (super.position.getY() - offsetY) + this.offsetY, flipFlag, 3);
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (super.kind == 11) {
            // Each part is drawn by clipping to its box and drawing the whole sheet shifted by the
            // box origin, so only that frame shows; anchor 20 is TOP | LEFT. Going from index 2
            // down leaves part 0 on top, and the clip is restored to the full screen afterwards.
            for (int i = headX.length - 1; i >= 0; i--) {
                g.setClip(headX[i] - offsetX, headY[i] - offsetY, GameTables.tableFrameOrigins[i][headFrame[i]][2], GameTables.tableFrameOrigins[i][headFrame[i]][3]);
                g.drawImage(spriteSheet, (headX[i] - offsetX) - GameTables.tableFrameOrigins[i][headFrame[i]][0], (headY[i] - offsetY) - GameTables.tableFrameOrigins[i][headFrame[i]][1], 20);
                g.setClip(bodyX[i] - offsetX, bodyY[i] - offsetY, GameTables.tableFrameBoxes[i][bodyFrame[i]][2], GameTables.tableFrameBoxes[i][bodyFrame[i]][3]);
                g.drawImage(spriteSheet, (bodyX[i] - offsetX) - GameTables.tableFrameBoxes[i][bodyFrame[i]][0], (bodyY[i] - offsetY) - GameTables.tableFrameBoxes[i][bodyFrame[i]][1], 20);
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            if (super.kind == 12) {
                // Shown only while jumping and hidden on jump steps 1 and 3; the return keeps it
                // from being drawn twice.
                if (phase == 1 && frameIndex != 1 && frameIndex != 3) {
                    draw(g, super.position.getX() - offsetX, super.position.getY() - offsetY, 3);
                }
                return;
            }
            if (super.kind == 13) {
                if (phase != 0) {
                    dogSprite.draw(g, dogSprite.position.getX() - offsetX, dogSprite.position.getY() - offsetY, 6);
                }
            } else if (super.kind == 14) {
                if (!ghostsPaused) {
                    for (int i = 0; i < 3; i++) {
                        // A ghost below the bottom edge marks the set for relaunch.
                        if (ghosts[i].position.getY() - offsetY > GameScreen.screenHeight) {
                            ghostsNeedReset = true;
                        }
                        ghosts[i].draw(g, ghosts[i].position.getX() - offsetX, ghosts[i].position.getY() - offsetY, 20);
                    }
                }
            }
        }
        // The main sprite is drawn last, above the parts, for every kind but 12.
        draw(g, super.position.getX() - offsetX, super.position.getY() - offsetY, 3);
    }

    /**
     * For kind 11 every part restarts at frame 0, so a change of direction restarts the walk
     * cycle.
     */
    public final void setDirection(int frame) {
        this.frame = frame;
        if (super.kind == 11) {
            headFrame[0] = 0;
            headFrame[1] = 0;
            headFrame[2] = 0;
            bodyFrame[0] = 0;
            bodyFrame[1] = 0;
            bodyFrame[2] = 0;
        }
    }

    /**
     * Keeps the stack for spawnMissiles and records its first three distinct widths: widths 10,
     * 30, 10, 50, 70 give laneX {10, 30, 50}. A width of -1 matches an empty slot and is skipped,
     * and unfilled slots stay 0.
     */
    public final void setTrack(Stack missileTrack) {
        int[] laneWidths = {-1, -1, -1};
        laneX = new int[3];
        track = missileTrack;
        FrameData frameData = null;
        label41:
        for (int i = 0; i < missileTrack.size(); i++) {
            frameData = (FrameData) missileTrack.elementAt(i);
            int j = 0;
            do {
                if (j >= laneWidths.length) {
                    continue label41;
                }
                if (frameData.width == laneWidths[j]) {
                    continue label41;
                }
                if (laneWidths[j] == -1) {
                    laneWidths[j] = frameData.width;
                    laneX[j] = frameData.width;
                    continue label41;
                }
                j++;
            } while (true);
        }
    }

    /**
     * Adds one Seeker per track entry until queue 0 size less one plus queue 3 size reaches
     * maxCount: with maxCount 5 and sizes 3 and 1, three count as active, so a four-entry track
     * adds two. Does nothing before setTrack.
     */
    public final void spawnMissiles(int posx) {
        int direction = 0;
        int activeMissiles = 0;
        activeMissiles = GameCanvas.eventQueues[direction].size() - 1 + GameCanvas.eventQueues[3].size();
        if (null == track || activeMissiles >= maxCount) {
            return;
        }
        int delayStep = 0;
        for (int i = 0; i < track.size(); i++) {
            delayStep = Math.abs(laneX[0] - laneX[1]);
            FrameData frameData = (FrameData) track.elementAt(i);
            Seeker missile;
            (missile = new Seeker(backImage, frontImage, frameData.width, frameData.height + (super.image.getHeight() >> 1), Math.abs(GameCanvas.rng.nextInt() % 100) + 1, frameData.xOffsets, frameData.yOffsets, true)).position.setY(missile.position.getY() + (missile.image.getHeight() >> 1));
            // State 0 starts it patrolling at once instead of waiting in state 8 to be drawn in
            // view.
            missile.state = 0;
            LevelScene2.fastMode = true;
            GameCanvas.eventQueues[direction].addElement(missile);
            activeMissiles++;
            if (activeMissiles >= maxCount) {
                return;
            }
        }
    }

    /**
     * Called on every fourth update by kinds 11 and 13. A run moves by stepLengths[1] up to the
     * last entry; the call after that fires Seekers, sets turnPending and pauses 4000 ms. With {0,
     * 8, 8, 8} it moves 8 pixels three times and the fourth call ends the run.
     */
    public final void moveStep(long now) {
        int moveX = 0;
        frame = 1;
        if (now - nextMoveTime < 0L) {
            // During a pause, standing on a type 1 or 4 tile at the start of a run cuts the wait
            // short and forces a turn check.
            if (Tiles.tiles[pathIndex].type == 1 || Tiles.tiles[pathIndex].type == 4) {
                if (stepIndex == 0) {
                    nextMoveTime = 0L;
                    turnPending = true;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (turnPending) {
            // At 0 it heads right, at 2 left; at 1 it keeps its step.
            if (pathIndex <= 0) {
                pathIndex = 0;
                pathStep = 1;
            } else if (pathIndex >= 2) {
                pathIndex = 2;
                pathStep = -1;
            }
            turnPending = false;
            int nextIndex = pathIndex + pathStep;
            // If the next tile is type 1 or 4: when the current one is too, head toward the first
            // tile of another type, right if it lies beyond pathIndex, else left; when only the
            // next is, stay, face front and retry after 4000 ms.
            if (Tiles.tiles[nextIndex].type == 1 || Tiles.tiles[nextIndex].type == 4) {
                if (Tiles.tiles[pathIndex].type == 1 || Tiles.tiles[pathIndex].type == 4) {
                    for (int i = 0; i < Tiles.tiles.length; i++) {
                        if (Tiles.tiles[i].type != 1 && Tiles.tiles[i].type != 4) {
                            pathStep = i > pathIndex ? 1 : -1;
                            break;
                        }
                    }
                } else {
                    turnPending = true;
                    moveDir = 1;
                    setDirection(1);
                    nextMoveTime = now + 4000L;
                    return;
                }
            }
            pathIndex += pathStep;
        }
        stepIndex++;
        if (stepIndex >= stepLengths.length) {
            turnPending = true;
            spawnMissiles(super.position.getX());
            stepIndex = 0;
            moveDir = 1;
            setDirection(1);
            nextMoveTime = now + 4000L;
            return;
        }
        nextMoveTime = now;
        int offsetX = 0;
        // Kinds 13 and 11 face frame 2 when moving right and 0 when moving left; the rest keep
        // frame 1.
        if (pathStep == 1) {
            offsetX = (super.position.getX() + stepLengths[stepIndex]);
            if (super.kind == 13 || super.kind == 11) {
                frame = 2;
            }
        } else {
            offsetX = (super.position.getX() - stepLengths[stepIndex]);
            if (super.kind == 13 || super.kind == 11) {
                frame = 0;
            }
        }
        super.position.moveX(offsetX, 3);
    }

    /**
     * Runs the flash for kinds 11 and 14: each tableFlashDurations entry is a tick count after
     * which the next tableFlashFrames entry becomes the column frame, and reaching the last
     * duration index returns phase to 0. tableFlashFrames must be at least as long.
     */
    public final void advanceFrame() {
        // True whenever the count is a multiple of 5, including the 0 left by a reset.
        if (stateTicks % 5L == 0L) {
            flipFlag = flipFlag == 0 ? 1 : 0;
        }
        if (frameIndex >= GameTables.tableFlashDurations.length - 1) {
            phase = 0;
            frameIndex = 0;
            stateTicks = 0L;
            return;
        }
        if (stateTicks > GameTables.tableFlashDurations[frameIndex]) {
            frameDuration = GameTables.tableFlashFrames[++frameIndex];
            stateTicks = 0L;
        }
    }

    public final void update(long now, Position targetPos) {
        // Lets kind 11 tell which way update() moved it.
        int prevx = super.position.x;
        if (super.kind == 11) {
            stateTicks += 1L;
            // After tableAttackIntervals[cycleIndex] idle ticks a flash begins; cycleIndex
            // advances first, so the next wait uses the following entry.
            if (phase == 0 && stateTicks > GameTables.tableAttackIntervals[cycleIndex]) {
                if (++cycleIndex >= GameTables.tableAttackIntervals.length) {
                    cycleIndex = 0;
                }
                phase = 1;
                frameIndex = 0;
                stateTicks = 0L;
                flipFlag = 0;
                frameDuration = 4;
            }
            if (++tickCounter > 3) {
                tickCounter = 0;
                moveStep(now);
                // Parts animate only on inner steps. Part i has a window of stepIndex values
                // starting at i + 2 or i + 1 by direction, as long as the frame table row, so part
                // 0 starts first and the others follow a step apart; bodies and heads cycle in
                // opposite directions.
                if (stepIndex > 0 && stepIndex < stepLengths.length - 1) {
                    for (int i = 0; i < bodyFrame.length; i++) {
                        if (moveDir == 0) {
                            if (i + 2 <= stepIndex && i + 2 + GameTables.tableFrameBoxes[0].length > stepIndex) {
                                if (bodyFrame[i] != 0) {
                                    bodyFrame[i]--;
                                } else {
                                    bodyFrame[i] = 3;
                                }
                            }
                        } else if (moveDir == 2 && i + 1 <= stepIndex && i + 1 + GameTables.tableFrameBoxes[0].length > stepIndex) {
                            if (bodyFrame[i] < GameTables.tableFrameBoxes[0].length - 1) {
                                bodyFrame[i]++;
                            } else {
                                bodyFrame[i] = 0;
                            }
                        }
                    }
                    for (int i = 0; i < headFrame.length; i++) {
                        if (moveDir == 2) {
                            if (i + 2 <= stepIndex && i + 2 + GameTables.tableFrameOrigins[0].length > stepIndex) {
                                if (headFrame[i] != 0) {
                                    headFrame[i]--;
                                } else {
                                    headFrame[i] = 3;
                                }
                            }
                        } else if (moveDir == 0 && i + 1 <= stepIndex && i + 1 + GameTables.tableFrameBoxes[0].length > stepIndex) {
                            if (headFrame[i] < GameTables.tableFrameBoxes[0].length - 1) {
                                headFrame[i]++;
                            } else {
                                headFrame[i] = 0;
                            }
                        }
                    }
                }
            }
        } else if (super.kind == 12) {
            if (phase != 0) {
                stateTicks += 1L;
            }
        } else if (super.kind == 13) {
            if (++tickCounter > 3) {
                tickCounter = 0;
                moveStep(now);
            }
            if (phase != 0) {
                stateTicks += 1L;
            }
        } else if (super.kind == 14) {
            stateTicks += 1L;
            // Kind 14 also fires Seekers as each flash begins.
            if (phase == 0 && stateTicks > GameTables.tableAttackIntervals[cycleIndex] && spawnInterval > 0) {
                spawnMissiles(super.position.getX());
                if (++cycleIndex >= GameTables.tableAttackIntervals.length) {
                    cycleIndex = 0;
                }
                phase = 1;
                frameIndex = 0;
                stateTicks = 0L;
                flipFlag = 0;
                frameDuration = 4;
            }
            if (ghostsPaused && now - ghostTime > 8000L) {
                ghostsPaused = false;
            }
            if (!ghostsPaused) {
                // All three start at the stage and head one screen height down: one straight, one
                // half a screen right, one half a screen left.
                if (ghostsNeedReset && now - ghostTime > 8000L) {
                    ghosts[0].position.x = super.position.x;
                    ghosts[0].position.y = super.position.y;
                    ghosts[1].position.x = super.position.x;
                    ghosts[1].position.y = super.position.y;
                    ghosts[2].position.x = super.position.x;
                    ghosts[2].position.y = super.position.y;
                    ghosts[0].position.moveTo(super.position.getX(), super.position.getY() + GameScreen.screenHeight, 50);
                    ghosts[1].position.moveTo(super.position.getX() + (GameScreen.screenWidth >> 1), super.position.getY() + GameScreen.screenHeight, 50);
                    ghosts[2].position.moveTo(super.position.getX() - (GameScreen.screenWidth >> 1), super.position.getY() + GameScreen.screenHeight, 50);
                    ghostsNeedReset = false;
                    ghostTime = now;
                    ghostsPaused = false;
                }
                for (int i = 0; i < 3; i++) {
                    ghosts[i].update();
                    ghosts[i].advance();
                }
            }
        }
        update();
        if (super.kind == 11) {
            // A direction is chosen only when leaving a pause: left gives 0, right 2. moveStep
            // sets moveDir back to 1 at each pause.
            if (prevx != super.position.x && moveDir == 1) {
                moveDir = prevx > super.position.x ? 0 : 2;
                setDirection(moveDir);
            }
            // Recomputed after update() so the parts follow this frame's move.
            for (int i = 0; i < headX.length; i++) {
                headX[i] = super.position.getX() + headOffsets[i][headFrame[i]][0];
                headY[i] = super.position.getY() + headOffsets[i][headFrame[i]][1];
                bodyX[i] = super.position.getX() + bodyOffsets[i][bodyFrame[i]][0];
                bodyY[i] = super.position.getY() + bodyOffsets[i][bodyFrame[i]][1];
            }
            if (phase == 1) {
                advanceFrame();
                return;
            }
        } else if (super.kind == 12) {
            if (phase == 0) {
                // Starts a new jump whenever idle: fires Seekers, then moves to one of the first
                // four spawn points at random.
                if (spawnInterval > 0) {
                    phase = 1;
                    spawnMissiles(super.position.getX());
                    int idx = Math.abs(GameCanvas.rng.nextInt() % 4);
                    super.position.setX(spawnXs[idx]);
                    super.position.setY(spawnYs[idx]);
                    frameIndex = 0;
                    stateTicks = 0L;
                    frame = 0;
                }
            }
            // The jump ends when frameIndex reaches the last index of tableJumpFrames; until then
            // each tableJumpDurations entry is the tick count before the next frame shows. The
            // following call begins another jump.
            if (frameIndex >= GameTables.tableJumpFrames.length - 1) {
                phase = 0;
                stateTicks = 0L;
                frameIndex = 0;
                frame = 0;
                return;
            }
            if (stateTicks > GameTables.tableJumpDurations[frameIndex]) {
                frame = GameTables.tableJumpFrames[++frameIndex];
                stateTicks = 0L;
                return;
            }
        } else if (super.kind == 13) {
            if (moveDir != 1) {
                return;
            }
            if (phase == 0) {
                // Math.abs(nextInt % 10) + 1 lies in 1..10, so 5 of its 10 values start a pop-up
                // at one of the first six spawn points, with lightImage when that point is right
                // of the target and darkImage otherwise. A failed roll sets moveDir to 2, stopping
                // rolls until moveStep sets it back to 1.
                if (Math.abs(GameCanvas.rng.nextInt() % 10) + 1 >= 6) {
                    phase = 1;
                    int idx = Math.abs(GameCanvas.rng.nextInt() % 6);
                    dogSprite.image = spawnXs[idx] > targetPos.getX() ? lightImage : darkImage;
                    dogSprite.position.setX(spawnXs[idx]);
                    dogSprite.position.setY(spawnYs[idx]);
                    return;
                }
                moveDir = 2;
                return;
            }
            // The pop-up ends when frameIndex passes the table or reaches twice the sprite's
            // frameCount less one, such as 5 advances for a frameCount of 3.
            if (frameIndex >= GameTables.tableBiteDurations.length) {
                phase = 0;
                stateTicks = 0L;
                frameIndex = 0;
                dogSprite.frame = 0;
                return;
            }
            if (stateTicks > GameTables.tableBiteDurations[frameIndex]) {
                dogSprite.advance();
                if (++frameIndex >= (dogSprite.frameCount * 2) - 1) {
                    phase = 0;
                    frameIndex = 0;
                    dogSprite.frame = 0;
                }
                stateTicks = 0L;
                return;
            }
        } else if (super.kind == 14) {
            if (phase == 1) {
                advanceFrame();
            }
        }
    }

}
