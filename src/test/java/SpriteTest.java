/*
 * Checks Sprite frame stepping in three modes, anchored drawing, overlap and ray hits, and target
 * claiming, on a host started once for all tests. strip builds a 12x2 image of three 4x2 frames,
 * steps records the frame before and after each advance, and drawn paints onto a blank 16x16 image
 * and reads back one pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
	static final int[] COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF };

	@BeforeClass
	public static void host() throws Exception
	{
		Phone.start(true);
	}

	// a strip of three 4x2 frames: red, green, blue
	static Sprite strip(int mode)
	{
		int[] rgb = new int[12 * 2];
		for (int i = 0; i < rgb.length; i++)
		{
			// Column i % 12 picks the frame in fours: i = 17 is column 5, so frame 1, green.
			rgb[i] = 0xFF000000 | COLOURS[(i % 12) / 4];
		}
		return new Sprite(Image.createRGBImage(rgb, 12, 2, false), 3, mode);
	}

	static String steps(Sprite s, int n)
	{
		String seen = "" + s.frame;
		for (int i = 0; i < n; i++)
		{
			s.advance();
			seen += s.frame;
		}
		return seen;
	}

	// draws at (8, 8) on a blank screen; answers the colour at (x, y)
	static int drawn(Sprite s, int frame, int anchor, int x, int y)
	{
		Image screen = Image.createImage(16, 16);
		// A negative frame draws whichever frame the sprite currently holds.
		if (frame < 0)
		{
			s.draw(screen.getGraphics(), 8, 8, anchor);
		}
		else
		{
			s.draw(screen.getGraphics(), 8, 8, frame, anchor);
		}
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void playedOnceASpriteEndsOnePastItsRangeAndHoldsItsLastFrame()
	{
		Sprite impact = strip(0);
		// Mode 0 plays once: after 0, 1, 2 it steps to 3, equal to frameCount, stays there, and
		// drawing still shows the last frame, blue.
		assertEquals("01233", steps(impact, 4));
		assertEquals(impact.frameCount, impact.frame);
		assertEquals(COLOURS[2], drawn(impact, -1, 20, 8, 8));

		Sprite indicator = strip(0);
		indicator.setFrameRange(0, 1);
		assertEquals("0122", steps(indicator, 3));
		assertEquals(COLOURS[1], drawn(indicator, -1, 20, 8, 8));
	}

	@Test
	public void loopingWrapsAndPingPongTurnsAtBothEnds()
	{
		assertEquals("01201", steps(strip(1), 4));
		Sprite dog = strip(2);
		// Mode 2 turns at frame 2 and runs back, turning again at 0.
		assertEquals("012101", steps(dog, 5));
		dog.setFrameRange(1, 2);
		assertEquals("1212", steps(dog, 3));
	}

	@Test
	public void theAnchorPlacesTheFrame()
	{
		Sprite s = strip(1);
		assertEquals(COLOURS[1], drawn(s, 1, 20, 8, 8));
		assertEquals(0xFFFFFF, drawn(s, 1, 20, 7, 8));
		// With Graphics anchors, 3 centres the 4x2 frame at x 6 to 9, y 7 to 8; 40 puts it at x 4
		// to 7, y 6 to 7; 5 at x 6 to 9, y 8 to 9; 6 at x 8 to 11, y 7 to 8.
		assertEquals(COLOURS[2], drawn(s, 2, 3, 6, 7));
		assertEquals(0xFFFFFF, drawn(s, 2, 3, 6, 6));
		assertEquals(COLOURS[0], drawn(s, 0, 40, 4, 6));
		assertEquals(0xFFFFFF, drawn(s, 0, 40, 8, 7));
		assertEquals(COLOURS[1], drawn(s, 1, 5, 6, 8));
		assertEquals(COLOURS[1], drawn(s, 1, 6, 8, 7));
	}

	@Test
	public void overlapsNeedsBothAxesAndARayHitsOnlyFromBelowWithinItsReach()
	{
		Sprite s = strip(1);
		s.position.setX(50);
		s.position.setY(50);
		// From (50, 50), x 53 with y 51 overlaps, but 54 or 52 does not, so both axes must match.
		assertTrue(s.overlaps(53, 51));
		assertFalse(s.overlaps(54, 51));
		assertFalse(s.overlaps(53, 52));
		assertTrue(s.isAligned(47));
		// At x 50 a ray from y 80 hits within reach 40; y 30 is above and y 95 is 45 away.
		assertTrue(s.hitAt(50, 80, 40));
		assertFalse(s.hitAt(50, 30, 40));
		assertFalse(s.hitAt(50, 95, 40));
	}

	@Test
	public void aNewSpriteCanBeClaimedByOneHomingShotOnly()
	{
		HazardEffect.sharedImage = strip(0).image;
		Sprite enemy = new Sprite();
		SpriteSquad first = new SpriteSquad(strip(1).image, 0, 0, new Position(), 3);
		SpriteSquad second = new SpriteSquad(strip(1).image, 0, 0, new Position(), 3);
		// The second squad is refused because the first already claimed this enemy.
		assertTrue(first.assignTarget(enemy, 0, 1));
		assertFalse(second.assignTarget(enemy, 0, 2));
	}
}
