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
  public static int screenWidth  = 128, screenHeight = 208, cellSize = screenHeight / 8, menuHeight = 85 * screenHeight / 100, 
		  footerY = 43 * screenHeight / 100, margin = 12 * screenWidth / 100, contentWidth = 95 * screenWidth / 100;
  public static int[] itemKeys, itemValues, labelsTop, labelsBottom, ruleStarts, ruleEnds;
  public static MIDlet midlet;
  public int lineWidth, lineGap, menuCenterX;
  public static String profileName;
  public static Sprite smallFont, bigFont;
  public static String[] texts, textsBase;
  public static Image logo;
  public static int loadedIndex = -1, languageIndex = -1;
  public static String[] languageCodes;
  public static String pendingText = null;
  public static boolean demoMode;
  public static String[] languageNames, languageLabels;

  public final void drawScreen()
  {
    drawMenuBox(GameCanvas.screenGraphics, 200, labelsTop, labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
    BitmapFont.drawStringTo(0, GameCanvas.screenGraphics, texts[69], screenWidth / 2, screenHeight / 2, 3);
    bigFont.draw(GameCanvas.screenGraphics, screenWidth / 6 - 6, screenHeight / 2, 6);
    bigFont.draw(GameCanvas.screenGraphics, screenWidth - screenWidth / 6 + 6, screenHeight / 2, 10);
    bigFont.update();
    repaint();
    serviceRepaints();
  }

  public GameScreen()
  {
    smallFont = new Sprite((short)1, 12, 0);
    bigFont = new Sprite((short)10, 4, 1);
    bigFont.playMode = 1;
    logo = GameCanvas.loadImage((short)20);
  }
  public final void loadResources()
  {
    if (BitmapFont.applyLocaleFont()) {
      try {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(BitmapFont.fontPath));
        BitmapFont.load(dis);
      } catch (Exception ex) {
      }
    }
  }
  public static final byte[] readPngResource(String paramString)
  {
    try {
      byte[] arrayOfByte1 = new byte[5120];
      InputStream localInputStream = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(paramString).append(".png").toString());
      int i = 0;
      for (int j; i < arrayOfByte1.length && (j = localInputStream.read(arrayOfByte1, i, arrayOfByte1.length - i)) > 0; i += j) {
      }
      localInputStream.close();
      byte[] arrayOfByte2 = new byte[i];
      System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, i);
      return arrayOfByte2;
    }
    catch (Exception localException)
    {
    }
    return null;
  }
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
	        player.setLoopCount(loop ? -1 : 1);
	        try {
	            player.realize();
	            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
	            if (vc != null) vc.setLevel(40);
	        } catch (Exception e) {}
	        player.start();
	    }
	}

	public final void playEffect() {
	    startMusic("/effect.mid", false);
	}

	public final void stopMusic()
	{
		try {
			player.stop();
			player.close();
			player = null;
        } catch (Exception ex) {
        }
	}
	
	public static int bufferRemaining;
	public static int bufferPos;
	public static short[] dataBuffer;
	public static boolean bufferEnded;
	public static final void loadDataChunk(String resourcePath, int chunkIndex) {
	    try {
	        InputStream is = midlet.getClass().getResourceAsStream(resourcePath);
	        DataInputStream dis = new DataInputStream(is);
	        dis.readUnsignedShort();
	        dis.skipBytes(chunkIndex * 3);
	        int offset = dis.readUnsignedShort() << 8 | dis.readUnsignedByte();
	        int end = dis.readUnsignedShort() << 8 | dis.readUnsignedByte();
	        bufferRemaining = end - offset;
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
	    loadDataChunk("/1.bin", chunkIndex);
	}

	public static final void loadSecondaryData(int dataType, int mode) {
	    int chunkIndex = mode == 1 ? 4 : dataType;
	    loadDataChunk("/2.bin", chunkIndex);
	}
	
	public static final int nextDataValue()
	{
		return dataBuffer[bufferPos++];
	}

	public static final int readDataValue(){
	    if (bufferRemaining <= 0) return -1;
	    int v = nextDataValue();
	    bufferRemaining--;
	    return v;
	}

	public static final void resetData(){
	    bufferPos = 0;
	    bufferRemaining = -1;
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
	  int count = dis.readShort();
	  String[] arr = new String[count];
	  for (int i = 0; i < count; i++) {
	    arr[i] = dis.readUTF();
	  }
	  return arr;
	}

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
	            String[] expanded = new String[len + 3];
	            for (int i = 0; i < len; i++) {
	                expanded[i] = texts[i];
	            }
	            expanded[len + 0] = textsBase[2];
	            expanded[len + 1] = languageNames[languageIndex];
	            texts = expanded;
	        }
	        String template = texts[29];
	        String left = template.substring(0, template.indexOf('%'));
	        String right = template.substring(template.indexOf('%') + 1, template.length());
	        texts[29] = left.concat(profileName).concat(right);
	        if (demoMode) {
	            texts[29] = "DEMO|".concat(texts[29]);
	        }
	        if (MenuScreen2.titleImage != null) {
	            MenuScreen2.titleImage = GameCanvas.loadImage((short)1201, true);
	        }
	    } catch (Exception ex) {
	        if (languageIndex != 0) {
	            loadLanguage(0);
	            return;
	        }
	    }
	}

	public final void setLanguage(int langIndex) {
	    loadLanguage(langIndex);
	}

	public final void drawSeparators(Graphics paramGraphics, int paramInt1, int paramInt2)
	  {
		int i = 0;
		for (int j = 0; j < 4; j++)
		{
			paramGraphics.setColor(7417603);
			paramGraphics.drawLine(paramInt1, paramInt2 + i, paramInt1 + this.lineWidth - this.lineGap * j, paramInt2 + i);
			paramGraphics.setColor(13272864);
			paramGraphics.drawLine(paramInt1, paramInt2 + i + 1, paramInt1 + this.lineWidth - this.lineGap * j, paramInt2 + i + 1);
			i += 3;
	    }
	  }

	  public final int drawMenuBox(Graphics paramGraphics, int paramInt1, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3, int[] paramArrayOfInt4, int paramInt2, int paramInt3)
	  {
	    int i = paramArrayOfInt1.length * smallFont.width;
	    int j = paramArrayOfInt3.length * smallFont.height + paramInt3;
	    int k = (paramInt1 == 200) || (paramInt1 == 300) ? (screenWidth - i) / 2 : 0;
	    int m = paramInt2 == 200 ? (screenHeight - j - smallFont.height * 2) / 2 : paramInt1 == 300 ? screenHeight - j - smallFont.height * 2 : paramInt2;

	    paramGraphics.setColor(10423839);
	    paramGraphics.fillRect(k + smallFont.width, m + smallFont.height, i - smallFont.width * 2, j);
	    int n;
	    for (n = 0; n < paramArrayOfInt3.length; n++)
	    {
	      smallFont.draw(paramGraphics, k, m + smallFont.height * n + smallFont.height, paramArrayOfInt3[n], 20);
	      smallFont.draw(paramGraphics, k + i - smallFont.width, m + smallFont.height * n + smallFont.height, paramArrayOfInt4[n], 20);
	    }

	    // extend the side borders over the extra height by repeating the last pieces
	    int row = n;
	    n--;
	    for (int rest = paramInt3; rest > 0; rest -= 14)
	    {
	      smallFont.draw(paramGraphics, k, m + smallFont.height * row + smallFont.height, paramArrayOfInt3[n], 20);
	      smallFont.draw(paramGraphics, k + i - smallFont.width, m + smallFont.height * row + smallFont.height, paramArrayOfInt4[n], 20);
	      row++;
	    }

	    for (n = 0; n < paramArrayOfInt1.length; n++)
	    {
	      smallFont.draw(paramGraphics, k + smallFont.width * n, m, paramArrayOfInt1[n], 20);
	      smallFont.draw(paramGraphics, k + smallFont.width * n, m + j + smallFont.height, paramArrayOfInt2[n], 20);
	    }

	    return m;
	  }

	  public final void computeCenterX()
	  {
	    this.menuCenterX = (BitmapFont.getLineHeight(0) / 2);
	  }

	  public static final boolean drawPlaceholder(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	  {
	    return true;
	  }

	  public static final Image createPaletteImage(short paramShort, int[] paramArrayOfInt)
	  {
	    byte[] arrayOfByte = readPngResource(Integer.toString(paramShort));
	    String str = new String(arrayOfByte);
	    int i = str.indexOf("PLTE") - 4;
	    int j = (arrayOfByte[(i + 0)] << 24) + (arrayOfByte[(i + 1)] << 16) + (arrayOfByte[(i + 2)] << 8) + (arrayOfByte[(i + 3)] & 0xFF);
	    int k = i + 8;
	    int m = k + j;

	    // overwrite the PLTE entries with the given RGB colors
	    for (int n = 0; n < paramArrayOfInt.length; n++)
	    {
	        int pos = k + 3 * n;
	        int color = paramArrayOfInt[n];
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

	  public static final Image createImageFromBytes(byte[] paramArrayOfByte)
	  {
	    Image localImage = null;
	    try
	    {
	      localImage = Image.createImage(paramArrayOfByte, 0, paramArrayOfByte.length);
	    }
	    catch (Exception localException)
	    {
	    }
	    return localImage;
	  }

	  public static int[] crcTable = null;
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

	  public static final int computeCrc(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	  {
	    int i = paramInt1;
	    int j = -1;
	    if (crcTable == null) buildCrcTable();
	    while (paramInt2-- != 0) {
	      j = crcTable[((j ^ paramArrayOfByte[(i++)]) & 0xFF)] ^ j >>> 8;
	    }
	    return j;
	  }

	  public static final void loadImageFromStream(DataInputStream picture, Image[] animation, short[] citiesInfo, int frame, int width, boolean reverse)
    throws IOException
	  {
	    citiesInfo[frame] = 1 ;

			picture.readByte();
			short i = picture.readShort();
			if (i == 0) {
				return;
			}
			byte[] arrayOfByte = new byte[i];
			  picture.readFully(arrayOfByte);
			  animation[frame] = Image.createImage(arrayOfByte, 0, i);

	    try
	    {
	      Thread.sleep(50L);
	    }
	    catch (Exception localException)
	    {
	    }
	  }
	}
