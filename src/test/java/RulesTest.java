/*
 * Checks the rules under the playthrough tests inside one running MIDlet. Private CleoApp methods
 * are called through Phone.call after its map fields are overwritten, while the scroller and
 * screen tests build their own TileScroller and GameScreen and compare painted pixels. No method
 * order is fixed, so each test first sets every MIDlet field it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, called on the program's own classes inside a running MIDlet: ground
 * and steer tiles, the record stores, the ring buffer and its sprites, keys and fades.
 */
public class RulesTest {
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start("memory");
    }

    /**
     * getDeclaredField looks only at the owner's own class, so an inherited field fails with
     * NoSuchFieldException; private fields are opened before the write.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    int ground(int x, int y) {
        return (Integer) Phone.call(phone.midlet, "groundHeight", x, y);
    }

    @Test
    public void groundHeightMeasuresAirAndDepthThroughTheColumnBytes() throws Exception {
        // Tiles 1 to 4 each get eight bytes at offset tile * 8, all equal to that tile's columns
        // entry; tile 0 keeps zeros.
        byte[] alt = new byte[4096];
        byte[] columns = {0x08, 0x38, 0x24, 0x28};
        for (int tile = 1; tile <= 4; ++tile) {
            java.util.Arrays.fill(alt, tile * 8, tile * 8 + 8, columns[tile - 1]);
        }
        set(phone.midlet, "tileShapes", alt);
        set(phone.midlet, "mapWidth", 4);
        set(phone.midlet, "mapHeight", 2);
        // Columns: air over solid; solid over solid; the 0x38 span; 0x24 over 0x28.
        set(phone.midlet, "tiles", new short[] {0, 1, 2, 3, 1, 1, 0, 4});
        // Column x 3 runs through tile 0 over tile 1, which meet at y 8: from y 3 the answer is 5,
        // at y 8 it is 0 and at y 13 it is -5, so the sign tells air above from depth below.
        assertEquals(5, ground(3, 3));
        assertEquals(0, ground(3, 8));
        assertEquals(-5, ground(3, 13));
        assertEquals(-11, ground(11, 11));
        assertEquals(2, ground(19, 1));
        assertEquals(-2, ground(19, 5));
        assertEquals(4, ground(27, 6));
        // Off the map every column is solid.
        assertEquals(-11, ground(-1, 3));
    }

    @Test
    public void steerTilesPushOrSlide() throws Exception {
        set(phone.midlet, "mapWidth", 10);
        set(phone.midlet, "mapHeight", 1);
        set(phone.midlet, "tiles", new short[] {412, 413, 414, 415, 423, 424, 439, 442, 1, 366});
        int[] steer = new int[10];
        for (int i = 0; i < 10; ++i) {
            steer[i] = (Integer) Phone.call(phone.midlet, "tileSteer", i * 8 + 3, 2);
        }
        assertArrayEquals(new int[] {-1, -1, 1, 1, -2, 2, 0, 0, 3, 3}, steer);
    }

    @Test
    public void scoresAreOneRecordOfSixteenBits() throws Exception {
        // A store that holds no record loads as 0, where Phone.record would give -1.
        assertEquals(0, Phone.call(phone.midlet, "loadRecord", "rules"));
        Phone.call(phone.midlet, "saveRecord", "rules", 300);
        // Only the low 16 bits are kept, high byte first: 0x12345 is stored as 0x23, 0x45 and
        // loads as 0x2345, and this save replaces the record of 300 rather than adding one.
        Phone.call(phone.midlet, "saveRecord", "rules", 0x12345);
        RecordStore store = RecordStore.openRecordStore("rules", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[] {0x23, 0x45}, store.enumerateRecords(null, null, false).nextRecord());
        store.closeRecordStore();
        assertEquals(0x2345, Phone.call(phone.midlet, "loadRecord", "rules"));
        Phone.call(phone.midlet, "saveRecord", "rules", 300);
        assertEquals(300, Phone.call(phone.midlet, "loadRecord", "rules"));
    }

    /** A scroller over a 64x64 map of 16 tiles, each one colour. */
    static TileScroller scroller() {
        TileScroller scroller = new TileScroller(22, 24);
        scroller.tileSheet = Image.createImage(8, 128);
        Graphics graphics = scroller.tileSheet.getGraphics();
        for (int tile = 0; tile < 16; ++tile) {
            // Each channel of t * 0x0f0d0b stays below 0x100 up to t = 15 (0xe1c3a5), so the 16
            // tiles down the sheet have distinct colours and tile 0 is black.
            graphics.setColor(tile * 0x0f0d0b);
            graphics.fillRect(0, tile * 8, 8, 8);
        }
        scroller.mapWidth = 64;
        scroller.mapHeight = 64;
        scroller.tileIndices = new short[64 * 64];
        // The fixed seed gives every scroller built here the same map, so a panned one can be
        // compared with one scrolled straight to the same place.
        Random random = new Random(7);
        for (int i = 0; i < scroller.tileIndices.length; ++i) {
            scroller.tileIndices[i] = (short) random.nextInt(16);
        }
        scroller.createBuffer();
        return scroller;
    }

    static int[] view(TileScroller scroller) {
        Image image = Image.createImage(176, 192);
        scroller.paintView(image.getGraphics(), 0, 0);
        int[] rgb = new int[176 * 192];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 192);
        return rgb;
    }

    @Test
    public void panningThroughTheRingShowsWhatScrollingStraightThereShows() {
        TileScroller panned = scroller();
        panned.scrollTo(0, 0);
        // The stops go right, down, back left and back up; 320 is the last y at which 192 rows
        // still fit in 64 rows of 8-pixel tiles.
        int[][] stops = {{3, 1}, {13, 9}, {173, 97}, {330, 320}, {5, 300}, {41, 2}};
        for (int[] stop : stops) {
            while (panned.scrollX != stop[0] || panned.scrollY != stop[1]) {
                // Each pan moves at most 5 pixels per axis; once both axes are within 5 of the
                // stop, the extra pan lands on it and the loop ends.
                panned.panTo(panned.scrollX + Integer.signum(stop[0] - panned.scrollX) * 5, panned.scrollY + Integer.signum(stop[1] - panned.scrollY) * 5);
                if (Math.abs(panned.scrollX - stop[0]) < 5 && Math.abs(panned.scrollY - stop[1]) < 5) {
                    panned.panTo(stop[0], stop[1]);
                }
            }
            TileScroller straight = scroller();
            straight.scrollTo(stop[0], stop[1]);
            assertArrayEquals("at " + stop[0] + ", " + stop[1], view(straight), view(panned));
        }
    }

    @Test
    public void spritesDrawAcrossTheRingsSeamAndRestore() {
        TileScroller scroller = scroller();
        // A new mutable image is white, so the sprite paints white wherever it covers.
        scroller.spriteSheet = Image.createImage(16, 16);
        scroller.spriteData = new byte[] {0, 0, 16, 16, 8, 0};
        // 100 pixels in, the view's corner lies at buffer (100, 100): the ring's seams cross the
        // view at x 92 and y 108.
        scroller.scrollTo(100, 100);
        int[] before = view(scroller);
        // At scroll 100 the sprite covers screen x at[0] - 108 to at[0] - 93 and y at[1] - 100 to
        // at[1] - 85: x 82 to 97 across the seam at 92, then y 100 to 115 across the seam at 108,
        // then both.
        for (int[] at : new int[][] {{190, 150}, {130, 200}, {192, 200}}) {
            scroller.drawSprite(0, at[0], at[1]);
            int[] drawn = view(scroller);
            for (int y = 0; y < 192; ++y) {
                for (int x = 0; x < 176; ++x) {
                    boolean inside = x >= at[0] - 8 - 100 && x < at[0] + 8 - 100 && y >= at[1] - 100 && y < at[1] + 16 - 100;
                    assertEquals(x + ", " + y, inside ? 0xffffff : before[x + y * 176] & 0xffffff, drawn[x + y * 176] & 0xffffff);
                }
            }
            scroller.redrawDirty();
            assertArrayEquals(before, view(scroller));
        }
    }

    @Test
    public void softKeysShareOneSlotAndFadesBorderTheScreen() {
        GameScreen screen = new GameScreen(phone.midlet, new TileScroller(22, 24));
        // Both soft keys, -6 and -7, share slot 13, so a release of one clears a press of the
        // other.
        screen.keyPressed(-6);
        assertTrue(screen.keyStates[13]);
        screen.keyReleased(-7);
        assertFalse(screen.keyStates[13]);
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        assertTrue(screen.keyStates[Canvas.LEFT]);
        screen.keyReleased(screen.getKeyCode(Canvas.LEFT));
        assertFalse(screen.keyStates[Canvas.LEFT]);
        for (int fade = 0; fade <= 8; ++fade) {
            screen.fadeLevel = (byte) fade;
            Image image = Image.createImage(176, 208);
            screen.paint(image.getGraphics());
            int[] row = new int[176];
            image.getRGB(row, 0, 176, 0, 100, 176, 1);
            for (int x = 0; x < 176; ++x) {
                // At level f the border is f * 11 pixels on each side: fade 3 blackens x 0 to 32
                // and 143 to 175, and fade 8 covers all 176.
                boolean border = x < fade * 11 || x >= 176 - fade * 11;
                assertEquals(fade + ": " + x, border ? 0 : 0xffffff, row[x] & 0xffffff);
            }
        }
    }
}
