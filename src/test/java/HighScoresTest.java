import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoresTest
{
	@Test
	public void thePageShowsTheBestScoreOfEachLevel() throws Exception
	{
		Phone.toSoundQuestion(0);
		// Set after the first run has loaded the default settings, so that these scores are what
		// the page shows.
		Robinsons.highScores = new int[] { 120, 0, 3300, 7 };
		Phone.answerSound(Phone.LEFT_SOFT);
		Phone.open(Phone.HIGH_SCORES);
		Phone.awaitItem(25);
		String[] shown = ((MenuScreen2) Phone.screen()).valueLabels;
		assertEquals("120/0/3300/7", shown[0] + "/" + shown[1] + "/" + shown[2] + "/" + shown[3]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitItem(-1);
	}
}
