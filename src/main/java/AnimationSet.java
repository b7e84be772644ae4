import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared sprite data: modules cut from an indexed-colour image, several palettes, frames built of
 * module parts with a bounding box and collision boxes, animations, and the bitmap font drawn
 * with the modules as glyphs. TileAnimator plays the animations; tile layers draw the modules.
 *
 * The binary read by load, all little-endian:
 *   u8 paletteCount, u16 colorsPerPalette, then the palettes as u32 ARGB (alpha 0 = transparent);
 *   u16 moduleCount, then u8 width and u8 height per module, then each module's width x height
 *   palette indices;
 *   u16 frameCount, per frame: u8 partCount and per part u16 module, s16 dx, s16 dy, u8 flags;
 *   then the bounding box s16 x, s16 y, s16 w, s16 h; then u8 boxCount and per box s16 x, y, w, h
 *   (box kind 0 body, 1 hit, 2 touch);
 *   u16 animationCount, per animation: u8 frameCount and per frame u16 frame, u8 duration in
 *   66 ms ticks, s16 dx, s16 dy, u8 flags.
 * Flags bit 0 mirrors horizontally and bit 1 vertically.
 */
final class AnimationSet
{
    /** One row per animation: frame, duration, dx, dy and flags for each of its frames. */
    short[][] animations;
    int lineSpacing;
    int charSpacing;
    /** Vertical offset added to every text line drawn; getOffsetY reads it back. */
    int offsetY;
    static int lastWidth;
    static int lastHeight;
    static int[] rgbBuffer = new int[2];
    /** The drawRGB transforms for flag values 0 to 3: none, mirror, vertical flip, both. */
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };
    private int[][] palettes;
    private int[] paletteAlpha;
    private int palette;
    private int paletteTarget;
    private int paletteSource;
    private int paletteMode;
    private boolean paletteKeepAlpha;
    private int tintLevel;
    private int[] moduleWidth;
    private int[] moduleHeight;
    private byte[][] pixels;
    private Image[][] images;
    private short[][] frameParts;
    private short[][] frameBoxes;
    private boolean cyclic;
    private int loopPalette;
    private int transformMode;
    private short[] charMap;
    private int glyphHeight;
    private int textWidth;

    AnimationSet() {
        this.loopPalette = -1;
        this.tintLevel = 255;
    }

    private static int u16(final byte[] data, final int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    void load(final byte[] data, int offset) {
        final int paletteCount = data[offset++] & 0xFF;
        final int colors = u16(data, offset);
        offset += 2;
        this.palettes = new int[paletteCount][colors];
        for (int p = 0; p < paletteCount; ++p) {
            for (int c = 0; c < colors; ++c, offset += 4) {
                this.palettes[p][c] = u16(data, offset) | u16(data, offset + 2) << 16;
            }
        }
        this.paletteAlpha = new int[paletteCount];
        this.images = new Image[paletteCount][];
        final int moduleCount = u16(data, offset);
        offset += 2;
        this.moduleWidth = new int[moduleCount];
        this.moduleHeight = new int[moduleCount];
        this.pixels = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; ++m) {
            this.moduleWidth[m] = data[offset++] & 0xFF;
            this.moduleHeight[m] = data[offset++] & 0xFF;
            this.glyphHeight = Math.max(this.glyphHeight, this.moduleHeight[m]);
        }
        for (int m = 0; m < moduleCount; ++m) {
            this.pixels[m] = new byte[this.moduleWidth[m] * this.moduleHeight[m]];
            System.arraycopy(data, offset, this.pixels[m], 0, this.pixels[m].length);
            offset += this.pixels[m].length;
        }
        final int frameCount = u16(data, offset);
        offset += 2;
        this.frameParts = new short[frameCount][];
        this.frameBoxes = new short[frameCount][];
        for (int f = 0; f < frameCount; ++f) {
            final short[] parts = this.frameParts[f] = new short[(data[offset++] & 0xFF) * 4];
            for (int i = 0; i < parts.length; i += 4, offset += 7) {
                parts[i] = (short) u16(data, offset);
                parts[i + 1] = (short) u16(data, offset + 2);
                parts[i + 2] = (short) u16(data, offset + 4);
                parts[i + 3] = (short) (data[offset + 6] & 0xFF);
            }
            final short[] boxes = this.frameBoxes[f] = new short[4 + (data[offset + 8] & 0xFF) * 4];
            for (int i = 0; i < boxes.length; ++i, offset += 2) {
                // The box count sits between the bounding box and the collision boxes.
                if (i == 4) {
                    ++offset;
                }
                boxes[i] = (short) u16(data, offset);
            }
            if (boxes.length == 4) {
                ++offset;
            }
        }
        final int animationCount = u16(data, offset);
        offset += 2;
        this.animations = new short[animationCount][];
        for (int a = 0; a < animationCount; ++a) {
            final short[] anim = this.animations[a] = new short[(data[offset++] & 0xFF) * 5];
            for (int i = 0; i < anim.length; i += 5, offset += 8) {
                anim[i] = (short) u16(data, offset);
                anim[i + 1] = (short) (data[offset + 2] & 0xFF);
                anim[i + 2] = (short) u16(data, offset + 3);
                anim[i + 3] = (short) u16(data, offset + 5);
                anim[i + 4] = (short) (data[offset + 7] & 0xFF);
            }
        }
    }

    /** Makes room for palette slot index, keeping what is there. */
    private void ensurePalette(final int index) {
        if (index < this.palettes.length) {
            return;
        }
        final int[][] palettes = new int[index + 1][];
        final int[] alpha = new int[index + 1];
        final Image[][] images = new Image[index + 1][];
        System.arraycopy(this.palettes, 0, palettes, 0, this.palettes.length);
        System.arraycopy(this.paletteAlpha, 0, alpha, 0, this.paletteAlpha.length);
        System.arraycopy(this.images, 0, images, 0, this.images.length);
        this.palettes = palettes;
        this.paletteAlpha = alpha;
        this.images = images;
    }

    /**
     * Builds the images of modules first to last (last -1 = all) in the given palette, so later
     * draws in that palette blit them instead of converting pixels.
     */
    void buildImages(final int palette, final int first, int last, final int unused) {
        this.ensurePalette(palette);
        if (last < 0) {
            last = this.moduleWidth.length - 1;
        }
        if (this.images[palette] == null) {
            this.images[palette] = new Image[this.moduleWidth.length];
        }
        for (int m = first; m <= last; ++m) {
            if (this.moduleWidth[m] > 0 && this.moduleHeight[m] > 0) {
                this.images[palette][m] = Image.createRGBImage(this.moduleRGB(m, palette, 0), this.moduleWidth[m], this.moduleHeight[m], true);
            }
        }
    }

    /** Drops the palette indices; only the built images remain drawable. */
    void finish() {
        this.pixels = null;
    }

    void release() {
        this.pixels = null;
        this.images = null;
        this.palettes = null;
        this.frameParts = null;
        this.frameBoxes = null;
        this.animations = null;
        this.charMap = null;
    }

    /** A cyclic set wraps tile indices past its module count back to the start (mapTileIndex). */
    void setCyclic(final boolean cyclic) {
        this.cyclic = cyclic;
    }

    /** Gives every visible colour of the palette this alpha (0 keeps the palette's own). */
    void setPaletteAlpha(final int palette, final int alpha) {
        this.ensurePalette(palette);
        this.paletteAlpha[palette] = alpha;
    }

    void setLoop(final int palette) {
        this.loopPalette = palette;
    }

    /**
     * Derives a palette from palette src; applyPalette installs it in slot dst. Mode 0 turns the
     * colour channels (red to green, green to blue, blue to red), any other mode inverts them; the
     * tintLevel (0 to 255) mixes the source colour with the turned one. Transparent entries stay
     * transparent; other entries keep their alpha when keepAlpha is set, else become opaque.
     */
    int[] createPalette(final int src, final int dst, final int mode, final boolean keepAlpha, final boolean unused) {
        final int[] from = this.palettes[src];
        final int[] to = new int[from.length];
        for (int i = 0; i < from.length; ++i) {
            final int c = from[i];
            int rgb;
            if (mode == 0) {
                rgb = (c >> 16 & 0xFF) << 8 | (c >> 8 & 0xFF) | (c & 0xFF) << 16;
            }
            else {
                rgb = ~c & 0xFFFFFF;
            }
            for (int shift = 0; shift < 24; shift += 8) {
                final int a = c >> shift & 0xFF;
                rgb = (rgb & ~(0xFF << shift)) | (a + ((rgb >> shift & 0xFF) - a) * this.tintLevel / 255) << shift;
            }
            if ((c >>> 24) == 0) {
                to[i] = c;
            }
            else {
                to[i] = rgb | (keepAlpha ? (c & 0xFF000000) : 0xFF000000);
            }
        }
        this.paletteTarget = dst;
        this.paletteSource = src;
        this.paletteMode = mode;
        this.paletteKeepAlpha = keepAlpha;
        return to;
    }

    int getTintLevel() {
        return this.tintLevel;
    }

    /** Sets the mix of the derived palette (0 source colours, 255 fully turned) and rebuilds it. */
    void setTintLevel(final int depth) {
        this.tintLevel = depth;
        this.applyPalette(this.createPalette(this.paletteSource, this.paletteTarget, this.paletteMode, this.paletteKeepAlpha, false));
    }

    void applyPalette(final int[] palette) {
        this.ensurePalette(this.paletteTarget);
        this.palettes[this.paletteTarget] = palette;
        this.images[this.paletteTarget] = null;
    }

    void setTransformMode(final int mode) {
        this.transformMode = mode;
    }

    int getTransformMode() {
        return this.transformMode;
    }

    /** A colour-map row: the bytes are u32 ARGB colours that become palette slot index. */
    void loadRow(final int index, final byte[] data) {
        final int[] row = new int[data.length >> 2];
        for (int i = 0; i < row.length; ++i) {
            row[i] = u16(data, i << 2) | u16(data, (i << 2) + 2) << 16;
        }
        this.ensurePalette(index);
        this.palettes[index] = row;
        // Once finish has dropped the pixels the built images cannot be made again, so they stay.
        if (this.pixels != null) {
            this.images[index] = null;
        }
    }

    /** Chooses the palette of the following draws. */
    void setPalette(final int palette) {
        this.palette = palette;
    }

    /** An animation frame index equal to the frame count or beyond reads the last frame. */
    private int slot(final int anim, final int animFrame) {
        return Math.min(animFrame, this.animations[anim].length / 5 - 1) * 5;
    }

    int getFrameCount(final int anim) {
        return this.animations[anim].length / 5;
    }

    int getFrameDuration(final int anim, final int animFrame) {
        return this.animations[anim][this.slot(anim, animFrame) + 1];
    }

    int getFrameHeight(final int frame) {
        return this.frameBoxes[frame][3];
    }

    /**
     * Writes {x, y, w, h} of box kind (0 body, 1 hit, 2 touch) of an animation frame, relative to
     * the anchor and mirrored by flags. A frame without that kind gives its body box; a frame
     * without boxes gives zeros.
     */
    void getBox(final int anim, final int animFrame, final int kind, final int[] out, final int flags) {
        final short[] a = this.animations[anim];
        final int k = this.slot(anim, animFrame);
        this.getBounds(a[k], kind, out, (flags ^ a[k + 4]) & 3);
        out[0] += ((flags & 1) != 0) ? -a[k + 2] : a[k + 2];
        out[1] += ((flags & 2) != 0) ? -a[k + 3] : a[k + 3];
    }

    void getBounds(final int frame, final int kind, final int[] out, final int flags) {
        final short[] boxes = this.frameBoxes[frame];
        int i = 4 + kind * 4;
        if (i >= boxes.length) {
            i = 4;
        }
        if (i >= boxes.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        out[0] = ((flags & 1) != 0) ? -boxes[i] - boxes[i + 2] : boxes[i];
        out[1] = ((flags & 2) != 0) ? -boxes[i + 1] - boxes[i + 3] : boxes[i + 1];
        out[2] = boxes[i + 2];
        out[3] = boxes[i + 3];
    }

    /** The body box of an animation frame, moved to (x, y). */
    void getBounds(final int[] out, final int anim, final int animFrame, final int x, final int y, final int flags) {
        this.getBox(anim, animFrame, 0, out, flags);
        out[0] += x;
        out[1] += y;
    }

    /** The ARGB pixels of a module in a palette, mirrored by flags. */
    private int[] moduleRGB(final int module, final int palette, final int flags) {
        final int w = this.moduleWidth[module];
        final int h = this.moduleHeight[module];
        final int[] argb = new int[w * h];
        if (this.pixels == null) {
            // Only the built images are left: read the colours back from one of them.
            Image image = null;
            for (int p = -1; image == null && p < this.images.length; ++p) {
                final int q = (p < 0) ? palette : p;
                if (q < this.images.length && this.images[q] != null) {
                    image = this.images[q][module];
                }
            }
            if (image == null) {
                return argb;
            }
            image.getRGB(argb, 0, w, 0, 0, w, h);
            if (flags == 0) {
                return argb;
            }
            final int[] flipped = new int[w * h];
            for (int i = 0; i < argb.length; ++i) {
                final int x = ((flags & 1) != 0) ? w - 1 - i % w : i % w;
                final int y = ((flags & 2) != 0) ? h - 1 - i / w : i / w;
                flipped[y * w + x] = argb[i];
            }
            return flipped;
        }
        final int[] colors = this.palettes[palette];
        final int alpha = this.paletteAlpha[palette] << 24;
        final byte[] src = this.pixels[module];
        for (int i = 0; i < src.length; ++i) {
            int c = colors[src[i] & 0xFF];
            if (alpha != 0 && (c >>> 24) != 0) {
                c = (c & 0xFFFFFF) | alpha;
            }
            final int x = ((flags & 1) != 0) ? w - 1 - i % w : i % w;
            final int y = ((flags & 2) != 0) ? h - 1 - i / w : i / w;
            argb[y * w + x] = c;
        }
        return argb;
    }

    /**
     * Draws a module with its top-left corner at (x, y), mirrored in place. A built image of the
     * current palette is blitted; else the module's image is built from the pixels, or, once they
     * are dropped, the image of another built palette is used.
     */
    private void drawModule(final Graphics g, final int module, final int x, final int y, int flags) {
        final int w = this.moduleWidth[module];
        final int h = this.moduleHeight[module];
        if (w == 0 || h == 0) {
            return;
        }
        flags &= 3;
        Image image = null;
        if (this.palette < this.images.length && this.images[this.palette] != null) {
            image = this.images[this.palette][module];
        }
        for (int p = 0; image == null && this.pixels == null && p < this.images.length; ++p) {
            if (this.images[p] != null) {
                image = this.images[p][module];
            }
        }
        if (image == null && this.pixels != null) {
            // Built on the first draw: MicroEmulator's drawRGB writes the pixels without blending,
            // so the transparent ones came out black.
            this.buildImages(this.palette, module, module, 0);
            image = this.images[this.palette][module];
        }
        if (image != null) {
            g.drawRegion(image, 0, 0, w, h, AnimationSet.TRANSFORMS[flags], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a frame's parts around the anchor (x, y); flags mirror the whole frame about it. */
    void drawFrame(final Graphics g, final int frame, final int x, final int y, int flags, final int unused1, final int unused2) {
        flags &= 3;
        final short[] parts = this.frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            final int module = parts[i];
            int dx = parts[i + 1];
            int dy = parts[i + 2];
            if ((flags & 1) != 0) {
                dx = -dx - this.moduleWidth[module];
            }
            if ((flags & 2) != 0) {
                dy = -dy - this.moduleHeight[module];
            }
            this.drawModule(g, module, x + dx, y + dy, parts[i + 3] ^ flags);
        }
    }

    /** Draws frame animFrame of an animation with that frame's offset and flags. */
    void drawFrame(final Graphics g, final int anim, final int animFrame, final int x, final int y, int flags, final int unused1, final int unused2) {
        final short[] a = this.animations[anim];
        final int k = this.slot(anim, animFrame);
        flags &= 3;
        final int dx = ((flags & 1) != 0) ? -a[k + 2] : a[k + 2];
        final int dy = ((flags & 2) != 0) ? -a[k + 3] : a[k + 3];
        this.drawFrame(g, a[k], x + dx, y + dy, flags ^ a[k + 4], 0, 0);
    }

    void drawTile(final Graphics g, final int module, final int x, final int y, final int flags) {
        this.drawModule(g, module, x, y, flags);
    }

    /** The tile mirrored about (x, y): the caller has already moved (x, y) one tile on. */
    void drawTileTransformed(final Graphics g, final int module, final int x, final int y, final int flags, final int unused1, final int unused2) {
        this.drawModule(g, module, ((flags & 1) != 0) ? x - this.moduleWidth[module] : x, ((flags & 2) != 0) ? y - this.moduleHeight[module] : y, flags);
    }

    int mapTileIndex(final int tile, final int unused) {
        if (this.cyclic) {
            return tile % this.moduleWidth.length;
        }
        return tile;
    }

    /**
     * Blends the tile into the pixels already in target at (x, y): mode 2 adds the colours, mode
     * 3 averages them. Without a target image the tile is drawn plainly.
     */
    void drawTileBlended(final Graphics g, final int module, final Image target, final int mode, final int x, final int y, final int w, final int h, final int flags) {
        if (target == null) {
            this.drawTile(g, module, x, y, flags);
            return;
        }
        final int[] tile = this.moduleRGB(module, this.palette, flags & 3);
        final int[] under = new int[w * h];
        target.getRGB(under, 0, w, x, y, w, h);
        for (int i = 0; i < under.length; ++i) {
            final int s = tile[i];
            if ((s >>> 24) == 0) {
                continue;
            }
            int c = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                final int a = under[i] >> shift & 0xFF;
                final int b = s >> shift & 0xFF;
                c |= ((mode == 2) ? Math.min(255, a + b) : (a + b) >> 1) << shift;
            }
            under[i] = c;
        }
        // The target image holds this rectangle (getRGB read it), and it may lie past the screen width.
        g.drawRGB(under, 0, w, x, y, w, h, false);
    }

    /** Maps char codes to glyph modules; a code past the map or mapped to -1 draws as a space. */
    void setCharMap(final short[] map) {
        this.charMap = map;
    }

    int getOffsetY() {
        return this.offsetY;
    }

    int getLineHeight() {
        return this.glyphHeight + this.lineSpacing;
    }

    private int glyph(final char c) {
        if (c < this.charMap.length && this.charMap[c] >= 0) {
            return this.charMap[c];
        }
        return this.charMap[' '];
    }

    private int advance(final char c) {
        return this.moduleWidth[this.glyph(c)] + this.charSpacing;
    }

    private int lineWidth(final String text, final int start, final int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += this.advance(text.charAt(i));
        }
        return (end > start) ? width - this.charSpacing : 0;
    }

    /** Measures the lines of the table, or of the text split at '\n' when lines is null. */
    void measure(final String text, short[] lines) {
        if (lines == null) {
            lines = this.wrapLines(text, Integer.MAX_VALUE);
        }
        int width = 0;
        for (int i = 0; i < lines[0]; ++i) {
            width = Math.max(width, this.lineWidth(text, lines[2 * i + 1], lines[2 * i + 1] + lines[2 * i + 2]));
        }
        AnimationSet.lastWidth = this.textWidth = width;
        AnimationSet.lastHeight = lines[0] * this.getLineHeight() - this.lineSpacing;
    }

    int getTextWidth() {
        return this.textWidth;
    }

    /**
     * Wraps the text to width: breaks at '\n' (an empty line is a zero-length entry), else after
     * the last space that fits, else inside a word. Table: [lineCount, start0, length0, ...].
     */
    short[] wrapLines(final String text, final int width) {
        short[] table = new short[17];
        int count = 0;
        int lineStart = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        final int length = text.length();
        for (int i = 0; i <= length; ++i) {
            int breakAt = -1;
            int next = -1;
            if (i == length || text.charAt(i) == '\n') {
                if (i == length && i == lineStart && count > 0) {
                    break;
                }
                breakAt = i;
                next = i + 1;
            }
            else {
                final char c = text.charAt(i);
                if (c == ' ') {
                    lastSpace = i;
                }
                lineWidth += this.advance(c);
                if (lineWidth - this.charSpacing > width && i > lineStart) {
                    if (lastSpace > lineStart) {
                        breakAt = lastSpace;
                        next = lastSpace + 1;
                    }
                    else {
                        breakAt = i;
                        next = i;
                    }
                }
            }
            if (breakAt >= 0) {
                if (2 * count + 3 > table.length) {
                    final short[] grown = new short[table.length * 2];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[2 * count + 1] = (short) lineStart;
                table[2 * count + 2] = (short) (breakAt - lineStart);
                ++count;
                lineStart = next;
                lastSpace = -1;
                lineWidth = (lineStart <= i) ? this.lineWidth(text, lineStart, i + 1) + this.charSpacing : 0;
            }
        }
        table[0] = (short) count;
        return table;
    }

    /** The text wrapped to width, with '\n' between the lines. */
    String wrapText(final String text, final int width) {
        final short[] lines = this.wrapLines(text, width);
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines[0]; ++i) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(text.substring(lines[2 * i + 1], lines[2 * i + 1] + lines[2 * i + 2]));
        }
        return out.toString();
    }

    /** Draws the text, one line per '\n', placed by the MIDP anchor. */
    void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
        this.drawText(g, text, this.wrapLines(text, Integer.MAX_VALUE), x, y, 0, 9999, anchor, -1);
    }

    void drawString(final Graphics g, final String text, final int x, final int y, final int anchor, final boolean unused) {
        this.drawString(g, text, x, y, anchor);
    }

    /**
     * Draws lineCount lines of the table from firstLine on (fewer if the table ends), the block
     * placed by the MIDP anchor; maxChars stops after that many characters (-1: no limit).
     */
    void drawText(final Graphics g, final String text, final short[] lines, final int x, int y, final int firstLine, final int lineCount, final int anchor, int maxChars) {
        final int last = Math.min(lines[0], firstLine + lineCount);
        final int height = (last - firstLine) * this.getLineHeight() - this.lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        y += this.offsetY;
        for (int line = firstLine; line < last; ++line, y += this.getLineHeight()) {
            final int start = lines[2 * line + 1];
            int length = lines[2 * line + 2];
            if (maxChars >= 0) {
                length = Math.min(length, maxChars);
                maxChars -= length;
            }
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= this.lineWidth(text, start, start + length) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= this.lineWidth(text, start, start + length);
            }
            for (int i = start; i < start + length; ++i) {
                final char c = text.charAt(i);
                this.drawModule(g, this.glyph(c), lineX, y, 0);
                lineX += this.advance(c);
            }
        }
    }
}
