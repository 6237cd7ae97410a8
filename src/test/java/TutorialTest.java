/*
 * Plays the tutorial of the first level with the ship invincible, waiting for messages 2 to 5 in
 * turn, then checks the tutorial flag is cleared. awaitStep ties each wait to the level's
 * menuState and dismisses the message.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest
{
	static void awaitStep(final LevelScene2 level, final int message) throws Exception
	{
		Phone.await("tutorial message " + message, new Phone.Condition()
		{
			public boolean holds()
			{
				return level.gameState.menuState == message;
			}
		});
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void playStartsTheFirstLevelsFourStepsAndFinishingThemTurnsTheTutorialOff() throws Exception
	{
		Phone.toMainMenu();
		assertTrue(Robinsons.tutorialMode);
		Phone.open(Phone.PLAY);
		final LevelScene2 level = Phone.awaitLevel();
		assertEquals(0, level.levelIndex);
		LevelScene2.invincible = true;
		awaitStep(level, 2);

		Phone.takeAndFire(level, 5);
		awaitStep(level, 3);

		Phone.openLane(level);
		awaitStep(level, 4);

		// Forcing stage 8 and eight open lanes lets the last lane and a 51 shot fire lead to the
		// boss stage.
		Phone.wall().stage = 8;
		level.lanesOpen = 8;
		Phone.openLane(level);
		Phone.takeAndFire(level, 51);
		// Steering under the boss at y 100 for up to 60 frames waits for message 5.
		for (int i = 0; i < 60 && level.gameState.menuState != 5; i++)
		{
			Phone.moveShip(level, Phone.boss().position.getX(), 100);
			Phone.frames(1);
		}
		awaitStep(level, 5);

		Phone.awaitItem(36);
		assertFalse(Robinsons.tutorialMode);
	}
}
