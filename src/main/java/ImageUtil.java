import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Drawing, text, loading and random helpers shared by the screens.
 *
 * Rich text markup: '#', '$' and '*' start a red, green and yellow run, '/' ends it, and '&'
 * breaks the line (wrapText only). For example "消耗内力#10/" shows 10 in red.
 */
public final class ImageUtil {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Splits text into lines of at most maxWidth px, counting every shown character as charWidth
     * px. '&' breaks the line and is dropped. Markup characters are kept but take no width; a run
     * still open at a break is started again on the next line. A line always gets at least one
     * character.
     */
    static String[] wrapText(String text, int maxWidth, int charWidth) {
        if (text == null) {
            return new String[0];
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int width = 0;
        char open = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' || !isMarkup(c) && width > 0 && width + charWidth > maxWidth) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                if (open != 0) {
                    line.append(open);
                }
                width = 0;
                if (c == '&') {
                    continue;
                }
            }
            line.append(c);
            if (isMarkup(c)) {
                open = c == '/' ? 0 : c;
            } else {
                width += charWidth;
            }
        }
        if (width > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws text with its colour markup in font. The anchor's LEFT, HCENTER or RIGHT applies to
     * the text without markup; 0 means TOP | LEFT. The colour and font of g are restored after.
     */
    static void drawString(Graphics g, String text, int x, int y, int anchor, Font font) {
        if (text == null) {
            return;
        }
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        if (font != null) {
            g.setFont(font);
        }
        Font used = g.getFont();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= used.stringWidth(stripMarkup(text)) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= used.stringWidth(stripMarkup(text));
        }
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        if (vertical == 0) {
            vertical = Graphics.TOP;
        }
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && !isMarkup(text.charAt(i))) {
                continue;
            }
            if (i > start) {
                String part = text.substring(start, i);
                g.drawString(part, x, y, vertical | Graphics.LEFT);
                x += used.stringWidth(part);
            }
            if (i < text.length()) {
                char c = text.charAt(i);
                if (c == '#') {
                    g.setColor(0xFF0000);
                } else if (c == '$') {
                    g.setColor(0x00FF00);
                } else if (c == '*') {
                    g.setColor(0xFFFF00);
                } else {
                    g.setColor(oldColor);
                }
            }
            start = i + 1;
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Draws text in colour (r, gr, b) over an outline of it in colour (oR, oG, oB) drawn 1 px
     * left, right, up and down. The colour and font of g are restored after.
     */
    static void drawOutlinedString(Graphics g, String s, int x, int y, int r, int gr, int b, int oR, int oG, int oB,
            Font font, int anchor) {
        if (s == null) {
            return;
        }
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        if (font != null) {
            g.setFont(font);
        }
        if (anchor == 0) {
            anchor = TOP_LEFT;
        }
        g.setColor(oR, oG, oB);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(r, gr, b);
        g.drawString(s, x, y, anchor);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Same as Graphics.drawRegion, but skips a null image or an empty region, and clips the
     * source rectangle to the image instead of throwing. A cut on the left or top moves an
     * untransformed region by the same amount, so the rest stays where it was. Anchor 0 means
     * TOP | LEFT.
     */
    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y,
            int anchor) {
        if (img == null) {
            return;
        }
        if (sx < 0) {
            w += sx;
            if (transform == javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
                x -= sx;
            }
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            if (transform == javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
                y -= sy;
            }
            sy = 0;
        }
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        if (anchor == 0) {
            anchor = TOP_LEFT;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * drawRegion with the transform first and the source rectangle after the position.
     */
    static void drawTransformed(Graphics g, int transform, Image img, int x, int y, int sx, int sy, int w, int h,
            int anchor) {
        drawRegion(g, img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Draws cell index of strip, a grid of frameW x frameH cells numbered row by row, with its
     * top-left at (x, y). The screen being painted is not needed for that.
     */
    static void drawFrame(Displayable screen, Graphics g, Image strip, int x, int y, int frameW, int frameH,
            int index) {
        if (strip == null || frameW <= 0 || frameH <= 0) {
            return;
        }
        int columns = strip.getWidth() / frameW;
        if (columns <= 0) {
            columns = 1;
        }
        drawRegion(g, strip, index % columns * frameW, index / columns * frameH, frameW, frameH,
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, TOP_LEFT);
    }

    /**
     * Returns cached when it is loaded, otherwise the image at path. A missing image throws a
     * RuntimeException naming the path, since callers use the result at once.
     */
    static Image loadImage(Image cached, String path) {
        if (cached != null) {
            return cached;
        }
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException("Cannot load image " + path);
        }
    }

    /**
     * Record 1 of the named record store as a string, or "" when the store or record is missing.
     */
    static String readRecord(String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            return data == null ? "" : new String(data);
        } catch (RecordStoreException e) {
            return "";
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * A random int in [0, n); 0 when n is 0 or less.
     */
    static int randomInt(Random random, int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    /**
     * Same as randomInt.
     */
    static int nextInt(Random random, int n) {
        return randomInt(random, n);
    }

    /**
     * Mirror flag for a unit of the given team. Sprite art faces right; heroes (teams 0 to 2)
     * stand on the left and are drawn as is, enemies (team 3 and up) stand on the right and are
     * mirrored to face left.
     */
    static boolean getPalette(int team) {
        return team >= 3;
    }

    /**
     * Mirror flag for a facing: 1 (a unit on the right, facing left) is mirrored, -1 (on the
     * left, facing right) is not.
     */
    static boolean isMirrored(int direction) {
        return direction > 0;
    }

    /**
     * Sprite transform for a tile's flags: none, mirrored, flipped vertically, or both (a
     * 180-degree turn).
     */
    static byte toTransform(byte flipX, byte flipY) {
        if (flipX != 0 && flipY != 0) {
            return (byte) javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        }
        if (flipX != 0) {
            return (byte) javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if (flipY != 0) {
            return (byte) javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        return (byte) javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }

    private static boolean isMarkup(char c) {
        return c == '#' || c == '$' || c == '*' || c == '/';
    }

    private static String stripMarkup(String text) {
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (!isMarkup(text.charAt(i))) {
                plain.append(text.charAt(i));
            }
        }
        return plain.toString();
    }
}
