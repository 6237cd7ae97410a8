/*
 * Animated sprite that takes its animation, frame count and colour from a kind code, steps through
 * frames at a rate set by its state, and can drift sideways through a repeating offset list.
 * Callers call update once per tick and render with the camera origin. Once active is set, frames
 * advance more slowly, restart runs once, and each advance is counted until done is set, after
 * which render draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite implements Renderable {
    public int animationId;
    public int offsetIndex;
    public int baseY;
    public int tick;
    public int cycles;
    public boolean active;
    /**
     * Set by restart and cleared by configure, so update calls restart only once per activation.
     */
    public boolean rewinding;
    public boolean done;
    public boolean removeOnPickup;
    /**
     * Set to 1 only in the constructor, so configure does not reset it; it grows each active tick
     * and is passed to the placeholder drawing.
     */
    public int phase;
    public int color;
    public boolean updating;
    public int[] offsets;


    public AnimatedSprite(Image image, int x, int y, int startY, int type, int[] offsets) {
        // Position and image must exist before configure runs, because it writes the coordinates
        // and divides the image width.
        this.position = new Position();
        this.image = image;
        this.phase = 1;
        configure(x, y, startY, type);
        this.offsets = offsets;
    }


    public final void configure(int x, int y, int startY, int type) {
        this.updating = true;
        this.frameCount = 4;
        this.kind = type;

        if (this.kind == 4) {
            this.animationId = 1;
            this.color = 16776960;
        } else if (this.kind == 5) {
            this.animationId = 0;
            this.color = 16711680;
        } else if (this.kind == 6) {
            this.animationId = 5;
            this.color = 255;
        } else if (this.kind == 51) {
            // Kinds 51, 52 and 8 and the default case leave color at its previous value.
            this.animationId = 2;
        } else if (this.kind == 52) {
            this.animationId = 3;
        } else if (this.kind == 8) {
            this.animationId = 6;
            this.frameCount = 6;
        } else {
            this.animationId = 11;
            this.frameCount = 5;
        }

        setFrameRange(0, this.frameCount - 1);

        this.playMode = 1;
        this.baseY = startY;
        this.position.setX(x);
        this.position.setY(y);
        this.speed = 1;
        this.tick = 0;
        // Each frame is an equal-width slice of the image: a 96-pixel-wide image with 4 frames
        // gives width 24 and radius 12.
        this.width = this.image.getWidth() / this.frameCount;
        this.height = this.image.getHeight();
        this.radius = this.width >> 1;
        this.done = false;
        this.active = false;
        this.rewinding = false;
    }


    public final void restart() {
        Image img = this.image;
        if (this.image == null)
            this.image = img;
        if (this.image != null) {
            this.width = this.image.getWidth() / this.frameCount;
            this.height = this.image.getHeight();
        }
        this.speed = 1;
        this.frameCount = 4;
        this.frame = 0;
        setFrameRange(0, this.frameCount - 1);

        this.playMode = 0;
        this.rewinding = true;
    }


    public final void render(Graphics gfx, int cameraX, int cameraY) {
        boolean rendered = false;

        if (this.done) {
            return;
        }
        int absX = this.position.getX();
        int absY = this.position.getY();

        if (this.active) {
            rendered = GameScreen.drawPlaceholder(gfx, this.position.getX(), this.position.getY(), this.phase, this.color);
        }
        // Draws only when the point is strictly inside the view: with cameraX 100 and screenWidth
        // 240, absX must be 101 to 339. A true placeholder result skips the image.
        if (!rendered && cameraX < absX && cameraX + GameScreen.screenWidth > absX && cameraY < absY && cameraY + GameScreen.screenHeight > absY) {
            int relX = absX - cameraX;
            int relY = absY - cameraY;
            if (!this.done) {
                draw(gfx, relX, relY, 3);
            }
        }

    }


    public final void update() {
        if (!this.active) {
            if (this.tick % 3 == 0) {
                advance();
            }
        } else if (this.tick % 5 == 0) {
            advance();
            this.cycles++;
        }

        // A stepsX of 0 starts the next horizontal move. The index is bumped before use, so with a
        // list of more than one entry the first offset applied is entry 1, and the index later
        // wraps to 0.
        if (this.offsets != null && this.position.stepsX == 0) {
            this.offsetIndex++;
            if (this.offsetIndex >= this.offsets.length) {
                this.offsetIndex = 0;
            }
            this.position.moveX(this.position.getX() + this.offsets[this.offsetIndex], this.baseY);
        }

        if (this.active) {
            if (!this.rewinding) {
                restart();
            }

            // After restart sets frameCount to 4, done is set once cycles reaches 4.
            if (this.cycles > this.frameCount - 1) {
                this.done = true;
            }
            this.phase++;
        }

        if (this.updating) {
            this.position.update();
        }
        this.tick++;
    }

}
