/*
 * A menu screen that builds a fixed table of thirteen Actor items and shows one at a time, chosen
 * by the current item's kind. Kinds 0 and 3 are carousels, kinds 1 and 4 are text pages, and kind
 * 2 is a four-slot panel. Drawing, per-frame updates and key handling all branch on that kind.
 * openItem pushes the previous item onto a history stack and goBack pops it, so navigation works
 * like a stack. executeCommand turns numeric commands into actions: opening items 100 to 112,
 * going back, toggling settings, starting a level, reloading data, changing language or opening a
 * URL. Text pages run a slide-in animation before they accept keys and a slide-out before a queued
 * command runs. init must run before draw or update, because it creates every item and sprite.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as the active BaseScreen and is painted through draw; input arrives through onKeyPressed.
 */
public final class MenuScreen2 extends BaseScreen implements Renderable {
   /**
    * Static and overwritten by each constructor. Many methods cast it to GameScreen, so the canvas
    * passed in must be one.
    */
   public static GameCanvas loader;
   /**
    * openItem pushes the previous currentItem here and goBack pops it. The first push, made from
    * init, stores null because no item is shown yet.
    */
   public Stack history;
   public Actor currentItem;
   public Actor[] items;
   /**
    * Used by the kind 2 panel: 0 shows the slot chooser, and 1 means a slot was confirmed, so
    * paintPanel runs that slot's command.
    */
   public int state;
   /**
    * Page position on multi-page text: 0 on the first page, 1 on a middle page, 2 on the last.
    * paintSoftKeys uses it to pick the soft key labels.
    */
   public int cursorColumn;
   /**
    * Both this and scrollStep grow by one per animated frame, so their product moves the sliding
    * box quadratically: after 10 frames it has moved 100 pixels.
    */
   public int scrollOffset;
   public int scrollStep;
   public int lineHeight;
   public int textHeight;
   /**
    * Set by layoutText; never less than 1.
    */
   public int pageCount;
   /**
    * Rows of text per page, derived in init from contentHeight and the font line pitch.
    */
   public int rowsVisible;
   /**
    * Pixels the text page is scrolled up; changes by rowHeight for each page stepped.
    */
   public int scrollY;
   public int titleY;
   public int footerY;
   public int contentWidth;
   public int contentHeight;
   public int offsetX;
   public int rowHeight;
   public int margin;
   public int innerWidth;
   /**
    * Vertical offset of the check box cursor in list pages; moves one line pitch per highlighted
    * row.
    */
   public int textScroll;
   public int tick;
   /**
    * Command queued by a key on a text page; paintTextPage runs it once the slide-out animation
    * ends.
    */
   public int pendingAction;
   /**
    * Language index picked in the kind 3 list; command 300 applies and saves it.
    */
   public int selectedTarget;
   /**
    * -1 means no caller code. Any other value makes init call drawScreen between its loading
    * stages. A non-negative value also seeds the panel slot the first time a kind 2 item opens,
    * and that use resets it to -1.
    */
   public int parentCode;
   public int initialItem;
   public int lastScore;
   public int scrollFrame;
   public boolean paused;
   public boolean finished;
   public boolean scrolling;
   /**
    * Set when the menu starts LevelScene2 itself; paintMenu then calls drawScreen instead of
    * painting soft keys.
    */
   public boolean waitingResult;
   /**
    * When set, the panel shows a result message instead of the slot chooser, and paintArrows omits
    * the right soft key.
    */
   public boolean pageMode;
   public Sprite leftArrow;
   public Sprite rightArrow;
   public Sprite checkBox;
   public Sprite cursor;
   public Sprite topSprite;
   public Sprite bottomSprite;
   public Image previewImage;
   public Image blankImage;
   /**
    * Index 0 mirrors music, 1 sound and 2 tutorial mode. Each is flipped together with its
    * Robinsons field.
    */
   public boolean[] toggles;
   /**
    * The four high scores as strings, filled in init and again after command 5.
    */
   public String[] valueLabels;
   public static Image background;
   public static Image titleImage;
   public static Image arrowImage;
   public static Sprite footerSprite;
   public int cursorRow;
   /**
    * Offset of the preview currently loaded; -1 forces the next update to load one.
    */
   public int previewId;
   /**
    * Static flag set by the toggle commands; command 2 saves settings only while it is set, then
    * clears it.
    */
   public static boolean settingsDirty = false;

   /**
    * Only stores the arguments; images, sprites and items are created later in init.
    */
   public MenuScreen2(GameCanvas canvas, int itemIndex, boolean pageMode, int lastScore, int parentCode) {
      this.history = new Stack();
      this.toggles = new boolean[3];
      loader = canvas;
      this.initialItem = itemIndex;
      this.pageMode = pageMode;
      this.lastScore = lastScore;
      this.parentCode = parentCode;
   }

