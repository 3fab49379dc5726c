/*
 * Runs a MIDP game: one thread in run steps a numbered screen state machine about every 75 ms.
 * Each screen has an update method that reads per-frame key edges, and a draw method that paint
 * calls whenever an update sets needsRepaint. Key callbacks store bit masks, and the frame loop
 * turns them into pressed and released sets once per frame. Menus and text screens are built from
 * BitmapFont labels kept in shared static arrays, while the level screen hands off to a BlockStack
 * instance and its static fields. Settings, high scores and a saved game go into one record store
 * record, always in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the full-screen game canvas and as the Runnable whose run method is the frame loop;
 * most state is static and shared between the update path and the paint path.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
   static final int WIDTH = 240;
   static final int HEIGHT = 320;
   /**
    * Current screen: 0 sound prompt, 1 loading, 2 main menu, 3 level, 4 pause menu, 5 level exit,
    * 6 help, 7 about, 8 exit confirmation, 9 scores, 10 settings, 12 level select, 14 download, 32
    * connect; -1 ends the loop in run.
    */
   private static int screenState = 0;
   /**
    * In milliseconds; updateLevel subtracts each frame's dt unless GMidlet.runningFromSite is set.
    */
   static int timeRemaining = 120000;   // play time left before the connect screen
   /**
    * Set by any update that changed what is shown; run then repaints and clears it.
    */
   static boolean needsRepaint = false;
   /**
    * Index of the first list label drawn; the scrollable text screens and the three score columns
    * all share it.
    */
   public static int firstVisibleIndex = 0;
   boolean paused = false;
   BlockStack level;
   static Image bannerImage;
   /**
    * Key sets use the bits from keyToMask: pressedKeys holds keys down this frame but not last
    * frame, releasedKeys the reverse, and both are recomputed once per frame in run or paint.
    */
   private static int pressedKeys = 0;
   private static int releasedKeys = 0;
   /**
    * heldKeys is the mask of the last key reported down; prevHeldKeys is its value at the previous
    * frame.
    */
   private static int heldKeys = 0;
   private static int prevHeldKeys = 0;
   /**
    * Keys released before the frame loop saw them pressed; a nonzero value clears heldKeys right
    * after the next edge computation.
    */
   private static int pendingKeyUp = 0;
   /**
    * While positive, keyPressed and keyRepeated are ignored; run lowers it by one each frame.
    */
   private static int inputLockTimer = 0;
   /**
    * Sub-step of the current screen; 0 means the screen's update has not set it up yet, and
    * drawScreen draws nothing until it moves on.
    */
   private static int stateStep = 0;
   // in-game pause menu
   static String[] menuItems = {StringTable.strings[13], StringTable.strings[3], StringTable.strings[6]};
   /**
    * Pause menu block height: its three entries plus two spare lines of font 0.
    */
   final static int menuHeight = BitmapFont.lineHeight(0) * (menuItems.length + 2);
   /**
    * Frame indices into columnOffsets for the left and right menu sprites, eight steps each, so a
    * full cycle at 150 ms per step takes 1.2 s.
    */
   final static int[][] animSequences = {
      {0, 1, 2, 3, 4, 3, 2, 1},
      {0, 1, 2, 3, 0, 3, 2, 1}
   };
   public static boolean soundOn;
   /**
    * Number of levels the level select offers; read and written as a single byte.
    */
   public static byte levelCount = 1;
   public static boolean hasSavedGame = false;
   // images/sprites
   private static int loadedImageIndex = -1;
   /**
    * Byte sizes of the data files "d0" to "d3", indexed by file number; loadSizedImage sizes its
    * read buffer from these.
    */
   private static final int[] imageSizes = {
      33490, 1310, 12401, 12676
   };
   /**
    * Holds one whole data file; loadedImageIndex says which file it is, or -1 before the first
    * load.
    */
   private static byte[] imageData;
   int cursorPos = 0;
   private static int splashTimer;
   private static Image splashImage;
   private static String leftSoftKey = null;
   private static String rightSoftKey = null;
   static boolean isHidden = false;
   static Image arrowImage;
   static Image[] characterParts;
   static int[] animFrames = {0, 0};
   static int stateTimer = 0;
   static boolean blinkOn = false;
   /**
    * X starts of the frames in the two sprite strips; a frame is as wide as the gap to the next
    * entry, for example frame 1 of the first strip is 35 - 21 = 14 pixels wide.
    */
   final static int[][] columnOffsets = {
      {0, 21, 35, 40, 54, 75},
      {0, 17, 29, 34, 46}
   };
   final static int titleHeight = BitmapFont.lineHeights[0];
   final static int menuPadding = 10;
   static BitmapFont titleLabel;
   static BitmapFont[] listItems;
   // menu items
   static BitmapFont[] menuEntries;
   /**
    * Highlighted entry in menuEntries; updateSelection moves it and clamps it.
    */
   static int selectedIndex;
   int menuIndex = 0;
   static BitmapFont leftSoftKeyLabel;
   static BitmapFont rightSoftKeyLabel;
   // main menu options
   static String[] mainMenuItems;
   int selectedOption = 0;
   /**
    * A one-entry menu for the settings screen, rebuilt by refreshOptionLabel with the current
    * sound state.
    */
   static String[] optionLabels = new String[1];
   // highscore table
   private final static int HS_COLUMNS = 3;
   private final static int HS_LINES = 10;
   /**
    * Rank, name and score labels for the ten high score rows, one inner array per column.
    */
   static BitmapFont[][] tableColumns = new BitmapFont[HS_COLUMNS][HS_LINES];
   static String[] slotNames = new String[HS_LINES];
   static int[] slotScores = new int[HS_LINES];
   public static boolean hasSiteLink = false;
   // connect
   static boolean useAltServer = false;
   public static boolean connectSucceeded = false;
   public static boolean isConnecting = false;
   //menu for in game interruption
   static int returnScreen = -1;
   static int returnStep = -1;
   String returnLeftSoftKey = null;
   String returnRightSoftKey = null;
   // selected level, zero based
   static int selectedLevel = 0;
   // saved game level
   static int savedLevel = 0;

   /**
    * Passing false to GameCanvas keeps key events flowing to keyPressed and the other key
    * callbacks; initGame then loads stored data and builds the main menu.
    */
   MainCanvas() {
      super(false);
      this.setFullScreenMode(true);
      paused = false;
      initGame();
   }

   /**
    * isConnecting keeps the hidden flag off while a browser request from the connect or download
    * screen puts the canvas in the background, so the key-to-resume overlay does not appear
    * afterwards.
    */
   protected final void hideNotify() {
      pauseGame();
      if (!isConnecting) {
         isHidden = true;
      }
   }

   protected final void showNotify() {
      resumeGame();
   }

   /**
    * Clears paused and asks for a repaint. With sound enabled, on screens 1 and up other than 3
    * and 4, music resumes only when the hidden flag is clear; if it is set, the method returns
    * before resumeLevel and waits for checkResume. In every other case it ends by resuming a
    * running level.
    */
   public final void resumeGame() {
      if (paused) {
         paused = false;
         needsRepaint = true;
      }
      // resume music for menu
      if (SoundManager.isEnabled()) {
         if ((screenState >= 1) && (screenState != 3) && (screenState != 4)) {
            if (!isHidden) {
               SoundManager.resumeAll();
            } else {
               return;
            }
         }
      }
      resumeLevel();
   }

   /**
    * Acts once per pause: it stops all sound, sets paused and, in a level, opens the pause menu.
    * While isHidden is set it returns without changing paused.
    */
   public final void pauseGame() {
      if (!paused) {

         if (!isHidden) {
            SoundManager.stopAll();
            paused = true;
            pauseLevel();
         } else {
            return;
         }
      }
   }

   public static void clearRepaintFlag() {
      needsRepaint = false;
   }

   /**
    * Digits, star and pound each get one bit from 0x100 up to 0x80000, and the negative device
    * codes get the low bits. Codes -7 and -11 share 0x20, the bit every screen here checks to go
    * back. Any other code gives 0, which adds no key.
    */
   private static int keyToMask(int keyCode) {
      switch (keyCode) {
         case Canvas.KEY_STAR:
            return 0x40000;

         case Canvas.KEY_POUND:
            return 0x80000;

         case Canvas.KEY_NUM0:
            return 0x20000;

         case Canvas.KEY_NUM1:
            return 0x100;

         case Canvas.KEY_NUM2:
            return 0x200;

         case Canvas.KEY_NUM3:
            return 0x400;

         case Canvas.KEY_NUM4:
            return 0x800;

         case Canvas.KEY_NUM5:
            return 0x1000;

         case Canvas.KEY_NUM6:
            return 0x2000;

         case Canvas.KEY_NUM7:
            return 0x4000;

         case Canvas.KEY_NUM8:
            return 0x8000;

         case Canvas.KEY_NUM9:
            return 0x10000;

         case -1:
            return 0x1;

         case -2:
            return 0x2;

         case -3:
            return 0x4;

         case -4:
            return 0x8;

         case -5:
            return 0x80;

         case -6:
            return 0x10;

         case -7:
            return 0x20;

         case -10:
            return 0x40;

         case -11:
            return 0x20;
      }
      return 0;
   }

   /**
    * Replaces heldKeys rather than OR-ing into it, so only the most recently pressed key counts as
    * held.
    */
   protected final void keyPressed(int keyCode) {
      if (inputLockTimer > 0) {
         return;
      }
      heldKeys = keyToMask(keyCode);
      // a soft key pressed again while it is still held
      if ((heldKeys & (prevHeldKeys & 0x30)) != 0) {
         // Clearing both makes the next frame see the soft key as newly pressed again.
         pressedKeys = 0;
         prevHeldKeys = 0;
      }
   }

   protected final void keyRepeated(int keyCode) {
      if (inputLockTimer > 0) {
         return;
      }
      heldKeys = keyToMask(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      // a key already seen as held is released now, otherwise the release waits one frame
      if ((prevHeldKeys & keyToMask(keyCode)) != 0) {
         heldKeys &= ~keyToMask(keyCode);
      } else {
         // heldKeys keeps the bit, so the next frame still registers the press; run or paint then
         // clears heldKeys through pendingKeyUp.
         pendingKeyUp |= keyToMask(keyCode);
      }
   }

   /**
    * While hidden, every frame asks for a repaint so the overlay stays up. The first key press of
    * any kind clears the flag, resumes, yields 50 times and restarts track 0 on music screens. It
    * then empties all key sets so that the same press does not also act on the screen.
    */
   private void checkResume() {
      if (isHidden) {
         if (pressedKeys != 0) {
            isHidden = false;
            resumeGame();
            for (int i = 0; i < 50; i++) {
               Thread.yield();
            }
            if (SoundManager.isEnabled()) {
               if ((screenState >= 1) && (screenState != 3) && (screenState != 4)) {
                  SoundManager.play(0);
               }
            }
            heldKeys = pressedKeys = releasedKeys = 0;
         }
         needsRepaint = true;
         return;
      }
   }

   // draw pause overlay
   private static void drawPauseOverlay(Graphics g) {
      if (isHidden) {
         final int fHeight;
         final int rectHeight;
         g.setClip(0, 0, WIDTH, HEIGHT);
         Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
         fHeight = font.getHeight();
         g.setColor(0xffffff);
         // Box height is two lines of the small bold font plus 16 pixels; a 14-pixel font, for
         // example, gives 44 pixels, from y 140 to 184. The two strings sit just above and just
         // below y 161.
         rectHeight = 2 * fHeight + 16;
         g.fillRoundRect(4, 140, WIDTH - 8, rectHeight, 8, 8);
         g.setColor(0x1f82);
         g.drawRoundRect(4, 140, WIDTH - 8, rectHeight, 8, 8);

         g.setFont(font);
         g.setColor(0xfcd305);
         g.drawString(StringTable.strings[23], WIDTH >> 1, 160, Graphics.BOTTOM | Graphics.HCENTER);
         g.setColor(0x1f82);
         g.drawString(StringTable.strings[0], WIDTH >> 1, 162, Graphics.TOP | Graphics.HCENTER);
      }
   }

   public final void run() {
      screenState = 0;
      stateStep = 0;
      // Tracks the wall-clock time of the previous iteration so dt covers update, paint and sleep
      // time.
      long lastTime = System.currentTimeMillis();
      while (screenState != -1) {
         if (inputLockTimer > 0) {
            inputLockTimer--;
         }
         long dt = System.currentTimeMillis() - lastTime;
         lastTime = System.currentTimeMillis();
         // While paused the loop only yields, so no update runs and no key edges are computed.
         if (!paused) {
            needsRepaint = false;
            // resume after the canvas was hidden
            checkResume();
            updateScreen((int) dt);
            // Edges are computed here only when no repaint is wanted; otherwise paint computes
            // them, so each frame computes them once on either path.
            if (!needsRepaint) {
               pressedKeys = (heldKeys & ~prevHeldKeys);
               releasedKeys = (prevHeldKeys & ~heldKeys);
               prevHeldKeys = heldKeys;
               // a release that came before its press was seen clears the held keys
               if (pendingKeyUp != 0) {
                  // The key pressed and released between two frames has now produced its press
                  // edge, so it is dropped from heldKeys.
                  heldKeys = 0;
               }
               pendingKeyUp = 0;
            } else {
               needsRepaint = false;
               repaint();
               serviceRepaints();
            }
            Thread.yield();

            try {
               // Sleeps out the rest of a 75 ms frame, about 13 frames per second; a frame that
               // already took longer does not sleep.
               long elapsed = System.currentTimeMillis() - lastTime;
               if (elapsed < 75L) {
                  Thread.sleep(75L - elapsed);
               }
            } catch (Exception e) {
            }
         } else {
            Thread.yield();
         }
      }
      // Forcing gameInProgress makes saveSettings store the current piece and blocks along with
      // the scores before the MIDlet is destroyed.
      BlockStack.gameInProgress = true;
      saveSettings();
      Thread.yield();
      GMidlet.instance.destroyApp(true);
   }

   /**
    * Splits text into lines narrower than width pixels in the given font, breaking at '\n', at the
    * last space, or mid-word when the line holds no space. Returns null for null text; an empty
    * string gives an empty array. Example with every character 10 pixels wide and width 30: "ab
    * cd" reaches 30 at the space, so "ab" is emitted, start moves to 3, and "cd" becomes the final
    * line.
    */
   private static String[] wrapText(String source, int width, int fontIndex) {
      if (source == null) {
         return null;
      }
      // Initial capacity is a line-count estimate based on how many '0' glyphs fit in one line.
      Vector lines = new Vector((source.length() / (width / BitmapFont.charWidth('0', fontIndex))), 10);
      int start = 0, lastSpace = 0, pos = 0, pixels = 0;
      char[] text = source.toCharArray();
      byte[] charWidths = new byte[text.length];
      // Widths are cached in up to 256 tables of 256 entries, keyed by the high and low byte of
      // each char and allocated on first use; a cached 0 counts as unknown, so zero-width
      // characters are measured again.
      byte[][] cachedWidth = new byte[256][];
      for (int i = 0; i < text.length; i++) {
         int chCode = text[i] >> 8;
         int chIndex = text[i] & 0xff;
         byte[] chWidths = cachedWidth[chCode];
         if (chWidths == null) {
            cachedWidth[chCode] = chWidths = new byte[256];
         }
         if (chWidths[chIndex] == 0) {
            chWidths[chIndex] = (byte) BitmapFont.charWidth(text[i], fontIndex);
         }
         charWidths[i] = chWidths[chIndex];
      }
      while (pos < text.length) {
         int chCode = text[pos];
         if (chCode == '\n') {
            lines.addElement(new String(text, start, pos - start));
            pixels = 0;
            pos++;
            lastSpace = pos;
            start = pos;
            continue;
         }
         if (chCode == ' ') {
            lastSpace = pos;
         }

         pixels += charWidths[pos];
         // Once the running width reaches width, the line ends at the last space if one follows
         // start; otherwise it breaks right before the current character.
         if (pixels >= width) {
            if (lastSpace == start) {
               // Punctuation that is not the last character stays on the current line even past
               // the width, so no line starts with '.', ',', '!', '?', ')', ';' or ':'; the next
               // character then forces the break.
               if (pos + 1 < text.length) {
                  if (text[pos] == '.') {
                     pos++;
                     continue;
                  } else if (text[pos] == ',') {
                     pos++;
                     continue;
                  } else if (text[pos] == '!') {
                     pos++;
                     continue;
                  } else if (text[pos] == '?') {
                     pos++;
                     continue;
                  } else if (text[pos] == ')') {
                     pos++;
                     continue;
                  } else if (text[pos] == ';') {
                     pos++;
                     continue;
                  } else if (text[pos] == ':') {
                     pos++;
                     continue;
                  }
               }
               lines.addElement(new String(text, start, pos - start));
               start = pos;
               lastSpace = pos;
            } else {
               lines.addElement(new String(text, start, lastSpace - start));
               start = lastSpace + 1;
               lastSpace = start;
            }
            // The new line's width is recounted from start through pos, so the character that
            // triggered the break is already included.
            pixels = 0;

            for (int i = start; i <= pos; i++) {
               pixels += charWidths[i];
            }
            pos++;
         } else {
            pos++;
         }
      }

      // Whatever follows the last break becomes the final line.
      if (start < source.length()) {
         lines.addElement(new String(text, start, text.length - start));
      }

      String[] lineTable = new String[lines.size()];
      for (int i = 0; i < lineTable.length; i++) {
         lineTable[i] = (String) lines.elementAt(i);
      }

      lines.removeAllElements();

      return lineTable;
   }
   
   /**
    * Computes key edges for frames that asked for a repaint, then draws the current screen and the
    * hidden overlay unless paused. The clip is reset first because the drawing code narrows it.
    */
   public final void paint(Graphics g) {

      pressedKeys = (heldKeys & ~prevHeldKeys);
      releasedKeys = (prevHeldKeys & ~heldKeys);
      prevHeldKeys = heldKeys;

      if (g != null) {
         g.setClip(0, 0, WIDTH, HEIGHT);
         g.clipRect(0, 0, WIDTH, HEIGHT);
         if (!paused) {
            drawScreen(g);
            drawPauseOverlay(g);
         }
      }
      // a release that came before its press was seen clears the held keys
      if (pendingKeyUp != 0) {
         heldKeys = 0;
      }
      pendingKeyUp = 0;
   }

   /**
    * Opens or creates store "kms" and parses record 1 when any record exists; getRecord returns
    * the bytes, so the store can be closed before parsing. Any error is printed and the current
    * values are kept.
    */
   private static void loadSettings() {
      System.out.println("loadParams");
      try {
         RecordStore store = RecordStore.openRecordStore("kms", true);

         if (store.getNumRecords() > 0) {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            readSettings(is);
            is.close();
         } else {
            // no parameters saved
            store.closeRecordStore();
         }

      } catch (Exception e) {
         System.out.println("E:loadParams" + e.getMessage());
      }
   }

   /**
    * Serializes first, then deletes and recreates the store, so the new store is empty and
    * addRecord writes the data as its first record. Failures at any step are printed and
    * swallowed.
    */
   public static final void saveSettings() {
      System.out.println("saveParams");
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(baos);
      try {
         writeSettings(dos);
         byte[] data = baos.toByteArray();
         dos.close();
         try {
            RecordStore.deleteRecordStore("kms");
         } catch (Exception e) {}

         RecordStore store = RecordStore.openRecordStore("kms", true);
         if (store != null) {
            if (store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
         }
      } catch (Exception e) {
         System.out.println("E:saveParams" + e.getMessage());
      }
   }

   /**
    * True whenever reading did not throw, even if the resource held fewer bytes than dest.
    */
   private static boolean loadResource(byte[] dest, String resourceName) {
      if (readResourceInto(dest, resourceName, 0) >= 0) {
         return true;
      }
      return false;
   }

   /**
    * Looks the resource up from the classpath root, calls skip repeatedly until offset bytes are
    * skipped, then reads until dest is full or the stream ends. Returns the number of bytes read,
    * or -1 if anything throws, including a missing resource.
    */
   private static int readResourceInto(byte[] dest, String resourceName, int offset) {
      try {
         InputStream in = resourceName.getClass().getResourceAsStream("/" + resourceName);
         int skipped;
         while (offset > 0) {
            skipped = (int) in.skip(offset);
            offset -= skipped;
         }
         int totalRead = 0;
         int bytesRead = 0;
         while (totalRead < dest.length && (bytesRead = in.read(dest, totalRead, dest.length - totalRead)) >= 0) {
            totalRead += bytesRead;
         }
         in.close();
         return totalRead;
      } catch (Exception e) {}
      return -1;
   }

   /**
    * Keeps one data file "d<index>" in memory and reloads the whole file only when another index
    * is asked for; then it decodes length bytes at offset as an image. Returns null if decoding
    * fails. Every call shown here uses file 0, so it is read once.
    */
   public static final Image loadSizedImage(final int offset, final int length, final int index) {
      if (loadedImageIndex != index) {
         // Dropping the old buffer first lets it be collected before the new one is allocated.
         imageData = null;
         imageData = new byte[imageSizes[index]];

         loadResource(imageData, "d" + index);
         loadedImageIndex = index;
      }
      try {
         Image image = Image.createImage(imageData, offset, length);
         if (image == null) {
            System.out.println("#####" + "file:" + index + " loadImage2: " + offset + "|" + length
                    + "MEM+FREE:" + Runtime.getRuntime().freeMemory());
            return null;
         }
         return image;
      } catch (Exception e) {
         System.out.println("ERROR loadImage2: " + offset + "|" + length);
         return null;
      }
   }

   /**
    * Loads "/<name>.png" from the resources; returns null on any failure.
    */
   public static Image loadImage(String resourceName) {
      try {
         System.out.println("loadImage:<" + resourceName + ">" + "MEM+FREE:" + Runtime.getRuntime().freeMemory());
         Image image = Image.createImage("/" + resourceName + ".png");
         return image;
      } catch (Exception e) {
         System.out.println("ERR loadImage:" + resourceName + "|" + e.getMessage());
         return null;
      }
   }

   public final void commandAction(Command c, Displayable d) {
   }

   /**
    * Fills every name slot with strings[51] before loading, so the table has names when no record
    * exists. loadSavedGame is set so that a stored game is restored into BlockStack at startup.
    */
   private final void initGame() {
      int i;

      for (i = 0; i < slotScores.length; i++) {
         slotNames[i] = StringTable.strings[51];
      }
      BlockStack.gameIsLoaded = false;
      BlockStack.loadSavedGame = true;
      loadSettings();

      initMainMenu();
   }

   /**
    * Builds six entries, or seven when GMidlet.siteUrl is set. Their order must match the cases in
    * updateMenu, where index 5 is the site link only when it exists and is exit otherwise.
    */
   private static void initMainMenu() {
      int pos = 0;
      int siteLinks = 0;
      if (GMidlet.siteUrl != null) {
         siteLinks++;
      }
      mainMenuItems = new String[5 + 1 + siteLinks];
      mainMenuItems[pos++] = StringTable.strings[1];
      mainMenuItems[pos++] = StringTable.strings[2];
      mainMenuItems[pos++] = StringTable.strings[3];
      mainMenuItems[pos++] = StringTable.strings[4];
      mainMenuItems[pos++] = StringTable.strings[8];
      if (GMidlet.siteUrl != null) {
         hasSiteLink = true;
         mainMenuItems[pos++] = StringTable.strings[14];
      }
      mainMenuItems[pos] = StringTable.strings[5];
   }

   /**
    * Synchronized like updateScreen, so the switch to the pause menu cannot happen in the middle
    * of a frame update.
    */
   private synchronized void pauseLevel() {
      if ((screenState == 3) && (level != null)) {
         openPauseMenu();
      }
   }

   private void resumeLevel() {
      if ((screenState == 3) && (level != null)) {
         BlockStack.resume();
      }
   }

   /**
    * Clears the old labels and builds new ones in font 1; a null string leaves that side blank.
    */
   public static void setSoftKeys(String left, String right) {
      if (leftSoftKeyLabel != null) {
         leftSoftKeyLabel.clear();
      }
      leftSoftKeyLabel = null;
      if (rightSoftKeyLabel != null) {
         rightSoftKeyLabel.clear();
      }
      rightSoftKeyLabel = null;
      leftSoftKey = left;
      rightSoftKey = right;

      if (leftSoftKey != null) {
         leftSoftKeyLabel = new BitmapFont(leftSoftKey, 1);
      }
      if (rightSoftKey != null) {
         rightSoftKeyLabel = new BitmapFont(rightSoftKey, 1);
      }

      needsRepaint = true;
   }

   /**
    * Nothing is drawn in a level while BlockStack.state is 0. Labels are bottom-anchored 3 pixels
    * below the screen edge in a level and 1 pixel below it elsewhere.
    */
   private static void drawSoftKeys(Graphics g) {
      if ((screenState == 3) && (BlockStack.state == 0)) {
         return;
      }
      g.setClip(0, 0, WIDTH, HEIGHT);

      int add = 3;
      if (screenState != 3) {
         add = 1;
      }

      if ((leftSoftKey != null) && (leftSoftKeyLabel != null)) {
         leftSoftKeyLabel.draw(g, 1, HEIGHT + add, Graphics.BOTTOM | Graphics.LEFT);
      }
      if ((rightSoftKey != null) && (rightSoftKeyLabel != null)) {
         rightSoftKeyLabel.draw(g, WIDTH - 1, HEIGHT + add, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Resetting stateStep to 0 makes the new screen's update set itself up on the next frame; until
    * then drawScreen draws nothing.
    */
   static void changeScreen(int newState, String left, String right) {
      screenState = newState;
      stateStep = 0;
      needsRepaint = true;
      setSoftKeys(left, right);
   }

   /**
    * Each frame calls the update method for screenState. The level screen also asks for a repaint
    * every frame, and states with no case, such as -1, do nothing.
    */
   private final synchronized void updateScreen(int dt) {

      switch (screenState) {
         case 0:
            updateSplash();
            break;
         case 1:
            updateLoading(dt);
            break;
         case 2:
            updateMenu(dt);
            break;
         case 4:
            updatePauseMenu(dt);
            break;
         case 3:
            needsRepaint = true;
            updateLevel(dt);
            break;
         case 7:
            updateAbout();
            break;
         case 9:
            updateScores();
            break;
         case 6:
            updateHelp();
            break;
         case 8:
            updateExit();
            break;
         case 5:
            updateLevelExit();
            break;
         case 10:
            updateOptionsMenu(dt);
            break;
         case 12:
            updateLevelSelect(dt);
            break;
         case 32:
            updateConnect();
            break;
         case 14:
            updateDownload();
            break;
      }
   }

   /**
    * State 5 has no draw case, so during its two frames only the soft keys are drawn.
    */
   private final void drawScreen(Graphics g) {
      if (stateStep == 0) {
         return;
      }
      switch (screenState) {
         case 0:
            drawSplash(g);
            break;
         case 1:
            drawIntro(g);
            break;
         case 2:
            drawBannerScreen(g);
            break;
         case 4:
            drawPauseMenu(g);
            break;
         case 3:
            drawLevel(g);
            break;
         case 8:
            drawExit(g);
            break;
         case 6:
            drawHelp(g);
            break;
         case 7:
            drawAbout(g);
            break;
         case 32:
            drawConnect(g);
            break;
         case 14:
            drawDownload(g);
            break;
         case 9:
            drawScores(g);
            break;
         case 10:
            drawSettings(g);
            break;
         case 12:
            drawLevelSelect(g);
            break;
      }

      if (stateStep != 0) {
         drawSoftKeys(g);
      }
   }

   // settings, high scores and the saved game
   private static void readSettings(DataInputStream is) throws IOException {
      // Field order must match writeSettings: a levelCount byte, ten score int and name UTF pairs,
      // a saved flag, and if that is set a level byte followed by the game data.
      levelCount = is.readByte();

      for (int i = 0; i < slotScores.length; i++) {
         slotScores[i] = is.readInt();
         slotNames[i] = is.readUTF();
      }

      hasSavedGame = is.readBoolean();
      if (hasSavedGame) {
         savedLevel = is.readByte();  //get level id
      } else {
         savedLevel = 0;  // no saved level
      }
      // Game data is read only when loadSavedGame is also set; otherwise the rest of the record is
      // left unread and the scores are reset to zero.
      if (BlockStack.loadSavedGame && hasSavedGame) {
         BlockStack.score = is.readShort();
         BlockStack.scoreStr = new BitmapFont("" + BlockStack.score, 1);
         BlockStack.levelScore = is.readShort();
         byte currentX = is.readByte();
         byte currentY = is.readByte();

         BlockStack.newBlock = null;
         BlockStack.newBlock = new Piece(currentX, currentY);
         BlockStack.newBlock.direction = is.readByte();
         BlockStack.newBlock.type = is.readByte();
         BlockStack.newBlock.reversed = is.readByte();
         BlockStack.newBlock.variant = is.readByte();
         BlockStack.newBlock.topCell = is.readByte();
         BlockStack.newBlock.joinCell = is.readByte();
         // Each piece gets its raw fields first, then configure with its variant, then resetMove
         // and commitMove; the falling piece and the stored blocks go through the same sequence.
         BlockStack.newBlock.configure(BlockStack.newBlock.variant);
         BlockStack.newBlock.resetMove();
         BlockStack.newBlock.commitMove();
         BlockStack.bNewBlock = false;

         BlockStack.blocks = null;
         BlockStack.blocks = new Vector(50, 10);

         // A block count, then 8 bytes per block in the same field order as the falling piece.
         int pieceCount = is.readInt();
         if (pieceCount > 0) {
            for (int i = 0; i < pieceCount; i++) {
               final byte x = is.readByte();
               final byte y = is.readByte();
               final Piece piece = new Piece(x, y);
               piece.direction = is.readByte();
               piece.type = is.readByte();
               piece.reversed = is.readByte();
               piece.variant = is.readByte();
               piece.topCell = is.readByte();
               piece.joinCell = is.readByte();
               piece.configure(piece.variant);
               piece.resetMove();
               piece.commitMove();
               BlockStack.blocks.addElement(piece);
            }
         }
         BlockStack.gameIsLoaded = true;
         // With the flag cleared, later loadSettings calls stop restoring the game until some
         // screen sets it again.
         BlockStack.loadSavedGame = false;
      } else {// no saved game restored
         BlockStack.score = 0;
         BlockStack.scoreStr = new BitmapFont("" + BlockStack.score, 1);
         BlockStack.levelScore = 0;
      }
   }

   /**
    * Writes the game part only when gameInProgress is set and clears it afterwards, so every save
    * that must include the game sets it first, as run, settings, the pause menu and level select
    * do. Score and levelScore are cut to 16 bits, and piece fields to 8.
    */
   private static void writeSettings(DataOutputStream os) throws IOException {
      os.writeByte(levelCount);
      for (int i = 0; i < slotScores.length; i++) {
         os.writeInt(slotScores[i]);
         os.writeUTF(slotNames[i]);

      }

      if (BlockStack.gameInProgress) {
         os.writeBoolean(true);
         // The level number stored here is what the level select offers to continue after the next
         // load.
         savedLevel = BlockStack.level;
         //remember level id for saved game
         os.writeByte(savedLevel);

         os.writeShort(BlockStack.score);
         os.writeShort(BlockStack.levelScore);

         os.writeByte(BlockStack.newBlock.x);
         os.writeByte(BlockStack.newBlock.y);
         os.writeByte(BlockStack.newBlock.direction);
         os.writeByte(BlockStack.newBlock.type);
         os.writeByte(BlockStack.newBlock.reversed);
         os.writeByte(BlockStack.newBlock.variant);
         os.writeByte(BlockStack.newBlock.topCell);
         os.writeByte(BlockStack.newBlock.joinCell);

         os.writeInt(BlockStack.blocks.size());
         final Enumeration en = BlockStack.blocks.elements();
         while (en.hasMoreElements()) {
            final Piece piece = (Piece) en.nextElement();
            os.writeByte(piece.x);
            os.writeByte(piece.y);
            os.writeByte(piece.direction);
            os.writeByte(piece.type);
            os.writeByte(piece.reversed);
            os.writeByte(piece.variant);
            os.writeByte(piece.topCell);
            os.writeByte(piece.joinCell);
         }
         BlockStack.gameInProgress = false;
      } else {
         os.writeBoolean(false);
         savedLevel = 0;
      }
   }

   /**
    * Asks whether to play sound. Mask 0x10b0 is the confirm bits 0x1090 plus 0x20: a confirm key
    * turns sound on, 0x20 alone turns it off, and both go on to loading.
    */
   private static void updateSplash() {
      if (stateStep == 0) {
         stateStep = 1;
         setHeaderText(null, StringTable.strings[38]);
         setSoftKeys(StringTable.strings[21], StringTable.strings[22]);
         return;
      }
      if ((pressedKeys & 0x10b0) != 0) {
         if ((pressedKeys & 0x1090) != 0) {
            soundOn = true;
         } else {
            soundOn = false;
         }
         changeScreen(1, null, null);  //goto the loading screen
         titleLabel = null;
         splashImage = null;
         return;
      }
   }

   private final void drawSplash(Graphics g) {
      drawMenu(g);
   }

   /**
    * Draws the header, then the wrapped text below the title down to y 296, with arrows when the
    * text has more lines than visibleCount.
    */
   private final void drawMenu(Graphics g) {
      if (stateStep == 0) {
         return;
      }

      drawHeader(g);
      drawList(g, WIDTH >> 1, menuPadding + titleHeight + 4, 296, Graphics.HCENTER);
      drawScrollArrows(g, (firstVisibleIndex > 0), firstVisibleIndex < listItems.length - visibleCount);
   }

   private void drawHeader(Graphics g) {
      clearScreen(g);

      if (screenState != 0) {
         drawDivider(g);
      }
   }

   final static void clearScreen(Graphics g) {
      g.setColor(0x6f380c);
      g.fillRect(0, 0, WIDTH, HEIGHT);
   }

   static int visibleCount = 0;

   /**
    * Three lines under the title, the middle one yellow, then the title label centred at y 8.
    */
   private static void drawDivider(Graphics g) {

      g.setColor(0xff95d0);

      g.drawLine(8, menuPadding + titleHeight - 2, WIDTH - 8, menuPadding + titleHeight - 2);

      g.drawLine(8, menuPadding + titleHeight + 2, WIDTH - 8, menuPadding + titleHeight + 2);

      g.setColor(0xffff00);

      g.drawLine(8, menuPadding + titleHeight, WIDTH - 8, menuPadding + titleHeight);
      if (titleLabel != null) {
         titleLabel.draw(g, WIDTH >> 1, 8, Graphics.TOP | Graphics.HCENTER);
      }
   }

   private static void drawList(Graphics g, int x, int startY, int endY, int anchor) {
      drawListWithOffset(g, x, startY, endY, anchor, 0);
   }

   /**
    * visibleCount is computed only while it is 0, so the first list drawn after setHeaderText
    * fixes the page size; the scores screen sets it beforehand. Example: startY 40, endY 296 and
    * 15-pixel labels give 257 / 16 = 16 rows.
    */
   private static void drawListWithOffset(Graphics g, int x, int startY, int endY, int anchor, int minSpaceY) {
      if ((listItems == null) || (listItems[0] == null)) {
         return;
      }
      int yStep = listItems[0].getHeight() + 1;
      if (minSpaceY > yStep) {
         yStep = minSpaceY;
      }
      if (visibleCount == 0) {
         visibleCount = (endY - startY + 1) / (listItems[0].getHeight() + 1);
      }

      int y = startY;
      if (listItems.length < visibleCount) {
         // A list shorter than the page is pushed down half a row per missing row; 4 lines on a
         // 16-row page with 16-pixel steps start 12 × 8 = 96 pixels lower.
         y += (visibleCount - listItems.length) * (yStep >> 1);
      }

      for (int i = firstVisibleIndex, n = 0; (i < listItems.length) && (n < visibleCount); i++, n++) {
         if (listItems[i] != null) {
            // Masking with 0xd keeps only the horizontal anchor bits (HCENTER 1, LEFT 4, RIGHT 8),
            // so the vertical part is always TOP.
            listItems[i].draw(g, x, y, Graphics.TOP | (0xd & anchor));
         }
         y += yStep;
      }
   }

   /**
    * Clears each label and empties the slots; it returns null so callers can assign the result to
    * drop the array too.
    */
   private static BitmapFont[] disposeItems(BitmapFont[] array) {
      if (array != null) {
         for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
               array[i].clear();
            }
            array[i] = null;
         }
      }
      return null;
   }

   private static void clearListItems() {
      listItems = disposeItems(listItems);
   }

   /**
    * Replaces the title and wraps text to 232 pixels in font 1; it resets the scroll and
    * visibleCount so the next draw computes the page size again.
    */
   private static void setHeaderText(String title, String text) {
      clearListItems();
      titleLabel = null;
      titleLabel = new BitmapFont(title, 0);
      String[] lines = wrapText(text, WIDTH - 8, 1);
      listItems = new BitmapFont[lines.length];
      for (int i = 0; i < lines.length; i++) {
         listItems[i] = new BitmapFont(lines[i], 1);
         lines[i] = null;
      }
      firstVisibleIndex = 0;
      visibleCount = 0;
   }

   /**
    * Step 0 loads font 1 and the loading text, which drawIntro shows at step 1; since step 0 asks
    * for a repaint, that text is painted before step 1 runs its heavy loading.
    */
   private final void updateLoading(int dt) {
      switch (stateStep) {
         case 0:  // loading
            BitmapFont.loadImages(1);
            titleLabel = new BitmapFont(StringTable.strings[40], 1);
            needsRepaint = true;
            stateStep = 1;

            return;
         case 1:
            BitmapFont.loadImages(0);
            splashImage = loadSizedImage(5568, 27139, 0);  // splash image from data file 0
            splashTimer = 3000;

            loadSprites();

            needsRepaint = true;
            stateStep = 2;
            // The blink interval for step 3, in milliseconds.
            stateTimer = 300;
            // load music before menu screen
            SoundManager.init();
            if (soundOn) {
               SoundManager.unmute();
            } else {
               SoundManager.mute();
            }
            SoundManager.play(0);
            return;
         case 2:// wait
            splashTimer -= dt;
            if (splashTimer > 0) {
               return;
            }

            setHeaderText(null, StringTable.strings[0]);
            needsRepaint = true;
            stateStep = 3;

            return;
         case 3:// blinking prompt
            stateTimer -= dt;
            if (stateTimer <= 0) {
               // Adding rather than resetting keeps the average blink at 300 ms even when frames
               // overshoot.
               stateTimer += 300;
               blinkOn = !blinkOn;
               needsRepaint = true;
            }

            if (pressedKeys != 0) {
               // Any key at all moves on to the main menu.
               changeScreen(2, StringTable.strings[18], null);

               splashTimer = 0;
               stateTimer = 150;
            }
            return;
      }
   }

   /**
    * Step 1 shows the loading text centred; later steps show the splash, and at step 3 the
    * blinking prompt, placed so that its lines end at the bottom of the screen.
    */
   private static void drawIntro(Graphics g) {
      clearScreen(g);
      if (stateStep == 1) {
         if (titleLabel != null) {
            titleLabel.draw(g, WIDTH >> 1, HEIGHT >> 1, Graphics.TOP | Graphics.HCENTER);
         }
         return;
      }
      if (stateStep > 1) {
         if (splashImage != null) {
            g.drawImage(splashImage, WIDTH >> 1, HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);
         }
         if (stateStep == 3) {
            if (blinkOn) {
               drawList(g, WIDTH >> 1, HEIGHT - (listItems[0].getHeight() + 1) * listItems.length, HEIGHT, Graphics.HCENTER);
            }
         }
      }
   }

   /**
    * Loads only the images still missing, so calls after the first, from loading and from the main
    * menu, cost nothing.
    */
   private static void loadSprites() {
      if (characterParts == null) {
         characterParts = new Image[2];
      }
      if (characterParts[0] == null) {
         characterParts[0] = loadSizedImage(0x7fc3, 350, 0);
      }
      if (characterParts[1] == null) {
         characterParts[1] = loadSizedImage(0x8121, 265, 0);
      }
      if (arrowImage == null) {
         arrowImage = loadSizedImage(0x822a, 168, 0);
      }
   }

   /**
    * Step 0 rebuilds the entries with cursorPos, which holds the entry chosen last time, so
    * returning to the menu highlights it; cursorPos is cleared only after that.
    */
   private final void updateMenu(int dt) {
      if (stateStep == 0) {
         SoundManager.play(0);
         splashImage = null;

         loadSprites();

         setMenuItems(mainMenuItems, cursorPos);

         needsRepaint = true;
         stateStep++;
         cursorPos = 0;
         stateTimer = 150;
         return;
      }

      updateSelection(dt);
      // Confirm keys, 0x1090: the bits for NUM5, code -5 and code -6.
      if ((pressedKeys & 0x1090) != 0) {
         cursorPos = selectedIndex;

         switch (cursorPos) {
            case 0:
               // level selection
               selectedIndex = 0;
               changeScreen(12, StringTable.strings[18], StringTable.strings[19]);

               return;
            case 1:
               changeScreen(9, null, StringTable.strings[19]);
               returnScreen = 2;  //remember current screen

               return;
            case 2: // settings
               changeScreen(10, StringTable.strings[20], StringTable.strings[19]);
               returnScreen = 2;  //remember current screen
               return;
            case 3:

               changeScreen(6, null, null);

               return;
            case 4:
               changeScreen(7, null, null);
               return;
            case 5:
               // This case depends on hasSiteLink matching the entry list that initMainMenu built.
               if (hasSiteLink) {
                  useAltServer = false;
                  changeScreen(14, null, null);
                  return;
               }
               changeScreen(8, StringTable.strings[21], StringTable.strings[22]);
               return;
            case 6:
               changeScreen(8, StringTable.strings[21], StringTable.strings[22]);
               break;
         }
      }
   }

   /**
    * Also advances both sprite animations every 150 ms. Up is 0x201 (NUM2 or code -1) and down is
    * 0x8002 (NUM8 or code -2); the selection stops at either end without wrapping. An out-of-range
    * index, left over from a longer menu, is reset to 0.
    */
   private static void updateSelection(int dt) {
      stateTimer -= dt;
      if (stateTimer <= 0) {
         stateTimer += 150;
         animFrames[0] = (animFrames[0] + 1) % animSequences[0].length;
         animFrames[1] = (animFrames[1] + 1) % animSequences[1].length;
         needsRepaint = true;
      }
      if (menuEntries == null) {
         return;
      }
      if ((selectedIndex < 0) || (selectedIndex >= menuEntries.length)) {
         selectedIndex = 0;
      }
      if ((pressedKeys & 0x201) != 0) {
         if (selectedIndex > 0) {
            selectedIndex--;
            needsRepaint = true;
         }
      } else if ((pressedKeys & 0x8002) != 0) {
         if (selectedIndex < menuEntries.length - 1) {
            selectedIndex++;
            needsRepaint = true;
         }
      }
   }

   /**
    * Builds font 0 labels; the index is not checked here, because updateSelection clamps it on the
    * next frame.
    */
   private static void setMenuItems(String[] items, int index) {
      if (menuEntries != null) {
         for (int i = 0; i < menuEntries.length; i++) {
            menuEntries[i] = null;
         }
         menuEntries = null;
      }
      menuEntries = new BitmapFont[items.length];
      for (int i = 0; i < menuEntries.length; i++) {
         menuEntries[i] = new BitmapFont(items[i], 0);
      }
      selectedIndex = index;
   }

   private static void drawMenuList(Graphics g, int startY, int endY) {
      drawCarousel(g, startY, endY);
   }

   // draw selectable menu with scroll
   private static void drawCarousel(Graphics g, int startY, int endY) {
      if (menuEntries == null) {
         return;
      }
      int lineHeight = menuEntries[0].getHeight() + 1;
      // Example with 20-pixel rows from y 20 to 298: 279 / 20 = 13 rows, capped to 7 entries, and
      // the block is centred at 20 + (278 - 139) / 2 = 89.
      int maxItems = (endY - startY + 1) / lineHeight;
      if (maxItems > menuEntries.length) {
         maxItems = menuEntries.length;
      }
      int y = startY + ((endY - startY - (lineHeight * maxItems - 1)) >> 1);
      // The window keeps the selection near the middle. With 10 entries, 5 rows and selection 8,
      // firstItem is 6, then 6 + 5 ≥ 10 pulls it back to 5, so rows 5 to 9 show with the selection
      // in the fourth row.
      int firstItem = Math.max(0, selectedIndex - (maxItems >> 1));
      if ((firstItem + maxItems) >= menuEntries.length) {
         firstItem = menuEntries.length - maxItems;
      }
      int selectedY = y + ((selectedIndex - firstItem) * lineHeight);
      g.setColor(0x6f380c);
      // The sprites are centred on the selected row, 3 pixels above its middle.
      drawCharacters(g, menuEntries[selectedIndex].getWidth(), selectedY + (lineHeight >> 1) - 3);
      for (int i = 0; i < maxItems; i++) {
         menuEntries[i + firstItem].draw(g, WIDTH >> 1, y, Graphics.TOP | Graphics.HCENTER);
         y += lineHeight;
      }
      drawScrollArrows(g, firstItem > 0, (firstItem >= 0) && (firstItem < (menuEntries.length - maxItems)));
   }

   // animated sprites on both sides of the selected item
   private static void drawCharacters(Graphics g, int itemWidth, int y) {
      // The clip is one frame wide and centred on x, and the strip is shifted left by the frame's
      // start, so only that frame shows; frame index 2 of the left strip, for example, spans 35 to
      // 40.
      final int swidth = columnOffsets[0][animSequences[0][animFrames[0]] + 1] - columnOffsets[0][animSequences[0][animFrames[0]]];
      final int sheight = characterParts[0].getHeight();
      // The left sprite sits 13 pixels outside the label's left edge, and the right one 11 pixels
      // outside its right edge.
      int x = (WIDTH >> 1) - (itemWidth >> 1) - 13;
      int top = y - (sheight >> 1);
      g.setClip(x - (swidth >> 1), top, swidth, sheight);
      g.drawImage(characterParts[0], x - columnOffsets[0][animSequences[0][animFrames[0]]] - (swidth >> 1), top, Graphics.TOP | Graphics.LEFT);

      final int rwidth = columnOffsets[1][animSequences[1][animFrames[1]] + 1] - columnOffsets[1][animSequences[1][animFrames[1]]];
      final int rheight = characterParts[1].getHeight();
      x = (WIDTH >> 1) + (itemWidth >> 1) + 11;
      top = y - (rheight >> 1);
      g.setClip(x - (rwidth >> 1), top, rwidth, rheight);
      g.drawImage(characterParts[1], x - columnOffsets[1][animSequences[1][animFrames[1]]] - (rwidth >> 1), top, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, WIDTH, HEIGHT);
   }

   /**
    * Unless running from the site, time spent in a level counts down and the connect screen takes
    * over once it drops below zero. Step 0 builds the level once, reloads the stored data and runs
    * a first update; step 1 updates every frame.
    */
   private final void updateLevel(int dt) {
      if (!GMidlet.runningFromSite) {
         if (timeRemaining < 0) {
            changeScreen(32, null, null);
            return;
         }
         timeRemaining -= dt;
      }

      if (stateStep == 1) {

         // When the level sets BlockStack.paused, the pause menu opens instead of the update.
         if (BlockStack.paused) {
            openPauseMenu();
            return;
         }
         level.update(dt, heldKeys, pressedKeys, releasedKeys);
      } else {
         if (stateStep == 0) {
            needsRepaint = true;
            SoundManager.stopAll();

            if (level == null) {
               bannerImage = null;
               System.gc();
               Thread.yield();
               //load savedgame
               if (BlockStack.loadSavedGame) {
                  // A saved game passes the stored level number, while a new game passes
                  // selectedLevel + 1, so BlockStack receives level numbers starting at 1.
                  level = new BlockStack(this, savedLevel);
                  BlockStack.titleStr = null;
                  BlockStack.titleStr = new BitmapFont(StringTable.strings[15] + savedLevel, 1);
               } else {//load selected level
                  System.out.println("level+1 = " + (selectedLevel + 1));
                  level = new BlockStack(this, selectedLevel + 1);
               }
            }
            // Loading after the level object exists puts the values read from the store in place
            // before the first update runs.
            loadSettings();
            System.out.println(" ========================== Game.gameIsLoaded = " + BlockStack.gameIsLoaded);
            level.update(dt, heldKeys, pressedKeys, releasedKeys);
            stateStep++;
            needsRepaint = true;
         }
      }
   }

   private final void drawLevel(Graphics g) {
      if (level != null) {
         level.paint(g);
      }
   }

   /**
    * Takes two frames: the first resets BlockStack and drops the level, the second returns to the
    * main menu.
    */
   private void updateLevelExit() {
      if (stateStep == 0) {
         if (level != null) {
            BlockStack.reset();
         }
         level = null;
         stateStep++;
         return;
      }
      if (stateStep == 1) {
         changeScreen(2, StringTable.strings[18], null);
         return;
      }
   }

   /**
    * Shows three text parts, including GMidlet.appVersion, scrolls them page by page, and returns
    * to the menu on 0x20.
    */
   private static void updateAbout() {
      if (stateStep == 0) {
         final String txt = StringTable.strings[42] + "\n"
                 + StringTable.strings[43] + GMidlet.appVersion + "\n"
                 + StringTable.strings[45];
         setHeaderText(StringTable.strings[8], txt);
         setSoftKeys(null, StringTable.strings[19]);
         stateStep++;
         return;
      }
      scrollList(listItems, visibleCount);
      if ((pressedKeys & 0x20) != 0) {
         clearListItems();
         changeScreen(2, StringTable.strings[18], null);
         return;
      }
   }

   private final void drawExit(Graphics g) {
      drawMenu(g);
   }

   private final void drawDownload(Graphics g) {
      drawMenu(g);
   }

   private void drawHelp(Graphics g) {
      drawMenu(g);
   }

   private static void updateHelp() {
      if (stateStep == 0) {
         setHeaderText(StringTable.strings[4], StringTable.strings[41]);
         setSoftKeys(null, StringTable.strings[19]);
         stateStep++;
         return;
      }
      scrollList(listItems, visibleCount);
      if ((pressedKeys & 0x20) != 0) {
         clearListItems();
         changeScreen(2, StringTable.strings[18], null);
         return;
      }
   }

   /**
    * Scrolls a page at a time: up jumps back one page, clamped at 0, and down moves forward only
    * while lines remain past the page. With 25 lines and 10 per page the index goes 0, 10, 20,
    * then stops because 30 is not below 25.
    */
   private static void scrollList(BitmapFont[] list, int visibleLines) {
      if (list == null) {
         return;
      }
      // A list that fits on one page does not scroll at all.
      if ((firstVisibleIndex == 0)
              && ((firstVisibleIndex + visibleLines) >= list.length)) {
         return;
      }
      if ((pressedKeys & 0x201) != 0) {
         firstVisibleIndex -= visibleLines;
         if (firstVisibleIndex < 0) {
            firstVisibleIndex = 0;
            return;
         }
         needsRepaint = true;
      } else if ((pressedKeys & 0x8002) != 0) {
         if ((firstVisibleIndex + visibleLines) < list.length) {
            firstVisibleIndex += visibleLines;
            needsRepaint = true;
         }
      }
   }

   /**
    * Confirm sets state -1, which ends the loop in run, which then saves; 0x20 goes back to the
    * main menu.
    */
   private static void updateExit() {
      if (stateStep == 0) {
         setHeaderText(StringTable.strings[5], StringTable.strings[39]);
         setSoftKeys(StringTable.strings[21], StringTable.strings[22]);
         stateStep++;
         return;
      }
      scrollList(listItems, visibleCount);
      if ((pressedKeys & 0x1090) != 0) {
         SoundManager.stopAll();
         clearListItems();
         changeScreen(-1, null, null);
      }
      if ((pressedKeys & 0x20) != 0) {
         clearListItems();
         changeScreen(2, StringTable.strings[18], null);
      }
   }

   private void drawAbout(Graphics g) {
      drawMenu(g);
   }

// connect to site
   private final void drawConnect(Graphics g) {
      drawMenu(g);
   }

   /**
    * At step 1, 0x20 quits the application outright. Confirm opens the browser synchronously, with
    * isConnecting guarding hideNotify; failure returns to the main menu, and success shows a final
    * message whose 0x20 also quits.
    */
   private static void updateConnect() {
      switch (stateStep) {
         case 0:
            SoundManager.stopAll();
            setHeaderText(null, StringTable.strings[55]);
            setSoftKeys(StringTable.strings[56], StringTable.strings[28]);
            stateStep++;
            needsRepaint = true;
            return;
         case 1:
            scrollList(listItems, visibleCount);
            if ((pressedKeys & 0x20) != 0) {
               changeScreen(-1, null, null);
            }
            if ((pressedKeys & 0x1090) != 0) {
               connectSucceeded = false;
               isConnecting = true;
               GMidlet.instance.openBrowser(StringTable.strings[53]);
               isConnecting = false;
               if (!connectSucceeded) {
                  changeScreen(2, StringTable.strings[18], null);
               } else {
                  stateStep++;
               }
               return;
            }
            break;
         // This case falls through into case 3, so the new text's scroll and back checks already
         // run in the same frame.
         case 2:
            setHeaderText(null, StringTable.strings[36]);
            setSoftKeys(null, StringTable.strings[24]);
            stateStep++;
            needsRepaint = true;
         case 3:
            scrollList(listItems, visibleCount);
            if ((pressedKeys & 0x20) != 0) {
               changeScreen(-1, null, null);
               return;
            }
            break;
      }
      return;
   }

   private void drawSettings(Graphics g) {

      clearBackground(g);
      drawDivider(g);
      drawMenuList(g, menuPadding + 2 * titleHeight, 276);
   }

// download
   private static void updateDownload() {
      // Case 1 falls through into case 2. With useAltServer the step jumps to 4, so back returns
      // to the menu without the site link page; otherwise back at step 2 shows that page, and back
      // again returns to the menu.
      switch (stateStep) {
         case 0:
            // try to connect
            connectSucceeded = false;
            isConnecting = true;
            GMidlet.instance.openBrowser(useAltServer ? "http://wap.portal.example/g/game" : GMidlet.siteUrl);
            isConnecting = false;
            if (!connectSucceeded) {
               changeScreen(2, StringTable.strings[18], null);
            } else {
               stateStep++;
            }
            return;
         case 1:
            setHeaderText(null, StringTable.strings[36]);
            setSoftKeys(null, StringTable.strings[24]);
            stateStep += (useAltServer) ? 3 : 1;
            needsRepaint = true;
         case 2:
            scrollList(listItems, visibleCount);
            if ((pressedKeys & 0x20) != 0) {
               clearListItems();
               stateStep++;
               return;
            }
            break;
         case 3:
            setHeaderText(StringTable.strings[14],
                    StringTable.strings[37] + GMidlet.siteUrl);
            setSoftKeys(null, StringTable.strings[19]);
            stateStep++;
            needsRepaint = true;
            return;
         case 4:
            scrollList(listItems, visibleCount);
            if ((pressedKeys & 0x20) != 0) {
               clearListItems();
               changeScreen(2, null, null);
               return;
            }
            break;
      }
      return;
   }

   /**
    * Step 0 reloads the stored data with loadSavedGame set, so a saved game is back in BlockStack
    * before the save on exit.
    */
   private void updateOptionsMenu(int dt) {
      if (stateStep == 0) {

         BlockStack.gameIsLoaded = false;
         BlockStack.loadSavedGame = true;
         loadSettings();
         SoundManager.play(0);
         selectedOption = 0;

         titleLabel = new BitmapFont(StringTable.strings[3], 0);
         refreshOptionLabel();
         needsRepaint = true;
         stateStep++;
         return;
      }

      updateSelection(dt);
      // Mask 0x8203 covers every up and down key; the label is rebuilt with the new selection.
      if ((pressedKeys & 0x8203) != 0) {
         selectedOption = selectedIndex;
         refreshOptionLabel();
      }
      if ((pressedKeys & 0x1090) != 0) {
         selectedOption = selectedIndex;
         switch (selectedIndex) {
            case 0:
               soundOn = !soundOn;
               if (soundOn) {
                  SoundManager.unmute();
                  SoundManager.play(0);
               } else {
                  SoundManager.stopAll();
                  SoundManager.mute();
               }
               break;
         }
         refreshOptionLabel();
      }
      if ((pressedKeys & 0x20) != 0) {
         // save
         BlockStack.gameInProgress = true;
         saveSettings();

         if (returnScreen == 2) {
            changeScreen(2, StringTable.strings[18], null);
            return;
         } else {
            SoundManager.stopAll();
            changeScreen(4, StringTable.strings[18], null);

            return;
         }

      }

   }

   /**
    * Rebuilds the one-entry menu with the current sound state and keeps the selection.
    */
   private void refreshOptionLabel() {
      optionLabels[0] = StringTable.strings[9]
              + ((soundOn) ? StringTable.strings[10] : StringTable.strings[11]);
      setMenuItems(optionLabels, selectedOption);
      needsRepaint = true;
   }

   /**
    * Draws the three columns by pointing listItems at each one in turn. Because they share
    * firstVisibleIndex and visibleCount, the rows stay aligned while scrolling; listItems is left
    * on the score column, which clearListItems disposes on exit.
    */
   private void drawScores(Graphics g) {
      clearBackground(g);
      drawDivider(g);
      final int endY = HEIGHT - 1 - Math.max(arrowImage.getHeight(), BitmapFont.lineHeight(0));

      listItems = tableColumns[0];
      drawList(g, 12, 20 + titleHeight + 2, endY, Graphics.HCENTER);

      listItems = tableColumns[1];
      drawList(g, 30, 20 + titleHeight + 2, endY, Graphics.LEFT);

      listItems = tableColumns[2];
      drawList(g, 236, 20 + titleHeight + 2, endY, Graphics.RIGHT);

      drawScrollArrows(g, firstVisibleIndex > 0, firstVisibleIndex >= 0 && (firstVisibleIndex < listItems.length - visibleCount));
   }

   /**
    * Step 0 rebuilds all three columns and fixes visibleCount from the space between the title and
    * the arrows, so drawList keeps that page size.
    */
   private static void updateScores() {
      if (stateStep == 0) {

        titleLabel = new BitmapFont(StringTable.strings[2], 0);

         {
            for (int i = 0; i < tableColumns[0].length; i++) {
               tableColumns[0][i] = new BitmapFont((i + 1) + "", 1);
               tableColumns[1][i] = new BitmapFont(slotNames[i], 1);
               tableColumns[2][i] = new BitmapFont(slotScores[i] + "", 1);
            }
            firstVisibleIndex = 0;
            stateStep++;
            needsRepaint = true;

            final int endY = HEIGHT - 1 - Math.max(arrowImage.getHeight(), BitmapFont.lineHeight(0));
            visibleCount = (endY - 20 - titleHeight) / (BitmapFont.lineHeights[1] + 1);
         }
         return;
      }
      // All columns have ten rows, so scrolling by the rank column moves all three together.
      scrollList(tableColumns[0], visibleCount);
      if ((pressedKeys & 0x20) != 0) {
         clearListItems();
         changeScreen(2, StringTable.strings[18], null);
         return;
      }
   }

   private final void drawPauseMenu(Graphics g) {
      clearBackground(g);
      drawDivider(g);
      if (level != null) {
         // The menuHeight block is centred vertically; drawCarousel centres the entries within it
         // again.
         int startY = ((HEIGHT - menuHeight) >> 1);
         int endY = HEIGHT - startY;
         drawCarousel(g, startY, endY);
      }
   }

   private static void resetReturn() {
      returnScreen = -1;
      returnStep = -1;
   }

   /**
    * Stores the screen, step and soft keys, so continue puts the level back exactly where it was.
    */
   private void openPauseMenu() {
      returnScreen = screenState;
      returnStep = stateStep;
      returnLeftSoftKey = leftSoftKey;
      returnRightSoftKey = rightSoftKey;

      menuIndex = 0;
      BlockStack.pause();
      changeScreen(4, StringTable.strings[18], null);
   }

   private final void updatePauseMenu(int dt) {
      if (stateStep == 0) {

         // Entry 1 is overwritten with the sound label, so it always shows the current state.
         menuItems[1] = StringTable.strings[9] + ((soundOn) ? StringTable.strings[10] : StringTable.strings[11]);

         setMenuItems(menuItems, menuIndex);
         titleLabel = new BitmapFont(StringTable.strings[12], 0);

         needsRepaint = true;
         stateStep++;
         return;
      }
      updateSelection(dt);
      if ((pressedKeys & 0x1090) != 0) {
         menuIndex = selectedIndex;
         switch (menuIndex) {
            case 0:
               // continue
               screenState = returnScreen;
               stateStep = returnStep;
               resetReturn();
               needsRepaint = true;
               // resume game
               BlockStack.resume();
               setSoftKeys(returnLeftSoftKey, returnRightSoftKey);
               return;
            case 1:
               soundOn = !soundOn;
               if (soundOn) {
                  SoundManager.unmute();
                  SoundManager.stopAll();
               } else {
                  SoundManager.mute();
               }
               menuItems[1] = StringTable.strings[9] + ((soundOn) ? StringTable.strings[10] : StringTable.strings[11]);
               setMenuItems(menuItems, menuIndex);
               needsRepaint = true;
               return;
            // The third entry saves and quits the level.
            default:
               BlockStack.gameInProgress = true;
               // When BlockStack.state is 2, the level first runs completeJoin, updateNextPiece
               // and spawnPiece, so the saved snapshot is the state after those calls.
               if (BlockStack.state == 2) {
                  level.completeJoin();
                  level.updateNextPiece();
                  level.spawnPiece();
               }
               saveSettings();
               resetReturn();
               changeScreen(5, StringTable.strings[18], null);
               break;
         }
      }
   }

   private final void drawLevelSelect(Graphics g) {
      drawBannerAndList(g);
      drawDivider(g);
   }

   /**
    * Step 0 reloads the stored data to learn hasSavedGame before building the entries.
    */
   private final void updateLevelSelect(int dt) {
      if (stateStep == 0) {

         titleLabel = new BitmapFont(StringTable.strings[1], 0);

         BlockStack.gameIsLoaded = false;
         BlockStack.loadSavedGame = true;
         loadSettings();

         // check for savedgame
         System.out.println("isSavedGame = " + hasSavedGame);

         rebuildLevelMenu(0);
         stateStep++;
         return;
      }

      updateSelection(dt);

      // Left (0x804: NUM4 or code -3) and right (0x2008: NUM6 or code -4) change the level only
      // while the last entry, the level choice, is selected.
      if (selectedIndex >= menuEntries.length - 1) {
         if ((pressedKeys & 0x804) != 0) {
            if (selectedLevel > 0) {
               selectedLevel--;
               rebuildLevelMenu(selectedIndex);
               needsRepaint = true;
            }
         } else if ((pressedKeys & 0x2008) != 0) {

            if (selectedLevel < (levelCount - 1)) {
               selectedLevel++;
               rebuildLevelMenu(selectedIndex);
               needsRepaint = true;
            }
         }
      }
      if ((pressedKeys & 0x1090) != 0) {
         BlockStack.gameIsLoaded = false;
         // An entry before the last exists only when a saved game exists, and continues it. The
         // last entry starts a new game; any saved game first has its score recorded and is saved
         // once more.
         if (selectedIndex < menuEntries.length - 1) {
            BlockStack.loadSavedGame = true;
         } else {            // new game
            if (hasSavedGame) {
               BlockStack.recordScore();
               BlockStack.gameInProgress = true;
               saveSettings();
            }
            BlockStack.loadSavedGame = false;
         }
         changeScreen(3, StringTable.strings[24], null);
         return;
      } else if ((pressedKeys & 0x20) != 0) {
         needsRepaint = true;
         changeScreen(2, StringTable.strings[18], null);
         return;
      }
   }

   /**
    * The label shows arrows for the directions that remain. With levelCount 3: level 0 gives
    * strings[15] + " 1>", and level 2 gives strings[15] + "<3".
    */
   private static void rebuildLevelMenu(int index) {
      String[] levelItems;

      if (hasSavedGame) {
         levelItems = new String[2];
         levelItems[0] = StringTable.strings[17];
         levelItems[1] = StringTable.strings[15] + ((selectedLevel <= 0) ? " " : "<") + (selectedLevel + 1) + ((selectedLevel >= levelCount - 1) ? "" : ">");
      } else {
         levelItems = new String[1];
         levelItems[0] = StringTable.strings[15] + ((selectedLevel <= 0) ? " " : "<") + (selectedLevel + 1) + ((selectedLevel >= levelCount - 1) ? "" : ">");
      }
      setMenuItems(levelItems, index);
      for (int i = 0; i < levelItems.length; i++) {
         levelItems[i] = null;
      }
      return;

   }

   private final void drawBannerScreen(Graphics g) {
      drawBannerAndList(g);
   }

   /**
    * On the main menu the list starts below the banner; other screens start it at y 20. The list
    * always ends at y 298.
    */
   private final void drawBannerAndList(Graphics g) {
      clearBackground(g);

      if (bannerImage != null) {
         drawMenuList(g, screenState == 2 ? bannerImage.getHeight() : 20, 298);
      } else {
         drawMenuList(g, 20, 298);
      }
   }

   /**
    * Fills the screen and draws the banner only on the main menu.
    */
   private static void clearBackground(Graphics g) {
      g.setClip(0, 0, WIDTH, HEIGHT);
      g.setColor(0x6f380c);
      g.fillRect(0, 0, WIDTH, HEIGHT);

      if (screenState == 2) {
         if (bannerImage != null) {
            g.drawImage(bannerImage, WIDTH >> 1, 0, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   /**
    * The arrow image holds two stacked halves and is drawn ending at the screen bottom. The clip
    * shows the top half for up, the bottom half for down, or both.
    */
   private static void drawScrollArrows(Graphics g, boolean up, boolean down) {
      if ((up || down) && (arrowImage != null)) {
         int aw = arrowImage.getWidth();
         int ah = arrowImage.getHeight() >> 1;
         g.setClip((WIDTH >> 1) - (aw >> 1), HEIGHT - (up ? (ah << 1) : ah), aw, up && down ? ah << 1 : ah);
         g.drawImage(arrowImage, WIDTH >> 1, HEIGHT - (ah << 1), Graphics.TOP | Graphics.HCENTER);
      }
   }

}
