/*
 * Draws and measures text with a proportional bitmap font whose glyphs sit side by side in one
 * image strip. The constructor sorts the character codes and reorders the offset and width tables
 * to match. After that, indexOfCode can binary-search a code and use the same index for its strip
 * offset and width. measure and measureChars add glyph widths plus spacing. drawText clips to each
 * glyph's cell and draws the strip shifted left by that glyph's offset. In all three, a backslash
 * and the character after it are skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Character codes in ascending order after construction; index i here matches index i in
     * glyphOffsets and glyphWidths.
     */
    private short[]   codes;
    private short[]   glyphOffsets;
    private byte[]    glyphWidths;
    private Image     fontImage;
    public int        lineHeight;
    private int       spacing;
    private int       digitMax;
    private int       maxOther;
    /**
     * Same array as glyphWidths, and sortedCodes is the same array as codes; measureChars reads
     * these together with defaultSpacing, which starts equal to spacing.
     */
    private byte[]    widthsCopy;
    private short[]   sortedCodes;
    private int       defaultSpacing;

    // Selection-sorts values in place and returns the original index of each sorted entry.
    private static short[] sortIndices(short[] values, boolean flag) {
        short[] order;
        int n = values.length;
        order = new short[n];
        while (n-- != 0) {
            order[n] = (short) n;
        }

        // Both swaps use the same i and m, so order[i] ends up holding the position values[i] had
        // before sorting; for example {65,32,48} becomes {32,48,65} with order {1,2,0}.
        for (int i = 0; i < values.length - 1; i++) {
            int m = i;
            for (int j = i + 1; j < values.length; j++) {
                if (values[j] < values[m]) {
                    m = j;
                }
            }
            int t = values[m];
            values[m] = values[i];
            values[i] = (short) t;

            t = order[m];
            order[m] = order[i];
            order[i] = (short) t;
        }
        return order;
    }

    public BitmapFont(
            Image image, short[] code, short[] posArray, byte[] widthArray, int charSpacing, boolean flag) {
        this.fontImage = image;
        this.lineHeight = image.getHeight();
        this.spacing = charSpacing;
        this.codes = code;
        this.glyphOffsets = posArray;
        this.glyphWidths = widthArray;
        this.maxOther = 0;
        this.digitMax = 0;
        short[] order;
        int len;
        // code is sorted in place here, so the caller's array changes; posArray and widthArray are
        // copied because the loop below writes the reordered entries back into those same arrays.
        short[] offsetBuf = new short[len = (order = sortIndices(code, true)).length];
        byte[] widthBuf = new byte[len];
        System.arraycopy(posArray, 0, offsetBuf, 0, len);
        System.arraycopy(widthArray, 0, widthBuf, 0, len);
        while (len-- != 0) {
            this.glyphOffsets[len] = offsetBuf[order[len]];
            this.glyphWidths[len] = widthBuf[order[len]];
        }
        len = this.codes.length;
        // Records the widest digit glyph ('0' to '9', codes 48 to 57) and the widest of all other
        // glyphs.
        while (len-- != 0) {
            byte width = this.glyphWidths[len];
            short glyphCode = this.codes[len];
            if (glyphCode >= 48 && glyphCode <= 57) {
                if (width > this.digitMax) {
                    this.digitMax = width;
                }
            }
            else if (width > this.maxOther) {
                this.maxOther = width;
            }
        }
        this.defaultSpacing = this.spacing;
        this.widthsCopy = widthArray;
        this.sortedCodes = code;
    }

    // Binary search; returns the index, or ~insertionPoint when the code is absent.
    private static int indexOfCode(short[] values, short code) {
        int low = 0;
        int high = values.length - 1;
        while (low <= high) {
            // The + binds tighter than >>>, so this is (low + high) / 2, and the unsigned shift
            // keeps the result non-negative even if the sum overflows.
            int mid = low + high >>> 1;
            short midCode;
            if ((midCode = values[mid]) < code) {
                low = mid + 1;
                continue;
            }
            if (midCode <= code) {
                return mid;
            }
            high = mid - 1;
        }
        // With codes {32,48,65}, searching for 50 ends with low 2 and returns ~2, which is -3; any
        // negative result means the code has no glyph.
        return ~low;
    }

    public final int measure(String text) {
        int remaining = text.length();
        int n = 0;
        int offset = 0;
        while (remaining-- > 0) {
            short ch;
            // a backslash skips itself and the following character
            if ((ch = (short) text.charAt(n++)) != 92) {
                int index;
                if ((index = indexOfCode(this.codes, ch)) >= 0) {
                    // Codes without a glyph add neither width nor spacing.
                    offset += this.glyphWidths[index] + this.spacing;
                }
            }
            else {
                n++;
                remaining--;
            }
        }
        // Drops the spacing after the last glyph: widths 5 and 6 with spacing 1 give 6 + 7 - 1 =
        // 12, and an empty string gives -spacing.
        return offset - this.spacing;
    }

    public final int measureChars(char[] chars, int start, int count) {
        int offset = 0;
        while (count-- > 0) {
            short ch;
            if ((ch = (short) chars[start++]) != 92) {
                int index;
                if ((index = indexOfCode(this.sortedCodes, ch)) >= 0) {
                    offset += this.widthsCopy[index] + this.defaultSpacing;
                }
            }
            else {
                start++;
                count--;
            }
        }
        return offset - this.defaultSpacing;
    }

    public final int drawText(Graphics g, int x, int y, String text) {
        int remaining = text.length();
        int n = 0;
        // The caller's clip is saved so each glyph can be clipped inside it and the clip restored
        // at the end.
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        int penX = x;
        while (remaining-- > 0) {
            short ch;
            if ((ch = (short) text.charAt(n++)) != 92) {
                int index;
                if ((index = indexOfCode(this.codes, ch)) >= 0) {
                    byte width = this.glyphWidths[index];
                    // A space (code 32) is not drawn but still advances the pen.
                    if (ch != 32) {
                        short glyphOffset = this.glyphOffsets[index];
                        // Resetting first is needed because clipRect only narrows the clip;
                        // without it each glyph would also be cut to the previous glyph's cell.
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(penX, y, width, this.lineHeight);
                        g.drawImage(this.fontImage, penX - glyphOffset, y, Graphics.TOP | Graphics.LEFT);
                    }
                    penX += width + this.spacing;
                }
            }
            else {
                n++;
                remaining--;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Unlike measure, the returned x includes the spacing after the last glyph.
        return penX;
    }
}
