import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 6, 7, 9, 10, 11 and 13 on a record store in files that outlives the first MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    static final int DARK = 0x111111;
    static final int WHITE = 0xffffff;
    static final int BLACK = 0;
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone first = Phone.start("file");
        assertEquals(-1, Phone.record("level"));
        Phone.call(first.midlet, "saveRecord", "level", 7);
        Phone.call(first.midlet, "saveRecord", "score", 5);
        first.press(Canvas.DOWN);
        first.press(Canvas.DOWN);
        first.press(Canvas.FIRE);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(first.midlet) == null, 5000);
        phone = Phone.start("file");
    }

    @Test
    public void step1SavedLevelOpensTheLevelSelect() {
        phone.pick(0);
        // Eight names, 12 pixels apart from y 58, all at least 6 characters from x 64.
        for (int row = 0; row < 8; ++row) {
            assertEquals(WHITE, phone.pixel(66, 60 + row * 12));
        }
        assertEquals(DARK, phone.pixel(66, 60 + 8 * 12));
        assertEquals(DARK, phone.pixel(66, 58 - 8));
        phone.pick(4);
        assertEquals(366, phone.scene().tileIndices[20 + 28 * 64]);
    }

    @Test
    public void step2TrapdoorDropsTheHeroOffTheMapUntilGameOver() {
        TileScroller scene = phone.scene();
        phone.down(Canvas.RIGHT);
        phone.waitFor(() -> scene.tileIndices[20 + 28 * 64] >= 368);
        // The fade out and in over the respawn, which leaves the view at the start for a while.
        phone.waitFor(() -> phone.screen.fadeLevel > 0);
        phone.waitFor(() -> phone.screen.fadeLevel == 0);
        assertEquals(0, scene.scrollX);
        phone.waitFor(() -> phone.pixel(2, 2) == DARK, 30000);
        phone.up(Canvas.RIGHT);
        phone.waitFor(() -> phone.screen.fadeLevel == 0);
        // "SCORE 0" and "HISCORE 500": the high score read at start, three digits from x 92.
        assertEquals(WHITE, phone.pixel(46, 150));
        assertEquals(DARK, phone.pixel(46 + 7 * 8, 150));
        assertEquals(WHITE, phone.pixel(110, 166));
        assertEquals(DARK, phone.pixel(118, 166));
        assertEquals(5, Phone.record("score"));
        phone.pick(0);
        assertEquals(WHITE, phone.pixel(50, 54));
    }

    @Test
    public void step3HitsCostThrowsThenALife() {
        phone.pick(0);
        phone.pick(5);
        TileScroller scene = phone.scene();
        // The switch at x 64 opens the wall at tiles 40 and 41, rows 23 to 27.
        assertEquals(1, scene.tileIndices[40 + 23 * 64]);
        phone.down(Canvas.RIGHT);
        phone.waitFor(() -> scene.tileIndices[40 + 23 * 64] == 0 && scene.tileIndices[41 + 27 * 64] == 0);
        // The hazards at x 200, 296 and 392 knock the hero back twice; the third hit, on the last
        // throw, kills. Crossed again while protected after its hit, a hazard costs nothing, so
        // the third hit comes at the third hazard, where the view stops.
        int hits = 0;
        int peak = 0;
        boolean back = false;
        while (phone.screen.fadeLevel == 0) {
            int x = scene.scrollX;
            if (x > peak) {
                peak = x;
                back = false;
            } else if (!back && x < peak - 20) {
                ++hits;
                back = true;
                peak = x;
            }
            Phone.sleep(10);
        }
        assertEquals(2, hits);
        assertEquals(392 - 88, scene.scrollX & -8);
        phone.waitFor(() -> phone.screen.fadeLevel == 0);
        assertEquals(0, scene.scrollX);
        phone.waitFor(() -> phone.pixel(2, 2) == DARK, 60000);
        phone.up(Canvas.RIGHT);
        assertEquals(20, Phone.record("score"));
        phone.pick(0);
    }

    @Test
    public void step4VictoryAfterTheLastPair() {
        phone.pick(0);
        phone.pick(7);
        TileScroller scene = phone.scene();
        phone.down(Canvas.RIGHT);
        phone.waitFor(() -> scene.mapWidth == 32);
        phone.waitFor(() -> phone.pixel(2, 2) == DARK, 30000);
        phone.up(Canvas.RIGHT);
        phone.waitFor(() -> phone.screen.fadeLevel == 0);
        // The victory's buttons start at x 45, game over's at 42.
        assertEquals(DARK, phone.pixel(43, 46));
        assertEquals(WHITE, phone.pixel(50, 46));
        // 53 stars on level 14 and 7 on bonus level 15.
        assertEquals(60, Phone.record("score"));
        phone.pick(0);
        assertEquals(WHITE, phone.pixel(50, 54));
    }

    @Test
    public void step5SpringBouncesToTheHighStarAndOpensTheBonusLevel() {
        phone.pick(0);
        phone.pick(1);
        TileScroller scene = phone.scene();
        // The spring at x 164 bounces the hero up to the star at y 152, out of a jump's reach.
        // Let go from x 146 to 168, the hero slides to a stop within the spring's reach, x 148
        // to 172: seven frames' walk.
        phone.down(Canvas.RIGHT);
        phone.waitFor(() -> scene.scrollX >= 146 - 88);
        phone.up(Canvas.RIGHT);
        Phone.sleep(300);
        phone.press(Canvas.UP);
        phone.waitFor(() -> scene.scrollY < 50);
        phone.down(Canvas.RIGHT);
        phone.waitFor(() -> scene.mapWidth == 32);
        phone.up(Canvas.RIGHT);
    }
}
