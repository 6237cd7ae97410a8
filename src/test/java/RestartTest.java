/*
 * Sets up the sound answer, a first-level score of 500 and a return to MenuScreen2, then calls
 * Phone.start(true) again and checks that the sound question reappears and the music, tutorial,
 * level and score values come back as left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest
{
	@Test
	public void languageMusicTutorialLevelsAndScoresOutliveARestart() throws Exception
	{
		Phone.toSoundQuestion(1);
		Phone.answerSound(Phone.RIGHT_SOFT);
		LevelScene2 level = Phone.toFirstLevel();
		level.score = 500;
		// This key sequence leaves the level for MenuScreen2, so the score is stored before the
		// restart.
		Phone.press(new int[] { '#', '0', '1', '*' });
		Phone.awaitScreen(MenuScreen2.class);

		Phone.start(true);
		PageListScreen question = (PageListScreen) Phone.awaitScreen(PageListScreen.class);
		assertEquals(1, question.state);
		assertEquals("Mit Ton spielen?", question.items[0]);
		assertFalse(Robinsons.musicOn);
		assertFalse(Robinsons.tutorialMode);
		assertEquals(1, Robinsons.unlockedLevel);
		assertEquals(500, Robinsons.highScores[0]);
	}
}
