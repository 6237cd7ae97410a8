/*
 * Shows a start-up sequence of two states. State 0 lists one image per entry of
 * GameScreen.languageCodes, loaded from resources. State 1 shows one wrapped text asking for a yes
 * or no answer. Key handlers only raise initialState and set selectionFlag; update sees state
 * differ from initialState and acts. From state 0 it saves the selected row and starts the game,
 * and from state 1 it stores the answer as musicOn and returns to the MenuScreen2. With fewer than
 * two codes, the constructor skips straight to state 1.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageListScreen extends BaseScreen {
	private GameCanvas navigator;

	private MenuScreen2 game;

	public Object[] items;
	public Image arrowImage;
	public Image cornerImage;
	public Sprite cornerSprite;

	public int itemHeight;
	public int rowStride;
	public int state;
	public int initialState;
	/**
	 * Sprite frame indices for the two soft key corners; a negative value hides that corner.
	 */
	public int leftKey;
	public int rightKey;
	public int cornerOffset;

	public boolean hidden;
	public boolean selectionFlag;

	public int firstVisible;
	public int visibleCount;
	public int selected;
	/**
	 * The list is drawn from y 32 down to this bottom limit, which sits 40 pixels above the
	 * screen's bottom edge.
	 */
	private static final int listAreaHeight = GameScreen.screenHeight - 40;

	public PageListScreen(MenuScreen2 game, GameCanvas navigator, int initialState) {
		this.game = game;
		this.navigator = navigator;
		if (GameScreen.languageCodes == null || GameScreen.languageCodes.length < 2) {
			initialState = 1;
			Robinsons.savedTarget = 0;
			Robinsons.saveSettings();
			navigator.startGame();
			loadTextItem();
		}
		this.arrowImage = GameCanvas.loadImage((short) 1010);
		this.state = initialState;
		this.initialState = initialState;
	}

	public final void onKeyPressed(int keyCode) {
		switch (keyCode) {
		case -6:
		case 8:
		case 53:
			// In state 1 confirm records yes and key -7 records no; in state 0 only confirm moves
			// on, and update runs the transition on its next tick.
			if (state > -1 && state < 2) {
				if (state == 1) {
					selectionFlag = true;
				}
				initialState++;
			}
			break;
		case -7:
			if (state > -1 && state < 2) {
				if (state == 1) {
					selectionFlag = false;
					initialState++;
				}
			}
			break;
		case 1:
		case 50:
			if (selected > 0) {
				selected--;
			}
			// Scrolls the window up when the selection moves to or above its first row.
			if (selected <= firstVisible) {
				firstVisible = selected;
			}
			break;
		case 6:
		case 56:
			if (selected < items.length - 1) {
				selected++;
			}
			// Scrolls down once the selection passes the last visible row, unless every item
			// already fits.
			if (selected >= firstVisible + visibleCount && visibleCount != items.length) {
				firstVisible++;
			}
			break;
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void resume() {
	}

	/**
	 * Each resource holds a short byte count followed by that many bytes of an encoded image. A
	 * missing resource or a short read throws, and init then stops loading, leaving the remaining
	 * entries null.
	 */
	public static final Image loadPage(int index) throws Exception {
		String path = new StringBuffer().append("/lp__").append(GameScreen.languageCodes[index]).toString();
		DataInputStream stream;
		// Resource layout: a short byte count followed by the encoded image.
		byte[] data = new byte[(stream = new DataInputStream(GameScreen.midlet.getClass().getResourceAsStream(path)))
				.readShort()];
		stream.readFully(data);
		stream.close();
		Image page = Image.createImage(data, 0, data.length);
		try {
			Thread.sleep(50L);
		} catch (Exception ex) {
		}
		return page;
	}

	public final void init() {
		cornerImage = GameCanvas.loadImage((short) 1000);
		Image sideImage = GameCanvas.loadImage((short) 1004);
		cornerSprite = new Sprite(sideImage, 8, 0);
		cornerOffset = 1;
		if (state == 0) {
			leftKey = 4;
			rightKey = -1;
			int count = GameScreen.languageCodes.length;
			items = new Image[count];
			try {
				for (int i = 0; i < count; i++) {
					Image pageImage = loadPage(i);
					if (i == 0) {
						// Only the first image sets the row height; for example, on a screen 208
						// high, images 18 high give a stride of 20 and (168-32)/20+1 = 7 visible
						// rows.
						itemHeight = pageImage.getHeight();
						rowStride = itemHeight + 2;
						visibleCount = (listAreaHeight - 32) / rowStride + 1;
						if (visibleCount > count) {
							visibleCount = count;
						}
					}
					items[i] = pageImage;
				}
			} catch (Exception ignored) {
			}
		} else {
			if (state == 1) {
				loadTextItem();
			}
		}
	}

	private void loadTextItem() {
		leftKey = 4;
		rightKey = 3;
		items = new Object[1];
		int width = GameScreen.screenWidth * 8 / 10;
		items[0] = new String(BitmapFont.wrapText(0, GameScreen.textsBase[0], width), 0, BitmapFont.lastLength);
	}

	/**
	 * Releases the corner images; init loads them again.
	 */
	public final void onHide() {
		cornerSprite = null;
		cornerImage = null;
	}

	public final void destroy() {
	}

	public final void update(long tickCount) {
		// State -1 stops both update and drawing.
		if (state == -1) {
			return;
		}
		if (this.state != this.initialState) {
			if (this.state == 0) {
				Robinsons.savedTarget = this.selected;
				Robinsons.saveSettings();
				this.navigator.startGame();
				loadTextItem();
			}
			// state is reset before setScreen, so the transition runs only once.
			if (this.state == 1) {
				this.state = this.initialState;
				onHide();
				Robinsons.musicOn = this.selectionFlag;
				this.navigator.setScreen(this.game);
			}
			this.state = this.initialState;
		}
	}

	public final void draw(Graphics graphics) {
		if (state == -1) {
			return;
		}
		int lineY = GameScreen.screenHeight - (GameScreen.ruleStarts.length + 2) * 14;
		((GameScreen) this.navigator).drawMenuBox(graphics, 200, GameScreen.itemKeys, GameScreen.itemValues,
				GameScreen.ruleStarts, GameScreen.ruleEnds, 0, lineY);
		paintSideKeys(graphics);
		if (this.state == 0) {
			paintList(graphics);
		} else {
			if (this.state == 1) {
				paintText(graphics);
			}
		}
	}

	public final void paintSideKeys(Graphics graphics) {
		if (!this.hidden) {
			if (this.leftKey >= 0) {
				graphics.drawImage(this.cornerImage, -4, GameScreen.screenHeight - this.cornerImage.getHeight(), 20);
				this.cornerSprite.draw(graphics, this.cornerOffset, GameScreen.screenHeight - 1, this.leftKey, 36);
			}
			if (this.rightKey >= 0) {
				graphics.drawImage(this.cornerImage,
						GameScreen.screenWidth - this.cornerImage.getWidth() + 4,
						GameScreen.screenHeight - this.cornerImage.getHeight(), 20);
				this.cornerSprite.draw(graphics, GameScreen.screenWidth - this.cornerOffset,
						GameScreen.screenHeight - 1, this.rightKey, 40);
			}
		}
	}

	public final void paintList(Graphics graphics) {
		int length = this.items.length;
		int center = GameScreen.screenWidth >> 1;
		int y = 32;
		int bottom = listAreaHeight;
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int index = this.firstVisible;
		for (; index < length && y < bottom; y += rowStride, index++) {
			Image image = (Image) this.items[index];
			if (index == this.selected) {
				graphics.setColor(10972695);
				graphics.fillRect(20, y - 1, GameScreen.screenWidth - 40, rowStride);
			}
			graphics.drawImage(image, center, y, 17);
		}
		// Two arrow halves are drawn 10 pixels below the last row, on either side of the center:
		// the top half appears while rows are hidden above and the bottom half while rows are
		// hidden below.
		y += 10;
		int height = this.arrowImage.getHeight();
		int width = this.arrowImage.getWidth();
		if (this.firstVisible > 0) {
			drawClippedImage(graphics, this.arrowImage, 0, 0, width, (height >> 1), (GameScreen.screenWidth >> 1) - width, y);
		}
		if (this.firstVisible < length - this.visibleCount) {
			drawClippedImage(graphics, this.arrowImage, 0, (height >> 1), width, (height >> 1), (GameScreen.screenWidth >> 1) + width, y);
		}
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public final void paintText(Graphics graphics) {
		int i = 0;
		graphics.setClip(i, i, GameScreen.screenWidth, GameScreen.screenHeight);
		BitmapFont.drawStringTo(0, graphics, (String) this.items[0], GameScreen.screenWidth / 2,
				32, 3);
	}

	/**
	 * Clips to the destination rectangle and then copies that region of the source image.
	 */
	public static final void drawClippedImage(Graphics graphics, Image sourceImage, int clipX, int clipY, int clipWidth, int clipHeight, int destX, int destY) {
		graphics.setClip(destX, destY, clipWidth, clipHeight);
		graphics.drawRegion(sourceImage, clipX, clipY, clipWidth, clipHeight, 0, destX, destY, 20);
	}
}
