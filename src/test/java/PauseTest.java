import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void aMenuShowsThePausedBoxUntilOk() throws Exception
	{
		// Hiding and showing the canvas pauses and resumes it, and then the menu shows its paused
		// box. The box swallows the first down; fire closes it.
		MenuScreen2 menu = Phone.toMainMenu();
		GameCanvas.instance.hideNotify();
		assertTrue(GameCanvas.instance.paused);
		GameCanvas.instance.showNotify();
		assertFalse(GameCanvas.instance.paused);
		Phone.frames(3);
		assertTrue(menu.paused);
		Phone.press(Phone.DOWN);
		assertEquals("Play", Phone.entry());
		Phone.press(Phone.FIRE);
		assertFalse(menu.paused);
		Phone.press(Phone.DOWN);
		assertEquals("High scores", Phone.entry());
	}

	@Test
	public void aLevelOpensItsMenuAndTheRoundWaitsForTheGame() throws Exception
	{
		Phone.toMainMenu();
		LevelScene2 level = Phone.toFirstLevel();
		Phone.frames(5);
		// Hiding the canvas during a level opens the level's menu. After 1.5 seconds hidden, the
		// wall's round end has moved by at least 1.4 seconds, so the round waits for the game.
		long roundEnd = Phone.wall().elapsed;
		GameCanvas.instance.hideNotify();
		assertTrue(level.gameState.menuOpen);
		Thread.sleep(1500L);
		GameCanvas.instance.showNotify();
		Phone.frames(5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.frames(3);
		assertFalse(level.gameState.menuOpen);
		assertTrue(Phone.wall().elapsed - roundEnd >= 1400L);
	}
}
