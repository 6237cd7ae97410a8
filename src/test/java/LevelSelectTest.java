import static org.junit.Assert.*;

import org.junit.Test;

public class LevelSelectTest
{
	@Test
	public void leftAndRightChooseALevelALockedOneDoesNotStartAnOpenOneDoes() throws Exception
	{
		// The tutorial is switched off first. Four rights stop at index 3 and two lefts come back
		// to 1.
		Phone.toMainMenu();
		Phone.open(Phone.SETTINGS);
		Phone.awaitItem(27);
		Phone.press(new int[] { Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT });
		Phone.awaitItem(-1);
		Phone.open(Phone.PLAY);
		Actor levels = Phone.awaitItem(36);
		Phone.press(new int[] { Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT });
		assertEquals(3, levels.offsetX);
		Phone.press(new int[] { Phone.LEFT, Phone.LEFT });
		assertEquals(1, levels.offsetX);
		// The grey pixel at the centre, 110 down, marks level 1 as locked. Fire on it leaves the
		// level page in state 0; level 0 starts.
		assertEquals(0x404040, Phone.pixel(GameScreen.screenWidth / 2, 110));
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		assertSame(levels, ((MenuScreen2) Phone.screen()).currentItem);
		assertEquals(0, ((MenuScreen2) Phone.screen()).state);
		Phone.press(new int[] { Phone.LEFT, Phone.LEFT });
		assertEquals(0, levels.offsetX);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.awaitLevel().levelIndex);
	}
}
