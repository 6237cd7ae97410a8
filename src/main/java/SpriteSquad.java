import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of two sprites, three in mode 0, each with its own explosion. update() moves them by
 * mode, and finished becomes true once every sprite is inactive and not exploding. Modes other
 * than 0, 1 and 3 do nothing.
 */
public final class SpriteSquad implements Renderable {

    public Sprite[] sprites;
    public int originX;
    public int originY;
    public int offset;
    public int tick;
    public int mode;
    public boolean[] active;
    public boolean finished;

    // Shared sprite image for explosion effects
    public static Image spriteImage;
    public Position camera;

    // Per-frame rising speed of mode-3 sprites before they have a target
    public static final int stepSize = GameScreen.screenWidth >> 3;

    // ---- Mode-3 pursuit fields (null in other modes) ----
    public boolean[] assigned;      // whether each sprite has locked onto a target
    /**
     * The size of 2 matches the two sprites that mode 3 always has.
     */
    public int[] targetX;
    public int[] targetY;
    public int[] assignTime;    // tick passed in when the target was assigned

    // Current targets, explosion sprites and locked x positions
    public Sprite[] targets = new Sprite[2];
    public Sprite[] explosions;
    /**
     * Mode 1 stores the target's x here. -1 means not locked, so a target at x = -1 is locked
     * again every frame.
     */
    private int[] lockedSlots;

    // Explosion state
    public boolean[] exploding;
    public int speedStep;

    public SpriteSquad(Image spawnImage, int spawnX, int spawnY, Position camera, int mode) {
        this.mode = mode;
        originX = spawnX;
        originY = spawnY;

        // Acquire the shared explosion sprite sheet
        spriteImage = HazardEffect.sharedImage;
        this.camera = camera;

        offset = 0;
        tick = 0;
        speedStep = 1;

        // Mode 0 needs three sprites, because advance() reads active[2] and exploding[2].
        int count = (this.mode == 0) ? 3 : 2;
        sprites   = new Sprite[count];
        active    = new boolean[count];
        exploding = new boolean[count];
        explosions = new Sprite[count];
        lockedSlots = new int[count];

        // Build sprites and their explosion companions
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i]   = new Sprite(spawnImage, 3, 1);
            active[i]    = true;
            exploding[i] = false;

            explosions[i] = new Sprite(spriteImage, 3, 0);
            explosions[i].playMode = 0;

            sprites[i].position.x = originX;
            // The raw fields take the spawn values unshifted, with y pushed down by screenHeight
            // << 8. The setX/setY calls elsewhere take these values shifted right by 8.
            sprites[i].position.y = originY + (GameScreen.screenHeight << 8);

