import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void upAndDownRunThroughTheEntriesAndSelectOpensOne() throws Exception
	{
		// Seven downs through the seven entries wrap back to Play, and up from there wraps to
		// About.
		Phone.toMainMenu();
		String seen = Phone.entry();
		for (int i = 0; i < 7; i++)
		{
			Phone.press(Phone.DOWN);
			seen += "/" + Phone.entry();
		}
		assertEquals("Play/High scores/More games/Settings/Language/Help/About/Play", seen);
		Phone.press(Phone.UP);
		assertEquals("About", Phone.entry());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.awaitItem(30);
	}

	@Test
	public void languageIsLeftOutWithOneLanguage() throws Exception
	{
		Phone.toMainMenu();
		// With a single language code, Language drops out of the menu: Settings is followed
		// directly by Help.
		GameScreen.languageCodes = new String[] { "en" };
		Phone.open(Phone.SETTINGS);
		Phone.awaitItem(27);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitItem(-1);
		Phone.press(Phone.DOWN);
		assertEquals("Help", Phone.entry());
		Phone.press(Phone.UP);
		assertEquals("Settings", Phone.entry());
	}
}
