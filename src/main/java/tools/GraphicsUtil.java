/*
 * Provides static drawing and text helpers for a fixed-size MIDP screen, and all text is measured
 * with the shared Assets.font. The static initializer derives line metrics from that font, so
 * Assets.font must already be set when this class is first used. wrapText and wrapByChar fill a
 * caller-supplied Vector with line strings, which the outlined and shadowed draw methods can then
 * paint one per lineHeight. buildPackedImage uses the pngHeader and pngFooter tables to rebuild an
 * image from two resources.
 */
package tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    private static final Random random = new Random();
    /**
     * Pixel distance between text lines: the font height plus three pixels of spacing.
     */
    public static int lineHeight;
    /**
     * How many lines of lineHeight fit in 320 pixels; for example, a font 13 pixels high gives
     * lineHeight 16 and lineCount 20.
     */
    public static int lineCount;
    public static int[] pngHeader;
    public static int[] pngFooter;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = Assets.font.getHeight() + 3;
        lineCount = 320 / lineHeight;
        pngHeader = new int[]{137, 80, 78, 71};
        pngFooter = new int[]{73, 69, 78, 68, 174, 66, 96, 130};
    }

    /**
     * Returns a value from min to max inclusive. The unsigned shift makes nextInt non-negative
     * before the modulo, so min 3 and max 5 give a remainder of 0 to 2 and results of 3 to 5. max
     * must be at least min; max equal to min - 1 makes the divisor zero and throws
     * ArithmeticException.
     */
    public static final int randomInt(int min, int max) {
        return ((random.nextInt() >>> 1) % (max - min + 1)) + min;
    }

    /**
     * Returns null instead of throwing when the image cannot be created, so callers must check the
     * result.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("loading image error! " + path);
            return null;
        }
    }

    /**
     * Returns the shared Assets.timeValue; the argument i is not used.
     */
    public static long getTimeValue(int i) {
        return Assets.timeValue;
    }

    /**
     * Paints the text four times in outlineColor at offsets 0 and 2 on each axis, then once in
     * fillColor at (x+1, y+1), which leaves a one-pixel border around the fill; the visible text
     * is therefore shifted one pixel right and down from x and y.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int outlineColor,
            int fillColor, Font font, int x, int y, int anchor) {
        graphics.setColor(outlineColor);
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
        graphics.drawString(text, x + 2, y, anchor);
        graphics.drawString(text, x, y + 2, anchor);
        graphics.drawString(text, x + 2, y + 2, anchor);
        graphics.setColor(fillColor);
        graphics.setFont(font);
        graphics.drawString(text, x + 1, y + 1, anchor);
    }

    /**
     * Appends lines no wider than maxWidth to out. Mode 0 breaks between characters exactly as
     * wrapByChar does, mode 1 breaks between space-separated words, and any other mode adds
     * nothing. Empty text adds no lines.
     */
    public static void wrapText(Vector out, String text, int maxWidth, int mode) {
        if (mode == 0) {
            int breakStart = 0;

            for (int i = 0; i < text.length(); i++) {
                if (i == text.length() - 1) {
                    // On the last character, if adding it reaches maxWidth, the pending characters
                    // form one line and that character becomes a line of its own.
                    if (Assets.font.substringWidth(text, breakStart, i + 1 - breakStart) >= maxWidth) {
                        out.addElement(text.substring(breakStart, i));
                        out.addElement(text.substring(i, i + 1));
                    } else {
                        out.addElement(text.substring(breakStart, i + 1));
                    }
                } else if (Assets.font.substringWidth(text, breakStart, i + 1 - breakStart) >= maxWidth) {
                    out.addElement(text.substring(breakStart, i));
                    breakStart = i;
                }
            }
        } else if (mode == 1) {
            // Split into words at each space; text after the last space is the last word.
            Vector words = new Vector();
            int wordStart = 0;
            int spaceIndex;

            while ((spaceIndex = text.indexOf(' ', wordStart)) != -1) {
                words.addElement(text.substring(wordStart, spaceIndex));
                wordStart = spaceIndex + 1;
            }
            if (wordStart < text.length()) {
                words.addElement(text.substring(wordStart));
            }

            StringBuffer line = new StringBuffer();

            for (int index = 0; index < words.size(); ++index) {
                // The current line already ends with a space, so its width includes the separator.
                // A first word wider than maxWidth flushes the still-empty line and emits an empty
                // string.
                if (Assets.font
                        .stringWidth(line.toString()) + Assets.font.stringWidth((String) words.elementAt(index)) > maxWidth) {
                    out.addElement(line.toString());
                    line.delete(0, line.length());
                }

                line.append((String) words.elementAt(index));
                // Every emitted line keeps this trailing space. Consecutive spaces in text yield
                // empty words, which add extra spaces here.
                line.append(' ');
                // The last word forces a flush so the final partial line is kept.
                if (index == words.size() - 1) {
                    out.addElement(line.toString());
                    line.delete(0, line.length());
                }
            }
        }

    }

    /**
     * Uses the same character-wrapping steps as mode 0 of wrapText, including the separate line
     * for a final character that reaches maxWidth.
     */
    public static void wrapByChar(Vector out, String text, int maxWidth) {
        int start = 0;

        for (int i = 0; i < text.length(); i++) {
            if (i == text.length() - 1) {
                if (Assets.font.substringWidth(text, start, i + 1 - start) >= maxWidth) {
                    out.addElement(text.substring(start, i));
                    out.addElement(text.substring(i, i + 1));
                } else {
                    out.addElement(text.substring(start, i + 1));
                }
            } else if (Assets.font.substringWidth(text, start, i + 1 - start) >= maxWidth) {
                out.addElement(text.substring(start, i));
                start = i;
            }
        }

    }

    /**
     * Uses the same four-offset outline and centered fill as drawOutlinedText, but with the anchor
     * fixed at 20 instead of chosen by the caller.
     */
    public static void drawShadowText(Graphics graphics, String text, int shadowColor, int fillColor,
            Font font, int x, int y) {
        graphics.setColor(shadowColor);
        graphics.setFont(font);
        graphics.drawString(text, x, y, 20);
        graphics.drawString(text, x + 2, y, 20);
        graphics.drawString(text, x, y + 2, 20);
        graphics.drawString(text, x + 2, y + 2, 20);
        graphics.setColor(fillColor);
        graphics.setFont(font);
        graphics.drawString(text, x + 1, y + 1, 20);
    }

    /**
     * Outlines the length characters starting at offset, layered like drawOutlinedText with a
     * fixed anchor of 20.
     */
    public static void drawOutlinedSubstring(Graphics graphics, String text, int outlineColor,
            int fillColor, Font font, int offset, int length, int x, int y) {
        graphics.setColor(outlineColor);
        graphics.setFont(font);
        graphics.drawSubstring(text, offset, length, x, y, 20);
        graphics.drawSubstring(text, offset, length, x + 2, y, 20);
        graphics.drawSubstring(text, offset, length, x, y + 2, 20);
        graphics.drawSubstring(text, offset, length, x + 2, y + 2, 20);
        graphics.setColor(fillColor);
        graphics.setFont(font);
        graphics.drawSubstring(text, offset, length, x + 1, y + 1, 20);
    }

    // Rebuilds a PNG stored across /ce.mid and /cf.mid: the first four bytes of /ce.mid
    // hold the total length, and the PNG signature start and IEND trailer are restored here.
    public static Image buildPackedImage() {
        byte[] imageBytes = null;

        try {
            InputStream first = new Object().getClass().getResourceAsStream("/ce.mid");
            // Reads the first four bytes big-endian as the array size; bytes 0, 0, 3, 232 give
            // 1000.
            int length = first.read() << 24 & 0xff000000
                    | first.read() << 16 & 0xff0000
                    | first.read() << 8 & 0xff00
                    | first.read() & 0xff;
            imageBytes = new byte[length];

            int position;
            // The first four slots take the header table, so copying from ce.mid continues at
            // index 4.
            for (position = 0; position < 4; position++) {
                imageBytes[position] = (byte) pngHeader[position];
            }

            int value;
            while ((value = first.read()) != -1) {
                imageBytes[position++] = (byte) value;
            }
            first.close();

            InputStream second = new Object().getClass().getResourceAsStream("/cf.mid");
            while ((value = second.read()) != -1) {
                imageBytes[position++] = (byte) value;
            }
            second.close();

            // Appends the eight trailer bytes. The declared length must equal 4 plus the rest of
            // ce.mid plus all of cf.mid plus 8. With length 1000 and 600 remaining bytes in
            // ce.mid, cf.mid must hold exactly 388 bytes; otherwise a write runs past the array or
            // zero bytes stay at its end.
            for (int index = 0; index < 8; index++, position++) {
                imageBytes[position] = (byte) pngFooter[index];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }
}
