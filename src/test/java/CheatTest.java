/*
 * In a level, "#10*" switches invincibility on and off, and "#01*" ends the level. While
 * invincible, an enemy held 10 pixels above the ship for 20 frames leaves its energy at 800;
 * switched off, 20 frames drain it. Ending the level unlocks level 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest
{
	@Test
	public void hashOneZeroStarTogglesInvincibilityAndHashZeroOneStarEndsTheLevel() throws Exception
	{
		Phone.toMainMenu();
		LevelScene2 level = Phone.toFirstLevel();
		Phone.press(new int[] { '#', '1', '0', '*' });
		assertTrue(LevelScene2.invincible);
		Seeker enemy = Phone.enemy();
		for (int i = 0; i < 20; i++)
		{
			enemy.position.setX(level.player.position.getX());
			enemy.position.setY(level.player.position.getY() - 10);
			Phone.frames(1);
		}
		assertEquals(800, level.player.energy);
		Phone.press(new int[] { '#', '1', '0', '*' });
		assertFalse(LevelScene2.invincible);
		Phone.frames(20);
		assertTrue(level.player.energy < 800);

		Phone.press(new int[] { '#', '0', '1', '*' });
		Phone.awaitScreen(MenuScreen2.class);
		assertEquals(1, Robinsons.unlockedLevel);
	}
}
