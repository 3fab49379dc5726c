/*
 * Lays out and draws one line of text from glyph strip images, in one of two font sets. Laying out
 * a text looks up each character in the set's charset strings, packs its glyph index and charset
 * index into one int, and sums the pixel width from the offset tables. draw then walks those
 * packed entries, clipping to each glyph's columns and drawing the whole strip shifted so that
 * column lands at the pen. The strip images are static and shared by all instances, loaded per set
 * on first layout, so layout must run before draw can show anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Indexed by font set: pixels added between neighbouring glyphs, never after the last one.
     */
    public static final int[] spacing = {1, 1};
    /**
     * Per-set advance for a space and for any character found in none of that set's charsets.
     */
    public static final int[] spaceWidths = {7, 5};
    public static final int[] lineHeights = {27, 27};
    public int fontSet;
    /**
     * A character's position in its string is its glyph index, and the string's position selects
     * the image and the offset row; set 1 has one more charset than set 0, so every per-set table
     * here must keep matching lengths.
     */
    private static final String[][] charsets = new String[][]{{"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЬЪЭЮЯ", "абвгдежзийклмнопрстуфхцчшщыьъэюя", "1234567890-+!?()[]:;.,<>/\\\"*©@"}, {"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЬЪЭЮЯ", "абвгдежзийклмнопрстуфхцчшщыьъэюя", "1234567890-+!?()[]:;.,<>/\\\"*©@", "abcdefghijklmnopqrstuvwxyz"}};
    /**
     * One image slot per charset, filled lazily and shared by all instances.
     */
    private static Image[][] glyphImages = new Image[][]{{null, null, null}, {null, null, null, null}};
    /**
     * Two ints per charset, read in pairs by loadImages as the first two arguments of
     * MainCanvas.loadSizedImage.
     */
    private static int[][] glyphRegions = new int[][]{{0, 1055, 1055, 873, 1928, 1202}, {3130, 558, 3688, 560, 4248, 748, 4996, 572}};
    /**
     * Column boundaries inside each strip: glyph k spans offsets[k] to offsets[k+1], so each row
     * holds one entry more than its charset has characters.
     */
    private static final short[][][] glyphOffsets = new short[][][]{{{0, 10, 20, 30, 39, 51, 60, 75, 85, 95, 105, 115, 125, 140, 150, 160, 170, 180, 190, 201, 211, 226, 236, 247, 257, 272, 288, 303, 313, 324, 334, 349, 359}, {0, 10, 20, 30, 39, 49, 59, 74, 84, 94, 104, 114, 124, 139, 149, 159, 169, 179, 189, 200, 210, 225, 235, 246, 256, 271, 287, 302, 312, 323, 333, 348, 358}, {0, 6, 16, 26, 36, 46, 56, 66, 76, 86, 96, 104, 114, 119, 129, 136, 143, 150, 157, 162, 167, 172, 177, 184, 191, 201, 211, 220, 233, 253, 273}}, {{0, 10, 20, 30, 39, 51, 60, 75, 85, 95, 105, 115, 125, 140, 150, 160, 170, 180, 190, 201, 211, 226, 236, 247, 257, 272, 288, 303, 313, 324, 334, 349, 359}, {0, 10, 20, 30, 39, 49, 59, 74, 84, 94, 104, 114, 124, 139, 149, 159, 169, 179, 189, 200, 210, 225, 235, 246, 256, 271, 287, 302, 312, 323, 333, 348, 358}, {0, 6, 16, 26, 36, 46, 56, 66, 76, 86, 96, 104, 114, 119, 129, 136, 143, 150, 157, 162, 167, 172, 177, 184, 191, 201, 211, 220, 233, 253, 273}, {0, 10, 20, 30, 40, 50, 61, 71, 81, 86, 96, 106, 111, 126, 136, 146, 156, 166, 176, 186, 197, 207, 217, 232, 242, 252, 262}}};
    /**
     * One entry per character of text: -1 for a space or an unknown character, otherwise the glyph
     * index in the low bits with the charset index shifted into bit 24 and up.
     */
    private int[] glyphIndices;
    private String text;
    /**
     * Laid-out width in pixels, counting spacing only between glyphs.
     */
    private int width;

    /**
     * Layout runs at once, so a null text gives an instance that draws nothing.
     */
    public BitmapFont(String text, int set) {
        layout(text, set);
    }

    /**
     * Fills only the slots of the set that are still null, so repeated calls reload nothing; the
     * images stay held by the static array.
     */
    static void loadImages(int set) {
        for (int i = 0; i < charsets[set].length; i++) {
            if (glyphImages[set][i] == null) {
                glyphImages[set][i] = MainCanvas.loadSizedImage(glyphRegions[set][i * 2], glyphRegions[set][(i * 2) + 1], 0);
            }
        }
    }

    public static final int lineHeight(int set) {
        return lineHeights[set];
    }

    public final int getHeight() {
        return lineHeights[this.fontSet];
    }

    public final int getWidth() {
        return this.width;
    }

    public final String toString() {
        return this.text;
    }

    /**
     * Without text or indices draw does nothing; width and fontSet keep their last values.
     */
    public final void clear() {
        this.text = null;
        this.glyphIndices = null;
    }

    /**
     * Example for set 0 and "аб": width starts at -1, the first pad brings it to 0, 'а' is index 0
     * of the second charset and adds 10 - 0, the next pad and 'б' add 1 and 20 - 10, giving 21.
     */
    private void layout(String text, int set) {
        clear();
        if (text != null) {
            this.fontSet = set;
            loadImages(set);
            this.text = text;
            int pad = spacing[set];
            this.glyphIndices = new int[this.text.length()];
            // Starting at -pad cancels the pad added before the first glyph; an empty string
            // therefore ends with width -pad.
            this.width = -pad;
            for (int i = 0; i < this.glyphIndices.length; i++) {
                this.width += pad;
                char c = this.text.charAt(i);
                if (c == ' ') {
                    this.glyphIndices[i] = -1;
                    this.width += spaceWidths[set];
                } else {
                    int s;
                    // Charsets are searched in order and the first match wins, so a character
                    // present in two charsets uses the earlier one.
                    for (s = 0; s < charsets[set].length; s++) {
                        this.glyphIndices[i] = charsets[set][s].indexOf(c);
                        if (this.glyphIndices[i] >= 0) {
                            break;
                        }
                    }
                    // After the loop the entry holds the last indexOf result, which is negative
                    // only when no charset matched; such characters advance like a space.
                    if (this.glyphIndices[i] < 0) {
                        this.glyphIndices[i] = -1;
                        this.width += spaceWidths[set];
                    } else {
                        this.width += glyphOffsets[set][s][this.glyphIndices[i] + 1] - glyphOffsets[set][s][this.glyphIndices[i]];
                        // charset index goes into the high byte
                        this.glyphIndices[i] |= s << 24;
                    }
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        if (this.text != null) {
            // Narrows the current clip to the screen, then saves it so it can be restored after
            // the per-glyph clips below.
            g.clipRect(0, 0, MainCanvas.WIDTH, MainCanvas.HEIGHT);
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            int dx = x;
            int dy = y;
            int height = lineHeights[this.fontSet];
            int pad = spacing[this.fontSet];
            // Only BOTTOM moves the line up; any other vertical anchor draws as if TOP.
            if ((anchor & Graphics.BOTTOM) != 0) {
                dy -= height;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                // Example: width 21 with HCENTER starts the pen at x - 10.
                dx -= this.width >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                dx -= this.width;
            }
            for (int i = 0; i < this.glyphIndices.length; i++) {
                // Masking keeps the sign bit, so only the -1 entries test negative; packed glyphs
                // carry charset indices 0 to 3 from bit 24 up and stay positive.
                if ((this.glyphIndices[i] & 0xffff0000) < 0) {
                    dx += spaceWidths[this.fontSet] + pad;
                } else {
                    // Bits 24 to 27 give the charset index; the low 16 bits hold the glyph index.
                    int c = (this.glyphIndices[i] & 0xfff0000) >> 24;
                    Image img = glyphImages[this.fontSet][c];
                    int glyphOffset = glyphOffsets[this.fontSet][c][this.glyphIndices[i] & 0xffff];
                    int glyphLength = glyphOffsets[this.fontSet][c][(this.glyphIndices[i] & 0xffff) + 1] - glyphOffset;
                    // The clip covers exactly this glyph's cell so only its columns of the strip
                    // show; a glyph whose image is still null still advances the pen.
                    g.setClip(dx, dy, glyphLength, height);
                    if (img != null) {
                        // Drawing at dx - glyphOffset puts strip column glyphOffset exactly at dx.
                        g.drawImage(img, dx - glyphOffset, dy, Graphics.TOP | Graphics.LEFT);
                    }
                    dx += glyphLength + pad;
                }
            }
            // Restores the screen-narrowed clip saved above.
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Returns one glyph's advance including trailing spacing, so summing it over a string gives
     * getWidth() plus one pad; example: '-' in set 0 is index 10 of the third charset, 104 - 96 +
     * 1 = 9.
     */
    public static final int charWidth(char c, int set) {
        if (c != ' ') {
            for (int l = 0; l < charsets[set].length; l++) {
                int i;
                if ((i = charsets[set][l].indexOf(c)) >= 0) {
                    return (glyphOffsets[set][l][i + 1] - glyphOffsets[set][l][i]) + spacing[set];
                }
            }
        }
        return spaceWidths[set] + spacing[set];
    }
}
