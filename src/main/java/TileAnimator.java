/*
 * Plays frame sequences from an AnimationSet for one sprite, and through static state draws up to
 * four scrolling tile-map layers. An instance is started with start, moved on by advance with
 * elapsed ticks, and drawn by draw at its position. The static side needs init first, which sets
 * the view size and 11-pixel tiles and marks the renderer ready; loadLayer then fills a layer,
 * setOffset scrolls it and paint draws it. A cached layer keeps a wrap-around image of tiles that
 * paint refills only where scrolling exposes new columns or rows, then copies to the screen in up
 * to four pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileAnimator implements Runnable
{
    int posX;
    int posY;
    /**
     * Index of the playing sequence in animSet; -1 means none, so seek, getFrameCount and draw do
     * nothing and isFinished reports true.
     */
    int sequence;
    int frame;
    AnimationSet animSet;
    int flipFlags;
    /**
     * Ticks gathered toward the current frame's duration; advance subtracts one duration per frame
     * step, so leftovers carry into the next call.
     */
    private int tickAccum;
    /**
     * Repeats left after the current pass: 0 stops on the last frame, a positive count is spent
     * one per wrap, and a negative value loops forever.
     */
    private int loopsLeft;
    private boolean stopped;
    /**
     * Converts AnimationSet duration units to ticks; a frame of duration 2 lasts 132 ticks.
     */
    private static int ticksPerFrame;
    private static final int slotCount;
    private static boolean ready;
    private static int layerCount;
    /**
     * Shared metrics: [0] view width, [1] view height, [2] tile width and [5] tile height, both 11
     * after init.
     */
    private static int[] viewGeometry;
    /**
     * Per layer, 15 ints: [0] and [1] must both be 1 for paint to draw it, [2],[3] map size in
     * tiles, [4],[5] in pixels, [6],[7] cache image size, [8] to [11] first column, first row,
     * last column, last row held in the cache (-1 for none), [12],[13] scroll offset, [14] flag
     * bits 1 wrap x, 2 wrap y, 4 cached, 8 mirrored y.
     */
    static int[][] layerState;
    /**
     * Per layer: [0] tile codes, two bytes per cell in row-major order, and [1] one flag byte per
     * cell or null.
     */
    private static byte[][][] tileData;
    private static AnimationSet[] layerTileSets;
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    /**
     * Layer whose cells also get overlayLayerId's tile at the same cell; -1 turns this off.
     */
    private static int highlightLayer;
    private static int overlayLayerId;
    private static int highlightMode;

    TileAnimator() {
        this.reset();
    }

    /**
     * Starts with sequence -1, so nothing plays until start is called with a real sequence.
     */
    TileAnimator(final AnimationSet data, final int posX, final int posY) {
        this.reset();
        this.posX = posX;
        this.posY = posY;
        this.animSet = data;
        this.start(-1, -1);
    }

    private void reset() {
        this.posX = 0;
        this.posY = 0;
        this.sequence = -1;
        this.frame = 0;
        this.animSet = null;
        this.flipFlags = 0;
        this.tickAccum = 0;
        this.loopsLeft = 1;
        this.stopped = true;
    }

    /**
     * Restarts only when stopped or switching sequence, so repeating the playing sequence keeps
     * its frame. loops counts passes: 1 plays once, and -1 gives loopsLeft -2, which never reaches
     * 0 and so loops forever.
     */
    final void start(final int sequence, final int loops) {
        if (this.stopped || sequence != this.sequence) {
            this.sequence = sequence;
            this.seek(0);
            this.loopsLeft = loops - 1;
            this.stopped = false;
        }
    }

    /**
     * Wraps frame down by the sequence length while it is larger, e.g. with 4 frames 9 becomes 5
     * then 1, and clears the tick count so the frame gets its full duration.
     */
    final int seek(int frame) {
        if (this.sequence < 0) {
            return -1;
        }
        final int frameCount = this.getFrameCount();
        while (frame > frameCount) {
            frame -= frameCount;
        }
        this.frame = frame;
        this.tickAccum = 0;
        return frame;
    }

    final int getFrameCount() {
        if (this.sequence >= 0) {
            return this.animSet.getFrameCount(this.sequence);
        }
        return -1;
    }

    private int getFrameTicks() {
        if (this.sequence >= 0) {
            return this.animSet.getFrameDuration(this.sequence, this.frame) * TileAnimator.ticksPerFrame;
        }
        return 0;
    }

    /**
     * Endless loops never finish; otherwise finished means advance stopped on the last frame.
     */
    final boolean isFinished() {
        if (this.sequence < 0) {
            return true;
        }
        if (this.loopsLeft < 0) {
            return false;
        }
        return this.stopped;
    }

    final void draw() {
        if (this.sequence < 0) {
            return;
        }
        this.animSet.drawFrame(GameUtil.graphics, this.sequence, this.frame, this.posX, this.posY, this.flipFlags, 0, 0);
    }

    /**
     * Steps through as many frames as the accumulated ticks pay for, reading each frame's own
     * duration. With 66 ticks per unit and one unit per frame, advance(140) moves two frames and
     * keeps 8 ticks. Past the last frame it wraps to 0, or with no repeats left stays there and
     * stops.
     */
    final void advance(int ticks) {
        if (this.stopped || this.sequence < 0) {
            return;
        }
        // after the accumulation, ticks holds the duration of the current frame
        for (this.tickAccum += ticks, ticks = this.getFrameTicks(); this.tickAccum >= ticks; ticks = this.getFrameTicks()) {
            this.tickAccum -= ticks;
            if (this.frame < this.animSet.getFrameCount(this.sequence) - 1) {
                ++this.frame;
            }
            else {
                if (this.loopsLeft == 0) {
                    this.stopped = true;
                    return;
                }
                if (this.loopsLeft > 0) {
                    --this.loopsLeft;
                }
                this.frame = 0;
            }
        }
    }

    private static void logPair(final int value, final int level) {
    }

    static void logEntry(final String message, final int value) {
    }

    static final void logInt(final int value) {
        logPair(value, 6);
    }

    @Override
    public final void run() {
    }

    static void initAll() {
        for (int i = 0; i < TileAnimator.slotCount; ++i) {
            logPair(i, 4);
        }
        final boolean debug = Actor.debugMode;
    }

    static void checkMedia() {
        final boolean debug = Actor.debugMode;
    }

    /**
     * Must run before the other static methods, since loadLayer, clearLayer and paint return early
     * until ready is set. The last two arguments are not read.
     */
    static void init(final int viewWidth, final int viewHeight, final int ignoredX, final int ignoredY) {
        TileAnimator.viewGeometry = new int[8];
        TileAnimator.layerState = new int[TileAnimator.layerCount][15];
        TileAnimator.tileData = new byte[TileAnimator.layerCount][2][];
        TileAnimator.layerImages = new Image[TileAnimator.layerCount][1];
        TileAnimator.layerGraphics = new Graphics[TileAnimator.layerCount][1];
        TileAnimator.layerTileSets = new AnimationSet[TileAnimator.layerCount];
        TileAnimator.viewGeometry[0] = viewWidth;
        TileAnimator.viewGeometry[1] = viewHeight;
        TileAnimator.viewGeometry[2] = 11;
        TileAnimator.viewGeometry[4] = 0;
        TileAnimator.viewGeometry[5] = 11;
        TileAnimator.viewGeometry[7] = 0;
        TileAnimator.ready = true;
    }

    private static final boolean hasFlag(final int layer, final int flag) {
        return (TileAnimator.layerState[layer][14] & flag) != 0x0;
    }

    private static final void setFlag(final int layer, final int flag, final boolean on) {
        if (on) {
            final int[] state = TileAnimator.layerState[layer];
            final int flagsIndex = 14;
            state[flagsIndex] |= flag;
        }
        else {
            final int[] state = TileAnimator.layerState[layer];
            final int flagsIndex = 14;
            state[flagsIndex] &= ~flag;
        }
    }

    /**
     * ownBuffer gives the layer its own cache image; without it the layer is drawn tile by tile on
     * every paint. Orientation is always passed as 16 and vertical wrap as 0, so only horizontal
     * wrap comes from the caller, and only when wrapX is 1.
     */
    static void loadLayer(final int layer, final byte[] header, final byte[] tiles, final byte[] flags, final AnimationSet set, final boolean ownBuffer, final int unusedMode, final int wrapX, final int unusedFlags) {
        if (ownBuffer) {
            loadLayerData(layer, header, tiles, flags, set, layer, 16, wrapX, 0);
        }
        else {
            loadLayerData(layer, header, tiles, flags, set, -1, 16, wrapX, 0);
        }
    }

    private static void loadLayerData(final int layer, final byte[] header, final byte[] tiles, final byte[] flags, final AnimationSet set, final int bufferSource, final int orientation, final int wrapX, final int wrapY) {
        if (!TileAnimator.ready) {
            return;
        }
        // Resets the layer's state but keeps its cache image, so a same-sized image can be reused
        // below.
        allocLayer(layer, false);
        TileAnimator.tileData[layer][0] = tiles;
        TileAnimator.tileData[layer][1] = flags;
        // The header holds the map width and then height in tiles as shorts at bytes 0 and 2.
        TileAnimator.layerState[layer][2] = GameUtil.readShort(header, 0);
        TileAnimator.layerState[layer][3] = GameUtil.readShort(header, 2);
        TileAnimator.layerState[layer][4] = TileAnimator.layerState[layer][2] * TileAnimator.viewGeometry[2];
        TileAnimator.layerState[layer][5] = TileAnimator.layerState[layer][3] * TileAnimator.viewGeometry[5];
        TileAnimator.layerTileSets[layer] = set;
        if (bufferSource > -1) {
            try {
                // Cache size is the view rounded down to whole tiles plus one tile, plus another
                // when the view is not a tile multiple, so partly visible tiles at both edges fit.
                // Width 240: remainder 9, 231 + 22 = 253, which is 23 columns.
                final int remainderX = TileAnimator.viewGeometry[0] % TileAnimator.viewGeometry[2];
                TileAnimator.layerState[layer][6] = TileAnimator.viewGeometry[0] - remainderX + (1 + ((remainderX != 0) ? 1 : 0)) * TileAnimator.viewGeometry[2];
                final int remainderY = TileAnimator.viewGeometry[1] % TileAnimator.viewGeometry[5];
                TileAnimator.layerState[layer][7] = TileAnimator.viewGeometry[1] - remainderY + (1 + ((remainderY != 0) ? 1 : 0)) * TileAnimator.viewGeometry[5];
                if (bufferSource == layer) {
                    final Image[][] layerImages = TileAnimator.layerImages;
                    // Reloading a map at the same view size reuses the existing image instead of
                    // allocating another.
                    if (layerImages[layer][0] == null || TileAnimator.layerImages[layer][0].getWidth() != TileAnimator.layerState[layer][6] || TileAnimator.layerImages[layer][0].getHeight() != TileAnimator.layerState[layer][7]) {
                        layerImages[layer][0] = Image.createImage(TileAnimator.layerState[layer][6], TileAnimator.layerState[layer][7]);
                        TileAnimator.layerGraphics[layer][0] = TileAnimator.layerImages[layer][0].getGraphics();
                    }
                }
                else {
                    TileAnimator.layerImages[layer][0] = TileAnimator.layerImages[bufferSource][0];
                    TileAnimator.layerGraphics[layer][0] = TileAnimator.layerGraphics[bufferSource][0];
                }
                // Set only once the image exists; if creation throws, the flag stays clear and
                // paint draws this layer directly.
                setFlag(layer, 4, true);
            }
            catch (Exception ex) {}
        }
        // Cache bounds of -1 make the first paint fill the whole cache.
        TileAnimator.layerState[layer][8] = -1;
        TileAnimator.layerState[layer][9] = -1;
        TileAnimator.layerState[layer][10] = -1;
        TileAnimator.layerState[layer][11] = -1;
        TileAnimator.layerState[layer][0] = 1;
        TileAnimator.layerState[layer][1] = 1;
        TileAnimator.layerState[layer][12] = 0;
        TileAnimator.layerState[layer][13] = 0;
        setFlag(layer, 1, wrapX == 1);
        setFlag(layer, 2, wrapY == 1);
        setFlag(layer, 8, orientation == 32);
    }

    static void clearLayer(final int layer) {
        allocLayer(layer, true);
    }

    /**
     * The new state array is all zeros, so the layer loses flags, scroll and cache bounds and
     * paint skips it until loaded again; the image is dropped only when resetBuffer is true.
     */
    private static void allocLayer(final int layer, final boolean resetBuffer) {
        if (!TileAnimator.ready) {
            return;
        }
        TileAnimator.layerState[layer] = new int[15];
        if (resetBuffer) {
            TileAnimator.layerImages[layer] = new Image[1];
            TileAnimator.layerGraphics[layer] = new Graphics[1];
        }
        TileAnimator.tileData[layer] = new byte[2][];
        TileAnimator.layerTileSets[layer] = null;
    }

    /**
     * Draws one layer at (x, y), or with layer -1 each layer except the overlay, which drawTiles
     * draws inside the highlight layer. The clip is saved and restored because clipDraw replaces
     * it; with null graphics a cached layer only refreshes its cache.
     */
    static void paint(final Graphics graphics, final int x, final int y, final int layer) {
        if (!TileAnimator.ready) {
            return;
        }
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (graphics != null) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
        }
        final int viewWidth = TileAnimator.viewGeometry[0];
        final int viewHeight = TileAnimator.viewGeometry[1];
        if (layer == -1) {
            for (int i = 0; i < TileAnimator.layerCount; ++i) {
                if (i != TileAnimator.overlayLayerId) {
                    paint(graphics, x, y, i);
                }
            }
            return;
        }
        if (TileAnimator.layerState[layer][0] != 1 || TileAnimator.layerState[layer][1] != 1) {
            return;
        }
        final int scrollX = TileAnimator.layerState[layer][12];
        final int scrollY = TileAnimator.layerState[layer][13];
        if (hasFlag(layer, 4)) {
            int left = scrollX;
            int top = scrollY;
            // Moving negative offsets down a tile makes the truncating division act as floor:
            // scroll -5 gives -16 / 11 = -1, the column that covers it.
            if (left < 0) {
                left -= TileAnimator.viewGeometry[2];
            }
            if (top < 0) {
                top -= TileAnimator.viewGeometry[5];
            }
            final int firstCol = left / TileAnimator.viewGeometry[2];
            final int firstRow = top / TileAnimator.viewGeometry[5];
            // The cached range spans the cache width in tiles from firstCol; a 253-pixel cache at
            // scroll 30 holds columns 2 to 24.
            final int lastCol = firstCol + TileAnimator.layerState[layer][6] / TileAnimator.viewGeometry[2] - 1;
            final int lastRow = firstRow + TileAnimator.layerState[layer][7] / TileAnimator.viewGeometry[5] - 1;
            // redraw only the columns that entered the cached buffer
            if (TileAnimator.layerState[layer][8] != firstCol || TileAnimator.layerState[layer][10] != lastCol) {
                int fromCol;
                int toCol;
                // Old range at or right of the new one, so the view moved left: with no overlap
                // everything is redrawn, else only the columns left of the old first.
                if (TileAnimator.layerState[layer][8] >= firstCol && TileAnimator.layerState[layer][10] >= lastCol) {
                    if (TileAnimator.layerState[layer][8] > lastCol) {
                        fromCol = firstCol;
                        toCol = lastCol;
                    }
                    else {
                        fromCol = firstCol;
                        toCol = TileAnimator.layerState[layer][8] - 1;
                    }
                }
                else if (TileAnimator.layerState[layer][10] < firstCol) {
                    fromCol = firstCol;
                    toCol = lastCol;
                }
                else {
                    fromCol = TileAnimator.layerState[layer][10] + 1;
                    toCol = lastCol;
                }
                // drawTiles draws one more than the count it gets, so toCol - fromCol covers both
                // ends; x and y are 0 because drawTiles places cached tiles by position modulo the
                // cache size.
                drawTiles(TileAnimator.layerGraphics[layer][0], layer, fromCol, firstRow, toCol - fromCol, lastRow - firstRow, 0, 0);
                TileAnimator.layerState[layer][8] = firstCol;
                TileAnimator.layerState[layer][10] = lastCol;
            }
            // redraw only the rows that entered the cached buffer
            if (TileAnimator.layerState[layer][9] != firstRow || TileAnimator.layerState[layer][11] != lastRow) {
                int fromRow;
                int toRow;
                // Same choice as for columns, applied to rows across the full new column range.
                if (TileAnimator.layerState[layer][9] >= firstRow && TileAnimator.layerState[layer][11] >= lastRow) {
                    if (TileAnimator.layerState[layer][9] > lastRow) {
                        fromRow = firstRow;
                        toRow = lastRow;
                    }
                    else {
                        fromRow = firstRow;
                        toRow = TileAnimator.layerState[layer][9] - 1;
                    }
                }
                else if (TileAnimator.layerState[layer][11] < firstRow) {
                    fromRow = firstRow;
                    toRow = lastRow;
                }
                else {
                    fromRow = TileAnimator.layerState[layer][11] + 1;
                    toRow = lastRow;
                }
                drawTiles(TileAnimator.layerGraphics[layer][0], layer, firstCol, fromRow, lastCol - firstCol, toRow - fromRow, 0, 0);
                TileAnimator.layerState[layer][9] = firstRow;
                TileAnimator.layerState[layer][11] = lastRow;
            }
            if (graphics != null) {
                // Wraps the scroll into the cache; endX and endY are where the view's right and
                // bottom edges land in it.
                int wrappedX = scrollX;
                int wrappedY;
                for (wrappedY = scrollY; wrappedX < 0; wrappedX += TileAnimator.layerState[layer][6]) {}
                while (wrappedY < 0) {
                    wrappedY += TileAnimator.layerState[layer][7];
                }
                final int srcX = wrappedX % TileAnimator.layerState[layer][6];
                final int srcY = wrappedY % TileAnimator.layerState[layer][7];
                final int endX = (wrappedX + viewWidth) % TileAnimator.layerState[layer][6];
                final int endY = (wrappedY + viewHeight) % TileAnimator.layerState[layer][7];
                // the cached buffer wraps around, so the view may need up to four pieces
                if (endX > srcX) {
                    if (endY > srcY) {
                        clipDraw(graphics, layer, srcX, srcY, viewWidth, viewHeight, x + 0, y + 0);
                    }
                    else {
                        clipDraw(graphics, layer, srcX, srcY, viewWidth, viewHeight - endY, x + 0, y + 0);
                        clipDraw(graphics, layer, srcX, 0, viewWidth, endY, x + 0, viewHeight - endY + y);
                    }
                }
                else if (endY > srcY) {
                    clipDraw(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight, x + 0, y + 0);
                    clipDraw(graphics, layer, 0, srcY, endX, viewHeight, viewWidth - endX + x, y + 0);
                }
                else {
                    clipDraw(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight - endY, x + 0, y + 0);
                    clipDraw(graphics, layer, srcX, 0, viewWidth - endX, endY, x + 0, viewHeight - endY + y);
                    clipDraw(graphics, layer, 0, srcY, endX, viewHeight - endY, viewWidth - endX + x, y + 0);
                    clipDraw(graphics, layer, 0, 0, endX, endY, viewWidth - endX + x, viewHeight - endY + y);
                }
            }
        }
        else {
            int left = scrollX;
            int top = scrollY;
            if (left < 0) {
                left -= TileAnimator.viewGeometry[2];
            }
            if (top < 0) {
                top -= TileAnimator.viewGeometry[5];
            }
            final int firstCol = left / TileAnimator.viewGeometry[2];
            final int firstRow = top / TileAnimator.viewGeometry[5];
            // colCount rounds the view up to whole tiles, and drawTiles adds one more for the
            // partial tile at the far edge.
            int colCount = viewWidth / TileAnimator.viewGeometry[2];
            if (colCount * TileAnimator.viewGeometry[2] < viewWidth) {
                ++colCount;
            }
            int rowCount = viewHeight / TileAnimator.viewGeometry[5];
            if (rowCount * TileAnimator.viewGeometry[5] < viewHeight) {
                ++rowCount;
            }
            // Screen position of firstCol: scroll 30 puts column 2 at 22 - 30 = -8, so its first 8
            // pixels fall left of x.
            drawTiles(graphics, layer, firstCol, firstRow, colCount, rowCount, firstCol * TileAnimator.viewGeometry[2] - scrollX + x, firstRow * TileAnimator.viewGeometry[5] - scrollY + y);
        }
        if (graphics != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Clips to the destination rectangle and shifts the whole cache image so cache point (srcX,
     * srcY) lands on (destX, destY); anchor 0 means top-left in MIDP.
     */
    private static void clipDraw(final Graphics graphics, final int layer, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(TileAnimator.layerImages[layer][0], destX - srcX, destY - srcY, 0);
    }

    /**
     * Draws cols + 1 columns by rows + 1 rows of map cells starting at (col, row).
     */
    private static void drawTiles(final Graphics graphics, final int layer, int col, int row, int cols, int rows, final int x, final int y) {
        final boolean cached = hasFlag(layer, 4);
        final boolean wrapX = hasFlag(layer, 1);
        final boolean wrapY = hasFlag(layer, 2);
        final int mapWidth = TileAnimator.layerState[layer][2];
        final int mapHeight = TileAnimator.layerState[layer][3];
        final byte[] tiles = TileAnimator.tileData[layer][0];
        final byte[] flags = TileAnimator.tileData[layer][1];
        final int tileWidth = TileAnimator.viewGeometry[2];
        final int tileHeight = TileAnimator.viewGeometry[5];
        int drawX = x;
        int drawY = y;
        // Java's remainder can be negative, so it is moved back into the cache: column -1 in a
        // 187-pixel cache gives -11, then 176.
        if (cached) {
            drawX = (col * TileAnimator.viewGeometry[2] % TileAnimator.layerState[layer][6] + x);
            drawY = (row * TileAnimator.viewGeometry[5] % TileAnimator.layerState[layer][7] + y);
            if (drawX < 0) {
                drawX += TileAnimator.layerState[layer][6];
            }
            if (drawY < 0) {
                drawY += TileAnimator.layerState[layer][7];
            }
        }
        // A wrapping axis brings the start cell into the map; otherwise the span is trimmed to the
        // map edges.
        if (wrapX) {
            while (col < 0) {
                col += mapWidth;
            }
            while (col >= mapWidth) {
                col -= mapWidth;
            }
        }
        else {
            if (col < 0) {
                cols += col;
                col = 0;
            }
            if (col + cols >= mapWidth) {
                cols = mapWidth - col;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += mapHeight;
            }
            while (row >= mapHeight) {
                row -= mapHeight;
            }
        }
        else {
            if (row < 0) {
                rows += row;
                row = 0;
            }
            if (row + rows >= mapHeight) {
                rows = mapHeight - row;
                // rows is 0 only when row equals mapHeight, past the last row, where the loop
                // would still draw one row.
                if (rows == 0) {
                    return;
                }
            }
        }
        byte[] overlayTiles = null;
        byte[] overlayFlags = null;
        // The overlay is read with this layer's cell indices, so it needs the same map width.
        if (layer == TileAnimator.highlightLayer && TileAnimator.overlayLayerId > 0) {
            overlayTiles = TileAnimator.tileData[TileAnimator.overlayLayerId][0];
            overlayFlags = TileAnimator.tileData[TileAnimator.overlayLayerId][1];
        }
        while (rows-- >= 0) {
            int tileX = drawX;
            int remaining = cols;
            int column = col;
            while (remaining-- >= 0) {
                final int index = column + row * mapWidth;
                // Each cell takes two bytes; indices past the end of the array are skipped.
                if ((index << 1) < tiles.length) {
                    int tile = GameUtil.readShort(tiles, index << 1) & 0xFFFF;
                    // A code of 0xFFFF leaves the cell empty, and no overlay is drawn there
                    // either.
                    if (tile != 65535) {
                        int tileFlags;
                        if (flags == null) {
                            tileFlags = 0;
                        }
                        else {
                            tileFlags = (flags[index] & 0xFF);
                        }
                        if (TileAnimator.layerTileSets[layer].getTransformMode() == 0) {
                            TileAnimator.layerTileSets[layer].drawTile(graphics, tile, tileX, drawY, tileFlags);
                        }
                        else {
                            // For a set whose transform mode is not 0, flag bit 0x1 moves the
                            // drawing point one tile right and bit 0x2 one tile down.
                            int flippedX = tileX;
                            int flippedY = drawY;
                            if ((tileFlags & 0x1) != 0x0) {
                                flippedX += TileAnimator.viewGeometry[2];
                            }
                            if ((tileFlags & 0x2) != 0x0) {
                                flippedY += TileAnimator.viewGeometry[5];
                            }
                            TileAnimator.layerTileSets[layer].drawTileTransformed(graphics, tile, flippedX, flippedY, tileFlags, 0, 0);
                        }
                        if (layer == TileAnimator.highlightLayer && TileAnimator.overlayLayerId > 0) {
                            if ((tile = (GameUtil.readShort(overlayTiles, index << 1) & 0xFFFF)) != 65535) {
                                int overlayTileFlags = 0;
                                if (overlayFlags != null) {
                                    overlayTileFlags = (overlayFlags[index] & 0xFF);
                                }
                                if (TileAnimator.layerTileSets[TileAnimator.overlayLayerId].getTransformMode() != 0) {
                                    tile = TileAnimator.layerTileSets[TileAnimator.overlayLayerId].mapTileIndex(tile, 0);
                                }
                                // Modes 2 and 3 blend with the layer's cache image, mode 1 draws
                                // the overlay tile plainly, and other modes draw nothing.
                                if (TileAnimator.highlightMode == 2 || TileAnimator.highlightMode == 3) {
                                    TileAnimator.layerTileSets[TileAnimator.overlayLayerId].drawTileBlended(graphics, tile, TileAnimator.layerImages[layer][0], TileAnimator.highlightMode, tileX, drawY, tileWidth, tileHeight, overlayTileFlags);
                                }
                                else if (TileAnimator.highlightMode == 1) {
                                    TileAnimator.layerTileSets[TileAnimator.overlayLayerId].drawTile(graphics, tile, tileX, drawY, overlayTileFlags);
                                }
                            }
                        }
                    }
                }
                // Past the map's right edge the row either wraps to column 0 or ends.
                if (++column >= mapWidth) {
                    if (!wrapX) {
                        break;
                    }
                    column = 0;
                }
                tileX += tileWidth;
                // In the cache, x wraps to 0 at the cache width, keeping tiles inside the image.
                if (!cached || tileX < TileAnimator.layerState[layer][6]) {
                    continue;
                }
                tileX = 0;
            }
            // On a map without vertical wrap, passing the bottom row ends the whole draw.
            if (++row >= mapHeight) {
                if (!wrapY) {
                    return;
                }
                row = 0;
            }
            drawY += tileHeight;
            if (!cached || drawY < TileAnimator.layerState[layer][7]) {
                continue;
            }
            drawY = 0;
        }
    }

    /**
     * With flag 8, offsets count from the map's bottom: pixel height 220, view 208, offset 0
     * becomes 12, which shows the bottom rows. Applying it twice returns the input.
     */
    private static final int mirrorOffset(final int layer, final int offset) {
        if (hasFlag(layer, 8)) {
            return TileAnimator.layerState[layer][5] - TileAnimator.viewGeometry[1] - offset;
        }
        return offset;
    }

    /**
     * Clamps non-wrapping axes to keep the view on the map: pixel width 440, view 176, x 300
     * becomes 264.
     */
    static final void setOffset(final int layer, final int x, final int y) {
        TileAnimator.layerState[layer][12] = x;
        TileAnimator.layerState[layer][13] = mirrorOffset(layer, y);
        if (!hasFlag(layer, 1)) {
            if (TileAnimator.layerState[layer][12] < 0) {
                TileAnimator.layerState[layer][12] = 0;
            }
            else if (TileAnimator.layerState[layer][12] + TileAnimator.viewGeometry[0] > TileAnimator.layerState[layer][4]) {
                TileAnimator.layerState[layer][12] = TileAnimator.layerState[layer][4] - TileAnimator.viewGeometry[0];
            }
        }
        if (!hasFlag(layer, 2)) {
            if (TileAnimator.layerState[layer][13] < 0) {
                TileAnimator.layerState[layer][13] = 0;
            }
            else if (TileAnimator.layerState[layer][13] + TileAnimator.viewGeometry[1] > TileAnimator.layerState[layer][5]) {
                TileAnimator.layerState[layer][13] = TileAnimator.layerState[layer][5] - TileAnimator.viewGeometry[1];
            }
        }
    }

    /**
     * Always reads layer 1; mirroring again turns the stored offset back into the value setOffset
     * got, after clamping.
     */
    static final int getScrollY(final int ignored) {
        if (hasFlag(1, 8)) {
            return TileAnimator.layerState[1][5] - TileAnimator.viewGeometry[1] - TileAnimator.layerState[1][13];
        }
        return TileAnimator.layerState[1][13];
    }

    /**
     * Reads layer 1's tile code at (column, row) as an unsigned 16-bit value, with row passed
     * through mirrorOffset first.
     */
    static final int getTileIndex(final int ignored, final int column, int row) {
        row = mirrorOffset(1, row);
        return GameUtil.readShort(TileAnimator.tileData[1][0], (column + row * TileAnimator.layerState[1][2]) << 1) & 0xFFFF;
    }

    /**
     * Returns 0 when layer 1 has no flag array.
     */
    static final int getTileFlags(final int ignored, final int column, int row) {
        row = mirrorOffset(1, row);
        if (TileAnimator.tileData[1][1] == null) {
            return 0;
        }
        return TileAnimator.tileData[1][1][column + row * TileAnimator.layerState[1][2]] & 0xFF;
    }

    /**
     * overlayLayer must be above 0 for drawTiles to draw it, and paint with layer -1 leaves it
     * out.
     */
    static void setHighlight(final int layer, final int overlayLayer, final int mode) {
        TileAnimator.highlightLayer = layer;
        TileAnimator.overlayLayerId = overlayLayer;
        TileAnimator.highlightMode = mode;
    }

    static {
        ticksPerFrame = 66;
        slotCount = 2;
        TileAnimator.ready = false;
        TileAnimator.layerCount = 4;
        TileAnimator.highlightLayer = -1;
        TileAnimator.overlayLayerId = -1;
        TileAnimator.highlightMode = 0;
    }
}
