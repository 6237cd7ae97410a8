/*
 * For each of levels 1 to 3, a first run with the tutorial off opens that level from the level
 * page and checks which boss it has. For boss 11 it also checks how the heads' frames hang. The
 * ship then waits out one attack, opens the ninth lane and takes pickup 51, and stays under the
 * boss until the boss stops. The test then expects the level's message and the next level
 * unlocked.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest
{
	@Test
	public void eachLaterLevelsBossAttacksAndOnceHurtToNothingEndsTheLevel() throws Exception
	{
		// Boss kinds by level index; entry 0 is never read because the loop starts at level 1.
		int[] kinds = { 13, 11, 12, 14 };
		for (int index = 1; index < 4; index++)
		{
			Phone.toSoundQuestion(0);
			Robinsons.unlockedLevel = index;
			Robinsons.setTutorialMode(false);
			Phone.answerSound(Phone.LEFT_SOFT);
			Phone.open(Phone.PLAY);
			Phone.awaitItem(36);
			// Three lefts bring the cursor back to the first level whatever it showed; then one
			// right per level index reaches this level.
			Phone.press(new int[] { Phone.LEFT, Phone.LEFT, Phone.LEFT });
			for (int i = 0; i < index; i++)
			{
				Phone.press(Phone.RIGHT);
			}
			Phone.press(Phone.FIRE);
			final LevelScene2 level = Phone.awaitLevel();
			Phone.press(Phone.LEFT_SOFT);
			final Stage boss = Phone.boss();
			assertEquals(kinds[index], boss.kind);
			for (int head = 0; boss.kind == 11 && head < 3; head++)
			{
				// each of boss 11's heads hangs all its frames from one point, by that frame's own box
				int[] hang = new int[4];
				for (int i = 0; i < 4; i++)
				{
					int height = GameTables.tableFrameOrigins[head][i][3];
					// The point a frame hangs from is the head's offset plus the frame's height
					// plus a percentage of that height taken from the frame table.
					hang[i] = boss.headOffsets[head][i][1] + height + GameTables.tableFrames[head][i][1] * height / 100;
				}
				assertArrayEquals(new int[] { hang[0], hang[0], hang[0], hang[0] }, hang);
			}
			// Invincibility stays off through the attack, so that the attack can cost energy.
			LevelScene2.invincible = false;

			Phone.awaitAttack(level);
			LevelScene2.invincible = true;
			// With eight lanes counted, one more opened lane reaches nine, which stops the wall
			// and lets the boss be hurt.
			Phone.wall().stage = 8;
			level.lanesOpen = 8;
			Phone.openLane(level);
			Phone.takeAndFire(level, 51);
			for (int i = 0; i < 80 && boss.started; i++)
			{
				Phone.moveShip(level, boss.position.getX(), boss.position.getY() + 60);
				Phone.frames(1);
			}
			Phone.await("the level's message", new Phone.Condition()
			{
				public boolean holds()
				{
					return level.gameState.menuState == 1;
				}
			});
			assertEquals(index + 1, Robinsons.unlockedLevel);
		}
	}
}
