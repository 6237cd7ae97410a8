import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest
{
	@Test
	public void theRightSoftKeyOpensResumeObjectiveRestartQuitAndSound() throws Exception
	{
		// The right soft key opens the level's menu. Each press sequence starts from the menu's
		// first entry and goes down to one entry, and the asserts check what that entry did.
		Phone.toMainMenu();
		LevelScene2 level = Phone.toFirstLevel();
		MenuScreen menu = level.gameState;

		Phone.press(new int[] { Phone.RIGHT_SOFT, Phone.FIRE });
		assertFalse(menu.menuOpen);
		assertTrue(menu.idle);

		// One down reaches the objective, which opens the about box.
		Phone.press(new int[] { Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE });
		assertTrue(menu.aboutOpen);
		Phone.press(new int[] { Phone.FIRE, Phone.RIGHT_SOFT });
		assertFalse(menu.menuOpen);

		boolean music = Robinsons.musicOn;
		// Four downs reach the sound entry, and fire toggles the music.
		Phone.press(new int[] { Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE });
		assertEquals(!music, Robinsons.musicOn);

		// Two ups from the sound entry open the help box, which fire closes. Fire, up and fire
		// then bring in a fresh level with its own menu.
		Phone.press(new int[] { Phone.UP, Phone.UP, Phone.FIRE });
		assertTrue(menu.helpOpen);
		Phone.press(Phone.FIRE);
		assertFalse(menu.helpOpen);
		assertSame(level, Phone.screen());
		Phone.press(new int[] { Phone.FIRE, Phone.UP, Phone.FIRE });
		level = Phone.awaitLevel();
		assertNotSame(menu, level.gameState);

		Phone.press(Phone.LEFT_SOFT);
		// Three downs, fire, up and fire leave the level for the main menu.
		Phone.press(new int[] { Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE });
		Phone.awaitItem(-1);
	}
}
