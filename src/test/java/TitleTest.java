/*
 * Walks the title screen of one MIDlet over a memory store: the menu and its playing theme, the
 * help screen and back, then Exit. Sorted by name, the tests run job1, job2, job3. job3 must come
 * last because it ends the MIDlet the others share, and job2 relies on job1 leaving the cursor on
 * the first item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 3 on one MIDlet: start, help, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static final int DARK = 0x111111;
    static final int WHITE = 0xffffff;
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start("memory");
    }

    /** The cursor's left mark lies at x 28 on the row of the item picked: 123, 139, 155. */
    static int cursorRow() {
        // Samples x 30 two rows into each item, at y 125, 141 and 157; the first white one is the
        // cursor's row, and -1 means no row shows it.
        for (int row = 0; row < 3; ++row) {
            if (phone.pixel(30, 125 + row * 16) == WHITE) {
                return row;
            }
        }
        return -1;
    }

    @Test
    public void job1StartShowsTheMenuAndPlaysTheTheme() {
        assertEquals(DARK, phone.pixel(2, 2));
        assertEquals(WHITE, phone.pixel(50, 54));
        assertEquals(0, cursorRow());
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        assertEquals(2, cursorRow());
        // A third DOWN leaves the cursor on the last item; it stops rather than wrapping.
        phone.press(Canvas.DOWN);
        assertEquals(2, cursorRow());
        phone.press(Canvas.UP);
        phone.press(Canvas.UP);
        assertEquals(0, cursorRow());
        List<?> players = (List<?>) Phone.field(new MIDletBridge(), "players");
        assertEquals(1, players.size());
        Player theme = (Player) players.get(0);
        assertEquals(Player.STARTED, theme.getState());
        assertNotNull(Phone.field(theme, "sequence"));
    }

    @Test
    public void job2HelpShowsTheTextAndFireReturns() {
        phone.pick(1);
        assertEquals(DARK, phone.pixel(50, 54));
        // "PRESS DOWN TO" is the first of six rows, from (36, 70).
        assertEquals(WHITE, phone.pixel(38, 72));
        phone.pick(0);
        assertEquals(WHITE, phone.pixel(50, 54));
        assertEquals(0, cursorRow());
    }

    @Test
    public void job3ExitEndsTheMidlet() {
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        // The MIDlet's context is gone once it has ended; up to five seconds are allowed for that.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
