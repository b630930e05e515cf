import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * String tables, resource text and small drawing helpers for the 240x320 screen.
 */
public final class GameUtil {
    private static final Random random = new Random();
    /**
     * The open string table: Integer id to String text.
     */
    private static Hashtable strings;

    /**
     * Reads a string table: UTF-8 lines of the form id=text; lines starting with # and lines
     * without = are skipped.
     */
    public static void openStrings(String file) {
        strings = new Hashtable();
        String text = readFile(file);
        int start = 0;
        while (start < text.length()) {
            int next = text.indexOf('\n', start);
            if (next < 0) {
                next = text.length();
            }
            String line = text.substring(start, next);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            if (eq > 0 && line.charAt(0) != '#') {
                strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
            }
            start = next + 1;
        }
    }

    /**
     * The text of id in the open table, "" if it has none.
     */
    public static String getString(int id) {
        String s = (String) strings.get(new Integer(id));
        return s == null ? "" : s;
    }

    public static void closeStrings() {
        strings = null;
    }

    /**
     * Fills the screen white.
     */
    public static void clearScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws text centred at x 120 with its top at y.
     */
    public static void drawCenter(Graphics g, BitmapFont font, String text, int y) {
        font.drawText(g, text, 120, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Tiles img over the rectangle, clipped to it; the clip is restored afterwards.
     */
    public static void drawImageRect(Graphics g, Image img, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += img.getHeight()) {
            for (int tx = x; tx < x + w; tx += img.getWidth()) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * A loading bar width px wide, centred at x 120 from y 236 to 244: an outline and the filled
     * part step / steps.
     */
    public static void drawProgress(Graphics g, int width, int steps, int step) {
        int x = 120 - (width >> 1);
        g.setColor(0);
        g.drawRect(x, 236, width, 8);
        g.fillRect(x, 236, width * step / steps, 8);
    }

    /**
     * The UTF-8 resource at path as a String; a missing or unreadable one throws a
     * RuntimeException that names the path.
     */
    public static String readFile(String path) {
        try {
            InputStream in = GameUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + path);
        }
    }

    /**
     * A random int from 0 to n - 1.
     */
    public static int random(int n) {
        return random.nextInt(n);
    }

    /**
     * True when the two rectangles overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Draws text wrapped to clipW - 30 at (cx, y) with anchor, clipped to the box; the clip is
     * restored afterwards. sheet and frame are not used.
     */
    public static void drawScrollText(Graphics g, BitmapFont font, String text, SpriteSheet sheet, int frame, int cx,
            int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        font.drawWrapped(g, text, cx, y, anchor, clipW - 30);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * The whitespace-separated tokens of the text resource at path, # comments removed.
     */
    static Vector readTokens(String path) {
        String text = readFile(path);
        Vector t = new Vector();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c <= ' ') {
                i++;
            } else {
                int start = i;
                while (i < text.length() && text.charAt(i) > ' ') {
                    i++;
                }
                t.addElement(text.substring(start, i));
            }
        }
        return t;
    }

    /**
     * Token i as an int.
     */
    static int number(Vector t, int i) {
        return Integer.parseInt((String) t.elementAt(i));
    }
}
