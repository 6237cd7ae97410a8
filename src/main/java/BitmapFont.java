/*
 * Renders and measures text with bitmap fonts: load reads glyph strips and their metrics into
 * parallel arrays indexed by font id, and applyLocaleFont sets the letter code-point ranges that
 * decide where each character sits in a strip. Because load derives fixed widths from those
 * ranges, the ranges should be set before loading. drawString and drawStringTo copy text into one
 * shared scratch buffer and hand it to drawChars, which draws through the static graphics target.
 * wrapText writes '|' line breaks into that same buffer, and drawChars, measureLines and the width
 * methods treat '|' as a new line.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

	public static Graphics graphics;
	public static int glyphCount;
	public static Image[] glyphImages;
	public static short[] glyphFlags;
	/**
	 * Current letter ranges: strip slots 0..upperRange hold the upper letters and the next
	 * lowerRange+1 slots the lower ones; applyLocaleFont replaces these values.
	 */
	private static int upperFirst=65;
	private static int upperLast=90;
	private static int lowerFirst=97;
	private static int lowerLast=122;
	/**
	 * Derived from the bounds rather than counts; for the Latin defaults, 90-65 = 25 and 122-97 =
	 * 25, so totalRange is 50.
	 */
	private static int upperRange=upperLast-upperFirst;
	private static int lowerRange=lowerLast-lowerFirst;
	private static int totalRange=upperRange+lowerRange;
	private static String altChars;
	private static String altReplacements;
	private static byte[] altStyles;
	private static String[] glyphChars;
	/**
	 * Pixel width of every slot in a fixed-width strip, or -1 when the entry has a per-slot width
	 * table in glyphWidths.
	 */
	private static byte[] fixedWidth;
	private static byte[] lineHeight;
	private static byte[] glyphHeight;
	private static byte[] offsetX;
	private static byte[] altOffsetY;
	private static byte[] offsetY;
	private static byte[][] glyphWidths;
	private static boolean[] smallCaps;
	private static boolean[] bold;
	public static byte[] spaceWidth;
	public static byte[] letterSpacing;
	
	public static String fontPath;
	
	/**
	 * The ranges and derived counts are recomputed on every call, even when the path is unchanged.
	 * It returns true when the chosen path differs from fontPath, which includes the first call
	 * while fontPath is still null. In that case the current glyph images are released.
	 */
	public static final boolean applyLocaleFont()
	{
		String resolvedPath;
		String langKey = GameScreen.languageCodes[GameScreen.languageIndex].toLowerCase();
		
		if(langKey.equals("el"))
		{
			resolvedPath = "/font__el";
			upperFirst=913;
			upperLast=937;
			lowerFirst=945;
			lowerLast=969;
		}
		else if(langKey.equals("ru"))
		{
			resolvedPath = "/font__ru";
			upperFirst=1040;
			upperLast=1071;
			lowerFirst=1072;
			lowerLast=1103;
		}
		else
		{
			resolvedPath = "/font";
			upperFirst=65;
			upperLast=90;
			lowerFirst=97;
			lowerLast=122;
		}
		
		upperRange=upperLast-upperFirst;
		lowerRange=lowerLast-lowerFirst;
		totalRange=upperRange+lowerRange;
		
		boolean pathChanged = !resolvedPath.equals(fontPath);
		
		if(pathChanged && glyphImages!=null && glyphImages.length>0)
		{
			for(int ij=glyphImages.length-1; ij>-1;ij--)
			{
				glyphImages[ij]=null;
			}
		}
		
		fontPath = resolvedPath;
		return pathChanged;
	}

	/**
	 * Stream order: entry count, images (one per group of entries), alternate character table,
	 * accent styles, two unused shorts, then per entry a character list and tagged properties.
	 * Arrays are created fresh, so untagged offsets, bold and spaceWidth start at 0.
	 */
	public static final void load(DataInputStream dais) throws IOException
	{
		glyphCount = dais.readShort();
		
		glyphImages = new Image[glyphCount];
		glyphFlags = new short[glyphCount];

		// Each loaded image serves several consecutive entries; the low four bits of its flag give
		// that count, so i jumps past the shared entries.
		for (int i = 0; i < glyphCount;)
		{
			GameScreen.loadImageFromStream(dais,glyphImages,glyphFlags,i,-1,false);
			i +=(glyphFlags[i] & 0xf);
		}

		altChars = dais.readUTF();
		altReplacements = dais.readUTF();

		int aLen = dais.readShort();
		altStyles = new byte[aLen];
		if(aLen > 0)
		{
			dais.readFully(altStyles,0,aLen);
		}

		// This value is read only to keep the stream aligned; another one is skipped the same way
		// below.
		dais.readShort();

		glyphChars = new String[glyphCount];
		lineHeight = new byte[glyphCount];
		glyphHeight = new byte[glyphCount];
		fixedWidth = new byte[glyphCount];
		offsetX = new byte[glyphCount];
		altOffsetY = new byte[glyphCount];
		offsetY = new byte[glyphCount];
		smallCaps = new boolean[glyphCount];
		bold = new boolean[glyphCount];
		glyphWidths = new byte[glyphCount][];
		letterSpacing = new byte[glyphCount];
		spaceWidth = new byte[glyphCount];
		dais.readShort();

		for (int i = 0, value, charCount, copies; i < glyphCount; i++)
		{
			value=i;
			copies=(glyphFlags[value]&0xf);

			glyphChars[i] = dais.readUTF();
			charCount = glyphChars[i].length();
			glyphHeight[i] = (byte) glyphImages[value].getHeight();
			lineHeight[i] =glyphHeight[i];
			// Default line height is the image height plus a quarter: a 16-pixel strip gives 16 +
			// 4 = 20. Tag 4 can override it.
			lineHeight[i]+=(lineHeight[i]>>2);
			smallCaps[i] = false;
			glyphWidths[i] = null;
			letterSpacing[i] = 0;

			// number of tagged properties that follow
			value = dais.readShort();
			// Runs once per tagged property. Unknown tags consume only their tag byte.
			while (--value >= 0)
			{
				switch (dais.readByte())
				{
					case 0:
						smallCaps[i] = dais.readBoolean();
						break;
					case 1:
						glyphWidths[i] = new byte[dais.readShort()];
						if(glyphWidths[i].length > 0)
						{
							dais.readFully(glyphWidths[i]);
						}
						break;
					case 2:
						letterSpacing[i] = dais.readByte();
						break;
					case 3:
						offsetY[i] = dais.readByte();
						break;
					case 4:
						lineHeight[i] = dais.readByte();
						break;
					case 5:
						offsetX[i] = dais.readByte();
						break;
					case 6:
						altOffsetY[i] = dais.readByte();
						break;
					case 7:
						bold[i] = dais.readByte() != 0;
						break;
					case 8:
						spaceWidth[i] = dais.readByte();
						break;
				}
			}

			// A width table marks the strip as variable width. Space then falls back to the first
			// slot's width unless tag 8 gave a positive value.
			if (glyphWidths[i] != null)
			{
				fixedWidth[i] = -1;
				if (spaceWidth[i] <= 0)
				{
					spaceWidth[i] = glyphWidths[i][0];
				}
			}
			else
			{
				// Fixed slot width is the image width split evenly. With the Latin ranges and 10
				// extra characters, a 600-pixel strip gives 600/(50+10) = 10; small caps divide by
				// upperRange+charCount instead.
				if (smallCaps[i])
				{
					value= glyphImages[i].getWidth()/(totalRange-lowerRange+charCount);
				}
				else
				{
					value = glyphImages[i].getWidth() / (totalRange + charCount);
				}

				fixedWidth[i] = (byte) value;
			}

			// following entries sharing the same image copy this entry's metrics
			copies-=1;
			// Relies on the flag count being read from the first entry of the group; i advances
			// inside this loop, so the outer loop resumes after the group.
			while(copies>0)
			{
				i+=1;

				glyphChars[i] = glyphChars[i-1];
				charCount = glyphChars[i].length();
				lineHeight[i] = lineHeight[i-1];
				fixedWidth[i] = fixedWidth[i-1];
				glyphHeight[i] = glyphHeight[i-1];
				smallCaps[i] = smallCaps[i-1];
				glyphWidths[i] = glyphWidths[i-1];
				letterSpacing[i] = letterSpacing[i-1];
				spaceWidth[i] = spaceWidth[i-1];
				offsetX[i] = offsetX[i-1];
				altOffsetY[i] = altOffsetY[i-1];
				offsetY[i] = offsetY[i-1];
				bold[i] = bold[i-1];

				copies--;
			}
		}
	}
	
	/**
	 * Draws totalChars characters from startIdx at (px, py), applying the entry's metrics. '|'
	 * starts a new line and space advances without drawing. Letters map to range slots, alternate
	 * characters map to a base letter plus an accent drawn above it, and anything else is looked
	 * up in the entry's character list.
	 */
	public static final void drawChars(int glyphId, char[] charData, int startIdx, int totalChars, int px, int py, int flags) throws Exception
	{
		Image glyphImg = glyphImages[glyphId];
		byte ofsX = offsetX[glyphId];
		byte ofsAltY = altOffsetY[glyphId];
		byte ofsY = offsetY[glyphId];
		byte kernX = letterSpacing[glyphId];
		int originX = px;
		byte glyphWidth = fixedWidth[glyphId] != -1 ? fixedWidth[glyphId] : spaceWidth[glyphId];
		int widthArrayLength = fixedWidth[glyphId] != -1 ? 0 : glyphWidths[glyphId].length;
		boolean smallCap = smallCaps[glyphId];

		// Horizontal anchoring uses only the width up to the first '|'; each later line is
		// re-anchored when its '|' is reached.
		if ((flags & BitmapFont.ANCHOR_RIGHT) != 0)
		{
			px -= charsWidthRange(glyphId,charData,0,totalChars);
		}
		else if ((flags & BitmapFont.ANCHOR_CENTER) != 0)
		{
			px -= charsWidthRange(glyphId,charData,0,totalChars)>>1;
		}

		if ((flags & BitmapFont.ANCHOR_BOTTOM) != 0)
		{
			py -= lineHeight[glyphId];
		}
		else if ((flags & BitmapFont.ANCHOR_VCENTER) != 0)
		{
			py -= (lineHeight[glyphId]>>1);
		}
		else
		{
			// Without a vertical anchor the text is pushed down by a quarter line, for example 5
			// pixels for a 20-pixel line.
			py += (lineHeight[glyphId]>>2);
		}

		int srcX;
		int srcY=0;
		byte srcW=glyphWidth;
		byte srcH=glyphHeight[glyphId];
		byte accentIdx=0;
		int idx=0;
		int accentX=0;
		int underlineOffX=0;
		char charCode;
		boolean useCaps=false;
		boolean useAlt=false;
		int loopEnd,ix,extent;
		// Slot where the entry's extra characters start: after both letter ranges (25+1+25+1 = 52
		// for Latin), or after the upper range alone (26) when small caps drop the lower letters.
		int len = totalRange+2;
		byte hSegs=1;
		byte sStyle=0;

		if (smallCap)
		{
			len = lowerRange + 1;
		}

		loopEnd=startIdx + totalChars;
		for (; startIdx < loopEnd; startIdx++)
		{
			// A line break returns to the original x and moves down one line plus one pixel, then
			// anchors the next line by its own width.
			if ((charCode = charData[startIdx]) == 124)
			{
				py += lineHeight[glyphId] + 1;
				px = originX;
				if ((flags & BitmapFont.ANCHOR_CENTER) != 0)
				{
					px -= charsWidthRange(glyphId,charData,startIdx+1,totalChars)>>1;
				}
				else if ((flags & BitmapFont.ANCHOR_RIGHT) != 0)
				{
					px -=charsWidthRange(glyphId,charData,startIdx+1,totalChars);
				}
				continue;
			}
			else if (charCode == 0x20)
			{
				px += glyphWidth;
				continue;
			}
			if(smallCap)
			{
				 // In small caps, letters of either case, and for non-Latin ranges also ASCII
				 // lower letters, are folded to upper case first.
				 useCaps = (charCode >= upperFirst && charCode <= upperLast) || (charCode >= lowerFirst && charCode <= lowerLast) || (lowerFirst!=97 && charCode >= 97 && charCode <= 122);
				 if (useCaps)
				{
					charCode = toUpperMapped(charCode);
				}
			}
			sStyle=0;
			useCaps=(charCode >= upperFirst && charCode <= upperLast);
			useAlt=false;
			if(!useCaps && !smallCap)
			{
				useAlt=(charCode >= lowerFirst && charCode <= lowerLast);
			}
			if(!useCaps && !useAlt)
			{
				// accented characters map to a base letter plus an accent style
				for(ix=0,extent=altChars.length(); ix < extent; ix++)
				{
					if(altChars.charAt(ix)==charCode)
					{
						charCode = altReplacements.charAt(ix);
						sStyle=altStyles[ix];
						if(smallCap)
						{
							charCode = toUpperMapped(charCode);
						}
						break;
					}
				}
				useCaps=(charCode >= upperFirst && charCode <= upperLast);
				useAlt=false;
				if(!useCaps && !smallCap)
				{
					useAlt=(charCode >= lowerFirst && charCode <= lowerLast);
				}
			}

			// Small caps draw every letter from the upper range but flag it so an accent uses the
			// alternate vertical offset.
			if (useCaps)
			{
				idx =charCode - upperFirst;
				if (smallCap)
				{
					useAlt=true;
				}
			}
			else if (useAlt)
			{
				useAlt=true;
				// Lower letters follow the upper range: with Latin ranges, 'c' (99) gives
				// (99-97)+25+1 = 28.
				idx = (charCode - lowerFirst) + upperRange + 1;
			}
			else
			{
				extent=glyphChars[glyphId].length();
				ix=charCode;
				// a character the font lacks is drawn as glyph 0, as charWidth measures it
				idx=0;
				// In small caps a match on 231 also accepts a list entry equal to 199.
				if (smallCap && charCode==231)
				{
					ix=199;
				}
				for (int k = 0; k < extent; k++)
				{
					char glyphChar = glyphChars[glyphId].charAt(k);
					if (glyphChar == charCode || (smallCap && glyphChar==ix))
					{
						idx = k + len;
						break;
					}
				}
			}
			// Variable width: the slot's x is the sum of all earlier slot widths. With widths
			// {5,6,7} and idx 2, srcX is 11 and srcW is 7. An idx at or past the table length
			// draws slot 0.
			if (fixedWidth[glyphId] == -1)
			{
				srcX = 0;
				int seg = 0;
				while(idx>seg && idx < widthArrayLength)
				{
					srcX += (int) glyphWidths[glyphId][seg];
					seg++;
				}
				srcW = glyphWidths[glyphId][seg];
			}
			else
			{
				// Fixed width: slot 28 with 10-pixel slots starts at x = 280.
				srcX = idx * srcW;
			}

			// Anchor 20 is the MIDP top-left anchor, so the glyph's top-left corner lands at (px,
			// py).
			graphics.drawRegion(glyphImg, srcX, 0, srcW, srcH, 0, px, py, 20);
			if(sStyle > 0)
			{
				// The accent is centred over the glyph. Its source lies in the last strip slots,
				// where hSegs counts from the end: styles 4 and 5 use 3, 6 and 7 use 2, above 7
				// use 1, and the rest use 4.
				extent=srcW>>1;
				hSegs=1;
				// accent glyphs are stored at the end of the image
				switch(sStyle)
				{
				case 4:case 5:
					hSegs = 3;break;
				case 6:case 7:
					hSegs = 2;break;
				default:
					if(sStyle > 7)
					{
						hSegs = 1;
					}
					else
					{
						hSegs = 4;
					}
					break;
				}

				if(fixedWidth[glyphId]==-1)
				{
					accentIdx=glyphWidths[glyphId][widthArrayLength-hSegs];
					accentX=glyphImg.getWidth();
					for (ix=hSegs; ix>0; ix--)
					{
						accentX -= (int) glyphWidths[glyphId][widthArrayLength-ix];
					}
				}
				else
				{
					accentIdx=srcW;
					// For fixed slots, the accent's x is counted back from the image edge: 600 -
					// 10*3 = 570 for style 4 or 5.
					accentX=glyphImg.getWidth()-(srcW*hSegs);
				}

				// Odd styles from 3 to 9 take the lower half of the accent slot instead of the
				// upper half.
				if (sStyle==3||sStyle==5||sStyle==7||sStyle==9)
				{
					srcY+=(srcH>>1);
				}
				if(sStyle==2)
				{
					extent+=(accentIdx>>1);
				}
				extent+=ofsX;
				underlineOffX=ofsY;
				if(useAlt || smallCap)
				{
					underlineOffX=ofsAltY;
				}
				// Only half the strip height is copied. Anchor 33 is HCENTER|BOTTOM, so the
				// accent's bottom centre sits at the offset point. srcY is reset afterwards
				// because it is shared by the next character.
				graphics.drawRegion(glyphImg, accentX, srcY, accentIdx, srcH>>1, 0, px+extent, py+(underlineOffX), 33);
				srcY=0;
			}
			// The pen advances by the drawn width plus letter spacing; spaces earlier skip the
			// spacing.
			px += (srcW+kernX);
		}
	}

	/**
	 * The buffer only grows and is shared by every caller, so characters past the returned length
	 * are stale and callers must use that length.
	 */
	private static int copyToScratch(String s)
	{
		int len = s.length();
		if(scratchChars.length<len)
		{
			scratchChars=new char[len];
		}
		s.getChars(0,len,scratchChars,0);
		return len;
	}

	/**
	 * Vertical centring shifts y by half the total block height, then adds back half a line; two
	 * 20-pixel lines (41 total) give y - 20 + 10. Exceptions from drawing are printed rather than
	 * rethrown.
	 */
	public final static void drawString(int fh, String str, int x, int y, int anchor)
	{
		if (str == null)
		{
			return;
		}
		int len=copyToScratch(str);
		int ix;
		if ((anchor & BitmapFont.ANCHOR_VCENTER) != 0)
		{
			ix=measureLines(fh, scratchChars, len);
			y -= (ix >>1);
			y += (getLineHeight(fh) >>1);
		}
		try
		{
			drawChars(fh, scratchChars, 0,len, x, y, anchor);
		}
		catch (Exception er)
		{
			
			er.printStackTrace();
		}
	}

	/**
	 * Returns the advance drawChars uses for ch, including letter spacing except for a space in a
	 * fixed-width font, or -1 when no font is loaded at that index.
	 */
	public final static int charWidth(int fh, char ch)
	{
		if (glyphWidths != null && fh < glyphWidths.length)
		{
			boolean useCaps=false;
			int srcW=0;
			boolean bSmallCaps = smallCaps[fh];
			srcW = fixedWidth[fh];
			if (srcW == -1)
			{
				srcW = 0;
				// Alternate characters are replaced by their base letter before measuring, so the
				// accent adds no width.
				if ((ch < upperFirst || ch > upperLast) && (ch < lowerFirst || ch > lowerLast))
				{
					int i=0;
					for (int k = altChars.length(); i < k; i++)
					{
						if (altChars.charAt(i) == ch)
						{
							ch = altReplacements.charAt(i);
							break;
						}
					}
				}
				if(bSmallCaps)
				{
					useCaps = (ch >= upperFirst && ch <= upperLast) || (ch >= lowerFirst && ch <= lowerLast) || (lowerFirst!=97 && ch >= 97 && ch <= 122);
					if (useCaps)
					{
						ch = toUpperMapped(ch);
					}
				}
				if(ch>=upperFirst && ch<=upperLast)
				{
					srcW=ch-upperFirst;
				}
				else if (ch >= lowerFirst && ch <= lowerLast)
				{
					srcW = (ch - lowerFirst) + upperRange + 1;
					if(bSmallCaps)
					{
						// Small caps have no lower slots, so a lower letter takes the width of the
						// matching upper slot.
						srcW = srcW - (upperRange + 1);
					}
				}
				else if (ch == 32)
				{
					return spaceWidth[fh];
				}
				else
				{
					for (int i = 0, k = glyphChars[fh].length(); i < k; i++)
					{
						if (glyphChars[fh].charAt(i) == ch)
						{
							if(bSmallCaps)
							{
								// These offsets match the slot start drawChars uses: upperRange+1
								// for small caps, totalRange+2 otherwise. A character not in the
								// list keeps slot 0.
								srcW = i + totalRange - lowerRange + 1;

							}
							else
							{
								srcW = i + totalRange + 2;
							}
							break;
						}
					}
				}
				srcW=glyphWidths[fh][srcW]+letterSpacing[fh];
			}
			else if (ch != 32)
			{
				srcW += letterSpacing[fh];
			}

			return srcW;
		}
		return -1;
	}

	/**
	 * Maps a lower-range character onto the upper range by the offset between the ranges; for
	 * Latin, 'a' (97) becomes 97 + (65-97) = 65. Characters already upper are returned unchanged.
	 */
	public final static char toUpperMapped(char c)
	{
		if (c>=upperFirst && c<=upperLast)
		{
			return c;
		}
		// The plain offset would turn 962 into 930, so this code point is mapped to 931
		// explicitly.
		if(c==962)
		{
			return 931;
		}
		return (char)(c+(upperFirst-lowerFirst));
	}

	public final static int getLineHeight(int fh)
	{
		if (lineHeight != null && fh < lineHeight.length)
		{
			return lineHeight[fh];
		}
		return -1;
	}

	private static final int ANCHOR_CENTER = 1;
	private static final int ANCHOR_VCENTER = 2;
	private static final int ANCHOR_RIGHT = 8;
	private static final int ANCHOR_BOTTOM = 32;

	public static final void drawStringTo(int fonId,Graphics gfx,
								   String text,
								   int x, int y, int flags)
	{
		graphics = gfx;
		drawString(fonId, text, x, y, flags);
	}

	public static final int stringWidth(int fh,String str)
	{
		return charsWidthFrom(fh,str.toCharArray(),0);
	}

	public static final int charsWidthFrom(int fh,char[] charData,int startIdx)
	{
		return charsWidthRange(fh,charData,startIdx,charData.length);
	}

	/**
	 * Sums character advances from startIdx up to arrayLength, stopping early at the first '|' or
	 * at 65535, so it measures a single line.
	 */
	public static final int charsWidthRange(int fh,char[] charData,int startIdx,int arrayLength)
	{
		int output = 0;
		char charCode;
		while (startIdx < arrayLength && ((charCode = charData[startIdx++]) != 124 && charCode!=65535))
		{
			output+=charWidth(fh,charCode);
		}
		return output;
	}

	public static final int charsWidth(int fh,char[] charData)
	{
		return measureLines(fh, charData, charData.length);
	}

	/**
	 * Block height is one line plus (line height + 1) per '|', for example 20 + 21 = 41 for two
	 * lines.
	 */
	public static final int measureLines(int fh, char[] charData, int arrayLength)
	{
		int output = getLineHeight(fh);
		int baseHeight = output;
		for (int i=0; i < arrayLength; i++)
		{
			if (charData[i] == 0x7c)
			{
				output += baseHeight + 1;
			}
		}
		return output;
	}

	private static char[] scratchChars = new char[64];
	public static int lastLength;
	/**
	 * Greedy wrapping: the pending run width is tracked, and at each space the following word is
	 * measured; a space is turned into '|' when run + word + space would pass maxWidth. For
	 * example, with maxWidth 50, a run of 40, a word of 8 and a space of 4, 52 > 50 breaks. The
	 * returned array is the shared scratch buffer, valid for lastLength characters until the next
	 * copy.
	 */
	public static final char[] wrapText(int fh, String str, int maxWidth)
	{
		int ix = 0;
		int runWidth = 0;
		int wordWidth = 0;
		byte spaceW = spaceWidth[fh];
		lastLength=copyToScratch(str);
		char[] charData = scratchChars;
		for (int i=0; i < lastLength; i++)
		{
			if (charData[i] == 0x20)
			{
				// word width
				ix=i+1;
				wordWidth = 0;
				if (ix < lastLength )
				{
					// Measuring stops once the running total exceeds maxWidth, which is enough to
					// decide the break.
					while (ix < lastLength && charData[ix] != 0x20  && charData[ix] != 0x7c && runWidth + wordWidth <=maxWidth)
					{
						wordWidth += charWidth(fh, charData[ix++]);
					}
				}

				// break the line at this space if the next word does not fit
				if ((runWidth + wordWidth) + spaceW > maxWidth)
				{
					charData[i] = 0x7c;
				}
				else
				{
					runWidth += spaceW;
				}
			}
			// A break, whether inserted or already present, resets the run; spaces were counted
			// above, so only other characters add width here.
			if (charData[i] == 0x7c || charData[i] == 0x20)
			{
				if(charData[i] == 0x7c)
				{
					runWidth=0;
				}
			}
			else
			{
				runWidth += charWidth(fh, charData[i]);
			}
		}
		return charData;
	}
}
