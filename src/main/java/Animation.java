import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation read from a .ani resource: one image holding every frame, and sequences of
 * frames cut from it.
 *
 * The .ani format is plain UTF-8 text; lines may end in CRLF or LF and blank lines are skipped.
 * <pre>
 *   line 1: the image path, loaded with Image.createImage (e.g. /monster/wolf.png)
 *   line 2: the sequence count N
 *   then, for each of the N sequences:
 *     a line with its frame count F
 *     F lines of 8 ints separated by single spaces: sx sy w h dx dy hw hh
 * </pre>
 * sx, sy, w, h is the frame's source rectangle in the image. dx, dy is where that rectangle's
 * top-left goes relative to the anchor (x, y) passed to draw, e.g. -w/2 and -h put the anchor at
 * the bottom-centre of the figure. hw, hh is the hit-box size, 0 0 when the frame has none; a
 * frame with a hit box is the one where an attack lands.
 * <pre>
 *   /magic/60.png
 *   1
 *   2
 *   0 0 64 64 -32 -64 0 0
 *   64 0 64 64 -32 -64 0 0
 * </pre>
 * Mirrored frames are drawn flipped horizontally at x - dx - w, so the figure keeps its anchor.
 */
public final class Animation {
    Image image;
    // sequences[s][f] is {sx, sy, w, h, dx, dy, hw, hh} of frame f in sequence s.
    int[][][] sequences;

    public Animation(String path) {
        String[] lines = readLines(path);
        try {
            int line = 0;
            String imagePath = lines[line++];
            int count = Integer.parseInt(lines[line++]);
            sequences = new int[count][][];
            for (int s = 0; s < count; s++) {
                int frames = Integer.parseInt(lines[line++]);
                sequences[s] = new int[frames][];
                for (int f = 0; f < frames; f++) {
                    sequences[s][f] = parseInts(lines[line++], 8);
                }
            }
            image = ImageUtil.loadImage(null, imagePath);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Bad animation " + path + ": " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException("Truncated animation " + path);
        }
    }

    /**
     * The alternate sheet. It is the same file as the plain one; variant is not used.
     */
    public Animation(String path, int variant) {
        this(path);
    }

    /**
     * Draws frame (taken modulo the frame count) of sequence seq with its anchor at (x, y).
     * Draws nothing for a null or disposed animation or a missing sequence.
     */
    static void draw(Animation a, Graphics g, int x, int y, int seq, int frame, boolean mirror) {
        int[] data = frameData(a, seq, frame);
        if (data == null || a.image == null) {
            return;
        }
        if (mirror) {
            ImageUtil.drawRegion(g, a.image, data[0], data[1], data[2], data[3],
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - data[4] - data[2], y + data[5],
                    Graphics.TOP | Graphics.LEFT);
        } else {
            ImageUtil.drawRegion(g, a.image, data[0], data[1], data[2], data[3],
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + data[4], y + data[5],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same as draw.
     */
    static void paint(Animation a, Graphics g, int x, int y, int seq, int frame, boolean mirror) {
        draw(a, g, x, y, seq, frame, mirror);
    }

    /**
     * Number of frames in sequence seq; 0 for a null animation or a missing sequence.
     */
    static int getFrameCount(Animation a, int seq) {
        if (a == null || seq < 0 || seq >= a.sequences.length) {
            return 0;
        }
        return a.sequences[seq].length;
    }

    /**
     * Same as getFrameCount.
     */
    static int frameCount(Animation a, int seq) {
        return getFrameCount(a, seq);
    }

    /**
     * {width, height} of the frame (taken modulo the frame count); {0, 0} when there is none.
     */
    static int[] getFrameSize(Animation a, int seq, int frame) {
        int[] data = frameData(a, seq, frame);
        if (data == null) {
            return new int[] {0, 0};
        }
        return new int[] {data[2], data[3]};
    }

    /**
     * Same as getFrameSize.
     */
    static int[] getSize(Animation a, int seq, int frame) {
        return getFrameSize(a, seq, frame);
    }

    /**
     * Hit box of the frame, or null when the frame has none. A frame index outside the sequence
     * has none (it is not wrapped), so a timer that has just run past the end lands no hit.
     */
    static FrameSize getFrame(Animation a, int seq, int frame) {
        if (frame < 0 || frame >= getFrameCount(a, seq)) {
            return null;
        }
        int[] data = a.sequences[seq][frame];
        if (data[6] <= 0 || data[7] <= 0) {
            return null;
        }
        FrameSize size = new FrameSize();
        size.width = data[6];
        size.height = data[7];
        return size;
    }

    /**
     * Frees the image; the animation then draws nothing, but its frame data stays readable.
     */
    static void dispose(Animation a) {
        if (a != null) {
            a.image = null;
        }
    }

    /**
     * Same as dispose.
     */
    static void release(Animation a) {
        dispose(a);
    }

    // Data of frame (taken modulo the frame count) in sequence seq, or null when there is none.
    private static int[] frameData(Animation a, int seq, int frame) {
        int count = getFrameCount(a, seq);
        if (count == 0) {
            return null;
        }
        return a.sequences[seq][(frame % count + count) % count];
    }

    // The resource's non-blank lines, trimmed.
    private String[] readLines(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("Missing animation " + path);
        }
        String text;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            text = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Cannot read animation " + path);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            // A byte-order mark may precede the first line.
            if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                line = line.substring(1).trim();
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // The first count space-separated ints of line.
    private static int[] parseInts(String line, int count) {
        int[] values = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            while (start < line.length() && line.charAt(start) == ' ') {
                start++;
            }
            int end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            values[i] = Integer.parseInt(line.substring(start, end));
            start = end;
        }
        return values;
    }
}