   public final void init() {
      if (this.parentCode != -1) {
         ((GameScreen)loader).drawScreen();
      }

      // Requests a collection before a batch of images is loaded.
      System.gc();
      this.previewId = -1;
      this.previewImage = null;
      background = GameCanvas.loadImage((short)17);
      // titleImage and arrowImage are static and loaded only once, so they survive destroy.
      // background is reloaded on every init.
      if (titleImage == null) {
         titleImage = GameCanvas.loadImage((short)1201, true);
      }

      Image leftImage = GameCanvas.loadImage((short)1001);
      Image rightImage = GameCanvas.loadImage((short)1002);
      Image cursorImage = GameCanvas.loadImage((short)1005);
      Image footerImage = GameCanvas.loadImage((short)1004);
      this.blankImage = GameCanvas.loadImage((short)1003);
      if (arrowImage == null) {
         arrowImage = GameCanvas.loadImage((short)1000);
      }

      if (this.parentCode != -1) {
         ((GameScreen)loader).drawScreen();
      }

      footerSprite = new Sprite(footerImage, 8, 0);
      this.checkBox = new Sprite((short)19, 3, 1);
      this.cursor = new Sprite(cursorImage, 3, 2);
      this.leftArrow = new Sprite(leftImage, 2, 2);
      this.rightArrow = new Sprite(rightImage, 2, 2);
      this.leftArrow.frame = 0;
      this.rightArrow.frame = 1;
      this.bottomSprite = new Sprite((short)54, 4, 2);
      // Both sprites share one image. The bottom sprite cycles frames 0 to 1 and the top sprite
      // frames 2 to 3.
      this.topSprite = new Sprite(this.bottomSprite.image, 4, 2);
      this.bottomSprite.frame = 0;
      this.topSprite.frame = 2;
      this.bottomSprite.setFrameRange(0, 1);
      this.topSprite.setFrameRange(2, 3);
      this.offsetX = 0;
      // The content area is sized in box pieces: one column per item key, and two rows more than
      // the number of rule starts.
      this.contentWidth = GameScreen.boxPieces.width * GameScreen.itemKeys.length;
      this.contentHeight = GameScreen.boxPieces.height * (GameScreen.ruleStarts.length + 2);
      if (this.parentCode != -1) {
         ((GameScreen)loader).drawScreen();
      }

      // Array slots match command numbers: command 100 + i opens items[i] through executeCommand.
      this.items = new Actor[13];
      this.items[6] = new Actor(GameTables.tableLevelSelect, GameTables.tableLevelSelect.length, 2, 36, 15);
      this.items[9] = new Actor(GameTables.tableHighScoresPage, GameTables.tableHighScoresPage.length, 0, 25, 3, (short)-1, -1);
      this.items[2] = new Actor(GameTables.tableTextPage, GameTables.tableTextPage.length, 0, 30, -1, (short)-1, -1);
      this.items[1] = new Actor(GameTables.tableSettings, GameTables.tableSettings.length, 2, 27, 4, (short)-1, 2);
      this.items[3] = new Actor(GameTables.tableTextPage, GameTables.tableTextPage.length, 0, 29, 6, (short)-1, -1);
      this.items[4] = new Actor(GameTables.tableExitQuestion, GameTables.tableExitQuestion.length, 3, 12, -1, (short)-1, -1);
      this.items[5] = new Actor(GameTables.tableResetQuestion, GameTables.tableResetQuestion.length, 4, 13, -1, (short)-1, -1);
      this.items[10] = new Actor(GameTables.tableLanguageQuestion, GameTables.tableLanguageQuestion.length, 3, 14, -1, (short)-1, -1);
      int[][] eventTable;
      // The main menu uses the table with the portal entry only when a portal URL exists.
      if (GameScreen.portalUrl != null) {
         eventTable = GameTables.tableMainMenuWithPortal;
         this.items[0] = new Actor(eventTable, GameTables.tableMainMenuWithPortal.length, 0, -1, -1);
      } else {
         eventTable = GameTables.tableMainMenu;
         this.items[0] = new Actor(eventTable, GameTables.tableMainMenu.length, 0, -1, -1);
      }

      this.items[7] = new Actor(GameTables.tableTitlePage, GameTables.tableTitlePage.length, 0, 28, -1, (short)-1, -1);
      this.items[8] = new Actor(GameScreen.languageCount);
      this.items[11] = new Actor(GameTables.tablePortalQuestion, GameTables.tablePortalQuestion.length, 4, 75, -1, (short)-1, -1);
      // Without a demo URL for the current language, the demo question is built from an inline
      // four-entry table instead.
      if (GameScreen.demoUrls != null && GameScreen.demoUrls[GameScreen.languageIndex] != null) {
         this.items[12] = new Actor(GameTables.tableDemoQuestion, GameTables.tableDemoQuestion.length, 4, 76, -1, (short)-1, -1);
      } else {
         this.items[12] = new Actor(new int[][]{{371, 0}, {370, 0}, {0, 0}, {368, 100}}, 4, 4, 76, -1, (short)-1, -1);
      }

      if (this.parentCode != -1) {
         ((GameScreen)loader).drawScreen();
      }

      this.state = 0;
      this.scrolling = true;
      this.finished = false;
      this.cursorColumn = 0;
      this.scrollOffset = 0;
      this.toggles[0] = Robinsons.musicOn;
      this.toggles[1] = Robinsons.soundOn;
      this.toggles[2] = Robinsons.tutorialMode;
      this.scrollStep = 0;
      this.scrollY = 0;
      this.lineHeight = BitmapFont.getLineHeight(0);
      this.rowsVisible = 4;
      // Line pitch is lineHeight + 1, and four rows are reserved. Example: contentHeight 140 and
      // lineHeight 13 give 140 / 14 - 4 = 6 rows, so rowHeight becomes 6 * 14 = 84.
      this.rowsVisible = this.contentHeight / (this.lineHeight + 1) - this.rowsVisible;
      this.margin = 16;
      this.innerWidth = this.contentWidth - 2 * this.margin;
      this.rowHeight = this.rowsVisible * (this.lineHeight + 1);
      this.textScroll = 0;
      // footerY puts the cursor sprite at the screen bottom. titleY divides before it multiplies:
      // a 320 pixel screen gives 320 / 12 = 26, times 8 = 208.
      this.footerY = GameScreen.screenHeight - this.cursor.height;
      this.titleY = GameScreen.screenHeight / 12 * 8;
      // Must follow the layout fields above, because a text page's layoutText uses rowsVisible.
      this.openItem(this.initialItem);
      if (this.parentCode != -1) {
         ((GameScreen)loader).drawScreen();
      }

      int wrapWidth = this.innerWidth;

      int index;
      // Texts 36 to 43 are rewrapped in place in the shared GameScreen.texts array, so later wraps
      // work on already wrapped text.
      for(index = 36; index < 44; ++index) {
         char[] wrapped = BitmapFont.wrapText(0, GameScreen.texts[index], wrapWidth);
         GameScreen.texts[index] = new String(wrapped, 0, BitmapFont.lastLength);
      }

      this.valueLabels = new String[4];

      for(index = 0; index < 4; ++index) {
         this.valueLabels[index] = Integer.toString(Robinsons.highScores[index]);
      }

      this.selectedTarget = Robinsons.savedTarget;
      // Menu music starts only when the canvas is not paused.
      if (!loader.paused) {
         ((GameScreen)loader).startMusic("/menu.mid", true);
      }

      loader.inputReady = true;
      this.waitingResult = false;
      if (this.parentCode != -1) {
         ((GameScreen)loader).drawScreen();
      }

   }

