import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet, and the settings it keeps in a record store.
public final class Robinsons extends MIDlet
{
	public static int savedTarget;            // the language chosen
	public static boolean musicOn;
	public static boolean soundOn;
	public static boolean tutorialMode;
	public static boolean savedTutorialMode;  // kept across a level
	public static int unlockedLevel;          // the last level open
	public static int[] highScores = new int[4];
	private static boolean stored;

	public GameCanvas canvas;

	public void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
			// the game draws its own soft keys, through the Graphics it keeps between repaints
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		else
		{
			canvas.resume();
		}
	}

	public void pauseApp()
	{
		canvas.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.quit();
	}

	// puts the defaults back: music on, tutorial on, one level open, no scores
	public static void load()
	{
		musicOn = true;
		soundOn = true;
		setTutorialMode(true);
		unlockedLevel = 0;
		highScores = new int[4];
	}

	public static void loadSettings()
	{
		load();
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				savedTarget = in.readInt();
				musicOn = in.readBoolean();
				soundOn = in.readBoolean();
				setTutorialMode(in.readBoolean());
				unlockedLevel = in.readInt();
				for (int i = 0; i < highScores.length; i++)
				{
					highScores[i] = in.readInt();
				}
				stored = true;
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// whether the store held the settings when they were loaded: a first run otherwise
	public static boolean hasSettings()
	{
		return stored;
	}

	public static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(savedTarget);
			out.writeBoolean(musicOn);
			out.writeBoolean(soundOn);
			out.writeBoolean(tutorialMode);
			out.writeInt(unlockedLevel);
			for (int i = 0; i < highScores.length; i++)
			{
				out.writeInt(highScores[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static void setTutorialMode(boolean on)
	{
		tutorialMode = on;
		savedTutorialMode = on;
	}
}
