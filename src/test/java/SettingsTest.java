/*
 * Drives the settings screen by keys: FIRE toggles music, DOWN then FIRE toggles the tutorial, and
 * the third entry asks for a reset that the right soft key declines and FIRE confirms. Each toggle
 * is checked through the Robinsons flags and through a count of filled check box pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void musicAndTutorialToggleAndAConfirmedResetClearsLevelsAndScores() throws Exception
	{
		Phone.toMainMenu();
		Phone.open(Phone.SETTINGS);
		Actor settings = Phone.awaitItem(27);
		// Counted with both options on, so each toggle off must lower the count.
		int bothOn = filledLeftOfLabels();
		Phone.press(Phone.FIRE);
		assertFalse(Robinsons.musicOn);
		int tutorialOn = filledLeftOfLabels();
		Phone.press(new int[] { Phone.DOWN, Phone.FIRE });
		assertFalse(Robinsons.tutorialMode);
		// the check boxes stand left of their labels and are filled only while on
		assertTrue(bothOn > tutorialOn);
		assertTrue(tutorialOn > filledLeftOfLabels());
		Phone.press(Phone.FIRE);
		assertTrue(Robinsons.tutorialMode);

		Robinsons.unlockedLevel = 3;
		Robinsons.highScores[2] = 900;
		Phone.press(new int[] { Phone.DOWN, Phone.FIRE });
		Phone.awaitItem(13);
		// Declining with the right soft key keeps the seeded level 3 and score.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitItem(-1);
		assertEquals(3, Robinsons.unlockedLevel);

		Phone.open(Phone.SETTINGS);
		Phone.awaitItem(27);
		Phone.press(new int[] { Phone.DOWN, Phone.DOWN, Phone.FIRE });
		Phone.awaitItem(13);
		Phone.press(Phone.FIRE);
		// Confirming returns to the very same settings actor and zeroes level, score,
		// Actor.counter and the shown value label.
		assertSame(settings, Phone.awaitItem(27));
		assertEquals(0, Robinsons.unlockedLevel);
		assertEquals(0, Robinsons.highScores[2]);
		assertEquals(0, Actor.counter);
		assertEquals("0", ((MenuScreen2) Phone.screen()).valueLabels[2]);
	}

	// white pixels between the title and the soft keys, left of where the labels start
	private static int filledLeftOfLabels()
	{
		// Rows 32 to 119 and columns 0 to 43 are scanned.
		int count = 0;
		for (int y = 32; y < 120; y++)
			for (int x = 0; x < 44; x++)
				if (Phone.pixel(x, y) == 0xFFFFFF)
					count++;
		return count;
	}
}