   /**
    * Drops the background and blank images; the static title and arrow images stay loaded.
    */
   public final void destroy() {
      background = null;
      this.blankImage = null;
   }

   public final void resume() {
   }

   /**
    * There is no matching reset in resume. Only a select key in handleHelpKey clears paused.
    */
   public final void pause() {
      this.paused = true;
   }

   /**
    * Clearing scrolling switches paintTextPage into its slide-out branch.
    */
   public final void stopScroll() {
      this.scrollOffset = 0;
      this.scrollStep = 0;
      this.scrolling = false;
   }

   /**
    * Starts the slide-in from zero on the next text page that is painted.
    */
   public final void startScroll() {
      this.scrollOffset = 0;
      this.scrollStep = 0;
      this.scrolling = true;
   }

   /**
    * Kinds 0 and 3 share the carousel painter and kinds 1 and 4 the text page painter. Any other
    * kind draws nothing.
    */
   public final void draw(Graphics graphics) {
      switch(this.currentItem.kind) {
      case 0:
      case 3:
         this.paintMenu(graphics);
         break;
      case 1:
      case 4:
         this.paintTextPage(graphics);
         break;
      case 2:
         this.paintPanel(graphics);
      }

   }

   /**
    * A negative index means the label is taken from the item's tagA for the left key or tagB for
    * the right key. An index below 365 leaves that side empty. The frame drawn is index - 365, so
    * 367 draws frame 2.
    */
   public final void paintArrows(Graphics graphics, int leftIndex, int rightIndex) {
      if (!this.paused) {
         if (leftIndex < 0) {
            leftIndex = Actor.getTextIndex(this.currentItem.tagA);
         }

         // text indices from 365 upward map to soft key icon frames
         if (leftIndex >= 365) {
            graphics.drawImage(arrowImage, -4, GameScreen.screenHeight - arrowImage.getHeight(), 20);
            footerSprite.draw(graphics, this.offsetX, GameScreen.screenHeight - 1, leftIndex - 365, 36);
         }

         if (!this.pageMode) {
            if (rightIndex < 0) {
               rightIndex = Actor.getTextIndex(this.currentItem.tagB);
            }

            if (rightIndex >= 365) {
               graphics.drawImage(arrowImage, GameScreen.screenWidth - arrowImage.getWidth() + 4, GameScreen.screenHeight - arrowImage.getHeight(), 20);
               footerSprite.draw(graphics, GameScreen.screenWidth - this.offsetX, GameScreen.screenHeight - 1, rightIndex - 365, 40);
            }
         }
      }

   }

   /**
    * With several pages, the labels come from the item's first four cells and change with
    * cursorColumn. For width 4 items: column 0 shows cell 0 on the left with 367 on the right,
    * column 1 puts cell 1 on the right, and column 2 shows cells 2 and 3. For a single page, the
    * left label comes from tagA, and the right label is the last cell for width 4 or 367
    * otherwise.
    */
   public final void paintSoftKeys(Graphics graphics) {
      if (!this.paused) {
         int left = 0;
         int right = 0;
         if (this.pageCount > 1) {
            int first = Actor.getTextIndex(this.currentItem.cells[0]);
            int second = Actor.getTextIndex(this.currentItem.cells[1]);
            int third = Actor.getTextIndex(this.currentItem.cells[2]);
            int fourth = Actor.getTextIndex(this.currentItem.cells[3]);
            if (this.currentItem.width == 4) {
               left = first;
               right = 367;
               if (this.cursorColumn == 1) {
                  right = second;
               } else if (this.cursorColumn == 2) {
                  left = third;
                  right = fourth;
               }
            } else {
               left = first;
               right = fourth;
               if (this.cursorColumn == 1) {
                  right = second;
               } else if (this.cursorColumn == 2) {
                  left = third;
                  right = second;
               }
            }

            this.paintArrows(graphics, left, right);
         } else {
            if (this.currentItem.width == 4) {
               int last = this.currentItem.cells.length - 1;
               right = Actor.getTextIndex(this.currentItem.cells[last]);
            } else {
               right = 367;
            }

            this.paintArrows(graphics, -1, right);
         }
      }

   }

   /**
    * tick counts only unpaused frames. Carousel and panel arrows advance every 10th tick; the
    * check box cursor advances every 3rd.
    */
   public final void update(long elapsed) {
      if (!this.paused) {
         if (this.currentItem.kind == 0 || this.currentItem.kind == 3) {
            if (this.tick % 10 == 0) {
               this.topSprite.advance();
               this.bottomSprite.advance();
            }

            // A new preview loads whenever the highlighted offset changes. If loading throws,
            // previewId keeps its old value, so the load is tried again on the next update.
            if (this.currentItem.kind == 3 && this.previewId != this.currentItem.offsetX) {
               try {
                  this.previewImage = PageListScreen.loadPage(this.currentItem.offsetX);
                  this.previewId = this.currentItem.offsetX;
                  System.gc();
               } catch (Exception e) {
               }
            }
         }

         if (this.currentItem.kind == 2) {
            if (this.tick % 10 == 0) {
               this.leftArrow.advance();
               this.rightArrow.advance();
            }
         }

         if (this.currentItem.width == 1 || this.currentItem.width == 2) {
            if (this.tick % 3 == 0) {
               this.checkBox.advance();
            }
         }

         ++this.tick;
      }

   }

