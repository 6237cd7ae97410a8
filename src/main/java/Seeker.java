/*
 * Drives one enemy that walks a waypoint path, notices the player within 45 pixels, takes aim,
 * then chases and can play an impact animation. The int state holds the mode: 8 waits until a draw
 * finds it in view, 0 patrols, 1 counts an aim up, 3 counts it back down, 2 chases with a random
 * wobble, 4 plays the impact sprite and 5 draws nothing; 7, set when a chase ends, falls to the
 * default branch. Each frame updateState moves it and picks a heading frame, and draw sets the
 * onScreen flag that updateState and followTarget read on the next pass. launchIfClear turns an
 * aim into a chase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Seeker extends Sprite implements Renderable {

    /**
     * Counts updates in state 4; the head sprite steps a frame each time this reaches a multiple
     * of 4.
     */
    public int animTicks;

    /**
     * Rises by one per update in state 1 up to 20, then falls to zero in state 3; aimAt divides by
     * it, and both branches keep it at least 1 before calling aimAt.
     */
    public int stateTicks;

    /**
     * Taken from System.currentTimeMillis when the chase starts but compared with the now argument
     * of updateState, so callers must pass time on that same clock.
     */
    public long lockTime;

    public long chaseTime;

    /**
     * Written only by draw, so it reports the previous draw, not this update.
     */
    public boolean onScreen;

    public int state;

    public int hitMode;

    /**
     * Direction along the path; flipped at each end unless loops is set.
     */
    public boolean reversed;

    /**
     * When true the seeker hides in state 5 at the end of its path instead of turning back.
     */
    public boolean loops;

    public int pathLength;

    public int pathIndex;

    /**
     * Added to the heading frame; the wrap maps anything below 0 to the last frame and anything
     * past it to 0, so only offsets of -1, 0 or 1 keep the rotation exact.
     */
    public int turnOffset;

    /**
     * Aim point in world coordinates; in state 1 draw uses it as the far end of the aim line.
     */
    public int targetX;

    public int targetY;

    public Sprite head;

    /**
     * Random offset applied to the player position while chasing, refreshed at most every 100 ms.
     */
    public int wobbleX;

    public int wobbleY;

    public long nextWobbleTime;

    /**
     * Top-left of the view in world coordinates; nothing in this class assigns it, so it must be
     * set before draw.
     */
    public int cameraX;

    public int cameraY;

    /**
     * Row 0 holds waypoint x values and row 1 y values, read with the same index, so the y row
     * must be at least as long as the x row.
     */
    public short[][] path;

    /**
     * The first moveTo targets path index 1, so index 0 is only reached on the way back. The sheet
     * is cut into 8 equal columns, so a 160 pixel wide image gives 20 pixel frames; the later
     * setFrameRange(2, 4) replaces the first range.
     */
    public Seeker(Image missileImage, Image impactImage, int startX, int startY, int patternCount, short[] xOffsets, short[] yOffsets, boolean loops) {
        super.position = new Position();
        animTicks = 0;
        reversed = false;
        turnOffset = 0;
        this.loops = loops;
        path = new short[2][];
        path[0] = xOffsets;
        path[1] = yOffsets;
        pathLength = xOffsets.length;
        pathIndex = 1;
        frameDirection = -1;
        super.image = missileImage;
        frameCount = 8;
        width = super.image.getWidth() / frameCount;
        height = super.image.getHeight();
        setFrameRange(0, 7);
        startFrame = 0;
        radius = height >> 1;
        frameStep = 1;
        frameDelay = 5;
        targetX = 0;
        targetY = 0;
        super.position.setX(startX);
        super.position.setY(startY);
        setFrameRange(2, 4);
        head = new Sprite(impactImage, 3, startFrame);
        head.setFrameRange(0, 2);
        state = 8;
        super.kind = 1;
        // Math.abs of a remainder in -9999..9999 gives 0..9999, so a chase lasts from 10 to just
        // under 20 seconds.
        chaseTime = 10000 + Math.abs(GameCanvas.rng.nextInt() % 10000);
    }

    public final void draw(Graphics g, int targetX, int targetY) {
        int drawX = super.position.getX();
        int drawY = super.position.getY();
        // Cleared on every call; updateState uses it to leave state 8, and followTarget will not
        // move a seeker that was not drawn.
        onScreen = false;
        // During impact only the head is drawn, and only when the position lies strictly inside
        // the view.
        if (state == 4) {
            if (cameraX < drawX && cameraX + GameScreen.screenWidth > drawX && cameraY < drawY && cameraY + GameScreen.screenHeight > drawY) {
                int screenX = drawX - cameraX;
                int screenY = drawY - cameraY;
                onScreen = true;
                head.draw(g, screenX, screenY, 3);
            }
            return;
        }
        if (state == 5) {
            return;
        }
        if (state == 1) {
            // 16777215 is 0xFFFFFF, white; the line joins the seeker to its aim point.
            g.setColor(16777215);
            g.drawLine(super.position.getX() - cameraX, super.position.getY() - cameraY, this.targetX - cameraX, this.targetY - cameraY);
        } else if (state == 2) {
            g.setColor(16777215);
            // The parameters shadow the fields, so in a chase the line runs to the point passed
            // in, not the stored aim point.
            g.drawLine(super.position.getX() - cameraX, super.position.getY() - cameraY, targetX - cameraX, targetY - cameraY);
        }
        // Visible when any part of the frame box centred on the position overlaps the view; a 20
        // pixel wide frame at x 105 with cameraX 110 still counts, since 110 < 115.
        if (cameraX < drawX + (width >> 1) && cameraX + GameScreen.screenWidth > drawX - (width >> 1) && cameraY < drawY + (height >> 1) && cameraY + GameScreen.screenHeight > drawY - (height >> 1)) {
            int screenX = drawX - cameraX;
            int screenY = drawY - cameraY;
            onScreen = true;
            draw(g, screenX, screenY, 3);
        }
    }

    /**
     * Puts the aim point about 20 / tickCounter pixels out from the origin toward the target, with
     * integer division. If distance returns 50 for origin (100,100) and target (130,140), dx -30
     * and dy -40 give (112,116) at tick 1 and (103,104) at tick 4, so the point pulls back toward
     * the origin as the tick grows. tickCounter must not be 0.
     */
    public final void aimAt(int originX, int originY, int targetX, int targetY, int tickCounter) {
        int distance = Math.max(GameCanvas.distance(originX, originY, targetX, targetY), 1);
        int dx = (originX - targetX);
        int dy = (originY - targetY);
        if (dy == 0) {
            dy = 1;
        }
        if (dx == 0) {
            dx = 1;
        }
        if (distance == 0) {
            distance = 1;
        }
        this.targetX = originX - ((20 * dx / tickCounter) / distance);
        this.targetY = originY - ((20 * dy / tickCounter) / distance);
    }

    public final void updateState(int playerX, int playerY, int speed, long now, boolean awake) {
        // Position before this update; compared after update() to choose the heading frame.
        int prevx = super.position.x;
        int prevy = super.position.y;
        // states 0 and 1 go on to follow the path and look for the player
        follow:
        {
            switch (state) {
                case 0:
                    break;
                case 1: {
                    // If launchIfClear has not started a chase within 20 ticks, the aim winds back
                    // down in state 3.
                    if (++stateTicks > 20) {
                        state = 3;
                        break;
                    }
                    aimAt(super.position.getX(), super.position.getY(), playerX, playerY, stateTicks);
                    break;
                }
                case 2: {
                    if (now - lockTime > chaseTime) {
                        state = 7;
                    } else if (awake) {
                        int chanceDelta;
                        if ((chanceDelta = Math.abs(GameCanvas.rng.nextInt() % 5)) == 0) {
                            state = 7;
                        }
                    }
                    if (System.currentTimeMillis() > nextWobbleTime) {
                        nextWobbleTime = System.currentTimeMillis() + (long) 100;
                        // speed must not be 0, as it is a modulus; remainders keep the sign of
                        // nextInt, so with speed 4 wobbleX falls in -11..3 and wobbleY in -7..7.
                        wobbleX = GameCanvas.rng.nextInt() % (speed << 1) - speed;
                        wobbleY = GameCanvas.rng.nextInt() % (speed << 1);
                    }
                    followTarget(playerX + wobbleX, playerY - wobbleY);
                    break follow;
                }
                case 3: {
                    if (--stateTicks <= 0) {
                        state = 0;
                        break follow;
                    }
                    aimAt(super.position.getX(), super.position.getY(), playerX, playerY, stateTicks);
                    break follow;
                }
                case 4: {
                    if (++animTicks % 4 == 0) {
                        head.advance();
                    }
                    // The impact ends once the head's frame equals its frameCount, and state 5
                    // then hides it.
                    if (head.frame == head.frameCount) {
                        state = 5;
                    }
                    break follow;
                }
                default:
                    break follow;
            }
            // A new waypoint is queued only when both stepsX and stepsY are zero.
            if (super.position.stepsX == 0 && super.position.stepsY == 0) {
                if (pathIndex < pathLength && pathIndex >= 0) {
                    super.position.moveTo(path[0][pathIndex], path[1][pathIndex], 100);
                    if (reversed) {
                        --pathIndex;
                    } else {
                        ++pathIndex;
                    }
                } else {
                    // With pathLength 4, a forward pass visits 1, 2, 3 and leaves pathIndex at 4;
                    // flipping subtracts 2, so it returns through 2, 1, 0 and leaves -1, and
                    // flipping back adds 2 to give 1. With loops set it hides instead and returns
                    // at once, skipping update() and the frame choice.
                    if (loops) {
                        state = 5;
                        return;
                    }
                    reversed = !reversed;
                    if (reversed) {
                        if (pathIndex > 1) {
                            pathIndex -= 2;
                        }
                    } else if (pathLength > 1) {
                        pathIndex += 2;
                    }
                }
            }
            detectTarget(playerX, playerY, speed);
        }
        update();
        int x = super.position.x;
        int y = super.position.y;
        // Frames follow the move since the call began: 0 down, 1 down-left, 2 right, 3 up-left, 4
        // up, 5 up-right, 6 left, 7 down-right; with no move the frame stays, and a chase always
        // shows frame 0.
        if (state == 2) {
            frame = 0;
        } else if (prevx == x) {
            if (prevy > y) {
                frame = 4;
            } else if (prevy < y) {
                frame = 0;
            }
        } else if (prevy == y) {
            if (prevx > x) {
                frame = 6;
            } else if (prevx < x) {
                frame = 2;
            }
        } else if (prevy > y) {
            if (prevx > x) {
                frame = 3;
            } else if (prevx < x) {
                frame = 5;
            }
        } else if (prevy < y) {
            if (prevx > x) {
                frame = 1;
            } else {
                frame = 7;
            }
        }
        frame += turnOffset;
        if (frame < 0) {
            frame = frameCount - 1;
        } else if (frame > frameCount - 1) {
            frame = 0;
        }
        // A seeker in state 8 starts patrolling only after a draw has found it in view.
        if (onScreen && state == 8) {
            state = 0;
        }
    }

    /**
     * While aiming, switches to the chase once the aim point lies more than threshold pixels from
     * the given point, comparing squares: threshold 10 needs a squared gap above 100. Returns
     * overlaps for that point in every state.
     */
    public final boolean launchIfClear(int targetX, int targetY, int threshold) {
        if (state == 1) {
            int c;
            if ((c = (this.targetX - targetX) * (this.targetX - targetX) + (this.targetY - targetY) * (this.targetY - targetY)) > threshold * threshold) {
                state = 2;
                lockTime = System.currentTimeMillis();
            }
        }
        return overlaps(targetX, targetY);
    }

    /**
     * Steps toward the point only when drawn last frame, not in impact, and within a third of the
     * screen height on both axes, so a player who gets far enough away is not followed.
     */
    public final void followTarget(int x, int y) {
        if (onScreen && state != 4 && Math.abs(x - super.position.getX()) < GameScreen.screenHeight / 3 && Math.abs(y - super.position.getY()) < GameScreen.screenHeight / 3) {
            super.position.moveTo(x, y, 10);
        }
    }

    /**
     * 2025 is 45 squared, so the test means closer than 45 pixels. Returns true whenever in range
     * outside state 4, even while already aiming.
     */
    public final boolean detectTarget(int playerX, int playerY, int speed) {
        if (state != 4) {
            int n = (super.position.getX() - playerX) * (super.position.getX() - playerX) + (super.position.getY() - playerY) * (super.position.getY() - playerY);
            if (n < 2025) {
                // a seeker that takes aim or holds off goes on with it
                if (state != 1 && state != 3) {
                    state = 1;
                    // The aim point starts on the seeker, so the first aim line has zero length
                    // until aimAt runs.
                    targetX = super.position.getX();
                    targetY = super.position.getY();
                    stateTicks = 0;
                }
                return true;
            }
        }
        return false;
    }

}
