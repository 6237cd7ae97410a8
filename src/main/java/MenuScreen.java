/*
 * Runs an in-game overlay on top of a GameScreen: message boxes picked by menuState 0 to 5, a
 * pause menu shown while menuOpen that includes a music checkbox, a second menu shown while
 * gameOpen, and confirm panels and an about box layered over them. Confirm keys look up a command
 * id in column 1 of the selected row of a GameTables table and pass it to runCommand. runCommand
 * flips the open flags that paint reads, replaces the screen, or toggles music. update is meant to
 * run every tick: it animates the cursor, stops and restarts music as menuOpen changes, and sets
 * idle. Each selection step moves both the index and its pixel offset by rowHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Renderable {
	public GameCanvas navigator;

	/**
	 * Values 0 to 5 show menuLabels[menuState] in a box, -1 means no box, and 6 means runCommand
	 * has already set a new screen, so paint only calls drawScreen.
	 */
	public int mode;
	public int difficulty;
	public int menuState;
	/**
	 * Copied from menuState on every update in tutorial mode and used by paint to choose the about
	 * box label.
	 */
	public int lastMenu;

	public int blinkTick;

	public int panelX;
	public int panelY;

	/**
	 * mainIndex and mainScroll drive the gameOpen menu, while mainSelected and mainOffset drive
	 * the pause menu; in each pair the offset is index times rowHeight, because both values are
	 * reset and stepped together.
	 */
	public int mainIndex;
	public int mainScroll;
	public int mainSelected;
	public int mainOffset;

	public int optionIndex;
	public int optionScroll;

	public int subIndex;
	public int subScroll;

	public int rowHeight;
	public int textWidth;
	public int textWidthTotal;
	public int charsPerLine;

	public boolean menuOpen;
	public boolean optionsOpen;
	public boolean helpOpen;

	public boolean gameOpen;
	public boolean subBoxOpen;
	public boolean subHelpOpen;
	public boolean aboutOpen;

	public boolean confirmOpen;
	public boolean messageShown;
	public boolean idle;
	/**
	 * Set once music has been stopped for the open pause menu, so stopMusic and startMusic each
	 * run once per open and close rather than on every tick.
	 */
	public boolean musicPaused;

	public String helpTitleText;
	public String titleText;
	public String[] menuLabels;

	/**
	 * Static and reassigned by every constructor, so all instances draw whichever arrow image
	 * MenuScreen2 held most recently.
	 */
	public static Image cornerImage;
	public Sprite cornerSprite;
	public Sprite cursorSprite;

	public MenuScreen(GameCanvas navigator, int mode, int difficulty) {
		this.navigator = navigator;
		this.musicPaused = false;
		this.idle = false;
		this.mode = mode;
		this.difficulty = difficulty;
		this.menuOpen = false;
		this.cursorSprite = new Sprite((short) 19, 3, 1);
		// Usable text width is the panel width minus two border pieces and half a piece; for
		// example, pieces 16 wide with 10 labels give 16*8-8 = 120.
		this.textWidth = GameScreen.boxPieces.width * (GameScreen.labelsTop.length - 2) - GameScreen.boxPieces.width / 2;
		this.mainScroll = 0;
		this.mainIndex = 0;
		this.mainOffset = 0;
		this.mainSelected = 0;
		this.optionScroll = 0;
		this.optionIndex = 0;
		this.subScroll = 0;
		this.subIndex = 0;
		Image footerImage = ((Sprite) MenuScreen2.footerSprite).image;
		cornerImage = MenuScreen2.arrowImage;
		this.cornerSprite = new Sprite(footerImage, 8, 0);
		this.cornerSprite.frame = 4;
		this.gameOpen = false;
		this.aboutOpen = false;
		// One pixel of leading is added to the font line height; every up and down step moves the
		// cursor by this amount.
		this.rowHeight = BitmapFont.getLineHeight(0) + 1;
		// Centers the panel: with a screen 176 wide, pieces 16 wide and 10 labels, panelX is
		// (176-160)/2 = 8; panelY adds two border rows to the table row count in the same way.
		this.panelX = (GameScreen.screenWidth - GameScreen.boxPieces.width * GameScreen.labelsTop.length) / 2;
		this.panelY = (GameScreen.screenHeight
				- GameScreen.boxPieces.height * (GameTables.tableColumns.length + 2)) / 2;
		this.helpOpen = false;
		this.subHelpOpen = false;
		// wrapText returns a char buffer and only its first BitmapFont.lastLength chars are valid,
		// so the String is built from that range.
		this.helpTitleText = new String(BitmapFont.wrapText(0, GameScreen.texts[34], this.textWidth), 0, BitmapFont.lastLength);
		this.confirmOpen = false;
		this.optionsOpen = false;
		this.subBoxOpen = false;
		this.titleText = new String(BitmapFont.wrapText(0, GameScreen.texts[33], this.textWidth), 0, BitmapFont.lastLength);
		this.menuLabels = new String[7];
		for (int i = 0; i < 7; i++) {
			this.menuLabels[i] = new String(
					BitmapFont.wrapText(0, GameScreen.texts[47 + i], this.textWidth), 0, BitmapFont.lastLength);
		}
		this.menuState = 0;
	}

	public final void paintCorner(Graphics graphics) {
		graphics.drawImage(cornerImage, -4, GameScreen.screenHeight - MenuScreen.cornerImage.getHeight(), 20);
		this.cornerSprite.draw(graphics, 1, GameScreen.screenHeight - 1, 36);
	}

	/**
	 * The sprite frame is keyCode minus 365, so paint's 372 draws frame 7 and 367 draws frame 2.
	 */
	public final void paintRightCorner(Graphics graphics, int keyCode) {
		graphics.drawImage(cornerImage, GameScreen.screenWidth - MenuScreen.cornerImage.getWidth() + 4,
				GameScreen.screenHeight - MenuScreen.cornerImage.getHeight(), 20);
		this.cornerSprite.draw(graphics, GameScreen.screenWidth - 2, GameScreen.screenHeight - 1,
				keyCode - 365, 40);
	}

	/**
	 * Draws a confirm panel. scrollOffset moves the cursor and its separators down from the title
	 * row, and the title switches to the help text while either help flag is set.
	 */
	public final void paintPanel(Graphics graphics, int scrollOffset) {
		((GameScreen) this.navigator).drawMenuBox(graphics, 200, GameScreen.labelsTop,
				GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
		((GameScreen) this.navigator).drawSeparators(graphics,
				this.panelX + 14 + 7 + this.cursorSprite.width / 2,
				this.panelY + 14 + scrollOffset);
		this.cursorSprite.draw(graphics, this.panelX + 14 + 7,
				this.panelY + 14 + scrollOffset, 20);
		if (this.helpOpen || this.subHelpOpen) {
			BitmapFont.drawStringTo(0, graphics, this.helpTitleText, GameScreen.screenWidth / 2,
					this.panelY + 14, 17);
		} else {
			BitmapFont.drawStringTo(0, graphics, this.titleText, GameScreen.screenWidth / 2,
					this.panelY + 14, 17);
		}
		paintCorner(graphics);
	}

	public final void paint(Graphics graphics) {
		if (this.menuState > -1 && this.menuState < 6) {
			((GameScreen) this.navigator).drawMenuBox(graphics, 200, GameScreen.labelsTop,
					GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
			// While messageShown is set, only box 1 is drawn, with texts[70] appended; that text
			// is rewrapped on every frame, and boxes 0 and 2 to 5 draw just the frame.
			if (this.messageShown) {
				if (this.menuState == 1) {
					String s1 = this.menuLabels[this.menuState].concat(GameScreen.texts[70]);
					BitmapFont.drawStringTo(0, graphics,
							new String(BitmapFont.wrapText(0, s1, this.textWidth), 0, BitmapFont.lastLength),
							GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
				}
			} else {
				BitmapFont.drawStringTo(0, graphics, this.menuLabels[this.menuState],
						GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
			}
			paintCorner(graphics);
		}
		if (this.gameOpen) {
			((GameScreen) this.navigator).drawMenuBox(graphics, 200, GameScreen.labelsTop,
					GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
			((GameScreen) this.navigator).drawSeparators(graphics,
					this.panelX + 14 + 7 + this.cursorSprite.width / 2 - 6,
					this.panelY + 14 + 7 + this.rowHeight * 2 + this.mainScroll);
			BitmapFont.drawStringTo(0, graphics, GameScreen.texts[35],
					GameScreen.screenWidth / 2, this.panelY + 14 + 7, 17);
			paintCorner(graphics);
		}
		// Drawing order sets layering: the sub panels go over the gameOpen menu, and the help and
		// options panels go over the pause menu.
		if (this.subBoxOpen || this.subHelpOpen) {
			paintPanel(graphics, this.subScroll);
		}
		if (this.menuOpen) {
			// The pause menu is drawn 8 pixels further left, and panelX is restored at the end of
			// this block, so the two lines must stay paired.
			this.panelX -= 8;
			((GameScreen) this.navigator).drawMenuBox(graphics, 200, GameScreen.labelsTop,
					GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
			((GameScreen) this.navigator).drawSeparators(graphics,
					this.panelX + 14 + 7 + this.cursorSprite.width / 2 - 7,
					this.panelY + 14 + 7 + this.mainOffset);
			this.cursorSprite.draw(graphics,
					this.panelX + 14 + 7 - 7, this.panelY + 14 + 7 + this.mainOffset, 20);
			int lineHeight = BitmapFont.getLineHeight(0);
			BitmapFont.drawStringTo(0, graphics, GameScreen.texts[32],
					this.panelX + 56 - 12 - 7, this.panelY + 14 + 7 - (lineHeight >> 2) + 1, 20);
			graphics.setColor(255, 255, 255);
			int boxX = this.panelX + 42 - 6 - 7;
			int boxY = this.panelY + 14 + 7 + this.rowHeight * 4 + 2;
			// The checkbox sits at a fixed fifth row and is filled while Robinsons.musicOn is
			// true, inset by 2 pixels on each side.
			graphics.drawRect(boxX, boxY,
					this.navigator.checkBoxSize, this.navigator.checkBoxSize);
			if (Robinsons.musicOn) {
				graphics.fillRect(boxX + 2, boxY + 2,
						this.navigator.checkBoxSize - 3, this.navigator.checkBoxSize - 3);
			}
			paintCorner(graphics);
			this.panelX += 8;
		}
		if (this.helpOpen || this.optionsOpen) {
			paintPanel(graphics, this.optionScroll);
		}
		if (this.aboutOpen) {
			((GameScreen) this.navigator).drawMenuBox(graphics, 200, GameScreen.labelsTop,
					GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
			if (Robinsons.tutorialMode) {
				BitmapFont.drawStringTo(0, graphics, this.menuLabels[this.lastMenu],
						GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
			} else {
				BitmapFont.drawStringTo(0, graphics, this.menuLabels[0],
						GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
			}
			paintCorner(graphics);
		}
		// Once menuState is 6 the right soft key is no longer drawn; otherwise frame 2 is shown
		// while the pause menu is open and frame 7 while it is closed.
		if (this.menuState == 6) {
			((GameScreen) this.navigator).drawScreen();
		} else {
			paintRightCorner(graphics, !this.menuOpen ? 372 : 367);
		}
	}

	public final void update() {
		if (Robinsons.tutorialMode && this.menuState > -1) {
			this.lastMenu = this.menuState;
		}
		if (this.menuOpen && !this.musicPaused) {
			((GameScreen) this.navigator).stopMusic();
			this.musicPaused = true;
		}
		if (this.menuOpen || this.gameOpen) {
			// The cursor sprite advances on every third tick while either menu is open.
			if (this.blinkTick % 3 == 0) {
				this.cursorSprite.advance();
			}
			this.blinkTick++;
		}
		if (!this.menuOpen && this.musicPaused) {
			this.musicPaused = false;
			((GameScreen) this.navigator).startMusic("/game.mid", true);
		}
		// idle is true only when both menus are closed and no message box is selected.
		if (!this.menuOpen && !this.gameOpen && this.menuState < 0) {
			this.idle = true;
		} else {
			this.idle = false;
		}
	}

	public final void handleKey(int keyCode) {
		switch (keyCode) {
		// This key toggles the pause menu and resets its selection when it opens. If a help,
		// options or about panel is open, the key instead closes that panel and leaves the menu
		// open.
		case -7:
			if (!this.menuOpen) {
				this.mainOffset = 0;
				this.mainSelected = 0;
			}
			this.menuOpen = !this.menuOpen;
			if (this.helpOpen || this.optionsOpen || this.aboutOpen) {
				if (this.aboutOpen) {
					this.aboutOpen = false;
				}
				this.menuOpen = true;
				runCommand(11);
			}
			break;
		// Confirm acts on whichever layer is on top. Only key -6 dismisses a message box, by
		// setting menuState to -1.
		case -6:
		case 8:
		case 53:
			if (this.menuOpen) {
				if (this.aboutOpen) {
					this.aboutOpen = false;
				} else if (this.optionsOpen) {
					runCommand(GameTables.tableQuitAnswers[this.optionIndex][1]);
				} else if (this.helpOpen) {
					runCommand(GameTables.tableRestartAnswers[this.optionIndex][1]);
				} else {
					runCommand(GameTables.tablePauseMenu[this.mainSelected][1]);
				}
			} else if (this.gameOpen) {
				if (this.subBoxOpen) {
					runCommand(GameTables.tableQuitAnswers[this.subIndex][1]);
				} else if (this.subHelpOpen) {
					runCommand(GameTables.tableRestartAnswers[this.subIndex][1]);
				} else {
					runCommand(GameTables.tableGameOverMenu[this.mainIndex][1]);
				}
			} else if (this.menuState > -1 && this.menuState < 6 && keyCode == -6) {
				this.menuState = -1;
			}
			break;
		// Up moves one row and stops at index 0.
		case 1:
		case 50:
			if (this.menuOpen) {
				if (!this.helpOpen && !this.optionsOpen) {
					if (this.mainSelected > 0) {
						this.mainOffset -= this.rowHeight;
						this.mainSelected--;
					}
				} else if (this.optionIndex > 0) {
					this.optionScroll -= this.rowHeight;
					this.optionIndex--;
				}
			} else if (this.gameOpen) {
				if (!this.subHelpOpen && !this.subBoxOpen) {
					if (this.mainIndex > 0) {
						this.mainScroll -= this.rowHeight;
						this.mainIndex--;
					}
				} else if (this.subIndex > 0) {
					this.subScroll -= this.rowHeight;
					this.subIndex--;
				}
			}
			break;
		case 6:
		case 56:
			if (this.menuOpen) {
				if (!this.helpOpen && !this.optionsOpen) {
					if (this.mainSelected < GameTables.tablePauseMenu.length - 1) {
						this.mainOffset += this.rowHeight;
						this.mainSelected++;
					}
				} else if (this.optionIndex < 1) {
					this.optionScroll += this.rowHeight;
					this.optionIndex++;
				}
			} else if (this.gameOpen) {
				if (!this.subHelpOpen && !this.subBoxOpen) {
					if (this.mainIndex < 1) {
						this.mainScroll += this.rowHeight;
						this.mainIndex++;
					}
				} else if (this.subIndex < 1) {
					this.subScroll += this.rowHeight;
					this.subIndex++;
				}
			}
		}
	}

	/**
	 * Releasing a confirm key while confirmOpen runs the restart answer for the pause menu's row.
	 */
	public final void onKeyRelease(int keyCode) {
		switch (keyCode) {
		case -6:
		case 8:
		case 53:
			if (this.confirmOpen) {
				runCommand(GameTables.tableRestartAnswers[this.mainSelected][1]);
			}
		}
	}

	/**
	 * Id 0 does nothing, and any id not listed here is ignored.
	 */
	public final void runCommand(int commandId) {
		switch (commandId) {
		case 0:
			break;
		case 6:
			this.menuOpen = false;
			break;
		// Ids 7, 8 and 15 set menuState to 6 before switching screens, so the next paint calls
		// drawScreen instead of drawing the overlay.
		case 7:
			this.menuState = 6;
			this.navigator.setScreen(new MenuScreen2(this.navigator, 0, false, 0, 0));
			break;
		case 8:
			this.menuState = 6;
			this.navigator.setScreen(new LevelScene2(this.navigator, this.mode, 1));
			break;
		case 9:
			this.textWidthTotal = BitmapFont.charsWidth(0, this.titleText.toCharArray());
			// The title width is divided by the row pitch, minus one; for example, width 120 with
			// line height 11 gives 120/12-1 = 9 and a scroll of 12*9+12 = 120, with index 1
			// preselected.
			this.charsPerLine = this.textWidthTotal / (BitmapFont.getLineHeight(0) + 1) - 1;
			// An open pause menu takes the panel whatever gameOpen is; with both menus closed
			// nothing opens.
			if (this.menuOpen && this.gameOpen) {
				this.optionsOpen = true;
				this.optionScroll = this.rowHeight * this.charsPerLine + this.rowHeight;
				this.optionIndex = 1;
			} else if (this.menuOpen && !this.gameOpen) {
				this.optionsOpen = true;
				this.optionScroll = this.rowHeight * this.charsPerLine + this.rowHeight;
				this.optionIndex = 1;
			} else if (!this.menuOpen && this.gameOpen) {
				this.subBoxOpen = true;
				this.subScroll = this.rowHeight * this.charsPerLine + this.rowHeight;
				this.subIndex = 1;
			}
			break;
		case 10:
			this.textWidthTotal = BitmapFont.charsWidth(0, this.helpTitleText.toCharArray());
			this.charsPerLine = this.textWidthTotal / (BitmapFont.getLineHeight(0) + 1) - 1;
			if (this.menuOpen && this.gameOpen) {
				this.helpOpen = true;
				this.optionScroll = this.rowHeight * this.charsPerLine + this.rowHeight;
				this.optionIndex = 1;
			} else if (this.menuOpen && !this.gameOpen) {
				this.helpOpen = true;
				this.optionScroll = this.rowHeight * this.charsPerLine + this.rowHeight;
				this.optionIndex = 1;
			} else if (!this.menuOpen && this.gameOpen) {
				this.subHelpOpen = true;
				this.subScroll = this.rowHeight * this.charsPerLine + this.rowHeight;
				this.subIndex = 1;
			}
			break;
		case 11:
			if (this.menuOpen && this.gameOpen) {
				this.optionsOpen = false;
				this.helpOpen = false;
			} else if (this.menuOpen && !this.gameOpen) {
				this.optionsOpen = false;
				this.helpOpen = false;
			} else if (!this.menuOpen && this.gameOpen) {
				this.subBoxOpen = false;
				this.subHelpOpen = false;
			}
			this.confirmOpen = false;
			break;
		case 12:
			this.aboutOpen = true;
			break;
		// Difficulty 1 selects variant 1 for the next screen; every other value selects variant 0.
		case 15: {
			this.menuState = 6;
			int variant = 0;
			if (this.difficulty == 1) {
				variant = 1;
			}
			this.navigator.setScreen(new MenuScreen2(this.navigator, 12, false, this.mode, variant));
			break;
		}
		// Music is stopped whichever way it is toggled, a sound is played only when it turns on,
		// and the new setting is saved straight away.
		case 200:
			Robinsons.musicOn = !Robinsons.musicOn;
			((GameScreen) this.navigator).stopMusic();
			if (Robinsons.musicOn) {
				((GameScreen) this.navigator).playEffect();
			}
			Robinsons.saveSettings();
			break;
		}
	}
}