   /**
    * While paused every key goes to the help handler. Items of kind 4 have no key handler.
    */
   public final void onKeyPressed(int key) {
      if (this.paused) {
         this.handleHelpKey(key);
      } else {
         switch(this.currentItem.kind) {
         case 0:
            this.handleMenuKey(key);
            break;
         case 1:
            this.handleGridKey(key);
            break;
         case 2:
            this.handleSettingsKey(key);
            break;
         case 3:
            this.handleListKey(key);
         }
      }

   }

   public final void onKeyReleased(int key) {
   }

   /**
    * The old item is pushed before switching, so goBack can return to it. Per-kind setup then
    * resets the new item's selection.
    */
   public final void openItem(int index) {
      Actor next = this.items[index];
      this.history.push(this.currentItem);
      this.currentItem = next;
      int wrapWidth;
      switch(this.currentItem.kind) {
      case 0:
         // With parent code 1 the carousel starts at tableMainMenu.length - 3; a table of 8
         // entries starts at offset 5.
         if (this.parentCode == 1) {
            this.currentItem.offsetX = GameTables.tableMainMenu.length - 2 - this.parentCode;
         }

         this.scrolling = false;
         break;
      case 1: {
         // A description is wrapped only when extra holds a text index; -1 skips it.
         if (this.currentItem.extra > -1) {
            char[] wrappedDescription = BitmapFont.wrapText(0, GameScreen.texts[this.currentItem.extra], this.innerWidth);
            this.currentItem.description = new String(wrappedDescription, 0, BitmapFont.lastLength);
         }

         wrapWidth = this.innerWidth;
         // Width 2 pages draw check boxes beside the label, so the wrap width is 20 pixels
         // narrower.
         if (this.currentItem.width == 2) {
            wrapWidth -= 20;
         }

         char[] wrappedLabel = BitmapFont.wrapText(0, GameScreen.texts[this.currentItem.height], wrapWidth);
         this.currentItem.label = new String(wrappedLabel, 0, BitmapFont.lastLength);
         this.currentItem.offsetX = 0;
         this.layoutText(this.currentItem);
         this.finished = false;
         break;
      }
      case 2:
         wrapWidth = this.innerWidth;

         for(int textIndex = 36; textIndex < 44; ++textIndex) {
            char[] wrapped = BitmapFont.wrapText(0, GameScreen.texts[textIndex], wrapWidth);
            GameScreen.texts[textIndex] = new String(wrapped, 0, BitmapFont.lastLength);
         }

         // The caller's lastScore picks the starting slot, capped at 3. The reset to -1 makes this
         // happen only once per screen.
         if (this.parentCode > -1) {
            this.parentCode = -1;
            if (this.lastScore < 4) {
               this.currentItem.offsetX = this.lastScore;
            } else {
               this.currentItem.offsetX = 3;
            }
         } else {
            this.currentItem.offsetX = 0;
         }

         // For this panel, Actor.counter becomes the highest unlocked slot that paintPanel and
         // handleSettingsKey allow.
         if (this.currentItem.height == 36) {
            Actor.counter = Robinsons.unlockedLevel;
         }
         break;
      case 3:
         // The list opens on the language already saved.
         this.currentItem.offsetX = Robinsons.savedTarget;
      }

   }

   /**
    * pageCount, cursor position and scrollY belong to the screen, not the item, so a text page is
    * laid out again after returning to it.
    */
   public final void goBack() {
      this.currentItem = (Actor)this.history.pop();
      if (this.currentItem.kind == 1) {
         this.layoutText(this.currentItem);
      }

   }

   /**
    * Page count is the text extent divided by the page height, plus one more page when the
    * leftover is at least one line minus a pixel. Example: pitch 14 and 6 rows give 84 pixels per
    * page. An extent of 200 gives 2 pages with 32 left over, and 32 >= 13 makes 3 pages.
    */
   public final void layoutText(Actor item) {
      int linePitch = BitmapFont.getLineHeight(0) + 1;
      char[] chars = item.label.toCharArray();
      this.textHeight = BitmapFont.charsWidth(0, chars);
      this.pageCount = this.textHeight / (linePitch * this.rowsVisible);
      if (this.textHeight % (linePitch * this.rowsVisible) != 0) {
         int remainder = this.textHeight - linePitch * this.rowsVisible * this.pageCount;
         if (remainder >= linePitch - 1) {
            ++this.pageCount;
         }
      }

      // Items whose extra is 3 always use a single page.
      if (item.extra == 3) {
         this.pageCount = 1;
      }

      if (this.pageCount == 0) {
         this.pageCount = 1;
      }

      // Every layout starts on the first page with no scroll; textHeight is only a temporary here
      // and is cleared.
      this.cursorRow = 1;
      this.cursorColumn = 0;
      this.scrollY = 0;
      this.textHeight = 0;
   }

   /**
    * Fills the screen, then draws the background twice, 14 pixels down: once at the left and once
    * mirrored (transform 2 is TRANS_MIRROR) from the screen centre.
    */
   public final void paintCorner(Graphics graphics) {
      graphics.setColor(1779999);
      graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      graphics.translate(0, 14);
      graphics.drawImage(background, 0, 0, 20);
      graphics.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 2, GameScreen.screenWidth / 2, 0, 20);
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // The title's top is placed so the title ends at the screen bottom, but never lower than the
      // background's height.
      int titleTop = GameScreen.screenHeight - titleImage.getHeight();
      int backgroundHeight = background.getHeight();
      if (titleTop > backgroundHeight) {
         titleTop = backgroundHeight;
      }

