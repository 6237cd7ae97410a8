import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void aConfirmedExitEndsTheMidletAndSavesTheSettings() throws Exception
	{
		// A score set before a confirmed exit (right soft key, page 12, fire) is back after a
		// restart, so the exit has stored the settings.
		Phone.toMainMenu();
		Robinsons.highScores[3] = 4321;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitItem(12);
		Phone.press(Phone.FIRE);
		Phone.awaitEnd();
		assertFalse(GameCanvas.instance.running);

		Robinsons.highScores[3] = 0;
		Phone.start(true);
		assertEquals(4321, Robinsons.highScores[3]);
	}
}
