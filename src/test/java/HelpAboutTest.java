import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest
{
	@Test
	public void helpShowsHowToPlayAndAboutShowsTheVersion() throws Exception
	{
		// The help page is text 30, with '|' marking its line breaks; the About page is text 29.
		Phone.toMainMenu();
		Phone.open(Phone.HELP);
		assertTrue(Phone.awaitItem(30).label.replace('|', ' ').startsWith("Move with the arrows"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitItem(-1);
		Phone.open(Phone.ABOUT);
		assertEquals("ROBINSONS|Version 1.0.0|lumenova studio", GameScreen.texts[Phone.awaitItem(29).height]);
	}
}