      graphics.translate(0, 0);
      graphics.drawImage(titleImage, GameScreen.screenWidth / 2 + 0, titleTop, 17);
      // Undoes the 14 pixel translation so later drawing uses screen coordinates again.
      graphics.translate(0, -14);
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Overlay shown while paused: a box, text 11 centred, and footer frame 4 on the left key.
    */
   public final void paintHelp(Graphics graphics) {
      ((GameScreen)loader).drawMenuBox(graphics, 200, GameScreen.labelsTop, GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
      BitmapFont.drawStringTo(0, graphics, GameScreen.texts[11], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
      graphics.drawImage(arrowImage, -4, GameScreen.screenHeight - arrowImage.getHeight(), 20);
      footerSprite.draw(graphics, this.offsetX, GameScreen.screenHeight - 1, 4, 36);
   }

   public final void paintMenu(Graphics graphics) {
      this.paintCorner(graphics);
      // The cursor sprite stays at titleY while a carousel is shown.
      this.cursor.draw(graphics, GameScreen.screenWidth / 2, this.titleY, 0, 5);
      graphics.translate(0, 14);
      // Kind 0 shows the highlighted cell's text; kind 3 shows the preview image, if one loaded.
      if (this.currentItem.kind == 0) {
         String text = Actor.getText(this.currentItem.cells[this.currentItem.offsetX]);
         BitmapFont.drawStringTo(0, graphics, text, GameScreen.screenWidth / 2 - 0, 40 + this.lineHeight / 2, 3);
      } else if (this.currentItem.kind == 3 && this.previewImage != null) {
         graphics.translate(0, 0);
         graphics.drawImage(this.previewImage, GameScreen.screenWidth / 2, 40, 17);
         graphics.translate(0, 0);
      }

      this.topSprite.draw(graphics, GameScreen.screenWidth / 2 - 0, 16, 17);
      this.bottomSprite.draw(graphics, GameScreen.screenWidth / 2 - 0, 68, 17);
      graphics.translate(0, -14);
      // Once a level has been started from this menu, the soft keys are replaced by a full
      // drawScreen.
      if (!this.waitingResult) {
         this.paintArrows(graphics, -1, -1);
      } else {
         ((GameScreen)loader).drawScreen();
      }

      if (this.paused) {
         this.paintHelp(graphics);
      }

   }

   /**
    * Text pages run in three phases. First the box slides up while scrolling is set. Then finished
    * is set and the content is drawn. After stopScroll, the box slides down and the cursor climbs
    * until pendingAction runs.
    */
   public final void paintTextPage(Graphics graphics) {
      this.paintCorner(graphics);
      if (this.scrolling) {
         // The box's final top edge: the rule count plus two rows, 14 pixels each, above the
         // screen bottom.
         int boxY = GameScreen.screenHeight - (GameScreen.ruleStarts.length + 2) * 14;
         // With contentHeight 140 the slide runs while scrollOffset * scrollStep stays below 140,
         // that is for 11 frames, since 12 * 12 = 144.
         if (this.scrollOffset * this.scrollStep < this.contentHeight) {
            // panel slides in while the cursor moves down
            ((GameScreen)loader).drawMenuBox(graphics, 200, GameScreen.itemKeys, GameScreen.itemValues, GameScreen.ruleStarts, GameScreen.ruleEnds, GameScreen.screenHeight - this.scrollOffset * this.scrollStep, boxY);
            if (!this.paused) {
               ++this.scrollOffset;
               ++this.scrollStep;
               // The cursor animates only on frames where the product is a multiple of 3.
               if (this.scrollOffset * this.scrollStep % 3 == 0) {
                  this.cursor.advance();
               }

               this.scrollFrame = this.cursor.frame;
            }

            // The cursor drops two pixels below titleY per frame, because both counters are equal.
            this.cursor.draw(graphics, GameScreen.screenWidth / 2, this.titleY + (this.scrollOffset + this.scrollStep), this.scrollFrame, 5);
         } else {
            // finished lets handleGridKey accept keys from here on.
            this.finished = true;
            this.scrollFrame = 0;
            ((GameScreen)loader).drawMenuBox(graphics, 200, GameScreen.itemKeys, GameScreen.itemValues, GameScreen.ruleStarts, GameScreen.ruleEnds, 0, boxY);
            this.cursor.draw(graphics, GameScreen.screenWidth / 2, this.footerY, this.scrollFrame, 5);
            // Widths 1 and 2 are check lists: the description, the label and a check box cursor
            // that moves by textScroll.
            if (this.currentItem.width == 1 || this.currentItem.width == 2) {
               int boxWidth = this.checkBox.width;
               int left = (GameScreen.screenWidth - this.contentWidth) / 2;
               ((GameScreen)loader).drawSeparators(graphics, left + boxWidth / 2 + this.margin + 4, this.margin * 2 + this.margin / 2 + this.textScroll - 5);
               BitmapFont.drawStringTo(0, graphics, this.currentItem.description, this.margin + 4, this.margin - this.scrollY, 20);
               int fontHeight = BitmapFont.getLineHeight(0);
               if (this.currentItem.width == 2) {
                  BitmapFont.drawStringTo(0, graphics, this.currentItem.label, this.margin * 2 + this.margin / 2 + 4, this.margin + (fontHeight >> 2) + 1 - 5 - 3, 20);
                  graphics.setColor(255, 255, 255);

                  // Rows are one line pitch apart, starting two and a half margins down.
                  for(int row = 0; row < this.currentItem.flags; ++row) {
                     int boxX = left + this.margin + boxWidth + loader.checkBoxSize / 2;
                     int boxTop = this.margin * 2 + this.margin / 2 + fontHeight * row + row + 3 - 5;
                     graphics.drawRect(boxX, boxTop, loader.checkBoxSize, loader.checkBoxSize);
                     // toggle index 1 is skipped in this list
                     int toggleIndex = row;
                     if (row > 0) {
                        toggleIndex = row + 1;
                     }

                     if (this.toggles[toggleIndex]) {
                        graphics.fillRect(boxX + 2, boxTop + 2, loader.checkBoxSize - 3, loader.checkBoxSize - 3);
                     }
                  }
               } else {
                  BitmapFont.drawStringTo(0, graphics, this.currentItem.label, this.margin * 2, this.margin + (fontHeight >> 2) + 1 - 5 - 3, 20);
               }

               this.checkBox.draw(graphics, left + this.margin, this.margin * 2 + this.margin / 2 + this.textScroll - 5, 20);
            }

            // Widths 0 and 4 are plain text. The clip shows one page of rowHeight pixels, and
            // scrollY shifts the text up page by page.
            if (this.currentItem.width == 0 || this.currentItem.width == 4) {
               if (this.currentItem.imageId > -1) {
                  graphics.drawImage(this.currentItem.image, this.contentWidth - this.currentItem.image.getWidth(), this.contentHeight - this.currentItem.image.getHeight(), 20);
               }

               graphics.setClip(this.margin, this.margin, this.innerWidth * 2, this.rowHeight);
               int textY = this.margin - this.scrollY + 1;
               BitmapFont.drawStringTo(0, graphics, this.currentItem.label, this.margin, textY, 20);
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               int fontHeight = BitmapFont.getLineHeight(0);
               // The item with height 25 also draws the four high scores, one line pitch apart.
               if (this.currentItem.height == 25) {
                  String[] labels = this.valueLabels;
                  int firstY = this.margin + fontHeight * 2 + 3;

                  for(int row = 0; row < 4; ++row) {
                     String label = labels[row];
                     BitmapFont.drawStringTo(0, graphics, label, GameScreen.screenWidth - this.margin, firstY + (fontHeight + 1) * row, 24);
                  }
               }
            }

            if (this.currentItem.width == 3) {
               BitmapFont.drawStringTo(0, graphics, this.currentItem.label, GameScreen.screenWidth / 2, this.contentHeight / 2, 3);
            }
         }
      } else if (!this.scrolling) {
         this.finished = false;
         // Items with height 13 skip the slide-out and run the queued command at once.
         if (this.currentItem.height == 13) {
            this.scrolling = true;
            this.executeCommand(this.pendingAction);
         } else if (this.footerY - this.scrollOffset * 2 >= this.titleY) {
            if (this.scrollOffset * this.scrollStep < GameScreen.screenHeight) {
               int boxY = GameScreen.screenHeight - (GameScreen.ruleStarts.length + 2) * 14;
               ((GameScreen)loader).drawMenuBox(graphics, 200, GameScreen.itemKeys, GameScreen.itemValues, GameScreen.ruleStarts, GameScreen.ruleEnds, this.scrollOffset * this.scrollStep, boxY);
            }

            this.cursor.draw(graphics, GameScreen.screenWidth / 2, this.footerY - this.scrollOffset * 2, 5);
            if (!this.paused) {
               ++this.scrollOffset;
               ++this.scrollStep;
               if (this.scrollOffset * this.scrollStep % 3 == 0) {
                  this.cursor.advance();
               }
            }
         } else {
            this.cursor.draw(graphics, GameScreen.screenWidth / 2, this.titleY, 5);
            this.executeCommand(this.pendingAction);
         }
      }

      this.paintSoftKeys(graphics);
      if (this.paused) {
         this.paintHelp(graphics);
      }

   }

   /**
    * In pageMode a result message is shown: text 71 when lastScore is below 4, otherwise text 72.
    * Otherwise state 0 draws the chooser and state 1 runs the chosen slot's command.
    */
   public final void paintPanel(Graphics graphics) {
      graphics.setColor(3224013);
      graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if (this.pageMode) {
         ((GameScreen)loader).drawMenuBox(graphics, 200, GameScreen.labelsTop, GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
         String message;
         if (this.lastScore < 4) {
            char[] wrapped = BitmapFont.wrapText(0, GameScreen.texts[71], this.innerWidth);
            message = new String(wrapped, 0, BitmapFont.lastLength);
         } else {
            char[] wrapped = BitmapFont.wrapText(0, GameScreen.texts[72], this.innerWidth);
            message = new String(wrapped, 0, BitmapFont.lastLength);
         }

         BitmapFont.drawStringTo(0, graphics, message, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
         this.paintArrows(graphics, -1, -1);
      } else {
         if (this.state == 0) {
            int boxOffset = ((GameScreen)loader).drawMenuBox(graphics, 200, GameScreen.labelsTop, GameScreen.labelsBottom, GameTables.tableColumns, GameTables.tableRows, 200, 0);
            // Slot title comes from text index extra + offsetX. The slot's second line is shown
            // only when the slot is not above Actor.counter; locked slots show the blank image.
            BitmapFont.drawStringTo(0, graphics, GameScreen.texts[this.currentItem.extra + this.currentItem.offsetX], GameScreen.screenWidth / 2, 14 + boxOffset, 17);
            if (this.currentItem.offsetX <= Actor.counter) {
               BitmapFont.drawStringTo(0, graphics, GameScreen.texts[this.currentItem.height + this.currentItem.offsetX], GameScreen.screenWidth >> 1, 28 + this.lineHeight + boxOffset, 17);
            } else {
               // Subtraction binds tighter than the shift, so this centres the image. A 240 pixel
               // screen and a 100 pixel image give (240 - 100) >> 1 = 70.
               graphics.drawImage(this.blankImage, GameScreen.screenWidth - this.blankImage.getWidth() >> 1, GameScreen.screenHeight / 50 + 40 + boxOffset, 20);
            }

            // Arrows appear only where another slot exists in the range 0 to 3.
            if (this.currentItem.offsetX > 0) {
               this.leftArrow.draw(graphics, 7, 14 + boxOffset, 20);
            }

            if (this.currentItem.offsetX < 3) {
               this.rightArrow.draw(graphics, GameScreen.screenWidth - 7 - this.rightArrow.width, 14 + boxOffset, 20);
            }

            this.paintArrows(graphics, -1, -1);
         }

         if (this.state == 1) {
            ((GameScreen)loader).drawScreen();
            int command = Actor.getValueBits(this.currentItem.cells[this.currentItem.offsetX]);
            this.executeCommand(command);
         }
      }

      if (this.paused) {
         this.paintHelp(graphics);
      }

   }

   /**
    * Handles key codes and Canvas game actions together: 1 or 50 ('2') moves back, 6 or 56 ('8')
    * moves forward, and -6, 8 or 53 ('5') select. The selection wraps over offsets 0 to
    * cells.length - 3.
    */
   public final void handleMenuKey(int key) {
      int command;
      switch(key) {
      case -7:
         this.startScroll();
         command = Actor.getValueBits(this.currentItem.tagB);
         this.executeCommand(command);
         break;
      case -6:
      case 8:
      case 53:
         // In tutorial mode, choosing the first entry starts the level directly instead of running
         // the entry's command.
         if (this.toggles[2] && this.currentItem.offsetX == 0) {
            this.waitingResult = true;
            loader.setScreen(new LevelScene2(loader, this.currentItem.offsetX, 1));
            break;
         } else {
            this.startScroll();
            command = Actor.getValueBits(this.currentItem.tagA);
            this.executeCommand(command);
            this.textScroll = 0;
            break;
         }
      case 1:
      case 50:
         --this.currentItem.offsetX;
         if (this.currentItem.offsetX < 0) {
            // Wraps to the last usable entry. With 6 cells, stepping back from 0 lands on 3.
            this.currentItem.offsetX = this.currentItem.cells.length - 3;
         }

         // entry 9 is only offered when more than one language is available
         if (Actor.getTextIndex(this.currentItem.cells[this.currentItem.offsetX]) == 9) {
            if (GameScreen.languageCodes == null || GameScreen.languageCodes.length < 2) {
               --this.currentItem.offsetX;
            }
         }
         break;
      case 6:
      case 56:
         ++this.currentItem.offsetX;
         if (this.currentItem.offsetX > this.currentItem.cells.length - 3) {
            this.currentItem.offsetX = 0;
         }

         if (Actor.getTextIndex(this.currentItem.cells[this.currentItem.offsetX]) == 9) {
            if (GameScreen.languageCodes == null || GameScreen.languageCodes.length < 2) {
               ++this.currentItem.offsetX;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Only select keys end the pause, and they restart the menu music.
    */
   public final void handleHelpKey(int key) {
      switch(key) {
      case -6:
      case 8:
      case 53:
         this.paused = false;
         ((GameScreen)loader).startMusic("/menu.mid", true);
         break;
      default:
         break;
      }
   }

   /**
    * Same wrapping as the carousel. Select stores the highlighted language and runs 110, which
    * opens items[10], the language question.
    */
   public final void handleListKey(int key) {
      int command;
      switch(key) {
      case -7:
         command = Actor.getValueBits(this.currentItem.tagB);
         this.executeCommand(command);
         break;
      case -6:
      case 8:
      case 53:
         this.startScroll();
         this.selectedTarget = this.currentItem.offsetX;
         this.executeCommand(110);
         break;
      case 1:
      case 50:
         --this.currentItem.offsetX;
         if (this.currentItem.offsetX < 0) {
            this.currentItem.offsetX = this.currentItem.cells.length - 3;
         }
         break;
      case 6:
      case 56:
         ++this.currentItem.offsetX;
         if (this.currentItem.offsetX > this.currentItem.cells.length - 3) {
            this.currentItem.offsetX = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Keys are ignored until the slide-in sets finished. On check lists, select runs the
    * highlighted cell's command. On other pages it either queues a command for the slide-out or
    * advances a page.
    */
   public final void handleGridKey(int key) {
      int command;
      if (this.finished) {
         switch(key) {
         case -6:
         case 8:
         case 53:
            command = Actor.getValueBits(this.currentItem.tagA);
            if (this.currentItem.width != 1 && this.currentItem.width != 2) {
               // On a single page, command 0 does nothing. The page with height 25, and pages with
               // a nonzero width other than height 13, queue the command and slide out; the rest
               // run it at once.
               if (this.pageCount == 1) {
                  if (command != 0) {
                     if (this.currentItem.height == 25) {
                        this.pendingAction = command;
                        this.stopScroll();
                        this.cursorRow = 1;
                     } else if (this.currentItem.width != 0 && this.currentItem.height != 13) {
                        this.pendingAction = command;
                        this.stopScroll();
                        this.cursorRow = 1;
                     } else {
                        this.executeCommand(command);
                     }
                  }
               } else if (this.cursorColumn == 2) {
                  if (this.scrolling) {
                     this.scrollStep = 0;
                     this.scrollOffset = 0;
                  }

                  this.pendingAction = command;
                  this.scrolling = false;
               } else {
                  // Advances one page. With 3 pages: row 1 column 0, then row 2 column 1, then row
                  // 3, which equals pageCount, moves to column 2. The next select queues the
                  // command.
                  this.scrollY += this.rowHeight;
                  ++this.cursorRow;
                  if (this.cursorColumn == 0) {
                     if (this.pageCount > 2) {
                        this.cursorColumn = 1;
                     } else if (this.pageCount == 2) {
                        this.cursorColumn = 2;
                     }
                  }

                  if (this.cursorColumn == 1 && this.cursorRow == this.pageCount) {
                     ++this.cursorColumn;
                  }
               }
            } else {
               command = Actor.getValueBits(this.currentItem.cells[this.currentItem.offsetX]);
               this.executeCommand(command);
            }
            break;
         case 1:
         case 50:
            // Moves the check list highlight without wrapping, shifting the check box cursor by
            // one line pitch.
            if (this.currentItem.width == 1 || this.currentItem.width == 2) {
               if (this.currentItem.offsetX > 0) {
                  --this.currentItem.offsetX;
                  this.textScroll -= BitmapFont.getLineHeight(0) + 1;
               }
            }
            break;
         case 6:
         case 56:
            if (this.currentItem.width == 1 || this.currentItem.width == 2) {
               if (this.currentItem.offsetX < this.currentItem.cells.length - 3) {
                  ++this.currentItem.offsetX;
                  this.textScroll += BitmapFont.getLineHeight(0) + 1;
               }
            }
            break;
         case -7:
            // The item with height 12 always queues tagB's command behind the slide-out.
            if (this.currentItem.height == 12) {
               this.stopScroll();
               this.pendingAction = Actor.getValueBits(this.currentItem.tagB);
            } else {
               command = Actor.getValueBits(this.currentItem.tagB);
               if (this.pageCount == 1) {
                  if (this.currentItem.width == 0 || this.currentItem.height == 13) {
                     this.executeCommand(command);
                     break;
                  }

                  this.stopScroll();
                  this.cursorRow = 1;
                  this.pendingAction = command;
               } else {
                  // On the first page the back key leaves the page. On later pages it steps back
                  // one page, lowering cursorColumn as it reaches the first page.
                  if (this.cursorColumn == 0) {
                     this.stopScroll();
                     this.cursorRow = 1;
                     this.pendingAction = command;
                     return;
                  }

                  this.scrollY -= this.rowHeight;
                  --this.cursorRow;
                  if (this.cursorColumn == 1 && this.cursorRow == 1) {
                     this.cursorColumn = 0;
                  }

                  if (this.cursorColumn == 2) {
                     if (this.pageCount > 2) {
                        this.cursorColumn = 1;
                     } else if (this.pageCount == 2) {
                        this.cursorColumn = 0;
                     }

                     // Width 4 items run the back command at once when stepping back from the last
                     // page.
                     if (this.currentItem.width == 4) {
                        this.executeCommand(command);
                     }
                  }
               }
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Left and right (2 or 52, 5 or 54) move between slots 0 to 3 without wrapping. Select confirms
    * only an unlocked slot: it disables input and sets state 1, so paintPanel runs the slot's
    * command.
    */
   public final void handleSettingsKey(int key) {
      int command;
      switch(key) {
      case -7:
         if (this.state == 0) {
            this.scrolling = false;
            this.scrollOffset = 0;
            this.scrollStep = 0;
            command = Actor.getValueBits(this.currentItem.tagB);
            this.executeCommand(command);
         }
         break;
      case -6:
      case 8:
      case 53:
         // In pageMode, select only dismisses the message. The main menu opens only when at least
         // four levels are unlocked; otherwise the chooser is shown.
         if (this.pageMode) {
            this.pageMode = !this.pageMode;
            if (Robinsons.unlockedLevel >= 4) {
               this.openItem(0);
            }
            break;
         } else if (this.state == 0 && this.currentItem.offsetX <= Actor.counter) {
            this.scrollStep = 0;
            loader.inputReady = false;
            this.scrolling = false;
            this.state = 1;
         }
         break;
      case 2:
      case 52:
         if (this.currentItem.offsetX > 0) {
            --this.currentItem.offsetX;
         }
         break;
      case 5:
      case 54:
         if (this.currentItem.offsetX < 3) {
            ++this.currentItem.offsetX;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Commands 1, 5 and 300 re-enter this method with another command. Commands 14 and 15 ignore a
    * failed platform request and stop the loader in either case.
    */
   public final void executeCommand(int command) {
      switch(command) {
      case 1:
         command = Actor.getValueBits(this.currentItem.cells[this.currentItem.offsetX]);
         this.executeCommand(command);
         break;
      case 2:
         // Settings toggled since the last save are written once, when leaving.
         if (settingsDirty) {
            settingsDirty = false;
            Robinsons.saveSettings();
         }

         this.goBack();
         break;
      case 3:
         loader.setScreen(new LevelScene2(loader, this.currentItem.offsetX, 1));
         break;
      case 4:
         loader.running = false;
         break;
      case 5:
         // After reloading, the toggles, music and score labels are brought back in line with the
         // loaded values before going back.
         Robinsons.load();
         this.toggles[0] = Robinsons.musicOn;
         this.toggles[1] = Robinsons.soundOn;
         this.toggles[2] = Robinsons.tutorialMode;
         if (!Robinsons.musicOn) {
            ((GameScreen)loader).stopMusic();
         }

         for(int index = 0; index < 4; ++index) {
            this.valueLabels[index] = Integer.toString(Robinsons.highScores[index]);
         }

         Actor.counter = 0;
         this.lastScore = 0;
         this.executeCommand(2);
         break;
      case 14:
         try {
            GameScreen.midlet.platformRequest(GameScreen.portalUrl);
         } catch (Exception e) {
         }

         loader.running = false;
         break;
      case 15:
         try {
            GameScreen.midlet.platformRequest(GameScreen.demoUrls[GameScreen.languageIndex]);
         } catch (Exception e) {
         }

         loader.running = false;
         break;
      case 200:
         this.toggles[0] = !this.toggles[0];
         Robinsons.musicOn = !Robinsons.musicOn;
         if (Robinsons.musicOn) {
            ((GameScreen)loader).startMusic("/menu.mid", true);
         } else {
            ((GameScreen)loader).stopMusic();
         }

         settingsDirty = true;
         break;
      case 201:
         this.toggles[1] = !this.toggles[1];
         Robinsons.soundOn = !Robinsons.soundOn;
         settingsDirty = true;
         break;
      case 300:
         // The chosen language is applied and saved at once, then 100 opens the main menu.
         // openItem pushes the current item onto history first.
         Robinsons.savedTarget = this.selectedTarget;
         ((GameScreen)loader).setLanguage(this.selectedTarget);
         Robinsons.saveSettings();
         this.executeCommand(100);
         break;
      case 400:
         this.toggles[2] = !this.toggles[2];
         Robinsons.setTutorialMode(!Robinsons.tutorialMode);
         settingsDirty = true;
         break;
      default:
         // commands 100..112 open the menu item with that offset
         if (command >= 100 && command < 113) {
            this.openItem(command - 100);
         }
      }

   }
}
