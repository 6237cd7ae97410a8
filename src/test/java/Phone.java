import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Starts the game in MicroEmulator's Headless host, in this JVM, and presses its keys
// through the canvas as the phone does.
public class Phone
{
	/**
	 * Key codes as the canvas receives them for the arrows, fire and the two soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// what the host told the user, platform requests among it
	public static final Vector messages = new Vector();

	public interface Condition
	{
		boolean holds();
	}

	// starts the MIDlet (again, in the same host, if it ran before); waits for its canvas
	public static void start(boolean skipSplash) throws Exception
	{
		// Any running game is ended first, so the new canvas can be told apart from the old one.
		end();
		final GameCanvas before = GameCanvas.instance;
		// The host starts once per JVM; later starts run the MIDlet again inside it.
		if (MIDletBridge.getMicroEmulator() == null)
		{
			// The listener is added only with the first host, so messages keeps growing across
			// tests; checks search it rather than compare it.
			Message.addListener(new MessageListener()
			{
				public void showMessage(int level, String title, String text, Throwable cause)
				{
					messages.addElement(text);
				}
			});
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "Robinsons.jad", "Robinsons" });
		}
		else
		{
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		await("the canvas starts", new Condition()
		{
			public boolean holds()
			{
				// A splashEndTime above 0 marks a canvas that has begun its splash.
				return GameCanvas.instance != before && GameCanvas.instance != null && GameCanvas.instance.splashEndTime > 0;
			}
		});
		if (skipSplash)
		{
			// Moving the splash's end 7 s earlier cuts the wait on it.
			GameCanvas.instance.splashEndTime -= 7000L;
		}
	}

	// ends the game as its own exit does, if it runs
	public static void end() throws Exception
	{
		if (GameCanvas.instance != null)
		{
			// Clearing running is how the game's own exit ends it; the wait is for the MIDlet to
			// leave the host.
			GameCanvas.instance.running = false;
			awaitEnd();
		}
	}

	// the MIDlet has notified the host that it ended
	public static void awaitEnd() throws Exception
	{
		await("the MIDlet ends", new Condition()
		{
			public boolean holds()
			{
				return !(MIDletBridge.getCurrentMIDlet() instanceof Robinsons);
			}
		});
	}

	// a first run: no settings stored
	public static void firstRun() throws Exception
	{
		end();
		if (MIDletBridge.getMicroEmulator() != null)
		{
			// Deleting the record stores means the next start finds no stored language, sound or
			// progress.
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		start(true);
	}

	// a first run up to the sound question: the language list, where this language is chosen
	public static PageListScreen toSoundQuestion(int language) throws Exception
	{
		firstRun();
		PageListScreen list = (PageListScreen) awaitScreen(PageListScreen.class);
		// language is the index in the first-run list, where 0 is the first entry.
		for (int i = 0; i < language; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		return list;
	}

	// answers the sound question with a soft key (left: yes), then goes through the title page to the main menu
	public static MenuScreen2 answerSound(int softKey) throws Exception
	{
		press(softKey);
		// 28 is the title page's text; fire leaves it for the main menu.
		awaitItem(28);
		press(FIRE);
		awaitItem(-1);
		return (MenuScreen2) screen();
	}

	// from the start to the main menu, in English with sound
	public static MenuScreen2 toMainMenu() throws Exception
	{
		toSoundQuestion(0);
		return answerSound(LEFT_SOFT);
	}

	// from the main menu: the tutorial off in Settings, then Play and the first level
	public static LevelScene2 toFirstLevel() throws Exception
	{
		open(SETTINGS);
		awaitItem(27);
		press(new int[] { DOWN, FIRE, RIGHT_SOFT });
		awaitItem(-1);
		open(PLAY);
		awaitItem(36);
		press(FIRE);
		LevelScene2 level = awaitLevel();
		press(LEFT_SOFT);
		return level;
	}

	public static BaseScreen screen()
	{
		return GameCanvas.instance.currentScreen;
	}

	// presses and releases each key; returns when the game has taken them
	public static void press(int[] keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
		{
			// Press and release are queued together; keyCount at 0 means the game has taken both.
			GameCanvas.instance.keyPressed(keys[i]);
			GameCanvas.instance.keyReleased(keys[i]);
			await("the key is taken", new Condition()
			{
				public boolean holds()
				{
					return GameCanvas.instance.keyCount == 0;
				}
			});
			// Two more frames let the screen act on the key before the next one comes.
			frames(2);
		}
	}

	public static void press(int key) throws Exception
	{
		press(new int[] { key });
	}

	public static void hold(int key, int frames) throws Exception
	{
		GameCanvas.instance.keyPressed(key);
		// The key stays down for the given number of frames, then two more frames follow its
		// release.
		frames(frames);
		GameCanvas.instance.keyReleased(key);
		frames(2);
	}

	// waits for n of the game's frames: each starts by taking the queued keys, here a release no screen uses
	public static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			GameCanvas.instance.keyReleased(1000);
			await("a frame", new Condition()
			{
				public boolean holds()
				{
					return GameCanvas.instance.keyCount == 0;
				}
			});
		}
	}

	public static void await(String what, Condition condition) throws Exception
	{
		// Every wait gives up after 20 s with an AssertionError naming what it waited for, so a
		// hang fails the test.
		long end = System.currentTimeMillis() + 20000L;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			// Polls every 20 ms while the game runs on its own.
			Thread.sleep(20L);
		}
	}

	public static BaseScreen awaitScreen(final Class type) throws Exception
	{
		await(type.getName(), new Condition()
		{
			public boolean holds()
			{
				// A pending screen means a switch is still under way.
				return type.isInstance(screen()) && GameCanvas.instance.pendingScreen == null;
			}
		});
		frames(2);
		return screen();
	}

	// waits for the menu page with this text (-1: the main menu)
	public static Actor awaitItem(final int text) throws Exception
	{
		await("menu page " + text, new Condition()
		{
			public boolean holds()
			{
				if (!(screen() instanceof MenuScreen2))
				{
					return false;
				}
				MenuScreen2 menu = (MenuScreen2) screen();
				Actor item = menu.currentItem;
				// a text page takes keys once its box has slid in
				return item != null && (text < 0 ? item.kind == 0 : item.height == text && item.kind != 0)
					&& (item.kind != 1 && item.kind != 4 || menu.finished);
			}
		});
		frames(2);
		return ((MenuScreen2) screen()).currentItem;
	}

	// the main menu's entries, by their texts
	public static final int PLAY = 2, HIGH_SCORES = 3, SETTINGS = 4, HELP = 5, ABOUT = 6, LANGUAGE = 9, MORE_GAMES = 74;

	// the main menu entry under the cursor, as its text
	public static String entry()
	{
		MenuScreen2 menu = (MenuScreen2) screen();
		// offsetX is the cursor's index among the item's cells.
		return Actor.getText(menu.currentItem.cells[menu.currentItem.offsetX]);
	}

	// goes through the main menu to this entry and opens it
	public static void open(int text) throws Exception
	{
		MenuScreen2 menu = (MenuScreen2) screen();
		// At most 10 downs; if the entry is never found, fire opens whatever is under the cursor.
		for (int i = 0; i < 10 && Actor.getTextIndex(menu.currentItem.cells[menu.currentItem.offsetX]) != text; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	public static LevelScene2 awaitLevel() throws Exception
	{
		final LevelScene2 level = (LevelScene2) awaitScreen(LevelScene2.class);
		await("the level", new Condition()
		{
			public boolean holds()
			{
				// The level's menu, ship and HUD can appear after the level becomes the screen.
				return level.gameState != null && level.player != null && level.progressBar != null;
			}
		});
		frames(3);
		return level;
	}

	public static Tiles wall()
	{
		// The first sprite of queue 0 is the wall, and that of queue 4 the boss.
		return (Tiles) GameCanvas.eventQueues[0].elementAt(0);
	}

	public static Stage boss()
	{
		return (Stage) GameCanvas.eventQueues[4].elementAt(0);
	}

	// an enemy that flies its path
	public static Seeker enemy()
	{
		for (int i = 0; i < GameCanvas.eventQueues[3].size(); i++)
		{
			Seeker enemy = (Seeker) GameCanvas.eventQueues[3].elementAt(i);
			// Enemies in state 4 or above are passed over.
			if (enemy.state < 4)
			{
				return enemy;
			}
		}
		return null;
	}

	// the lane that this weapon opens, -1 if none
	public static int lane(int weapon)
	{
		for (int i = 0; i < Tiles.tiles.length; i++)
		{
			if (Tiles.tiles[i].laneKind == weapon)
			{
				return i;
			}
		}
		return -1;
	}

	public static void moveShip(LevelScene2 level, int x, int y)
	{
		level.player.position.setX(x);
		level.player.position.setY(y);
	}

	// the first pickup of this kind still lying in the level
	public static AnimatedSprite pickup(int kind)
	{
		for (int i = 0; i < GameCanvas.eventQueues[1].size(); i++)
		{
			AnimatedSprite item = (AnimatedSprite) GameCanvas.eventQueues[1].elementAt(i);
			if (item.kind == kind && !item.done)
			{
				return item;
			}
		}
		return null;
	}

	// flies onto a pickup and fires: the weapon follows it once it may fire again
	public static void takeAndFire(final LevelScene2 level, int kind) throws Exception
	{
		final AnimatedSprite item = pickup(kind);
		// Putting the ship on the pickup is enough; the wait is for the game to mark it taken.
		moveShip(level, item.position.getX(), item.position.getY());
		await("the pickup is taken", new Condition()
		{
			public boolean holds()
			{
				return item.done;
			}
		});
		await("the weapon is ready", new Condition()
		{
			public boolean holds()
			{
				// A weapon fires only once its tick has reached its cycle.
				return level.player.hero.tick >= level.player.hero.cycleLength;
			}
		});
		press(FIRE);
	}

	// takes the weapon that opens a closed lane, if the ship has none, and fires at that lane until it opens
	public static void openLane(final LevelScene2 level) throws Exception
	{
		final int stage = wall().stage;
		// At most five shots at the lane.
		for (int i = 0; i < 5 && wall().stage == stage; i++)
		{
			await("a round with time left", new Condition()
			{
				public boolean holds()
				{
					// elapsed is the round's end in ms, so a shot is fired only with more than 3 s
					// of the round left.
					return wall().elapsed - System.currentTimeMillis() > 3000L;
				}
			});
			int lane = lane(level.player.hero.kind);
			// A lane of type 0 is still to open; if the ship's weapon has no such lane, the one
			// for another lane is fetched.
			if (lane < 0 || Tiles.tiles[lane].type != 0)
			{
				// Lanes whose laneKind is 10 are passed over.
				for (lane = 0; Tiles.tiles[lane].laneKind == 10 || Tiles.tiles[lane].type != 0; lane++)
				{
				}
				// the pickups 5, 4 and 6 give the weapons 0, 1 and 5
				takeAndFire(level, new int[] { 5, 4, 0, 0, 0, 6 }[Tiles.tiles[lane].laneKind]);
			}
			await("the weapon is ready", new Condition()
			{
				public boolean holds()
				{
					return level.player.hero.tick >= level.player.hero.cycleLength;
				}
			});
			// Aims at the lane's middle from the top limit, using tile 0's width for every tile.
			moveShip(level, Tiles.tiles[lane].position.getX() + Tiles.tiles[0].width / 2, level.player.topLimit);
			press(FIRE);
			// 40 frames give the shot time to reach the wall before the stage is checked.
			frames(40);
		}
		assertTrue("a lane opens", wall().stage > stage);
	}

	// keeps the ship, in full energy, where the boss attacks and the enemies far from it, until an attack
	// shakes the screen and costs energy; boss 13 bites at only half of its stops, so it is given many.
	// The pickups wait off the screen meanwhile, so that the ship takes none of them on its way
	public static void awaitAttack(final LevelScene2 level) throws Exception
	{
		Stage boss = boss();
		// The pickups are copied so they can be moved off and back even if the queue changes.
		Object[] items = GameCanvas.eventQueues[1].toArray();
		int[] itemYs = new int[items.length];
		for (int k = 0; k < items.length; k++)
		{
			itemYs[k] = ((Sprite) items[k]).position.getY();
			((Sprite) items[k]).position.setY(-200);
		}
		for (int i = 0; i < 2400 && !LevelScene2.shakeActive; i++)
		{
			// Energy is refilled each frame, so a loss below 650 can only come from the attack
			// that ends the loop.
			level.player.energy = 650;
			for (int queue = 0; queue < GameCanvas.eventQueues.length; queue++)
			{
				Object[] sprites = GameCanvas.eventQueues[queue].toArray();
				for (int k = 0; k < sprites.length; k++)
				{
					if (sprites[k] instanceof Seeker)
					{
						((Seeker) sprites[k]).position.setY(-200);
					}
				}
			}
			if (boss.kind == 13 && boss.phase != 0)
			{
				Sprite dog = boss.dogSprite;
				// The ship goes above the dog's middle, on the side given by which of its images
				// shows.
				moveShip(level, dog.position.getX() + (dog.image == boss.lightImage ? 0 : dog.width), dog.position.getY() - dog.height / 2);
			}
			else if (boss.kind != 13)
			{
				// Boss 12 is met at its own height, and the others at y 150.
				moveShip(level, boss.position.getX(), boss.kind == 12 ? boss.position.getY() : 150);
			}
			frames(1);
		}
		// The pickups go back where they were, so later takeAndFire calls still find them.
		for (int k = 0; k < items.length; k++)
		{
			((Sprite) items[k]).position.setY(itemYs[k]);
		}
		assertTrue("the boss attacks", LevelScene2.shakeActive);
		assertTrue(level.player.energy < 650);
	}

	// the colour of a pixel on the phone's screen
	public static int pixel(int x, int y)
	{
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		int[] rgb = new int[1];
		((Image) display.getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, leaving 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}
}
