/*
 * Full-screen canvas that shows either a title layout or the game layout, both drawn through one
 * off-screen frame image. loadTitleScreen prepares a 176x208 frame and the title image, and the
 * text, logo, button and card helpers copy pieces of that image into the frame. loadGameScreen
 * instead builds a 176x16 status bar from the bar image and has the TileScroller allocate its
 * buffer and receive its tile and sprite data. paint copies the frame to the screen, adds the
 * scrolled map under the bar in game mode, and narrows everything with a fade border. The key
 * handlers only record held keys in the public keyStates array.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas {
    private CleoApp app;
    private TileScroller mapView;
    private Image frameImage;
    private Graphics frameGraphics;
    private Image titleImage;
    private Image barImage;
    /**
     * Held-key flags indexed by MIDP game action (getGameAction yields 0 to 12); slot 13 is shared
     * by key codes -6 and -7.
     */
    public boolean[] keyStates;
    /**
     * Fade border width: paint blacks out 11 pixels per level at each side, so the initial 8
     * covers all 176 columns and 0 shows the full width.
     */
    public byte fadeLevel;

    public GameScreen(CleoApp app, TileScroller mapView) {
        this.app = app;
        this.mapView = mapView;
        this.keyStates = new boolean[14];
        this.fadeLevel = 8;
    }

    /**
     * Synchronized like both load methods, so a paint never overlaps a swap of frameImage, and the
     * null check skips painting until one of them has run. The border also narrows the clip:
     * fadeLevel 2 gives border 22 and a visible band from x 22 to 153.
     */
    public synchronized void paint(Graphics graphics) {
        int border;
        if (this.fadeLevel > 0) {
            border = 22 * this.fadeLevel >> 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, border, 208);
            graphics.fillRect(176 - border, 0, border, 208);
        } else {
            border = 0;
        }

        if (this.frameImage != null) {
            // titleImage is null only in the game layout, because loadGameScreen clears it; the
            // bar fills the top 16 rows and the map view is painted below, offset to y 16.
            if (this.titleImage == null) {
                graphics.setClip(border, 0, 176 - border * 2, 16);
                graphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(border, 16, 176 - border * 2, 192);
                this.mapView.paintView(graphics, 0, 16);
            } else {
                graphics.setClip(border, 0, 176 - border * 2, 208);
                graphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    public void keyPressed(int keyCode) {
        int gameAction;
        // Codes -6 and -7 skip getGameAction and share slot 13; other keys set the slot of their
        // game action, and values of 13 or more are ignored.
        if (keyCode != -6 && keyCode != -7) {
            gameAction = this.getGameAction(keyCode);
            if (gameAction < 13) {
                this.keyStates[gameAction] = true;
            }
        } else {
            this.keyStates[13] = true;
        }

    }

    /**
     * Mirrors keyPressed, clearing the same slot that the press set.
     */
    public void keyReleased(int keyCode) {
        int gameAction;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = this.getGameAction(keyCode);
            if (gameAction < 13) {
                this.keyStates[gameAction] = false;
            }
        } else {
            this.keyStates[13] = false;
        }

    }

    /**
     * Switches to the game layout. The images are loaded before the bar is built because every bar
     * slice and icon is copied from barImage.
     */
    public synchronized void loadGameScreen() {
        this.frameImage = null;
        this.frameGraphics = null;
        this.titleImage = null;
        this.mapView.createBuffer();
        this.mapView.spriteData = this.app.loadResource("/dim", 618);

        try {
            this.mapView.tileSheet = Image.createImage("/til.png");
            this.mapView.spriteSheet = Image.createImage("/spr.png");
            this.barImage = Image.createImage("/bar.png");
        } catch (IOException e) {
        }

        // The bar is assembled through clips: x 0 to 7 takes bar columns 0 to 7, each of the next
        // 20 cells repeats bar columns 8 to 15, and x 168 to 175 takes columns 16 to 23.
        this.frameImage = Image.createImage(176, 16);
        this.frameGraphics = this.frameImage.getGraphics();
        this.frameGraphics.setClip(0, 0, 8, 16);
        this.frameGraphics.drawImage(this.barImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for(int column = 1; column < 21; ++column) {
            this.frameGraphics.setClip(column * 8, 0, 8, 16);
            this.frameGraphics.drawImage(this.barImage, column * 8 - 8, 0, Graphics.TOP | Graphics.LEFT);
        }

        this.frameGraphics.setClip(168, 0, 8, 16);
        this.frameGraphics.drawImage(this.barImage, 152, 0, Graphics.TOP | Graphics.LEFT);
        // Three 13-pixel slices placed at x 3, 31 and 59 copy bar columns 24 to 36, 37 to 49 and
        // 50 to 62.
        this.frameGraphics.setClip(3, 0, 13, 16);
        this.frameGraphics.drawImage(this.barImage, -21, 0, Graphics.TOP | Graphics.LEFT);
        this.frameGraphics.setClip(31, 0, 13, 16);
        this.frameGraphics.drawImage(this.barImage, -6, 0, Graphics.TOP | Graphics.LEFT);
        this.frameGraphics.setClip(59, 0, 13, 16);
        this.frameGraphics.drawImage(this.barImage, 9, 0, Graphics.TOP | Graphics.LEFT);
        this.drawIcon(0, 156, 4);
        this.drawIcon(0, 164, 4);
    }

    /**
     * Switches to the title layout: drops the bar and the scroller's buffer, data and sheets, then
     * allocates a full 176x208 frame for the title helpers; paint takes the title branch because
     * titleImage is now set.
     */
    public synchronized void loadTitleScreen() {
        this.frameImage = null;
        this.frameGraphics = null;
        this.barImage = null;
        this.mapView.releaseBuffer();
        this.mapView.spriteData = null;
        this.mapView.tileSheet = null;
        this.mapView.spriteSheet = null;

        try {
            this.titleImage = Image.createImage("/tit.png");
        } catch (IOException e) {
        }

        this.frameImage = Image.createImage(176, 208);
        this.frameGraphics = this.frameImage.getGraphics();
    }

    /**
     * Copies an 8x8 icon from barImage, where icons sit in rows of five starting at bar x 63; icon
     * 7 comes from (79, 8). Relies on barImage and frameGraphics set by loadGameScreen.
     */
    public void drawIcon(int icon, int x, int y) {
        this.frameGraphics.setClip(x, y, 8, 8);
        this.frameGraphics.drawImage(this.barImage, x - 63 - icon % 5 * 8, y - icon / 5 * 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The clip is reset first because the other helpers leave it narrowed to their last region.
     */
    public void clearFrame() {
        this.frameGraphics.setColor(0x111111);
        this.frameGraphics.setClip(0, 0, 176, 208);
        this.frameGraphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Clips to the destination rectangle and draws the whole title image shifted so that (srcX,
     * srcY) lands on (x, y).
     */
    private void drawImageRegion(int x, int y, int srcX, int srcY, int width, int height) {
        this.frameGraphics.setClip(x, y, width, height);
        this.frameGraphics.drawImage(this.titleImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Glyphs are 8x8 cells in the title image, ten per row from y 26: letters take 0 to 25, the
     * four symbols 26 to 29 and digits 30 to 39. For example '7' becomes 37 and is taken from (56,
     * 50).
     */
    private void drawChar(int character, int x, int y) {
        if (character != ' ') {
            // Map the character to its glyph index in the title image
            if (character >= 'A' && character <= 'Z') {
                character -= 'A';
            } else if (character == '>') {
                character = 26;
            } else if (character == '<') {
                character = 27;
            } else if (character == '/') {
                character = 28;
            } else if (character == '.') {
                character = 29;
            } else if (character >= '0' && character <= '9') {
                character = character - '0' + 30;
            }

            this.drawImageRegion(x, y, character % 10 * 8, 26 + character / 10 * 8, 8, 8);
        }
    }

    /**
     * Each character advances 8 pixels, so a space leaves an empty cell without drawing.
     */
    public void drawText(String text, int x, int y) {
        int length = text.length();

        for(int index = 0; index < length; ++index) {
            this.drawChar(text.charAt(index), x + index * 8, y);
        }

    }

    public void drawLogo(int x, int y) {
        this.drawImageRegion(x, y, 0, 0, 80, 26);
    }

    public void drawButtonSmall(int x, int y) {
        this.drawImageRegion(x, y, 0, 58, 38, 13);
    }

    public void drawButtonLarge(int x, int y) {
        this.drawImageRegion(x, y, 38, 58, 39, 13);
    }

    public void drawButtonWide(int x, int y) {
        this.drawImageRegion(x, y, 0, 71, 45, 13);
    }

    /**
     * The card area is filled with the background colour before the card is drawn, clearing
     * whatever was there. Cards are 26x31 cells, three per row with a 32-pixel row pitch from y
     * 85; card 4 comes from (26, 117).
     */
    public void drawCard(int card, int x, int y) {
        this.frameGraphics.setColor(0x111111);
        this.frameGraphics.setClip(0, 0, 176, 208);
        this.frameGraphics.fillRect(x, y + 1, 26, 31);
        this.drawImageRegion(x, y + 1, card % 3 * 26, card / 3 * 32 + 85, 26, 31);
    }
}
