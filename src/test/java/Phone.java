import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet the way the emulator does, without a window, and works its keys.
 */
public class Phone {
    public final CleoApp midlet;
    public final GameScreen screen;

    private Phone(CleoApp midlet) {
        this.midlet = midlet;
        this.screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** rms is "memory", or "file" for a store under user.home that outlives the MIDlet. */
    public static Phone start(String rms) {
        System.setProperty("java.awt.headless", "true");
        Object before = MIDletBridge.getCurrentMIDlet();
        new Thread(() -> Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "CleoApp"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof CleoApp && MIDletBridge.getCurrentMIDlet() != before, 20000);
        CleoApp midlet = (CleoApp) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, 20000);
        Phone phone = new Phone(midlet);
        phone.waitFor(() -> phone.screen.fadeLevel == 0);
        return phone;
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    public void waitFor(BooleanSupplier condition) {
        waitFor(condition, 30000);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A game action (Canvas.UP ...) or a soft key (-6, -7). */
    public int code(int key) {
        return key < 0 ? key : screen.getKeyCode(key);
    }

    public void down(int key) {
        screen.keyPressed(code(key));
    }

    public void up(int key) {
        screen.keyReleased(code(key));
    }

    /** Holds a key over a few frames, releases it, and lets a few more frames pass. */
    public void press(int key) {
        down(key);
        sleep(150);
        up(key);
        sleep(150);
    }

    /** Picks the item of a title-side menu and waits for the next screen to fade in. */
    public void pick(int downs) {
        // A key released within the frame before would hide the new press.
        sleep(100);
        for (int i = 0; i < downs; ++i) {
            press(Canvas.DOWN);
        }
        leave(Canvas.FIRE);
    }

    /**
     * Holds a key until the screen fades out and waits until the next one has faded in. The fade
     * stands at 8 for a frame only, while it is under way for 16.
     */
    public void leave(int key) {
        down(key);
        waitFor(() -> screen.fadeLevel > 0);
        up(key);
        waitFor(() -> screen.fadeLevel == 0);
    }

    public int pixel(int x, int y) {
        return row(x, y, 1)[0];
    }

    /** The colours of width pixels from (x, y) rightward. */
    public int[] row(int x, int y, int width) {
        Image image = Image.createImage(176, 208);
        screen.paint(image.getGraphics());
        int[] rgb = new int[width];
        image.getRGB(rgb, 0, width, x, y, width, 1);
        for (int i = 0; i < width; ++i) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    public TileScroller scene() {
        return (TileScroller) field(midlet, "scene");
    }

    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of the object's own methods, private ones too. */
    public static Object call(Object owner, String name, Object... args) {
        for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The two-byte record of a store, or -1 where it holds none. */
    public static int record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            int value = -1;
            if (store.getNumRecords() > 0) {
                byte[] data = store.enumerateRecords(null, null, false).nextRecord();
                value = (data[0] & 0xff) << 8 | data[1] & 0xff;
            }
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
