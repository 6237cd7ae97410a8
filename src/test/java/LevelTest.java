import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest
{
	@Test
	public void aLevelFromTheFirstMoveToItsEnd() throws Exception
	{
		Phone.toMainMenu();
		final LevelScene2 level = Phone.toFirstLevel();
		final LevelScene ship = level.player;

		// the ship moves while a key is held, stops at the screen's edge and when the key is let go
		int x = ship.position.getX();
		Phone.hold(Phone.LEFT, 8);
		assertTrue(ship.position.getX() < x);
		Phone.hold(Phone.LEFT, 60);
		// Held long enough, the ship stops at the margin, not at 0.
		assertEquals(GameScreen.margin, ship.position.getX());
		Phone.hold(Phone.UP, 80);
		assertEquals(ship.topLimit, ship.position.getY());
		Phone.moveShip(level, 88, 180);
		// press releases the key before it returns, so no rightward movement is left pending.
		Phone.press(Phone.RIGHT);
		assertFalse(ship.rightPressed);

		// enemies fly their paths
		final Seeker enemy = (Seeker) GameCanvas.eventQueues[3].elementAt(0);
		int ex = enemy.position.getX(), ey = enemy.position.getY();
		Phone.frames(10);
		assertTrue(enemy.position.getX() != ex || enemy.position.getY() != ey);

		// the beam pickup gives the beam, and the HUD shows it
		Phone.takeAndFire(level, 6);
		assertEquals(5, ship.hero.kind);
		assertEquals(0, level.progressBar.firstFrame);

		// an enemy near the ship costs energy; hit by the beam it dies, +117
		Phone.moveShip(level, 88, 180);
		Phone.frames(25);
		// Energy is set to a known value, so any hit from the enemy held 20 above the ship shows
		// as less.
		ship.energy = 650;
		final Seeker target = Phone.enemy();
		for (int i = 0; i < 20; i++)
		{
			target.position.setX(88);
			target.position.setY(160);
			Phone.frames(1);
		}
		assertTrue(ship.energy < 650);
		int score = level.score;
		// Fire until the enemy reaches state 4 or more, at most 200 presses; the wait after that
		// is for state 5.
		for (int i = 0; i < 200 && target.state < 4; i++)
		{
			target.position.setX(88);
			target.position.setY(160);
			Phone.press(Phone.FIRE);
		}
		Phone.await("the enemy dies", new Phone.Condition()
		{
			public boolean holds()
			{
				return target.state == 5;
			}
		});
		// The kill is worth exactly 117, so nothing else may score in these frames.
		assertEquals(score + 117, level.score);

		// the boss's dog bites: the screen shakes and the ship loses energy
		Phone.awaitAttack(level);
		LevelScene2.invincible = true;

		// the beam opens the lane it shows, +234; the ninth lane stops the wall and the boss can be hurt
		Phone.wall().stage = 8;
		level.lanesOpen = 8;
		score = level.score;
		Phone.openLane(level);
		Phone.frames(2);
		assertTrue(level.wallOpen);
		assertEquals(9, level.lanesOpen);
		// The check is at least 234, because other points may land within the same frames.
		assertTrue(level.score >= score + 234);
		assertTrue(Stage.vulnerable);

		// the hidden pickup gives weapon 2, which breaks the boss from below
		Phone.takeAndFire(level, 51);
		assertEquals(2, ship.hero.kind);
		final Stage boss = Phone.boss();
		score = level.score;
		// The boss gets at most 60 frames to fall while the ship stays under its x at y 100.
		for (int i = 0; i < 60 && boss.started; i++)
		{
			Phone.moveShip(level, boss.position.getX(), 100);
			Phone.frames(1);
		}
		assertFalse(boss.started);

		// the ship flies off the top: the level ends, the next one opens, the best score is kept
		Phone.await("the level's message", new Phone.Condition()
		{
			public boolean holds()
			{
				return level.gameState.menuState == 1;
			}
		});
		assertEquals(1, Robinsons.unlockedLevel);
		// The stored best goes above the score taken before the boss, so the boss's points and the
		// end are counted.
		assertTrue(Robinsons.highScores[0] > score);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitScreen(MenuScreen2.class);
		assertTrue(((MenuScreen2) Phone.screen()).pageMode);
	}

	@Test
	public void anEnemyNearTheShipTakesAimThenHoldsOff() throws Exception
	{
		Phone.toMainMenu();
		LevelScene2 level = Phone.toFirstLevel();

		// an enemy near the ship takes aim for 20 frames, then holds off
		Phone.moveShip(level, 88, 180);
		Seeker enemy = Phone.enemy();
		boolean heldOff = false;
		// 40 frames leave room past the 20 of aiming.
		for (int i = 0; i < 40 && !heldOff; i++)
		{
			enemy.position.setX(88);
			enemy.position.setY(160);
			Phone.frames(1);
			heldOff = enemy.state == 3;
		}
		assertTrue("the enemy holds off after taking aim", heldOff);
	}
}
