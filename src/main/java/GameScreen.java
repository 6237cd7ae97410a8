/*
 * Base canvas holding the shared screen metrics, loaded text tables and resource helpers used
 * across the game. It draws framed boxes from sprite pieces, loads a language's strings and font,
 * and plays a cached MIDI track through one shared Player. It streams byte chunks from packed
 * binary resources into a static buffer that readDataValue then consumes. It also rebuilds PNG
 * images in memory with a changed palette by patching the PLTE chunk and its CRC. Most I/O
 * failures are caught and ignored, leaving fields null or unchanged.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends Canvas
  implements Renderable
{
  /**
   * Derived sizes use integer division on the 128 by 208 defaults (cellSize 26, menuHeight 176,
   * footerY 89, margin 15, contentWidth 121) and are computed once at class initialisation, so
   * later changes to the base sizes do not update them.
   */
  public static int screenWidth  = 128, screenHeight = 208, cellSize = screenHeight / 8, menuHeight = 85 * screenHeight / 100, 
		  footerY = 43 * screenHeight / 100, margin = 12 * screenWidth / 100, contentWidth = 95 * screenWidth / 100;
  public static int[] itemKeys, itemValues, labelsTop, labelsBottom, ruleStarts, ruleEnds;
  public static MIDlet midlet;
  public int lineWidth, lineGap, checkBoxSize;
  public static String version;
  public static Sprite boxPieces, loadingSprite;
  public static String[] texts, textsBase;
  public static Image logo;
  public static int languageCount = -1, languageIndex = -1;
  public static String[] languageCodes;
  public static String portalUrl = null;
  public static boolean demoMode;
  public static String[] demoMessages, demoUrls;

  /**
   * Paints one frame of the loading screen: a box centred on both axes, the loading text and two
   * frames of the spinner sprite, whose animation then advances.
   */
  public final void drawScreen()
  {
    drawMenuBox(GameCanvas.screenGraphics, 200, labelsTop, labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
    BitmapFont.drawStringTo(0, GameCanvas.screenGraphics, texts[69], screenWidth / 2, screenHeight / 2, 3);
    loadingSprite.draw(GameCanvas.screenGraphics, screenWidth / 6 - 6, screenHeight / 2, 6);
    loadingSprite.draw(GameCanvas.screenGraphics, screenWidth - screenWidth / 6 + 6, screenHeight / 2, 10);
    loadingSprite.update();
    // repaint followed by serviceRepaints makes the frame appear before returning, so this can be
    // called repeatedly during a blocking load.
    repaint();
    serviceRepaints();
  }

  /**
   * Loads the frame pieces, the animated loading sprite and the logo into static fields, so each
   * new instance replaces them for all users.
   */
  public GameScreen()
  {
    boxPieces = new Sprite((short)1, 12, 0);
    loadingSprite = new Sprite((short)10, 4, 1);
    loadingSprite.playMode = 1;
    logo = GameCanvas.loadImage((short)20);
  }
  public final void loadResources()
  {
    // The font is reloaded only when applyLocaleFont reports a change; a read error keeps the
    // current font.
    if (BitmapFont.applyLocaleFont()) {
      try {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(BitmapFont.fontPath));
        BitmapFont.load(dis);
      } catch (Exception ex) {
      }
    }
  }
  /**
   * Returns the bytes of /name.png, or null when the resource is missing or reading fails; at most
   * 5120 bytes are read.
   */
  public static final byte[] readPngResource(String name)
  {
    try {
      byte[] buffer = new byte[5120];
      InputStream in = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString());
      int i = 0;
      // A single read may return fewer bytes than asked, so the loop keeps filling until the
      // buffer is full or the stream ends.
      for (int j; i < buffer.length && (j = in.read(buffer, i, buffer.length - i)) > 0; i += j) {
      }
      in.close();
      byte[] png = new byte[i];
      System.arraycopy(buffer, 0, png, 0, i);
      return png;
    }
    catch (Exception e)
    {
    }
    return null;
  }
  /**
   * When music is enabled it stops the current player, waits 80 ms and starts the track; the
   * second 80 ms pause runs whether or not music is on, and playback errors are dropped.
   */
  public final void startMusic(String s, boolean loop){
	    if (Robinsons.musicOn) {
	        stopMusic();
	        try {
	            Thread.sleep(80L);
	        } catch (Exception e) {
	        }

	        try {
	            playMidi(s, loop);
	        } catch (Exception e) {
	        }
	    }

	    try {
	        Thread.sleep(80L);
	    } catch (Exception e) {
	    }
	}

	public final static int midiSizes[] = { 5704, 8980, 949 };
	public final static String midiFiles[] = { "/menu.mid", "/game.mid", "/effect.mid" };
	public static byte[][] midiData = null;
	public static Player player;
	
	/**
	 * Caches track bytes on the first call, then builds a fresh Player from the cached bytes for
	 * every request it plays.
	 */
	public final void playMidi(String s, boolean loop) throws Exception {
	    if (midiData == null) {
	        midiData = new byte[2][];
	        for (int i = 0; i < 1; i++) {
	            midiData[i] = new byte[midiSizes[i]];
	            InputStream is = getClass().getResourceAsStream(midiFiles[i]);
	            DataInputStream dis = new DataInputStream(is);
	            dis.readFully(midiData[i]);
	            dis.close();
	        }
	    }
	    
	    // only the first track is loaded; it is played for every request except the effect
	    if (s.equals("/game.mid") || !s.equals("/effect.mid")) {
	        
	        ByteArrayInputStream bais = new ByteArrayInputStream(midiData[0], 0, midiData[0].length);
	        player = Manager.createPlayer(bais, "audio/midi");
	        bais.close();
	        // In the Mobile Media API a loop count of -1 repeats indefinitely and 1 plays once.
	        player.setLoopCount(loop ? -1 : 1);
	        try {
	            player.realize();
	            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
	            // Volume is set to 40 on the 0 to 100 scale; a player without a VolumeControl
	            // keeps its default level.
	            if (vc != null) vc.setLevel(40);
	        } catch (Exception e) {}
	        player.start();
	    }
	}

	public final void playEffect() {
	    startMusic("/effect.mid", false);
	}

	/**
	 * With no player the NullPointerException is caught, so this can be called at any time; the
	 * field is cleared only after a successful close.
	 */
	public final void stopMusic()
	{
		try {
			player.stop();
			player.close();
			player = null;
        } catch (Exception ex) {
        }
	}
	
	/**
	 * Shared read state for the current chunk: bytes left to read, next index and the decoded
	 * bytes.
	 */
	public static int bufferRemaining;
	public static int bufferPos;
	public static short[] dataBuffer;
	public static boolean bufferEnded;
	/**
	 * Reads one chunk of a packed resource into dataBuffer. The file starts with a 2-byte header
	 * and then a table of 3-byte absolute offsets; chunk n runs from offset n up to offset n + 1.
	 * Each byte is stored as a short from 0 to 255, and on any error the previous buffer state
	 * stays.
	 */
	public static final void loadDataChunk(String resourcePath, int chunkIndex) {
	    try {
	        InputStream is = midlet.getClass().getResourceAsStream(resourcePath);
	        DataInputStream dis = new DataInputStream(is);
	        dis.readUnsignedShort();
	        dis.skipBytes(chunkIndex * 3);
	        int offset = dis.readUnsignedShort() << 8 | dis.readUnsignedByte();
	        int end = dis.readUnsignedShort() << 8 | dis.readUnsignedByte();
	        bufferRemaining = end - offset;
	        // After the header, n * 3 skipped bytes and two offsets the stream sits at 8 + n * 3;
	        // for chunk 2 with offset 100 that is 14, so 86 bytes are skipped to reach the data.
	        int block = 8 + chunkIndex * 3;
	        int skip = offset - block;
	        dis.skipBytes(skip);
	        dataBuffer = new short[bufferRemaining];
	        for (int i = 0; i < bufferRemaining; i++) {
	        	dataBuffer[i] = (short)dis.readUnsignedByte();
	        }
	        bufferPos = 0;
	        bufferEnded = false;
	        dis.close();
	    } catch (Exception ex) {
	    }
	}

	public static final void loadPrimaryData(int dataType, int chunkIndex) {
	    // dataType is not used here; only the chunk index selects the data.
	    loadDataChunk("/1.bin", chunkIndex);
	}

	public static final void loadSecondaryData(int dataType, int mode) {
	    // Mode 1 always selects chunk 4; any other mode uses dataType as the chunk index.
	    int chunkIndex = mode == 1 ? 4 : dataType;
	    loadDataChunk("/2.bin", chunkIndex);
	}
	
	public static final int nextDataValue()
	{
		// Has no bounds check; readDataValue is the counted path.
		return dataBuffer[bufferPos++];
	}

	/**
	 * Returns -1 once the chunk's byte count is used up, and also after resetData or releaseData
	 * has set the count to -1.
	 */
	public static final int readDataValue(){
	    if (bufferRemaining <= 0) return -1;
	    int v = nextDataValue();
	    bufferRemaining--;
	    return v;
	}

	public static final void resetData(){
	    bufferPos = 0;
	    bufferRemaining = -1;
	    // The buffer survives only when bufferEnded is set; otherwise it is released along with
	    // the position.
	    if (!bufferEnded) releaseData();
	}

	public static final void releaseData() {
	    bufferPos = 0;
	    bufferRemaining = -1;
	    dataBuffer = null;
	    bufferEnded = false;
	    System.gc();
	}

	public static final String[] readStringArray(DataInputStream dis) throws IOException
	{
	  // The stream holds a signed short count and then that many modified-UTF-8 strings; a
	  // negative count makes the array creation throw.
	  int count = dis.readShort();
	  String[] arr = new String[count];
	  for (int i = 0; i < count; i++) {
	    arr[i] = dis.readUTF();
	  }
	  return arr;
	}

	/**
	 * Sets languageIndex, reloads the font if the locale needs it, then reads /text__<code>.txt,
	 * which holds two string arrays: base strings first, then game strings. Being synchronized,
	 * calls on the same screen cannot interleave while the static tables are swapped.
	 */
	private final synchronized void loadLanguage(int langIndex){
		languageIndex = langIndex;
	    boolean fontChanged = BitmapFont.applyLocaleFont();
	    if (fontChanged) {
	        try {
	            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(BitmapFont.fontPath));
	            BitmapFont.load(dis);
	        } catch (Exception ex) {
	        }
	    }
	    try {
	        InputStream is = getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt");
	        DataInputStream dis = new DataInputStream(is);
	        textsBase = null;
	        textsBase = readStringArray(dis);
	        texts = null;
	        texts = readStringArray(dis);
	        dis.close();
	        if (texts != null) {
	            int len = texts.length;
	            // The game strings are lengthened: the first added slot gets textsBase[2] and the
	            // next one this language's demo message.
	            String[] expanded = new String[len + 3];
	            for (int i = 0; i < len; i++) {
	                expanded[i] = texts[i];
	            }
	            expanded[len + 0] = textsBase[2];
	            expanded[len + 1] = demoMessages[languageIndex];
	            texts = expanded;
	        }
	        // Entry 29 is a template whose first '%' becomes version, so "v%" with version "X"
	        // turns into "vX"; a template without '%' makes substring throw and triggers the
	        // fallback below.
	        String template = texts[29];
	        String left = template.substring(0, template.indexOf('%'));
	        String right = template.substring(template.indexOf('%') + 1, template.length());
	        texts[29] = left.concat(version).concat(right);
	        if (demoMode) {
	            texts[29] = "DEMO|".concat(texts[29]);
	        }
	        // The title image is reloaded only if one was already loaded, so it follows the new
	        // language.
	        if (MenuScreen2.titleImage != null) {
	            MenuScreen2.titleImage = GameCanvas.loadImage((short)1201, true);
	        }
	    } catch (Exception ex) {
	        // Any failure retries once with language 0; if that also fails the error is dropped
	        // and arrays already assigned stay in place.
	        if (languageIndex != 0) {
	            loadLanguage(0);
	            return;
	        }
	    }
	}

	public final void setLanguage(int langIndex) {
	    loadLanguage(langIndex);
	}

	public final void drawSeparators(Graphics g, int x, int y)
	  {
		int i = 0;
		for (int j = 0; j < 4; j++)
		{
			g.setColor(7417603);
			g.drawLine(x, y + i, x + this.lineWidth - this.lineGap * j, y + i);
			g.setColor(13272864);
			g.drawLine(x, y + i + 1, x + this.lineWidth - this.lineGap * j, y + i + 1);
			i += 3;
	    }
	  }

	  /**
	   * Draws a framed box from boxPieces frames and returns its top y. Width is one piece per
	   * topPieces entry; inner height is one piece per leftPieces entry plus extraHeight, and the
	   * top and bottom rows add a piece height each. Placement 200 or 300 centres horizontally;
	   * top 200 centres vertically, else placement 300 sets it against the bottom, else top is y.
	   * Paired piece arrays must have equal lengths.
	   */
	  public final int drawMenuBox(Graphics g, int placement, int[] topPieces, int[] bottomPieces, int[] leftPieces, int[] rightPieces, int top, int extraHeight)
	  {
	    int width = topPieces.length * boxPieces.width;
	    int height = leftPieces.length * boxPieces.height + extraHeight;
	    int x = (placement == 200) || (placement == 300) ? (screenWidth - width) / 2 : 0;
	    // With 8 rows of 16-pixel pieces, no extra height and top 200 on a 208-pixel screen, y is
	    // (208 - 128 - 32) / 2 = 24.
	    int y = top == 200 ? (screenHeight - height - boxPieces.height * 2) / 2 : placement == 300 ? screenHeight - height - boxPieces.height * 2 : top;

	    g.setColor(10423839);
	    g.fillRect(x + boxPieces.width, y + boxPieces.height, width - boxPieces.width * 2, height);
	    int n;
	    for (n = 0; n < leftPieces.length; n++)
	    {
	      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
	      boxPieces.draw(g, x, y + boxPieces.height * n + boxPieces.height, leftPieces[n], 20);
	      boxPieces.draw(g, x + width - boxPieces.width, y + boxPieces.height * n + boxPieces.height, rightPieces[n], 20);
	    }

	    // extend the side borders over the extra height by repeating the last pieces
	    int row = n;
	    n--;
	    // Each 14 pixels of extraHeight adds one side row using the last piece; leftPieces must
	    // not be empty when extraHeight is positive.
	    for (int rest = extraHeight; rest > 0; rest -= 14)
	    {
	      boxPieces.draw(g, x, y + boxPieces.height * row + boxPieces.height, leftPieces[n], 20);
	      boxPieces.draw(g, x + width - boxPieces.width, y + boxPieces.height * row + boxPieces.height, rightPieces[n], 20);
	      row++;
	    }

	    for (n = 0; n < topPieces.length; n++)
	    {
	      boxPieces.draw(g, x + boxPieces.width * n, y, topPieces[n], 20);
	      boxPieces.draw(g, x + boxPieces.width * n, y + height + boxPieces.height, bottomPieces[n], 20);
	    }

	    return y;
	  }

	  public final void computeCheckBoxSize()
	  {
	    // Half the line height of font 0, rounded down.
	    this.checkBoxSize = (BitmapFont.getLineHeight(0) / 2);
	  }

	  public static final boolean drawPlaceholder(Graphics g, int x, int y, int phase, int color)
	  {
	    return true;
	  }

	  /**
	   * Returns a copy of PNG resource imageId whose first colors.length palette entries are
	   * replaced, or null if decoding fails. The chunk length sits 4 bytes before the PLTE type,
	   * the entries start 4 bytes after it and the CRC follows the data. colors must not hold more
	   * entries than the palette.
	   */
	  public static final Image createPaletteImage(short imageId, int[] colors)
	  {
	    byte[] arrayOfByte = readPngResource(Integer.toString(imageId));
	    String str = new String(arrayOfByte);
	    int i = str.indexOf("PLTE") - 4;
	    // Big-endian chunk length; for a 16-colour palette it is 48, so the CRC starts at k + 48.
	    int j = (arrayOfByte[(i + 0)] << 24) + (arrayOfByte[(i + 1)] << 16) + (arrayOfByte[(i + 2)] << 8) + (arrayOfByte[(i + 3)] & 0xFF);
	    int k = i + 8;
	    int m = k + j;

	    // overwrite the PLTE entries with the given RGB colors
	    for (int n = 0; n < colors.length; n++)
	    {
	        int pos = k + 3 * n;
	        int color = colors[n];
	        arrayOfByte[pos++] = (byte)(color >> 16);
	        arrayOfByte[pos++] = (byte)(color >> 8);
	        arrayOfByte[pos] = (byte)color;
	    }

	    // rewrite the chunk CRC over type and data
	    int n = ~computeCrc(arrayOfByte, k - 4, j + 4);

	    arrayOfByte[(m + 0)] = (byte)(n >> 24);
	    arrayOfByte[(m + 1)] = (byte)(n >> 16);
	    arrayOfByte[(m + 2)] = (byte)(n >> 8);
	    arrayOfByte[(m + 3)] = (byte)(n >> 0);

	    return createImageFromBytes(arrayOfByte);
	  }

	  public static final Image createImageFromBytes(byte[] data)
	  {
	    Image image = null;
	    try
	    {
	      image = Image.createImage(data, 0, data.length);
	    }
	    catch (Exception e)
	    {
	    }
	    return image;
	  }

	  public static int[] crcTable = null;
	  /**
	   * Fills the 256-entry lookup table for the reflected CRC-32 polynomial used by PNG chunks;
	   * computeCrc builds it on first use.
	   */
	  public static final void buildCrcTable()
	  {
	    int i = 0;

	    crcTable = new int[256];
	    for (int j = 0; j < 256; j++)
	    {
	      i = j;
	      for (int k = 8; k > 0; k--)
	      {
	        if ((i & 0x1) == 1)
	          i = (i >>> 1 ^ 0xEDB88320);
	        else
	          i >>>= 1;
	      }
	      crcTable[j] = i;
	    }
	  }

	  /**
	   * Starts the register at all ones and folds in length bytes from offset; the caller must
	   * complement the result.
	   */
	  public static final int computeCrc(byte[] data, int offset, int length)
	  {
	    int i = offset;
	    int j = -1;
	    if (crcTable == null) buildCrcTable();
	    while (length-- != 0) {
	      j = crcTable[((j ^ data[(i++)]) & 0xFF)] ^ j >>> 8;
	    }
	    return j;
	  }

	  /**
	   * Marks slot index before reading, skips one byte, then reads a signed short length and that
	   * many bytes, decoded into images[index]. A zero length leaves the slot empty but marked,
	   * and each decoded image is followed by a 50 ms pause.
	   */
	  public static final void loadImageFromStream(DataInputStream in, Image[] images, short[] flags, int index, int width, boolean reverse)
    throws IOException
	  {
	    flags[index] = 1 ;

			in.readByte();
			short i = in.readShort();
			if (i == 0) {
				return;
			}
			byte[] data = new byte[i];
			  in.readFully(data);
			  images[index] = Image.createImage(data, 0, i);

	    try
	    {
	      Thread.sleep(50L);
	    }
	    catch (Exception e)
	    {
	    }
	  }
	}
