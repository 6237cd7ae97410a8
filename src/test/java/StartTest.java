/*
 * Starts fresh with the splash shown, waits for the black splash, picks the second language,
 * declines sound and accepts the next item, then checks music off, savedTarget 1 and the first
 * menu entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstRunGoesFromTheSplashThroughLanguageAndSoundToTheMainMenu() throws Exception
	{
		Phone.start(false);
		assertTrue(GameCanvas.showSplash);
		Phone.await("the black splash", new Phone.Condition()
		{
			public boolean holds()
			{
				return Phone.pixel(2, 2) == 0;
			}
		});
		PageListScreen list = (PageListScreen) Phone.awaitScreen(PageListScreen.class);
		assertEquals(0, list.state);
		assertEquals(2, list.items.length);
		Phone.press(new int[] { Phone.DOWN, Phone.FIRE });
		assertEquals(1, list.state);
		assertEquals("Mit Ton spielen?", list.items[0]);
		// The right soft key answers the sound question with no, leaving music off.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitItem(28);
		assertFalse(Robinsons.musicOn);
		assertEquals(1, Robinsons.savedTarget);
		Phone.press(Phone.FIRE);
		Phone.awaitItem(-1);
		assertEquals("Spielen", Phone.entry());
	}
}
