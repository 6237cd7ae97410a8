import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest
{
	/**
	 * Empties the ship's energy, then waits first for the ship's end (state 2) and then for the
	 * game-over panel, and returns that panel.
	 */
	static MenuScreen gameOver(final LevelScene2 level) throws Exception
	{
		level.player.energy = 0;
		Phone.await("the ship's end", new Phone.Condition()
		{
			public boolean holds()
			{
				return level.player.state == 2;
			}
		});
		Phone.await("the game-over panel", new Phone.Condition()
		{
			public boolean holds()
			{
				return level.gameState.gameOpen;
			}
		});
		return level.gameState;
	}

	@Test
	public void energyAtZeroEndsTheShipAndThePanelRetriesOrQuits() throws Exception
	{
		Phone.toMainMenu();
		LevelScene2 level = Phone.toFirstLevel();
		gameOver(level);
		// On the panel, fire, up and fire retry: a new level scene at index 0 replaces the old
		// one.
		Phone.press(new int[] { Phone.FIRE, Phone.UP, Phone.FIRE });
		LevelScene2 retry = Phone.awaitLevel();
		assertNotSame(level, retry);
		assertEquals(0, retry.levelIndex);

		Phone.press(Phone.LEFT_SOFT);
		MenuScreen panel = gameOver(retry);
		// Down and fire open the panel's sub-box; fire closes it and the level stays. Fire, up and
		// fire then go back to the main menu.
		Phone.press(new int[] { Phone.DOWN, Phone.FIRE });
		assertTrue(panel.subBoxOpen);
		Phone.press(Phone.FIRE);
		assertFalse(panel.subBoxOpen);
		assertSame(retry, Phone.screen());
		Phone.press(new int[] { Phone.FIRE, Phone.UP, Phone.FIRE });
		Phone.awaitItem(-1);
	}
}
