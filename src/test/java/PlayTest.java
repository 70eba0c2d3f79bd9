import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 4, 5, 8 and 12 on one game. The sprites are blank black, the map and the bar white; with
 * scrollY at 64 a hero standing at y 208 shows from screen row 160 to 175.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int WHITE = 0xffffff;
    static final int BLACK = 0;
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start("memory");
    }

    @Test
    public void job04PlayLevelZero() {
        List<?> players = (List<?>) Phone.field(new MIDletBridge(), "players");
        assertEquals(1, players.size());
        phone.pick(0);
        assertTrue(players.isEmpty());
        TileScroller scene = phone.scene();
        assertEquals(64, scene.mapWidth);
        assertEquals(WHITE, phone.pixel(100, 4));
        // For 64 frames after the start the hero shows every other frame only.
        phone.waitFor(() -> phone.pixel(16, 168) == BLACK);
        assertEquals(WHITE, phone.pixel(16, 150));
        phone.down(Canvas.UP);
        phone.waitFor(() -> phone.pixel(16, 150) == BLACK);
        phone.up(Canvas.UP);
        phone.waitFor(() -> phone.pixel(16, 150) == WHITE && phone.pixel(16, 168) == BLACK);
        // Left from x 16: the map's edge stops the hero at x 0.
        phone.down(Canvas.LEFT);
        Phone.sleep(1000);
        phone.up(Canvas.LEFT);
        // A busy machine runs fewer frames a second: the hero may still show every other frame.
        phone.waitFor(() -> phone.pixel(2, 168) == BLACK);
        assertEquals(WHITE, phone.pixel(10, 168));
        // A tap of three to five frames walks the hero 8 to 15 pixels right, where it stops.
        phone.press(Canvas.RIGHT);
        phone.waitFor(() -> phone.pixel(14, 168) == BLACK);
    }

    @Test
    public void job05BoomerangTakesAStarAndIsCaught() {
        // The first star stands at x 48, the hero a little right of the map's edge.
        assertEquals(BLACK, phone.pixel(48, 168));
        assertEquals(WHITE, phone.pixel(96, 168));
        phone.press(Canvas.DOWN);
        // The star taken leaves its place white. The boomerang takes the star at x 112 too, flies
        // no farther than x 130 and always covers row 172: once it is caught nothing shows there
        // from x 30 to 135.
        phone.waitFor(() -> phone.pixel(48, 168) == WHITE);
        phone.waitFor(() -> {
            int[] row = phone.row(10, 172, 126);
            return row[0] == BLACK && Arrays.stream(row, 20, 126).allMatch(colour -> colour == WHITE);
        });
        assertEquals(WHITE, phone.pixel(48, 168));
        Phone.sleep(500);
        assertEquals(WHITE, phone.pixel(40, 168));
        assertEquals(BLACK, phone.pixel(10, 168));
    }

    @Test
    public void job08LevelEndLeadsToTheBonusOnlyWhenEveryStarIsTaken() {
        TileScroller scene = phone.scene();
        phone.down(Canvas.RIGHT);
        phone.waitFor(() -> scene.scrollX > 100);
        // Level 0 and its bonus level 1, 32 tiles wide.
        phone.waitFor(() -> scene.mapWidth == 32);
        assertEquals(-1, Phone.record("level"));
        phone.waitFor(() -> scene.mapWidth == 64);
        assertEquals(1, Phone.record("level"));
        // Walking level 2 through misses its high star: level 4 follows, not bonus level 3.
        phone.waitFor(() -> Phone.record("level") == 2);
        phone.up(Canvas.RIGHT);
        assertEquals(64, scene.mapWidth);
        phone.waitFor(() -> phone.screen.fadeLevel == 0);
    }

    @Test
    public void job12PauseAndResume() {
        TileScroller scene = phone.scene();
        int scrollX = scene.scrollX;
        phone.leave(-6);
        assertEquals(0x111111, phone.pixel(2, 2));
        phone.pick(0);
        assertEquals(WHITE, phone.pixel(100, 4));
        // Still in the hero's first 64 frames: it shows every other frame.
        phone.waitFor(() -> phone.pixel(16, 168) == BLACK);
        assertEquals(scrollX, scene.scrollX);
        // The host's pause and resume: the same game thread goes on.
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        phone.waitFor(() -> phone.screen.fadeLevel > 0);
        phone.waitFor(() -> phone.screen.fadeLevel == 0);
        assertEquals(0x111111, phone.pixel(2, 2));
        try {
            access.startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        long games = Thread.getAllStackTraces().values().stream()
            .filter(trace -> java.util.Arrays.stream(trace).anyMatch(frame -> frame.getMethodName().equals("run") && frame.getClassName().equals("CleoApp")))
            .count();
        assertEquals(1, games);
        phone.pick(0);
        phone.waitFor(() -> phone.pixel(16, 168) == BLACK);
    }
}
