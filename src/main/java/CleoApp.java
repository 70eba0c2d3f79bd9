import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CleoApp extends MIDlet implements Runnable {
   /**
    * A 16-step wobble of up to two pixels, indexed with & 0x0f.
    */
   private static final byte[] bobOffsets
      = new byte[] {0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1};
   private static final String[] levelNames
      = new String[] {"CITY GATES", "CHEOPS", "VINEYARDS", "CHEFREN",
                      "CITADELS", "TUTANKHAMUN", "ALEXANDRIA", "NEFERTITI"};
   /**
    * Bytes skipped in each level resource before the even level's data.
    */
   private static final int[] levelOffsets
      = new int[] {2115, 2119, 2108, 2129, 2104, 2128, 2118, 2134};
   private static final String[] mainMenu
      = new String[] {"START GAME", "HELP", "EXIT"};
   private static final String[] pauseMenu
      = new String[] {"RESUME GAME", "EXIT"};
   private static final String[] helpText
      = new String[] {"PRESS DOWN TO", "THROW BOOMERANG", "", "COLLECT ALL",
                      "STARS TO OPEN", "BONUS LEVEL"};

   private Thread gameThread = new Thread(this);
   public Random random = new Random(System.currentTimeMillis());

   private int mapWidth, mapHeight;
   private short[] tiles;
   /**
    * Eight column bytes per tile, so 4096 bytes cover 512 tiles.
    */
   private byte[] tileShapes = loadResource("/alt", 4096);
   private TileScroller scene = new TileScroller(22, 24);
   private GameScreen screen = new GameScreen(this, scene);
   private boolean paused;

   /**
    * Coordinates are pixels and tiles are 8 by 8; mapWidth and mapHeight count tiles. Anything off
    * the map yields -1.
    */
   private int tileAt(int x, int y) {
      if (x >= 0 && x < mapWidth << 3 && y >= 0 && y < mapHeight << 3)
         return tiles[(x >> 3) + (y >> 3) * mapWidth];
      return -1;
   }

   /**
    * Outside the map this returns 8 (top 0, end 8), so off-map columns count as fully solid.
    */
   private int tileColumnBits(int x, int y) {
      int tile = tileAt(x, y);
      if (tile < 0)
         return 8;
      return tileShapes[(tile << 3) + (x & 0x07)] & 0xff;
   }

   /**
    * Returns the signed distance in pixels from y down to the surface in column x: positive means
    * that many pixels of air below, zero means resting on it, negative means that many pixels
    * inside solid. Each column byte holds the solid span's top in its high nibble and its end in
    * the low nibble. Example: byte 0x38 with y & 7 = 1 gives 3 - 1 = 2, and with y & 7 = 5 gives
    * -2.
    */
   private int groundHeight(int x, int y) {
      int tile    = tileColumnBits(x, y  );
      int tileTop = tile >> 4;
      int rem     = y & 0x07;
      // At or below the end of this tile's solid span, so the surface is the top of the tile
      // underneath, measured from this row: with rem 6 and a top of 2 below, 2 + 8 - 6 = 4.
      if (rem >= (tile & 0x0f))
         return (tileColumnBits(x, y + 8) >> 4) + 8 - rem;
      // A span starting at row 0 may continue from the tile above; if that tile is solid to its
      // bottom (low nibble 8), its top is used, shifted up by 8, so the depth counts through both
      // tiles.
      if (tileTop == 0) {
         tile = tileColumnBits(x, y - 8);
         if ((tile & 0x0f) == 8)
            tileTop = (tile >> 4) - 8;
      }
      return tileTop - rem;
   }

   /**
    * Result 3 means the tile does not steer and ordinary ground friction applies; 0 selects the
    * low steer-tile friction with no push; the other values push left (negative) or right
    * (positive) by 24 per unit per frame.
    */
   private int tileSteer(int x, int y) {
      switch (tileAt(x, y)) {
         case (412): case (413):
            return -1;
         case (414): case (415):
            return 1;
         case (423):
            return -2;
         case (424):
            return 2;
         case (439): case (440): case (441): case (442):
            return 0;
         default:
            return 3;
      }
   }

   /**
    * Reads the first record as a big-endian unsigned 16-bit value, {0x01, 0x2C} giving 300; no
    * record or any exception gives 0.
    */
   private int loadRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         RecordEnumeration e = store.enumerateRecords(null, null, false);
         if (e.hasNextElement()) {
            byte[] data = e.nextRecord();
            store.closeRecordStore();
            return (data[0] << 8) & 0xff00 | (data[1] & 0xff);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
      return 0;
   }

   /**
    * Deleting the store first keeps exactly one record; only the low 16 bits of value are kept,
    * and any error is ignored.
    */
   private void saveRecord(String name, int value) {
      byte[] data = new byte[2];
      data[0] = (byte) (value >> 8);
      data[1] = (byte) value;
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         store.addRecord(data, 0, 2);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public CleoApp() {
      Display.getDisplay(this).setCurrent(screen);
      paused = false;
   }

   public byte[] readBytes(DataInputStream stream, int length)
      throws IOException
   {
      byte[] array = new byte[length];
      stream.readFully(array);
      return array;
   }

   /**
    * Returns null if the resource cannot be read; readFully fails when fewer than size bytes are
    * present.
    */
   public byte[] loadResource(String file, int size) {
      byte[] output = null;
      DataInputStream stream;
      try {
         stream = new DataInputStream(getClass().getResourceAsStream(file));
         output = readBytes(stream, size);
         stream.close();
      } catch (IOException e) {
      }
      return output;
   }

   /**
    * The platform calls this again on resume, and a Thread can be started only once, so paused
    * tells resume from first start.
    */
   public void startApp()
      throws MIDletStateChangeException
   {
      if (paused)
         paused = false;
      else
         gameThread.start();
   }

   public void destroyApp(boolean unconditional)
      throws MIDletStateChangeException
   {
   }

   /**
    * The game loop checks this flag and opens the pause menu.
    */
   public void pauseApp() {
      paused = true;
   }

   private void showEndScreen(boolean owlSaved, int score, int hiScore) {
      boolean endOver  = false;
      // Sampled on entry so a button still held from the previous screen does not end this one;
      // only a new press counts.
      boolean lastFire = screen.keyStates[Canvas.RIGHT] |
                         screen.keyStates[Canvas.FIRE];
      int fade = 0;
      screen.clearFrame();
      if (owlSaved) {
         screen.drawButtonSmall(45, 44);
         screen.drawButtonLarge(91, 44);
      } else {
         screen.drawButtonSmall(42, 44);
         screen.drawButtonWide( 88, 44);
      }
      // Scores are shown times 100.
      screen.drawText("SCORE " + score * 100, 44,   148);
      screen.drawText("HISCORE " +  hiScore * 100, 28,   164);
      // The loop keeps running after the press until the fade reaches 8.
      while (!endOver || screen.fadeLevel < 8) {
         long ticks = System.currentTimeMillis();
         if (!endOver) {
            boolean fire = screen.keyStates[Canvas.RIGHT] |
                           screen.keyStates[Canvas.FIRE];
            if (fire && !lastFire)
               endOver = true;
            lastFire = fire;
         }
         // fade & 0x1e gives an even shift from 0 to 30, so each frame reads the next 2-bit field
         // of the constant and the sequence repeats every 16 frames; the first case uses cards 4
         // to 7, the second 0 to 3.
         int flare = owlSaved
                   ? (4 + ((0x1b9 >> (fade++ & 0x1e)) & 0x03))
                   : ((0xe79e79 >> (fade++ & 0x1e)) & 0x03);
         screen.drawCard(flare, 75, 84);
         if (endOver) {
            if (screen.fadeLevel < 8)
               ++screen.fadeLevel;
         } else if (screen.fadeLevel > 0)
            --screen.fadeLevel;
         screen.repaint();
         screen.serviceRepaints();
         // Each frame lasts at least 35 ms, about 28 frames per second.
         while (System.currentTimeMillis() - ticks < 35L)
            Thread.yield();
      }
   }

   private int showMenu(String[] items) {
      boolean menuOver = false;
      boolean lastUp   = screen.keyStates[Canvas.UP];
      boolean lastDown = screen.keyStates[Canvas.DOWN];
      boolean lastFire = screen.keyStates[Canvas.RIGHT] |
                         screen.keyStates[Canvas.FIRE];
      int select = 0;
      int count  = items.length;
      boolean changed = true;
      while (!menuOver || screen.fadeLevel < 8) {
         long ticks = System.currentTimeMillis();
         if (!menuOver) {
            boolean up   = screen.keyStates[Canvas.UP];
            boolean down = screen.keyStates[Canvas.DOWN];
            boolean fire = screen.keyStates[Canvas.RIGHT] |
                           screen.keyStates[Canvas.FIRE];
            if (up && !lastUp && select > 0) {
               --select;
               changed = true;
            }
            if (down && !lastDown && select < count - 1) {
               ++select;
               changed = true;
            }
            if (fire && !lastFire)
               menuOver = true;
            lastUp   = up;
            lastDown = down;
            lastFire = fire;
         }
         if (changed) {
            screen.clearFrame();
            screen.drawLogo(48, 52);
            // Items are 16 pixels apart and centred at 8 pixels per character on a 176-pixel
            // width: with 3 items the rows are at 123, 139 and 155.
            for (int i = 0; i < items.length; ++i)
               screen.drawText(items[i],
                               (176 - items[i].length() * 8) / 2,
                               147 - (items.length - i * 2) * 8);
            // The 15-character cursor starts at (22 - 15) * 4 = 28.
            screen.drawText(">             <",
                               (22 - ">             <".length()) * 4,
                               147 - (items.length - select * 2) * 8);
            changed = false;
         }
         if (menuOver) {
            if (screen.fadeLevel < 8)
               ++screen.fadeLevel;
         } else if (screen.fadeLevel > 0)
            --screen.fadeLevel;
         screen.repaint();
         screen.serviceRepaints();
         while (System.currentTimeMillis() - ticks < 35L)
            Thread.yield();
      }
      return select;
   }

   /**
    * max is the highest unlocked main level and must be below 8, the number of names.
    */
   private int showLevelSelect(int max) {
      boolean menuOver = false;
      boolean lastUp   = screen.keyStates[Canvas.UP];
      boolean lastDown = screen.keyStates[Canvas.DOWN];
      boolean lastFire = screen.keyStates[Canvas.RIGHT] |
                         screen.keyStates[Canvas.FIRE];
      int count  = max + 1;
      int select = 0;
      boolean changed = true;
      while (!menuOver || screen.fadeLevel < 8) {
         long ticks = System.currentTimeMillis();
         if (!menuOver) {
            boolean up   = screen.keyStates[Canvas.UP];
            boolean down = screen.keyStates[Canvas.DOWN];
            boolean fire = screen.keyStates[Canvas.RIGHT] |
                           screen.keyStates[Canvas.FIRE];
            if (up && !lastUp && select > 0) {
               --select;
               changed = true;
            }
            if (down && !lastDown && select < count - 1) {
               ++select;
               changed = true;
            }
            if (fire && !lastFire)
               menuOver = true;
            lastUp   = up;
            lastDown = down;
            lastFire = fire;
         }
         if (changed) {
            screen.clearFrame();
            // Rows are 12 pixels apart and centred on 208 pixels: for 3 names the first row is
            // (208 - 24 - 8) / 2 = 88.
            for (int i = 0; i < count; ++i)
               screen.drawText(levelNames[i],
                               (176 - levelNames[i].length() * 8) / 2,
                               (208 - (count - 1) * 12 - 8) / 2 + i * 12);
            screen.drawText(">             <",
                               28, (208 - (count - 1) * 12 - 8) / 2
                               + select * 12);
            changed = false;
         }
         if (menuOver) {
            if (screen.fadeLevel < 8)
               ++screen.fadeLevel;
         } else if (screen.fadeLevel > 0)
            --screen.fadeLevel;
         screen.repaint();
         screen.serviceRepaints();
         while (System.currentTimeMillis() - ticks < 35L)
            Thread.yield();
      }
      return select;
   }

   private void showMessage(String[] text) {
      boolean messageOver = false;
      boolean lastFire = screen.keyStates[Canvas.RIGHT] |
                         screen.keyStates[Canvas.FIRE];
      screen.clearFrame();
      for (int i = 0; i < text.length; ++i)
         screen.drawText(text[i],
                         (176 - text[i].length() * 8) / 2,
                         (208 - (text.length - 1) * 12 - 8) / 2 + i * 12);
      while (!messageOver || screen.fadeLevel < 8) {
         long ticks = System.currentTimeMillis();
         if (!messageOver) {
            boolean fire = screen.keyStates[Canvas.RIGHT] |
                           screen.keyStates[Canvas.FIRE];
            if (fire && !lastFire)
               messageOver = true;
            lastFire = fire;
         }
         if (messageOver) {
            if (screen.fadeLevel < 8)
               ++screen.fadeLevel;
         } else if (screen.fadeLevel > 0)
            --screen.fadeLevel;
         screen.repaint();
         screen.serviceRepaints();
         while (System.currentTimeMillis() - ticks < 35L)
            Thread.yield();
      }
   }

   private void drawLives(int lives) {
      screen.drawIcon(lives, 17, 4);
   }

   private void drawThrows(int count) {
      screen.drawIcon(count, 45, 4);
   }

   /**
    * Two digits, tens then units.
    */
   private void drawStars(int stars) {
      screen.drawIcon(stars / 10, 73, 4);
      screen.drawIcon(stars % 10, 81, 4);
   }

   private void drawScore(int score) {
      for (int i = 0; i < 5; ++i) {
         // Five digits from the units leftwards, units at x = 148; leading zeros are drawn and
         // higher digits dropped.
         screen.drawIcon(score % 10, (22 - i) * 8 - 28, 4);
         score /= 10;
      }
   }

   public void run() {
      screen.loadTitleScreen();
      int maxSavedLevel = loadRecord("level");
      int hiScore       = loadRecord("score");
      Player player = null;
      try {
         player = Manager.createPlayer(getClass()
                     .getResourceAsStream("thm.mid"), "audio/midi");
         player.realize();
         player.start();
      } catch (Exception e) {
      }
      title: while (true) {
         switch (showMenu(mainMenu)) {
            case (0): {
               // The music is closed when a game starts and never created again in this run.
               if (player != null)
                  player.close();
               player = null;
               int level  = 0;
               int lives  = 3;
               int throwsLeft = 3;
               int score  = 0;
               if (maxSavedLevel > 0)
                  level = showLevelSelect(maxSavedLevel) << 1;
               screen.loadGameScreen();
               do {
                  int wind   = 0;
                  int frame  = 0;
                  int startX = 0, startY = 0, exitX = 0, exitY = 0;
                  int stars = 0;
                  int cellsX = 0, cellsY = 0;
                  int indices = 0;
                  // per 64x64 cell: head of a linked list of object references
                  byte[] cellHeads = null;
                  byte[] obRefs = new byte[255];
                  byte[] obNext = new byte[255];
                  // Slots per object: 0 the last frame it ran, 1 its type, 2 and 3 its pixel
                  // position, 4 to 8 per-type state. The level resource must not list more than
                  // 149 objects.
                  int[][] obData = new int[149][9];
                  try {
                     // Both entries of a pair, the main level and its bonus, come from the one
                     // resource named by level >> 1.
                     DataInputStream stream = new DataInputStream(getClass()
                       .getResourceAsStream("/" + (level >> 1)));
                     // even levels are stored after the bonus level data
                     if ((level & 0x1) == 0) {
                        // skip may return fewer bytes than asked, so it is repeated until the
                        // whole offset is consumed.
                        long bytes = levelOffsets[level >> 1];
                        while (bytes > 0)
                           bytes -= stream.skip(bytes);
                     }
                     // Map sizes are stored as powers of two: a byte of 5 gives 32 tiles.
                     mapWidth = scene.mapWidth
                              = 1 << stream.readUnsignedByte();
                     mapHeight = scene.mapHeight
                               = 1 << stream.readUnsignedByte();
                     scene.tileIndices = null;
                     tiles             = null;
                     // The scroller and the game share one tile array, so tiles rewritten by
                     // objects 11 and 12 change both drawing and collision.
                     tiles = scene.tileIndices = new short[mapWidth * mapHeight];
                     for (int i = 0; i < mapWidth * mapHeight; ++i) {
                        short tile = stream.readShort();
                        // Tile 427 is replaced at random per load: 0 to 4 keep 427, 5 to 9 give
                        // 428, 10 to 14 give 429 and 15 gives 426, that is 5/16, 5/16, 5/16 and
                        // 1/16.
                        if (tile == 427) {
                           int index = random.nextInt() & 0x0f;
                                 if (index < 5)
                              tile = 427;
                           else if (index < 10)
                              tile = 428;
                           else if (index < 15)
                              tile = 429;
                           else
                              tile = 426;
                        }
                        tiles[i] = tile;
                     }
                     startX = stream.readUnsignedByte() << 3;
                     startY = stream.readUnsignedByte() << 3;
                     exitX  = stream.readUnsignedByte() << 3;
                     exitY  = stream.readUnsignedByte() << 3;
                     // A cell is 8 by 8 tiles, so the map must be at least 8 tiles wide and high
                     // to have any cells.
                     cellsX = mapWidth >> 3;
                     cellsY = mapHeight >> 3;
                     cellHeads = new byte[cellsX * cellsY];
                     for (int i = 0; i < cellsX * cellsY; ++i)
                        cellHeads[i] = -1;
                     // The count byte is the number of objects, so a byte of 0 means none; objects
                     // fill obData from the highest index down.
                     int objects = stream.readUnsignedByte() - 1;
                     for (int j = objects; j >= 0; --j) {
                        int type = stream.readUnsignedByte();
                        int x    = stream.readUnsignedByte();
                        int y    = stream.readUnsignedByte();
                        obData[j][1] = type;
                        obData[j][2] = x << 3;
                        obData[j][3] = y << 3;
                        int left = 0, top = 0, right = 0, bottom = 0;
                        switch (type) {
                           case (0):
                              obData[j][4] = (random.nextInt() & 0x7fffffff) % 12;
                              left   = x - 1 >> 3;
                              top    = y - 1 >> 3;
                              right  = x >> 3;
                              bottom = y >> 3;
                              ++stars;
                              break;
                           case (1):
                              obData[j][2] += 4;
                              left   = x - 2 >> 3;
                              top    = y + 1 >> 3;
                              right  = x + 1 >> 3;
                              bottom = y + 1 >> 3;
                              break;
                           case (2): case (5): case (6): {
                              int run = stream.readUnsignedByte();
                              obData[j][4] = run << 3;
                              obData[j][7] = random.nextInt() % 12;
                              left   = x - 1 >> 3;
                              top    = y >> 3;
                              right  = x + run >> 3;
                              bottom = y + 1 >> 3;
                              break;
                           }
                           case (3):
                              left   = x - 1 >> 3;
                              top    = y - 4 >> 3;
                              right  = x >> 3;
                              bottom = y + 1 >> 3;
                              break;
                           case (4): {
                              int width  = stream.readUnsignedByte();
                              int height = stream.readUnsignedByte();
                              obData[j][4] = width << 4;
                              obData[j][5] = height << 4;
                              obData[j][6] = (random.nextInt() & 0x7fffffff)%(obData[j][4] + 1);
                              obData[j][7] = (random.nextInt() & 0x7fffffff)%(obData[j][5] + 1);
                              left   = x - 1 >> 3;
                              top    = y - 1 >> 3;
                              right  = x + width >> 3;
                              bottom = y + height >> 3;
                              break;
                           }
                           case (7):
                              left   = x - 1 >> 3;
                              top    = y >> 3;
                              right  = x >> 3;
                              bottom = y + 1 >> 3;
                              break;
                           case (9):
                              left   = x - 1 >> 3;
                              top    = y - 2 >> 3;
                              right  = x >> 3;
                              bottom = y >> 3;
                              break;
                           case (10):
                              left   = x - 1 >> 3;
                              top    = y >> 3;
                              right  = x >> 3;
                              bottom = y + 1 >> 3;
                              break;
                           case (11):
                              left   = x - 1 >> 3;
                              top    = y >> 3;
                              right  = x >> 3;
                              bottom = y >> 3;
                              break;
                           case (12):
                              obData[j][4] = stream.readUnsignedByte();
                              obData[j][5] = stream.readUnsignedByte();
                              obData[j][6] = stream.readUnsignedByte();
                              left   = x - 1 >> 3;
                              top    = y >> 3;
                              right  = x >> 3;
                              bottom = y + 1 >> 3;
                              break;
                        }
                        // link the object into every cell it overlaps
                        int ptr = left + top * cellsX;
                        for (int sy = top; sy <= bottom; ++sy) {
                           for (int sx = left; sx <= right; ++sx) {
                              obRefs[indices] = (byte) j;
                              obNext[indices] = cellHeads[ptr];
                              // New links are pushed onto the front, so each cell lists its
                              // objects most recent first.
                              cellHeads[ptr++] = (byte) (indices++);
                           }
                           // Jump from past the right bound to the left bound of the next cell
                           // row.
                           ptr += cellsX - (right - left + 1);
                        }
                     }
                     stream.close();
                  } catch (IOException e) {
                  }
                  int heroX     = startX;
                  int heroY     = startY;
                  int heroVX    = 0;
                  int heroVY    = 0;
                  int animFrame = 0;
                  int hitFrame  = frame;
                  boolean flip  = false;
                  boolean lastMove  = false;
                  boolean throwing  = false;
                  // hurt starts true with hitFrame 0, giving 64 frames of protection at level
                  // start and after each respawn.
                  boolean hurt      = true;
                  boolean operative = true;
                  int boomX     = 0;
                  int boomY     = 0;
                  int boomVX    = 0;
                  int boomVY    = 0;
                  int boomFrame = 0;
                  boolean boomOut = false;
                  // Puts the hero 88 by 96 pixels into the view, its centre.
                  scene.scrollTo(heroX + wind - 88, heroY - 96);
                  drawLives(lives);
                  drawThrows(throwsLeft);
                  drawStars(stars);
                  drawScore(score);
                  boolean pause   = false;
                  boolean success = false;
                  do {
                     long ticks = System.currentTimeMillis();
                     ++frame;
                     scene.redrawDirty();
                     // Once no throws are left the view stops following.
                     if (throwsLeft > 0)
                        scene.panTo(heroX + wind - 88, heroY - 96);
                     else
                        scene.panTo(scene.scrollX, scene.scrollY);
                     // The view is 176 by 192 pixels, and the cells it touches are visited.
                     int cellLeft   = scene.scrollX >> 6;
                     int cellTop    = scene.scrollY >> 6;
                     int cellRight  = (scene.scrollX + 175) >> 6;
                     int cellBottom = (scene.scrollY + 191) >> 6;
                     int ptr = cellLeft + cellTop * cellsX;
                     boolean stomped = false;
                     // update and draw the objects in the visible cells, each once per frame
                     for (int sy = cellTop; sy <= cellBottom; ++sy) {
                        for (int sx = cellLeft; sx <= cellRight; ++sx) {
                           // Masking turns the -1 stored for an empty list or list end into 255,
                           // the end marker; that is why obRefs and obNext hold 255 entries and
                           // slot 255 is never used.
                           for (int i = cellHeads[ptr] & 0xff; i != 255; i = obNext[i] & 0xff) {
                              int[] obs = obData[obRefs[i] & 0xff];
                              // An object linked into several visible cells is updated and drawn
                              // only once per frame. frame is incremented before this test and
                              // starts at 0, matching the zero in obs[0] of new objects.
                              if (obs[0] != frame) {
                                 obs[0] = frame;
                                 int x = obs[2] - heroX;
                                 int y = obs[3] - heroY;
                                 switch (obs[1]) {
                                    case (0):
                                       if (++obs[4] == 12 && obs[6] == 0)
                                          obs[4] = 0;
                                       int bx = obs[2] - boomX;
                                       int by = obs[3] - boomY;
                                       if (obs[6] == 0 && ((throwsLeft > 0 && x > -16 && x < 16 && y > -16 && y < 20)
                                       || (boomOut && bx > -8 && bx < 8 && by > -8 && by < 8))) {
                                          obs[4] = 12; obs[6] = 1;
                                          --stars; drawStars(stars);
                                          ++score;   drawScore(score);
                                       }
                                       if (obs[4] < 18)
                                          scene.drawSprite(0x22 + (obs[4] >> 1), obs[2], obs[3]);
                                       break;
                                    case (1):
                                       if (obs[4] > 0 && ++obs[4] == 10)
                                          obs[4] = 0;
                                       if (throwsLeft > 0 && x >= -8 && x <= 16 && y > 0 && y < 8 && heroVY > 0) {
                                          obs[4] = 1; heroVY = -2048;
                                       }
                                       scene.drawSprite(0x2b + ((obs[4] + 2) >> 2), obs[2], obs[3]);
                                       break;
                                    case (2):
                                      // obs[6]: 0 and 1 walk forward and back along the run, 2 and
                                      // 3 hold for 64 frames and then return to walking in the
                                      // same direction, 4 and 5 slide off right or left 16 pixels
                                      // a frame.
                                      switch (obs[6]) {
                                         case (0): case (1):
                                            if (++obs[8] == 12)
                                               obs[8] = 0;
                                            break;
                                         case (2): case (3):
                                            if (++obs[8] == 64) {
                                                obs[6] &= 1;
                                                obs[8]  = 0;
                                            }
                                            break;
                                      }
                                      switch (obs[6]) {
                                         case (0):
                                            // Movement skips animation ticks 0, 3, 6 and 9, so it
                                            // advances on 8 of every 12 frames.
                                            if (obs[8] != 0 && obs[8] != 3 && obs[8] != 6 && obs[8] != 9 && ++obs[5] == obs[4])
                                               obs[6] = 1;
                                            break;
                                         case (1):
                                            if (obs[8] != 0 && obs[8] != 3 && obs[8] != 6 && obs[8] != 9 && --obs[5] == 0)
                                               obs[6] = 0;
                                            break;
                                         case (4):
                                            if (obs[5] < obs[4] + 128)
                                               obs[5] += 16;
                                            break;
                                         case (5):
                                            if (obs[5] > -128)
                                               obs[5] -= 16;
                                            break;
                                      }
                                      int hx = x + obs[5];
                                      if (throwsLeft > 0 && hx > -16 && hx < 16 && y > -24 && y < 12) {
                                         // Landing on it while falling turns walking into holding
                                         // (+2) and holding into sliding off (+2 again, worth 5).
                                         if (obs[6] < 4 && y > 0 && heroVY > 0) {
                                            if (obs[6] > 1) { score += 5; drawScore(score); }
                                            obs[6] += 2; obs[8] = 0;
                                            stomped = true;
                                         } else if (obs[6] < 2 && !hurt) {
                                            hitFrame = frame; --throwsLeft; drawThrows(throwsLeft);
                                            hurt = true; operative = false;
                                            if (throwsLeft > 0)
                                               heroVX = hx > 0 ? -768: 768;
                                            else
                                               heroVX = 0;
                                            heroVY = -1280;
                                         }
                                      }
                                      bx = obs[2] + obs[5] - boomX;
                                      by = obs[3] - boomY;
                                      if (boomOut && boomFrame < 8 && bx > -8 && bx < 8 && by > -16 && by < 4 && obs[6] < 4) {
                                         score += 5; drawScore(score);
                                         if (boomVX > 0) obs[6] = 4;
                                         else            obs[6] = 5;
                                         obs[8] = 0;
                                         boomFrame = 8;
                                      }
                                      // Not drawn once it has slid 128 pixels beyond either end of
                                      // its run.
                                      if (obs[5] > -128 && obs[5] < obs[4] + 128) {
                                         int frm;
                                         if (obs[6] < 2) {
                                                 if (obs[8] < 3) frm = 0;
                                            else if (obs[8] < 6) frm = 2;
                                            else if (obs[8] < 9) frm = 4;
                                            else                 frm = 2;
                                         } else frm = 6;
                                         scene.drawSprite(0x2e + frm + (obs[6] & 1), obs[2] + obs[5], obs[3]);
                                      }
                                      break;
                                    case (3):
                                       // obs[4] counts to 17, then restarts from -64 to -127. From
                                       // -16 on, the moving part is drawn (t * t >> 3) - 28 pixels
                                       // from its base: t = -16 gives 4, t = 0 gives -28, t = 16
                                       // gives 4 again.
                                       if (obs[5] == 0) {
                                          if (++obs[4] == 17)
                                             obs[4] = -(random.nextInt() & 0x3f) - 64;
                                          bx = obs[2] - boomX;
                                          by = obs[3] - boomY;
                                          if (boomOut && boomFrame < 8 && bx > -12 && bx < 12 && by > -18 && by < 2) {
                                             score += 4; drawScore(score);
                                             // Once hit, obs[5] gives the direction away from the
                                             // hero, and both parts leave: the upper one rises 16
                                             // pixels a frame until -256 while the base moves
                                             // sideways 16 pixels a frame.
                                             obs[5] = obs[2] > heroX ? 1: 2;
                                             if (obs[4] > -16) obs[6] = (obs[4] * obs[4] >> 3) - 28;
                                             boomFrame = 8;
                                          }
                                          if (obs[4] > -16) {
                                             int ty = y + ((obs[4] * obs[4] >> 3) - 28);
                                             if (throwsLeft > 0 && x > -10 && x < 10 && ty > -8 && ty < 16 && !hurt) {
                                                hitFrame = frame; --throwsLeft; drawThrows(throwsLeft);
                                                hurt = true; operative = false;
                                                if (throwsLeft > 0)
                                                   heroVX = x > 0 ? -768: 768;
                                                else
                                                   heroVX = 0;
                                                heroVY = -1280;
                                             }
                                          }
                                          if (obs[4] > -16) {
                                             int frm;
                                                  if (obs[4] < 0) frm = 0;
                                             else if (obs[4] > 0) frm = 4;
                                             else                 frm = 2;
                                             scene.drawSprite(0x36 + frm + (obs[2] > heroX ? 1: 0), obs[2], obs[3] + (obs[4] * obs[4] >> 3) - 28);
                                          }
                                          scene.drawSprite(0x3c, obs[2], obs[3]);
                                       } else {
                                          if (obs[6] > -256) {
                                             obs[6] -= 16; obs[7] += obs[5] == 1 ? 16: -16;
                                             scene.drawSprite(0x36 + (obs[2] > heroX ? 1: 0), obs[2], obs[3] + obs[6]);
                                             scene.drawSprite(0x3c, obs[2] + obs[7], obs[3]);
                                          }
                                       }
                                       break;
                                    case (4):
                                       // obs[6] and obs[7] are offsets in half pixels within the
                                       // ranges in obs[4] and obs[5], moved one step a frame
                                       // toward the hero; a width of 4 tiles gives 64 half pixels,
                                       // 32 pixels.
                                       if (obs[8] < 8) {
                                          if (++obs[8] == 8)
                                             obs[8] = 0;
                                          hx = x + (obs[6] >> 1);
                                          int hy = y + (obs[7] >> 1);
                                               if (hx <  0 && obs[6] < obs[4]) ++obs[6];
                                          else if (hx >  0 && obs[6] > 0)      --obs[6];
                                               if (hy <  0 && obs[7] < obs[5]) ++obs[7];
                                          else if (hy >  0 && obs[7] > 0)      --obs[7];
                                          bx = obs[2] + (obs[6] >> 1) - boomX;
                                          by = obs[3] + (obs[7] >> 1) - boomY;
                                          if (boomOut && boomFrame < 8 && bx > -12 && bx < 12 && by > -12 && by < 12) {
                                             score += 6; drawScore(score);
                                             // obs[8] of 8 marks it beaten, and obs[4] is reused
                                             // as its fall speed: -640 upward, then 120 more each
                                             // frame until it is 128 pixels below its range.
                                             obs[4] = -640; obs[8] = 8;
                                             boomFrame = 8;
                                          } else if (throwsLeft > 0 && hx > -16 && hx < 16 && hy > -12 && hy < 16) {
                                             if (hy > 4 && heroVY > 0) {
                                                score += 6; drawScore(score);
                                                obs[4] = -640; obs[8] = 8;
                                                stomped = true;
                                             } else if (!hurt && hx > -12 && hx < 12) {
                                                hitFrame = frame; --throwsLeft; drawThrows(throwsLeft);
                                                hurt = true; operative = false;
                                                if (throwsLeft > 0)
                                                   heroVX = hx > 0 ? -768: 768;
                                                else
                                                   heroVX = 0;
                                                heroVY = -1280;
                                             }
                                          }
                                          int frm;
                                               if (obs[8] < 2) frm = 0;
                                          else if (obs[8] < 4) frm = 2;
                                          else if (obs[8] < 6) frm = 0;
                                          else                 frm = 4;
                                          // Each object gets its own wobble phase from its index,
                                          // and the two axes run at different rates (frame and 5/4
                                          // frame).
                                          scene.drawSprite(0x3d + frm + (obs[2] + (obs[6] >> 1) > heroX ? 1: 0), obs[2] + (obs[6] >> 1) + bobOffsets[(frame + obRefs[i] * 5) & 0x0f], obs[3] + (obs[7] >> 1) + bobOffsets[((5 * frame >> 2) + obRefs[i] * 7) & 0x0f]);
                                       } else if (obs[7] < obs[5] + 256) {
                                          obs[4] += 120;
                                          obs[7] += (obs[4] + 128) >> 8;
                                          scene.drawSprite(0x41 + (obs[2] + (obs[6] >> 1) > heroX ? 1: 0), obs[2] + (obs[6] >> 1), obs[3] + (obs[7] >> 1));
                                       }
                                       break;
                                    case (5): case (6): {
                                       if (++obs[8] == 12)
                                          obs[8] = 0;
                                       switch (obs[6]) {
                                          case (0):
                                             // Moves 1 and 2 pixels on alternate frames, 1.5 on
                                             // average; it cannot be beaten, and the boomerang
                                             // only turns it around.
                                             obs[5] += (frame & 0x1) + 1;
                                             if (obs[5] >= obs[4])
                                                obs[6] = 1;
                                             break;
                                          case (1):
                                             obs[5] -= (frame & 0x1) + 1;
                                             if (obs[5] <= 0)
                                                obs[6] = 0;
                                             break;
                                       }
                                       hx = x + obs[5];
                                       if (throwsLeft > 0 && hx > -16 && hx < 16 && y > -24 && y < 20 && !hurt) {
                                          hitFrame = frame; --throwsLeft; drawThrows(throwsLeft);
                                          hurt = true; operative = false;
                                          if (throwsLeft > 0)
                                             heroVX = hx > 0 ? -768: 768;
                                          else
                                             heroVX = 0;
                                          heroVY = -1280;
                                       }
                                       bx = obs[2] + obs[5] - boomX;
                                       by = obs[3] - boomY;
                                       if (boomOut && boomFrame < 8 && bx > -10 && bx < 10 && by > -16 && by < 8) {
                                          if (boomVX > 0 && obs[5] < obs[4]) obs[6] = 0;
                                          if (boomVX < 0 && obs[5] > 0)      obs[6] = 1;
                                          boomFrame = 8;
                                       }
                                       int frm;
                                       if (obs[5] > 0 && obs[5] < obs[4]) {
                                          int phase;
                                                if (obs[8] < 3) phase = 0;
                                          else  if (obs[8] < 6) phase = 2;
                                          else  if (obs[8] < 9) phase = 4;
                                          else                  phase = 6;
                                          frm = phase + obs[6];
                                       } else frm = 8;
                                       scene.drawSprite((obs[1] == 5 ? 0x43: 0x4c) + frm, obs[2] + obs[5], obs[3]);
                                       break;
                                    }
                                    case (7):
                                       // obs[4] runs 0 to 23, then waits 64 to 127 frames. It
                                       // hurts only during 0 to 7, reaching (t + 1) * 2 pixels to
                                       // the right, 2 up to 16.
                                       if (++obs[4] == 24)
                                          obs[4] = -(random.nextInt() & 0x3f) - 64;
                                       if (throwsLeft > 0 && x > -8 && x < (obs[4] + 1 << 1) && y > -24 && y < 8 && obs[4] >= 0 && obs[4] < 8 && !hurt) {
                                          hitFrame = frame; --throwsLeft; drawThrows(throwsLeft);
                                          hurt = true; operative = false;
                                          if (throwsLeft > 0)
                                             heroVX = x > 0 ? -768: 768;
                                          else
                                             heroVX = 0;
                                          heroVY = -1280;
                                       }
                                       if (obs[4] >= 0) {
                                          int frm;
                                          if (obs[4] < 8)
                                             frm = obs[4];
                                          else
                                             frm = 23 - obs[4] >> 1;
                                          scene.drawSprite(0x55 + frm, obs[2], obs[3]);
                                       }
                                       break;
                                    case (9):
                                       if ((frame & 0x03) == 0)
                                          obs[8] = (obs[8] + 1) & 0x03;
                                       scene.drawSprite(0x5d + obs[8], obs[2], obs[3]);
                                       break;
                                    case (10):
                                       if (obs[4] == 0) {
                                          // Refills throws only when 1 or 2 remain, and only once;
                                          // it then animates out and is hidden from 6 on.
                                          if (throwsLeft > 0 && throwsLeft < 3 && x > -16 && x < 16 && y > -24 && y < 12) {
                                             obs[4] = 1; throwsLeft = 3; drawThrows(throwsLeft);
                                          }
                                       } else if (obs[4] < 6)
                                          ++obs[4];
                                       if (obs[4] < 6)
                                          scene.drawSprite(0x61 + (obs[4] >> 1), obs[2], obs[3]);
                                       break;
                                    case (11):
                                       if (obs[8] == 0) {
                                          // Starts when the hero rests with this object exactly 16
                                          // pixels below and up to 16 pixels to the left.
                                          if (x > -16 && x <= 0 && y == 16 && heroVY == 0)
                                             obs[8] = 1;
                                       } else {
                                          ++obs[8];
                                          // Every 4 frames over a 48-frame cycle two map tiles are
                                          // rewritten: offsets 2, 4, then 6 from 12 to 36, then 4,
                                          // 2 and finally 0 at 48, when the cycle ends.
                                          if ((obs[8] & 0x03) == 0) {
                                             int frm = 6;
                                                   if (obs[8] < 0x0c) frm = obs[8] >> 1;
                                             else  if (obs[8] > 0x24) frm = (0x30 - obs[8]) >> 1;
                                             int tx = obs[2] >> 3;
                                             int ty = obs[3] >> 3;
                                             tiles[tx + ty * mapWidth]     = (short) (0x16e + frm);
                                             tiles[tx + ty * mapWidth + 1] = (short) (0x16f + frm);
                                             scene.drawTileAt(tx, ty);
                                             scene.drawTileAt(tx + 1, ty);
                                             if (obs[8] == 0x30)
                                                obs[8] = 0;
                                          }
                                       }
                                       break;
                                    case (12):
                                       if (obs[7] == 0 && x > -16 && x < 16 && y > -24 && y < 12) {
                                          score += 20; drawScore(score);
                                          // Used once: for each of obs[6] rows starting at tile
                                          // (obs[4], obs[5]), two tiles are copied from two
                                          // columns to the left; worth 20.
                                          for (int py = 0; py < obs[6]; ++py)
                                             for (int px = 0; px < 2; ++px) {
                                                int z = obs[4] + px + (obs[5] + py) * mapWidth;
                                                tiles[z] = tiles[z - 2];
                                             }
                                          obs[7] = 1;
                                       }
                                       scene.drawSprite(0x64 + obs[7], obs[2], obs[3]);
                                       break;
                                 }
                              }
                           }
                           ++ptr;
                        }
                        ptr += cellsX - (cellRight - cellLeft + 1);
                     }
                     // Stomps are gathered and the bounce is applied once after all objects, so
                     // later objects this frame still see heroVY > 0 and can be stomped as well.
                     if (stomped)
                        heroVY = -1280;
                     // Tiles 0x65 and 0x150 twelve pixels below the hero's y cost one throw and
                     // knock the hero back against the facing direction.
                     if (throwsLeft > 0 && !hurt) {
                        int tile = tileAt(heroX, heroY + 12);
                        if (tile == 0x65 || tile == 0x150) {
                           hitFrame = frame; --throwsLeft; drawThrows(throwsLeft);
                           hurt = true; operative = false;
                           if (throwsLeft > 0)
                              heroVX = flip ? 768: -768;
                           else
                              heroVX = 0;
                           heroVY = -1280;
                        }
                     }
                     if (throwsLeft != 0) {
                        int height = groundHeight(heroX, heroY + 16);
                        // A throw can begin only while resting on ground (height == 0), in control,
                        // with no boomerang out.
                        if (height == 0 && !throwing && operative && screen.keyStates[Canvas.DOWN] && !boomOut) {
                           throwing  = true;
                           animFrame = 0;
                        }
                        if (heroVY >= 0 && height <= 0) {
                           if (!throwing && operative && (screen.keyStates[Canvas.UP] || screen.keyStates[Canvas.FIRE]))
                              heroVY = -1280;
                           else {
                              operative = true; heroVY = 0;
                           }
                        } else
                           heroVY = (heroVY + 80) * 31 >> 5;
                        // Velocities are in 1/256 pixel per frame, and adding 128 before the shift
                        // rounds to the nearest pixel: -1280 moves 5 pixels up.
                        int delta = (heroVY + 128) >> 8;
                        if (delta < 0) {
                           heroY += delta;
                           // push back out of a ceiling
                           while ((height = groundHeight(heroX, heroY + 16)) < 0)
                              ++heroY;
                        } else {
                           // Clamp so a fall lands exactly on the surface instead of sinking into
                           // it.
                           if (delta > height)
                              delta = height;
                           heroY += delta;
                           height -= delta;
                        }
                        // Sinking below the last 24 pixels of the map costs every remaining throw
                        // at once, which sends the next frames into the dying branch below.
                        if (heroY > mapHeight * 8 - 24) {
                           throwsLeft = 0;
                           hitFrame  = frame; drawThrows(throwsLeft);
                           operative = false;
                           heroVX    = 0;
                        }
                        int steer = tileSteer(heroX, heroY + 16);
                        if (operative) {
                           // Friction runs before the input below adds 288, so on plain ground
                           // speed settles at v * 5/8 + 288 = v, that is 768 or 3 pixels per
                           // frame. On steer tiles, 61/64 friction plus 36 settles at the same 768
                           // but builds up more slowly, and with no input a steer of 1 alone
                           // settles at 512, 2 pixels per frame.
                           if (height > 0 || steer == 3)
                              heroVX = heroVX * 5 >> 3;
                           else
                              heroVX = (heroVX * 61 >> 6) + steer * 24;
                        }
                        boolean left = operative && screen.keyStates[Canvas.LEFT];
                        // Pressing both directions cancels out.
                        if (left ^ (operative && screen.keyStates[Canvas.RIGHT])) {
                           if (!lastMove && !throwing)
                              animFrame = 0;
                           if (left) {
                              if (height > 0 || steer == 3)
                                 heroVX -= 288;
                              else
                                 heroVX -= 36;
                              flip = true;
                           } else {
                              if (height > 0 || steer == 3)
                                 heroVX += 288;
                              else
                                 heroVX += 36;
                              flip = false;
                           }
                           lastMove = true;
                        } else
                           lastMove = false;
                        delta = (heroVX + 128) >> 8;
                        int dir = delta > 0 ? 1: -1;
                        // walk pixel by pixel, climbing steps of at most one pixel
                        while (delta != 0) {
                           int next = groundHeight(heroX + dir, heroY + 16);
                           // A wall or step of two pixels or more stops the hero; a drop of two or
                           // more pixels is stored in height, so the hero falls on the next frame.
                           if (next <= -2) {
                              heroVX = 0;
                              break;
                           } else {
                              heroX += dir;
                              if (next <= 1) {
                                 heroY += next;
                                 height = 0;
                              } else
                                 height = next;
                           }
                           delta -= dir;
                        }
                        ++animFrame;
                        if (throwing) {
                           if (animFrame == 4) {
                              // The boomerang leaves on the fourth frame of the throw at 3584, 14
                              // pixels per frame, and the throw pose ends at frame 12.
                              boomX = heroX; boomY = heroY; boomVY = 0; boomFrame = 0;
                                     boomVX = flip ? -3584: 3584; boomOut = true;
                           } else if (animFrame == 12)
                              throwing = false;
                        } else if (lastMove) {
                           if (animFrame == 0x10)
                              animFrame = 0;
                        } else if (animFrame == 0x80)
                           animFrame = 0;
                        // After a hit the hero cannot be hurt again for 64 frames and has no
                        // control for 24.
                        if (hurt && frame > hitFrame + 0x40)
                           hurt = false;
                        if (!operative && frame > hitFrame + 24)
                           operative = true;
                        int spr;
                        if (!operative)
                           spr = 0x16 + (heroVX > 0 ? 1: 0);
                        else {
                                 if (throwing) {
                                       if (animFrame <  4) spr = 0x0e;
                                  else if (animFrame <  6) spr = 0x10;
                                  else if (animFrame < 10) spr = 0x12;
                                  else                     spr = 0x10;
                              } else if (heroVY >= 0 && height <= 0) {
                                    // Walking steps through four frames, one every 4 ticks
                                    // (animFrame 0 to 15 gives 0, 2, 4, 6); standing has a
                                    // 128-frame cycle with different frames after 92, 108 and 112.
                                    if (lastMove) spr = 0x00 + (animFrame >> 2 << 1);
                                    else if (animFrame > 112) spr = 0x0a;
                                    else if (animFrame > 108) spr = 0x0c;
                                    else if (animFrame >  92) spr = 0x0a;
                                    else                      spr = 0x08;
                              } else if (heroVY <= -384) spr = 0x14;
                              else if (heroVY  < 384)    spr = 0x16;
                              else                       spr = 0x18;
                              spr += flip ? 1: 0;
                        }
                        // While still hurt the sprite is drawn every other frame only.
                        if (!hurt || (frame & 0x1) == 0)
                           scene.drawSprite(spr, heroX, heroY);
                     } else {
                        heroVY = (heroVY + 80) * 31 >> 5;
                        heroY += (heroVY + 128) >> 8;
                        // The fade-out starts 48 frames after the last hit and reaches 8 by frame
                        // 56, so the respawn at 61 happens on a dark screen.
                        if (frame > hitFrame + 60) {
                           heroX = startX; heroY = startY; heroVX = 0; heroVY = 0; animFrame = 0;
                           hitFrame = frame;
                           throwsLeft = 3;
                           --lives;
                           wind     = 0;
                           // On the last life the loop ends here, leaving the remaining reset
                           // steps undone.
                           if (lives == 0)
                              break;
                           flip      = false;
                           lastMove  = false;
                           throwing  = false;
                           hurt      = true;
                           operative = true;
                           scene.scrollTo(heroX + wind - 88, heroY - 96);
                           drawLives(lives);
                           drawThrows(throwsLeft);
                        }
                        scene.drawSprite(0x1a, heroX, heroY);
                     }
                     // The boomerang is pulled toward the hero's middle (heroY + 8) by twice the
                     // offset each frame, with 61/64 damping, so it swings back; it is caught
                     // within 8 pixels.
                     if (boomOut) {
                        int dx = heroX - boomX;
                        int dy = heroY + 8 - boomY;
                        if (dx > -8 && dx < 8 && dy > -8 && dy < 8)
                           boomOut = false;
                        // boomFrame under 8 means the boomerang is live and can hit things; it
                        // cycles 0 to 7 for the spin. A hit or a wall sets it to 8, and it then
                        // counts up to 14 and vanishes.
                        if (boomFrame < 8) {
                           boomVX = (boomVX * 61 >> 6) + (dx << 1);
                           boomVY = (boomVY * 61 >> 6) + (dy << 1);
                           boomX += (boomVX + 128) >> 8;
                           boomY += (boomVY + 128) >> 8;
                           if (groundHeight(boomX, boomY) < 0)
                              boomFrame = 8;
                        }
                        // Only a live 7 rolls over here; a value just set to 8 becomes 9, so a
                        // spent boomerang never turns live again.
                        if (++boomFrame == 8)
                           boomFrame = 0;
                        if (boomFrame == 14)
                           boomOut   = false;
                        if (boomOut)
                           scene.drawSprite(0x1b + (boomFrame >> 1), boomX, boomY);
                     }
                     // On bonus levels sprite 0x66 is shown at the view centre for the first 40
                     // frames.
                     if (frame < 40 && (level & 0x01) == 1)
                        scene.drawSprite(0x66, scene.scrollX + 88, scene.scrollY + 96);
                     if (pause) {
                        // Switch to the menu only once the screen has fully faded.
                        if (screen.fadeLevel == 8) {
                           screen.loadTitleScreen();
                           if (showMenu(pauseMenu) == 1) {
                              notifyDestroyed();
                              return;
                           }
                           screen.loadGameScreen();
                           scene.scrollTo(heroX + wind - 88, heroY - 96);
                           drawLives(lives);
                           drawThrows(throwsLeft);
                           drawStars(stars);
                           drawScore(score);
                           pause = false;
                        }
                     } else if (screen.keyStates[13] || paused)
                        pause = true;
                     if (success) {
                        if (screen.fadeLevel == 8)
                           break;
                     } else if (heroX >= exitX && heroX < exitX + 16 && heroY >= exitY && heroY < exitY + 24)
                        success = true;
                     // The screen fades out while dying, pausing or finishing, and back in
                     // otherwise.
                     if ((throwsLeft == 0 && frame > hitFrame + 48) || pause || success) {
                        if (screen.fadeLevel < 8)
                           ++screen.fadeLevel;
                     } else if (screen.fadeLevel > 0)
                        --screen.fadeLevel;
                     screen.repaint();
                     screen.serviceRepaints();
                     while (System.currentTimeMillis() - ticks < 35L)
                        Thread.yield();
                  } while (true);
                  if (lives == 0) {
                     if (score > hiScore) {
                        hiScore = score;
                        saveRecord("score", score);
                     }
                     screen.loadTitleScreen();
                     showEndScreen(false, score, hiScore);
                     continue title;
                  }
                  // collecting all stars on a main level leads to its bonus level
                  if (stars == 0 || (level & 0x01) == 1)
                     ++level;
                  else
                     level += 2;
                  // 16 is one past the last pair (index 7), reached from main level 14 by += 2 or
                  // from bonus level 15 by ++.
                  if (level == 16) {
                     if (score > hiScore) {
                        hiScore = score;
                        saveRecord("score", score);
                     }
                     screen.loadTitleScreen();
                     showEndScreen(true, score, hiScore);
                     continue title;
                  }
                  // Only main level indexes are saved, and showLevelSelect offers index 0 up to
                  // this value.
                  if (level >> 1 > maxSavedLevel)
                     saveRecord("level", maxSavedLevel = level >> 1);
               } while (true);
            }
            case (1):
               showMessage(helpText);
               break;
            case (2):
               notifyDestroyed();
               return;
         }
      }
   }
}
