/*
 * In demo mode the About text starts with "DEMO|". Ending the first level with the cheat leads to
 * page 76, and fire there ends the MIDlet and sends the host a platform request for the buy page.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoTest
{
	@Test
	public void aDemoSaysSoInAboutAndTheEndOfALevelLeadsToTheBuyPage() throws Exception
	{
		Phone.firstRun();
		Phone.awaitScreen(PageListScreen.class);
		GameScreen.demoMode = true;
		Phone.press(Phone.FIRE);
		Phone.answerSound(Phone.LEFT_SOFT);
		assertTrue(GameScreen.texts[29].startsWith("DEMO|"));

		Phone.toFirstLevel();
		Phone.press(new int[] { '#', '0', '1', '*' });
		assertEquals("The demo is over. Get the full game?", GameScreen.texts[Phone.awaitItem(76).height]);
		Phone.press(Phone.FIRE);
		Phone.awaitEnd();
		assertTrue(Phone.messages.toString().indexOf("http://localhost/buy") >= 0);
	}
}
