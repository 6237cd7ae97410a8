import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The wall between the ship and the boss (event kind 9): three lanes, each opened by
// one weapon. A round lasts ten seconds; a lane still closed when it ends drops its dropper.
public final class Tiles extends Sprite implements Renderable
{
	public static Tiles[] tiles;        // the lanes
	public static Sprite[] lowTiles;    // the posts beside the lanes
	public static Sprite[] sprites;     // the left end: outer and inner piece; the right end mirrors them
	public static Sprite[] entries;     // a dropper under each lane; kind 4 while it falls
	public static Image[] icons, front, back;

	public int x;               // the wall's left edge
	public int stage;           // lanes opened, up to 9
	public long elapsed;        // when the round ends
	public boolean pendingDrop; // a round was lost
	public int type;            // a lane: 0 closed, 1 opening, 4 open
	public int laneKind;        // a lane: the weapon that opens it, 10 for none
	public int round = -1;      // -1 until the world first runs
	public int screenWidth;
	public int[][] grid;

	public Tiles(int width, int y, int levelIndex, int[][] tileGrid)
	{
		kind = 9;
		screenWidth = width;
		grid = tileGrid;
		position.setY(y);
		tiles = new Tiles[3];
		lowTiles = new Sprite[4];
		sprites = new Sprite[2];
		entries = new Sprite[3];
		Stage.vulnerable = false;
	}

	private Tiles()
	{
	}

	public final void setImages(Image endA, Image endB, Image[] laneIcons, Image[] frontImages, Image[] backImages, Image block, Image[] droppers)
	{
		icons = laneIcons;
		front = frontImages;
		back = backImages;
		int laneWidth = back[back.length - 1].getWidth();
		height = endA.getHeight();
		width = 2 * (endA.getWidth() + endB.getWidth()) + 3 * laneWidth;
		x = (screenWidth - width) / 2;
		sprites[0] = piece(endA, x);
		sprites[1] = piece(endB, x + endA.getWidth());
		int left = x + endA.getWidth() + endB.getWidth();
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = new Tiles();
			tiles[i].width = laneWidth;
			tiles[i].height = height;
			tiles[i].position.setX(left + i * laneWidth);
			tiles[i].position.setY(position.getY());
			tiles[i].laneKind = grid[i][0];
			entries[i] = piece(droppers[i], left + i * laneWidth + laneWidth / 2);
		}
		for (int i = 0; i < lowTiles.length; i++)
		{
			lowTiles[i] = piece(block, left + i * laneWidth - block.getWidth() / 2);
		}
	}

	private Sprite piece(Image img, int px)
	{
		Sprite s = new Sprite(img, 1, 0);
		s.position.setX(px);
		s.position.setY(position.getY());
		return s;
	}

	public static final void release()
	{
		tiles = null;
		lowTiles = null;
		sprites = null;
		entries = null;
		icons = null;
		front = null;
		back = null;
	}

	// front and back images are kept by the weapon that opens the lane; the last one for none
	private static int imageIndex(int lane)
	{
		return tiles[lane].laneKind < front.length - 1 ? tiles[lane].laneKind : front.length - 1;
	}

	public final void draw(Graphics g, int camX, int camY)
	{
		int top = position.getY() - camY;
		for (int i = 0; i < tiles.length; i++)
		{
			Tiles lane = tiles[i];
			int laneX = lane.position.getX() - camX;
			g.drawImage(back[imageIndex(i)], laneX, top, Graphics.TOP | Graphics.LEFT);
			if (lane.type != 4)
			{
				g.setClip(laneX, top, lane.width, height);
				int doorY = lane.position.getY() - camY;
				g.drawImage(front[imageIndex(i)], laneX, doorY, Graphics.TOP | Graphics.LEFT);
				if (lane.laneKind < 10)
				{
					Image icon = icons[lane.laneKind == 5 ? 2 : lane.laneKind];
					g.drawRegion(icon, 0, 0, icon.getWidth() / 4, icon.getHeight(), 0, laneX + lane.width / 2, doorY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			if (entries[i].kind == 4)
			{
				entries[i].draw(g, entries[i].position.getX() - camX, entries[i].position.getY() - camY, Graphics.HCENTER | Graphics.TOP);
			}
		}
		for (int i = 0; i < lowTiles.length; i++)
		{
			lowTiles[i].draw(g, lowTiles[i].position.getX() - camX, top, Graphics.TOP | Graphics.LEFT);
		}
		int right = x + width - camX;
		for (int i = 0; i < sprites.length; i++)
		{
			Sprite end = sprites[i];
			int endX = end.position.getX() - camX;
			end.draw(g, endX, top, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(end.image, 0, 0, end.width, end.height, 2, right - (endX - x + camX) - end.width, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void update(long now, boolean unused)
	{
		for (int i = 0; i < tiles.length; i++)
		{
			if (tiles[i].type == 1)
			{
				tiles[i].update();
				if (tiles[i].position.stepsY == 0)
				{
					tiles[i].type = 4;
				}
			}
			if (entries[i].kind == 4)
			{
				entries[i].update();
				if (entries[i].position.stepsY == 0)
				{
					entries[i].kind = 3;
				}
			}
		}
		if (stage >= 9)
		{
			return;
		}
		boolean allOpen = true;
		for (int i = 0; i < tiles.length; i++)
		{
			if (tiles[i].laneKind < 10 && tiles[i].type != 4)
			{
				allOpen = false;
			}
		}
		if (round < 0 || allOpen || now > elapsed)
		{
			for (int i = 0; round >= 0 && i < tiles.length; i++)
			{
				if (tiles[i].laneKind < 10 && tiles[i].type == 0)
				{
					pendingDrop = true;
					entries[i].kind = 4;
					entries[i].position.setY(position.getY() + height);
					entries[i].position.moveY(GameScreen.screenHeight, 30);
				}
			}
			round = (round + 1) % grid[0].length;
			for (int i = 0; i < tiles.length; i++)
			{
				tiles[i].type = 0;
				tiles[i].laneKind = grid[i][round];
				tiles[i].position.setY(position.getY());
			}
			elapsed = now + 10000L;
		}
	}

	// the wall stops opening; the boss can now be hurt
	public final void stop()
	{
		Stage.vulnerable = true;
	}

	// the beam comes in half a lane right of the ship
	public final int findColumn(int beamX, int mode)
	{
		return hit(laneAt(beamX - tiles[0].width / 2), mode);
	}

	public final int findLanding(int shotX, int bottom, int mode)
	{
		if (bottom > position.getY() + height)
		{
			return -1;
		}
		return hit(laneAt(shotX), mode);
	}

	private static int laneAt(int px)
	{
		for (int i = 0; i < tiles.length; i++)
		{
			if (px >= tiles[i].position.getX() && px < tiles[i].position.getX() + tiles[i].width)
			{
				return i;
			}
		}
		return -1;
	}

	// a hit on a lane with the weapon that opens it opens it; open lanes let it pass
	private int hit(int lane, int mode)
	{
		if (lane < 0 || tiles[lane].type == 4)
		{
			return -1;
		}
		if (tiles[lane].type == 0 && tiles[lane].laneKind == mode && stage < 9)
		{
			tiles[lane].type = 1;
			tiles[lane].position.moveY(position.getY() - height, 8);
			stage++;
		}
		return lane;
	}
}
