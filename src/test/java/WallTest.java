/*
 * Plays the first level with the ship invincible to check the lane wall: a shot into a lane that
 * is not its own changes nothing, an opened lane turns to type 4, and the boss avoids it. A second
 * test lets rounds run out and checks energy loss, round count and lane kinds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WallTest
{
	@Test
	public void aLaneOpensOnlyWithItsOwnWeaponAndBossesKeepToClosedLanes() throws Exception
	{
		Phone.toMainMenu();
		final LevelScene2 level = Phone.toFirstLevel();
		LevelScene2.invincible = true;
		final Tiles wall = Phone.wall();
		// Setting elapsed a minute ahead keeps the round from ending during the test.
		wall.elapsed = System.currentTimeMillis() + 60000L;

		int other = Phone.lane(1);
		// Aimed 17 pixels into another lane's tile, the shot must leave weapon kind, tile type and
		// stage all at 0.
		Phone.moveShip(level, Tiles.tiles[other].position.getX() + 17, level.player.topLimit);
		Phone.frames(25);
		Phone.press(Phone.FIRE);
		Phone.frames(40);
		assertEquals(0, level.player.hero.kind);
		assertEquals(0, Tiles.tiles[other].type);
		assertEquals(0, wall.stage);

		Phone.openLane(level);
		assertEquals(1, level.lanesOpen);
		final int open = Phone.lane(level.player.hero.kind);
		Phone.await("the lane opens", new Phone.Condition()
		{
			public boolean holds()
			{
				return Tiles.tiles[open].type == 4;
			}
		});
		final Stage boss = Phone.boss();
		for (int i = 0; i < 160; i++)
		{
			// For 160 frames the boss is never at step 0 on the opened lane.
			assertTrue(boss.stepIndex > 0 || boss.pathIndex != open);
			Phone.frames(1);
		}
	}

	@Test
	public void aRoundLostCostsEnergyBlinksAndBringsTheNextLanesUntilNoneOpens() throws Exception
	{
		Phone.toMainMenu();
		final LevelScene2 level = Phone.toFirstLevel();
		final Tiles wall = Phone.wall();
		Phone.frames(3);
		// The level's timer follows the wall's elapsed value and starts within ten seconds.
		assertEquals(wall.elapsed, level.timerEnd);
		assertTrue(level.timerEnd - System.currentTimeMillis() <= 10000L);
		int energy = level.player.energy;
		wall.elapsed = System.currentTimeMillis();
		Phone.await("the time-up warning", new Phone.Condition()
		{
			public boolean holds()
			{
				return level.timeUp;
			}
		});
		assertEquals(energy - 216, level.player.energy);
		assertEquals(1, wall.round);
		assertEquals(0, Tiles.tiles[0].laneKind);

		for (int round = 2; round < 4; round++)
		{
			LevelScene2.invincible = true;
			wall.elapsed = System.currentTimeMillis();
			Phone.frames(3);
			assertEquals(round, wall.round);
		}
		assertEquals(10, Tiles.tiles[0].laneKind);
		// With tiles 1 and 2 set to type 4, a further time-up leaves the round count at 4.
		Tiles.tiles[1].type = 4;
		Tiles.tiles[2].type = 4;
		Phone.frames(3);
		assertEquals(4, wall.round);
	}
}
