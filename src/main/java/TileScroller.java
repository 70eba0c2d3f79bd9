/*
 * Keeps a tile map scrolled through a ring buffer that is one tile larger than the view on every
 * side, so scrolling redraws only tiles that enter instead of the whole view. scrollTo sets a
 * position and fills the buffer; panTo then moves toward a target in steps that stop at tile
 * edges, drawing each incoming column or row spread over the sub-tile steps. drawSprite draws into
 * the buffer and records rectangles that redrawDirty later repaints with tiles, and paintView
 * blits the buffer so its wrapped parts line up. createBuffer must run before drawing, and the map
 * fields and both sheets must be set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller {
    /**
     * Ring-buffer pixel position of each map column (or row) index: index modulo (tiles + 2),
     * times 8. With tilesWide 22 the buffer is 24 tiles wide and column 25 sits at x 8. Indices
     * above 255 fall outside the tables.
     */
    private short[] tileXOffsets;
    private short[] tileYOffsets;

    private int viewTilesWide;
    private int viewTilesHigh;

    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Sprite rectangles drawn since the last redrawDirty, four shorts each, so 64 rectangles fit.
     */
    private short[] dirtyRects;
    private int dirtyCount;

    /**
     * Map pixel position of the view's top-left corner.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Map pixel position where the buffer's contents begin; scrollTo sets it to scroll minus 8,
     * clamped so the whole buffer stays on the map.
     */
    private int wrapX;
    private int wrapY;

    public Image tileSheet;
    public Image spriteSheet;
    public byte[] spriteData;
    /**
     * Map tile numbers, row-major with index column + row * mapWidth.
     */
    public short[] tileIndices;
    public int mapWidth;
    public int mapHeight;

    public TileScroller(int tilesWide, int tilesHigh) {
        this.viewTilesWide = tilesWide + 2;
        this.viewTilesHigh = tilesHigh + 2;
        this.tileXOffsets = new short[256];
        this.tileYOffsets = new short[256];

        int row = 0;
        int column = 0;

        // Offsets wrap around the buffer size so the buffer can be used as a ring
        for(int index = 0; index < 256; ++index) {
            this.tileXOffsets[index] = (short)(column << 3);
            this.tileYOffsets[index] = (short)(row << 3);
            column = column < tilesWide + 1 ? column + 1 : 0;
            row = row < tilesHigh + 1 ? row + 1 : 0;
        }

        this.scrollX = 0;
        this.scrollY = 0;
        this.wrapX = 0;
        this.wrapY = 0;
    }

    public void createBuffer() {
        this.buffer = Image.createImage(this.viewTilesWide << 3, this.viewTilesHigh << 3);
        this.bufferGraphics = this.buffer.getGraphics();
        this.dirtyRects = new short[256];
    }

    public void releaseBuffer() {
        this.buffer = null;
        this.bufferGraphics = null;
        this.dirtyRects = null;
    }

    // Redraws a pixel area of the ring buffer; a non-zero compareOffset skips tiles equal to the one at that map offset
    private void drawWrappedTiles(int x, int y, int width, int height, int compareOffset) {
        // wrapColumn and wrapRow are the buffer cell holding the map tile at wrapX and wrapY. A
        // buffer column b below wrapColumn holds map column columnBase + b, one ring length ahead;
        // a column above it holds that minus viewTilesWide.
        int wrapColumn = this.tileXOffsets[this.wrapX >> 3] >> 3;
        int wrapRow = this.tileYOffsets[this.wrapY >> 3] >> 3;
        int columnBase = (this.wrapX >> 3) + this.viewTilesWide - wrapColumn;
        int rowBase = (this.wrapY >> 3) + this.viewTilesHigh - wrapRow;
        int rowY = y;
        int rowHeight;

        for(; height > 0; height -= rowHeight) {
            // Cells are split at tile edges so each pass covers one tile row and one tile column
            // at most; the clip limits drawing to the requested pixel rows.
            rowHeight = 8 - (rowY & 7);
            if (rowHeight > height) {
                rowHeight = height;
            }

            this.bufferGraphics.setClip(0, rowY, this.viewTilesWide << 3, rowHeight);
            int columnX = x;
            int columnWidth;

            for(int remaining = width; remaining > 0; remaining -= columnWidth) {
                columnWidth = 8 - (columnX & 7);
                if (columnWidth > remaining) {
                    columnWidth = remaining;
                }

                int mapColumn = columnBase + (columnX >> 3);
                int mapRow = rowBase + (rowY >> 3);
                // The wrap column is mid-swap: its tile rows below (wrapX & 7) * viewTilesHigh / 8
                // show the column one ring length ahead, and the rows from there on still show
                // column wrapX >> 3. With viewTilesHigh 26 and wrapX & 7 = 3, rows 0 to 8 are
                // ahead and rows 9 onward are not.
                if (columnX >> 3 > wrapColumn || columnX >> 3 == wrapColumn && rowY >> 3 >= (this.wrapX & 7) * this.viewTilesHigh >> 3) {
                    mapColumn -= this.viewTilesWide;
                }

                // Same rule for the wrap row, split along its columns by wrapY & 7.
                if (rowY >> 3 > wrapRow || rowY >> 3 == wrapRow && columnX >> 3 >= (this.wrapY & 7) * this.viewTilesWide >> 3) {
                    mapRow -= this.viewTilesHigh;
                }

                int mapIndex = mapColumn + mapRow * this.mapWidth;
                short tile = this.tileIndices[mapIndex];
                if (compareOffset == 0 || tile != this.tileIndices[mapIndex + compareOffset]) {
                    // The tile sheet is one column of 8x8 tiles, so shifting it up by tile * 8
                    // puts that tile on the cell's aligned corner.
                    this.bufferGraphics.drawImage(this.tileSheet, columnX & -8, (rowY & -8) - (tile << 3), Graphics.TOP | Graphics.LEFT);
                }

                columnX += columnWidth;
            }

            rowY += rowHeight;
        }

    }

    /**
     * Redraws the buffer cell that a map column and row fall on, for example after tileIndices
     * changes; which tile appears follows the current wrap state.
     */
    public void drawTileAt(int column, int row) {
        this.drawWrappedTiles(this.tileXOffsets[column], this.tileYOffsets[row], 8, 8, 0);
    }

    private int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public void scrollTo(int x, int y) {
        // Scroll is limited so the view, two tiles smaller than the buffer, stays on the map. With
        // mapWidth 40 and viewTilesWide 24, x 100 gives scrollX 100 and wrapX 92, while x 500
        // gives 144 and 128. The whole buffer is then redrawn.
        this.scrollX = (short)this.clamp(x, 0, (this.mapWidth << 3) - (this.viewTilesWide - 2 << 3));
        this.scrollY = (short)this.clamp(y, 0, (this.mapHeight << 3) - (this.viewTilesHigh - 2 << 3));
        this.wrapX = (short)this.clamp(x - 8, 0, (this.mapWidth << 3) - (this.viewTilesWide << 3));
        this.wrapY = (short)this.clamp(y - 8, 0, (this.mapHeight << 3) - (this.viewTilesHigh << 3));
        this.drawWrappedTiles(0, 0, this.viewTilesWide << 3, this.viewTilesHigh << 3, 0);
    }

    /**
     * Horizontal movement runs first, then vertical. Each step stops at a tile edge of scroll, so
     * one step moves the wrap column by one tile at most: moving left from scrollX 21 to 10 takes
     * steps of 5 and 6.
     */
    public void panTo(int x, int y) {
        int targetX = this.clamp(x, 0, (this.mapWidth << 3) - (this.viewTilesWide - 2 << 3));

        while(this.scrollX > targetX) {
            int step = this.scrollX - (this.scrollX - 1 & -8);
            if (step > this.scrollX - targetX) {
                step = this.scrollX - targetX;
            }

            this.scrollX -= step;
            // wrapX follows only while scroll - 8 lies inside its own clamp range; near the map
            // edges scroll moves alone over the spare tile.
            if (this.scrollX >= 8 && this.scrollX < (this.mapWidth << 3) - (this.viewTilesWide - 1 << 3)) {
                this.wrapX -= step;
                // start and end are the pixel rows of the wrap column that change sides between
                // the old and new offsets, rounded to whole tiles. The compareOffset of
                // viewTilesWide skips cells whose tile matches the one one ring length to the
                // right that they replace.
                int start = (this.wrapX & 7) * this.viewTilesHigh & -8;
                int end = ((this.wrapX & 7) + step) * this.viewTilesHigh & -8;
                this.drawWrappedTiles(this.tileXOffsets[this.wrapX >> 3], start, 8, end - start, this.viewTilesWide);
            }
        }

        while(this.scrollX < targetX) {
            int step = (this.scrollX + 8 & -8) - this.scrollX;
            if (step > targetX - this.scrollX) {
                step = targetX - this.scrollX;
            }

            this.scrollX += step;
            if (this.scrollX > 8 && this.scrollX <= (this.mapWidth << 3) - (this.viewTilesWide - 1 << 3)) {
                // start is taken before wrapX advances and the redraw targets the previous wrap
                // column, which also covers the step that reaches a tile edge: with viewTilesHigh
                // 26, going from offset 5 to 8 draws rows 128 to 207 and finishes that column.
                int start = (this.wrapX & 7) * this.viewTilesHigh & -8;
                int end = ((this.wrapX & 7) + step) * this.viewTilesHigh & -8;
                int previousWrapX = this.wrapX;
                this.wrapX += step;
                this.drawWrappedTiles(this.tileXOffsets[previousWrapX >> 3], start, 8, end - start, -this.viewTilesWide);
            }
        }

        // The vertical loops mirror the horizontal ones with rows and columns swapped;
        // compareOffset becomes a whole ring of map rows, mapWidth * viewTilesHigh.
        int targetY = this.clamp(y, 0, (this.mapHeight << 3) - (this.viewTilesHigh - 2 << 3));

        while(this.scrollY > targetY) {
            int step = this.scrollY - (this.scrollY - 1 & -8);
            if (step > this.scrollY - targetY) {
                step = this.scrollY - targetY;
            }

            this.scrollY -= step;
            if (this.scrollY >= 8 && this.scrollY < (this.mapHeight << 3) - (this.viewTilesHigh - 1 << 3)) {
                this.wrapY -= step;
                int start = (this.wrapY & 7) * this.viewTilesWide & -8;
                int end = ((this.wrapY & 7) + step) * this.viewTilesWide & -8;
                this.drawWrappedTiles(start, this.tileYOffsets[this.wrapY >> 3], end - start, 8, this.mapWidth * this.viewTilesHigh);
            }
        }

        while(this.scrollY < targetY) {
            int step = (this.scrollY + 8 & -8) - this.scrollY;
            if (step > targetY - this.scrollY) {
                step = targetY - this.scrollY;
            }

            this.scrollY += step;
            if (this.scrollY > 8 && this.scrollY <= (this.mapHeight << 3) - (this.viewTilesHigh - 1 << 3)) {
                int start = (this.wrapY & 7) * this.viewTilesWide & -8;
                int end = ((this.wrapY & 7) + step) * this.viewTilesWide & -8;
                int previousWrapY = this.wrapY;
                this.wrapY += step;
                this.drawWrappedTiles(start, this.tileYOffsets[previousWrapY >> 3], end - start, 8, -this.mapWidth * this.viewTilesHigh);
            }
        }

    }

    /**
     * Intersects the sprite, in map pixels, with the view rectangle, moving the source corner by
     * whatever is cut from the left or top, then shifts it to buffer position (destX, destY). An
     * empty intersection draws and records nothing.
     */
    private void drawClippedSprite(int srcX, int srcY, int width, int height, int x, int y, int viewX, int viewY, int destX, int destY, int viewWidth, int viewHeight) {
        if (x < viewX) {
            srcX += viewX - x;
            width -= viewX - x;
            x = viewX;
        }

        if (x + width > viewX + viewWidth) {
            width = viewX + viewWidth - x;
        }

        if (width > 0) {
            if (y < viewY) {
                srcY += viewY - y;
                height -= viewY - y;
                y = viewY;
            }

            if (y + height > viewY + viewHeight) {
                height = viewY + viewHeight - y;
            }

            if (height > 0) {
                x += destX - viewX;
                y += destY - viewY;
                this.bufferGraphics.setClip(x, y, width, height);
                this.bufferGraphics.drawImage(this.spriteSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                // Pushed in reverse so redrawDirty pops x, y, width and height.
                this.dirtyRects[this.dirtyCount++] = (short)height;
                this.dirtyRects[this.dirtyCount++] = (short)width;
                this.dirtyRects[this.dirtyCount++] = (short)y;
                this.dirtyRects[this.dirtyCount++] = (short)x;
            }
        }
    }

    /**
     * Each frame has six bytes: source x (unsigned), source y, width, height, then the anchor x
     * (unsigned) and y that are subtracted from the position. Frame 3 reads bytes 18 to 23.
     */
    public void drawSprite(int frame, int x, int y) {
        int dataIndex = frame * 6;
        int srcX = this.spriteData[dataIndex] & 255;
        int srcY = this.spriteData[dataIndex + 1];
        int width = this.spriteData[dataIndex + 2];
        int height = this.spriteData[dataIndex + 3];
        x -= this.spriteData[dataIndex + 4] & 255;
        y -= this.spriteData[dataIndex + 5];
        // offsetX and offsetY are where the view's corner lies in the buffer. The view is 16
        // pixels narrower and shorter than the buffer, so it fits without wrapping only while the
        // offset is at most 16.
        int offsetX = this.tileXOffsets[this.scrollX >> 3] + (this.scrollX & 7);
        int offsetY = this.tileYOffsets[this.scrollY >> 3] + (this.scrollY & 7);
        int firstWidth;
        int firstHeight;
        // The visible view may wrap around the ring buffer, so draw into up to four parts
        if (offsetX > 16) {
            if (offsetY > 16) {
                // With viewTilesWide 24 and offsetX 100, the first part covers buffer x 100 to 191
                // (92 pixels) and the second starts at buffer x 0 for 84 pixels, seen from scrollX
                // + 92.
                firstWidth = (this.viewTilesWide << 3) - offsetX;
                firstHeight = (this.viewTilesHigh << 3) - offsetY;
                this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX, this.scrollY, offsetX, offsetY, firstWidth, firstHeight);
                this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX + firstWidth, this.scrollY, 0, offsetY, offsetX - 16, firstHeight);
                this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX, this.scrollY + firstHeight, offsetX, 0, firstWidth, offsetY - 16);
                this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX + firstWidth, this.scrollY + firstHeight, 0, 0, offsetX - 16, offsetY - 16);
            } else {
                firstWidth = (this.viewTilesWide << 3) - offsetX;
                firstHeight = this.viewTilesHigh - 2 << 3;
                this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX, this.scrollY, offsetX, offsetY, firstWidth, firstHeight);
                this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX + firstWidth, this.scrollY, 0, offsetY, offsetX - 16, firstHeight);
            }
        } else if (offsetY > 16) {
            firstWidth = this.viewTilesWide - 2 << 3;
            firstHeight = (this.viewTilesHigh << 3) - offsetY;
            this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX, this.scrollY, offsetX, offsetY, firstWidth, firstHeight);
            this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX, this.scrollY + firstHeight, offsetX, 0, firstWidth, offsetY - 16);
        } else {
            firstWidth = this.viewTilesWide - 2 << 3;
            firstHeight = this.viewTilesHigh - 2 << 3;
            this.drawClippedSprite(srcX, srcY, width, height, x, y, this.scrollX, this.scrollY, offsetX, offsetY, firstWidth, firstHeight);
        }

    }

    /**
     * Repaints the tiles under every recorded rectangle, newest first, and empties the list,
     * erasing the sprites drawn since the last call.
     */
    public void redrawDirty() {
        while(this.dirtyCount > 0) {
            int x = this.dirtyRects[--this.dirtyCount];
            int y = this.dirtyRects[--this.dirtyCount];
            int width = this.dirtyRects[--this.dirtyCount];
            int height = this.dirtyRects[--this.dirtyCount];
            this.drawWrappedTiles(x, y, width, height, 0);
        }

    }

    /**
     * Blits the buffer at the negated view offset and repeats it one buffer size right and down
     * while a copy still starts inside the view, so up to four copies assemble the wrapped view.
     * With offsetX 100 and a 192-pixel buffer it draws at x - 100 and x + 92. The caller's clip
     * trims pixels beyond the view.
     */
    public void paintView(Graphics graphics, int x, int y) {
        for(int offsetY = -(this.tileYOffsets[this.scrollY >> 3] + (this.scrollY & 7)); offsetY < this.viewTilesHigh - 2 << 3; offsetY += this.viewTilesHigh << 3) {
            for(int offsetX = -(this.tileXOffsets[this.scrollX >> 3] + (this.scrollX & 7)); offsetX < this.viewTilesWide - 2 << 3; offsetX += this.viewTilesWide << 3) {
                graphics.drawImage(this.buffer, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }
}
