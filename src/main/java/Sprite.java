import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of equal frames side by side, drawn at a position.
// Play modes for advance(): 0 once, 1 loop, 2 ping-pong.
public class Sprite implements Renderable
{
	public Position position;
	public Image image;
	public int kind;
	public int width;
	public int height;
	public int radius;        // half a frame
	public int frameCount;
	public int frame;
	public int firstFrame;
	public int frameLimit;    // the last frame of the range
	public int playMode = 1;
	public int frameDirection = 1;
	public int slot = -1;     // the homing shot that claimed this sprite, -1 for none
	public int speed;
	public int startFrame;
	public int frameStep;
	public int frameDelay;

	public Sprite()
	{
		position = new Position();
	}

	public Sprite(short imageId, int frames, int mode)
	{
		this(GameCanvas.loadImage(imageId), frames, mode);
	}

	public Sprite(Image img, int frames, int mode)
	{
		this();
		image = img;
		frameCount = frames;
		width = img.getWidth() / frames;
		height = img.getHeight();
		radius = width >> 1;
		setFrameRange(0, frames - 1);
		playMode = mode;
	}

	public final void setFrameRange(int first, int last)
	{
		firstFrame = first;
		frameLimit = last;
	}

	// one step through the range; a sprite played once ends one step past its last frame
	public final void advance()
	{
		if (playMode == 2)
		{
			if (frame + frameDirection > frameLimit || frame + frameDirection < firstFrame)
			{
				frameDirection = -frameDirection;
			}
			frame += frameDirection;
		}
		else if (frame < frameLimit)
		{
			frame++;
		}
		else if (playMode == 1)
		{
			frame = firstFrame;
		}
		else
		{
			frame = frameLimit + 1;
		}
	}

	// draws the current frame; one played to its end holds its last frame
	public final void draw(Graphics g, int x, int y, int anchor)
	{
		int f = frame;
		if (playMode == 0 && f > frameLimit)
		{
			f = frameLimit;
		}
		draw(g, x, y, Math.max(0, Math.min(f, frameCount - 1)), anchor);
	}

	public final void draw(Graphics g, int x, int y, int f, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= width >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		g.drawRegion(image, f * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void update()
	{
		position.update();
	}

	public final int getY()
	{
		return position.getY();
	}

	// whether a frame-sized box at x lies over this sprite's frame
	public final boolean isAligned(int x)
	{
		return Math.abs(x - position.getX()) < width;
	}

	public final boolean overlaps(int x, int y)
	{
		return isAligned(x) && Math.abs(y - position.getY()) < height;
	}

	// whether a ray going up from (x, y) meets this sprite within limit
	public final boolean hitAt(int x, int y, int limit)
	{
		return isAligned(x) && y > position.getY() && y - position.getY() < limit;
	}

	public void render(Graphics g)
	{
	}

	public void update(long now, Stack pickups, Stack extras)
	{
	}

	public void onKeyPressed(int keyCode)
	{
	}

	public void onKeyReleased(int keyCode)
	{
	}
}
