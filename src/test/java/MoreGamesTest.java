import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest
{
	@Test
	public void itsPageOpensThePortalAndEndsTheGame() throws Exception
	{
		// Fire on the More games page (text 75) ends the MIDlet and sends the host a platform
		// request for the games page.
		Phone.toMainMenu();
		Phone.open(Phone.MORE_GAMES);
		Phone.awaitItem(75);
		Phone.press(Phone.FIRE);
		Phone.awaitEnd();
		assertTrue(Phone.messages.toString().indexOf("http://localhost/games") >= 0);
	}
}