            lockedSlots[i] = -1;  // x not locked yet
        }

        // Mode-3: allocate pursuit-specific per-sprite tracking arrays
        if (this.mode == 3) {
            assigned   = new boolean[2];
            targetX    = new int[2];
            targetY    = new int[2];
            targetX[0] = 0;  targetY[0] = 0;
            targetX[1] = 0;  targetY[1] = 0;
            assignTime = new int[2];

            for (int i = 0; i < sprites.length; ++i) {
                assigned[i]    = false;
                assignTime[i]  = 0;
            }

            // Place the two sprites 10 px to either side of the spawn point
            sprites[0].position.setX((originX >> 8) + 10);
            sprites[0].position.setY(originY >> 8);
            sprites[1].position.setX((originX >> 8) - 10);
            sprites[1].position.setY(originY >> 8);
        }
    }

    // Draws the sprites, leaving out the last straggleHeight of them
    public final void draw(Graphics g, int straggleHeight) {
        // Exploding sprites are drawn at the screen position stored at launch, and active ones at
        // their world position minus the camera. A straggleHeight of 0 draws all of them.
        for (int i = 0; i < sprites.length - straggleHeight; ++i) {
            if (exploding[i]) {
                explosions[i].draw(g,
                    explosions[i].position.getX(),
                    explosions[i].position.getY(),
                    3);
            } else if (active[i]) {
                sprites[i].draw(g,
                    sprites[i].position.getX() - camera.getX(),
                    sprites[i].position.getY() - camera.getY(),
                    3);
            }
        }
    }

    // In mode 1, starts each sprite's explosion at its release tick, then draws
    public final void draw(Graphics g) {
        if (mode == 1) {
            for (int i = 0; i < active.length; ++i) {
                // Sprite 0 explodes at tick 9 and sprite 1 at tick 13, but only if draw() runs on
                // that tick. The frame check prevents a second start.
                int releaseTick = (i == 0) ? 10 : 14;
                if (active[i] && !exploding[i] && explosions[i].frame == 0
                        && tick == releaseTick - 1) {
                    launchSprite(i);
                }
            }
        }
        draw(g, 0);
    }

    // Dispatch per-frame logic to the appropriate mode routine
    public final void update(Position target) {
        switch (mode) {
            case 0:  advance();         break;
            case 1:  updateAgainst(target); break;
            case 3:  advanceTargeting();         break;
            default: break;
        }
    }

    // Mode 0: all three sprites move up together with a shared, growing x-offset
    public final void advance() {
        // Tick 0 already counts toward the 3-tick shift, so speedStep is 2 on the first frame.
        int baseX = originX >> 8;
        int baseY = originY >> 8;

        // Shift the formation every 3 ticks
        if (tick % 3 == 0) ++speedStep;

        for (int i = 0; i < sprites.length; ++i) {
            int slotIndex = i - 1;  // sprite 0→-1, sprite 1→0, sprite 2→+1

            if (active[i] && !exploding[i]) {
                // Sprites sit one width apart around baseX, and each offset step raises them by
                // half an image height. Example: a 16-pixel image rises 8 pixels per step.
                sprites[i].position.setX(baseX + (slotIndex * sprites[i].width) + speedStep);
                sprites[i].position.setY(baseY - offset * (sprites[i].image.getHeight() >> 1));
                sprites[i].advance();

                // Detonate if this sprite has scrolled above the top of the screen
                if (sprites[i].position.getY() - camera.getY() < 0) {
                    launchSprite(i);
                }
            }

            // A sprite is retired only once its explosion frame reaches frameLimit.
            if (exploding[i]) {
                if (explosions[i].frame < explosions[i].frameLimit) {
                    explosions[i].advance();
                } else {
                    exploding[i] = false;
                    active[i]    = false;
                }
            }
        }

        // At a scale of 256, offset grows by 1 per update.
        offset += GameCanvas.scaleByFrame(1);
        ++tick;

        // Mark squad done once all sprites have exploded
        if (!active[0] && !active[1] && !active[2]
                && !exploding[0] && !exploding[1] && !exploding[2]) {
            finished = true;
        }
    }

    // Mode 3: each of the two sprites independently moves toward its assigned target
    public final void advanceTargeting() {
        for (int i = 0; i < sprites.length; ++i) {

            // ---- Explosion animation ----
            if (exploding[i]) {
                if (explosions[i].frame < explosions[i].frameLimit) {
                    explosions[i].advance();
                } else {
                    exploding[i] = false;
                    active[i]    = false;
                    // Release the target claimed by this sprite
                    if (targets[i] != null) {
                        targets[i].slot = -1;
                    }
                }
            } else if (active[i]) {

                int currentY = sprites[i].position.getY();

                if (!assigned[i]) {
                    // Rise at a constant speed until a target is assigned
                    currentY -= GameCanvas.scaleByFrame(stepSize);
                    sprites[i].position.setY(currentY);
                } else {
                    int distToTarget = GameCanvas.distance(
                        targets[i].position.getX(),
                        targets[i].position.getY(),
                        sprites[i].position.getX(),
                        sprites[i].position.getY());

                    // Detonate on arrival
                    if (distToTarget == 0) {
                        launchSprite(i);
                        active[i] = false;
                    }

                    // Movement step derived from the distance
                    int blend = 100 - (100 - (25600 * ((distToTarget << 8) / 307200) >> 8 >> 8));
                    if (blend == 0) blend = 1;  // ensure minimum movement

                    // Mark the target as claimed so a second sprite won't take it
                    targets[i].slot = 1;
                    sprites[i].position.moveTo(
                        targets[i].position.getX(),
                        targets[i].position.getY(),
                        blend);
                }

                sprites[i].advance();
                sprites[i].update();
            }

            // Force-explode once the sprite is within two sizes of the top of the view
            if (sprites[i].position.getY() < camera.getY() + 2 * sprites[i].height && active[i]) {
                launchSprite(i);
                active[i] = false;
            }
        }

        ++tick;

        if (!active[0] && !active[1] && !exploding[0] && !exploding[1]) {
            finished = true;
        }
    }

    // Mode 1: locks each sprite to the target's x on its first frame and moves it up from the target's y
    public final void updateAgainst(Position playerPos) {
        // Target's y position
        int scrollAnchor = playerPos.getY();

        // Sprite 0 rises half an image height per offset step from the target's y.
        if (active[0]) {
            if (lockedSlots[0] == -1) {
                lockedSlots[0] = playerPos.getX();
                sprites[0].position.setX(lockedSlots[0]);
            }
            sprites[0].position.setY(scrollAnchor - offset * (sprites[0].image.getHeight() >> 1));
            sprites[0].update();
        }

        // Sprite 1 starts only once offset passes 8 and rises a full height of sprite 0's image
        // per step.
        if (active[1] && offset > 8) {
            if (lockedSlots[1] == -1) {
                lockedSlots[1] = playerPos.getX();
                sprites[1].position.setX(lockedSlots[1]);
            }
            sprites[1].position.setY(scrollAnchor - (offset - 8) * sprites[0].image.getHeight());
            sprites[1].update();
        }

        // Every sprite animates here, inactive ones included.
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].advance();
        }

        // Explosion bookkeeping for sprite 0
        if (exploding[0] && active[0]) {
            if (explosions[0].frame < explosions[0].frameLimit) {
                explosions[0].advance();
            } else {
                exploding[0] = false;
                active[0]    = false;
            }
        }

        // Explosion bookkeeping for sprite 1
        if (exploding[1] && active[1]) {
            if (explosions[1].frame < explosions[1].frameLimit) {
                explosions[1].advance();
            } else {
                exploding[1] = false;
                active[1]    = false;
            }
        }

        if (!active[0] && !active[1]) {
            finished = true;
        } else {
            // offset stops growing once the squad has finished.
            offset += GameCanvas.scaleByFrame(1);
        }

        ++tick;
    }

    // Attempts to assign lc as the pursuit target for sprite i; returns true if accepted
    public final boolean assignTarget(Sprite lc, int i, int gameTick) {
        // Mode 3 only, because the pursuit arrays are null in other modes. A target with a slot of
        // 0 or more counts as claimed. targetX/targetY keep a snapshot, while steering uses the
        // live target position. A switch does not update assignTime.
        if (!assigned[i]) {
            // Sprite has no target yet — take this one if it is unclaimed
            if (lc.slot >= 0) return false;

            targetX[i] = lc.position.getX();
            targetY[i] = lc.position.getY();
            assigned[i] = true;

            targets[i]     = lc;
            lc.slot = 1;
            assignTime[i]  = gameTick;
            return true;
        }

        // Already has a target — only switch if this is strictly closer
        int currentDist  = GameCanvas.distance(
            sprites[i].position.getX(), sprites[i].position.getY(),
            targets[i].position.getX(),  targets[i].position.getY());
        int candidateDist = GameCanvas.distance(
            sprites[i].position.getX(), sprites[i].position.getY(),
            lc.position.getX(), lc.position.getY());

        // At equal distance the current target is kept.
        if (candidateDist < currentDist && lc.slot < 0) {
            targetX[i] = lc.position.getX();
            targetY[i] = lc.position.getY();

            // Release the old target before claiming the new one
            targets[i].slot = -1;

            targets[i]     = lc;
            lc.slot = 1;
            return true;
        }

        return false;
    }

    // Starts the explosion animation for sprite i at its current screen position
    public final void launchSprite(int i) {
        // Stores a screen position, with the camera subtracted once here, so the explosion stays
        // put on screen if the camera moves. Repeat calls while exploding, or after the explosion
        // has advanced, do nothing.
        if (!exploding[i] && explosions[i].frame == 0) {
            exploding[i]        = true;
            explosions[i].position.setX(sprites[i].position.getX() - camera.getX());
            explosions[i].position.setY(sprites[i].position.getY() - camera.getY());
        }
    }
}
