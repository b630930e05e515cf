import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from glyph cells of a png. The .bin file is whitespace-separated ASCII with #
 * comments: "h height" once, then "g code sx sy w" per glyph (its cell: top-left sx, sy, size w x
 * height). Codes up to 255 are kept; a char without a glyph advances by the space width.
 */
public final class BitmapFont {
    /**
     * Style 0 is the png as drawn, style 1 the recoloured copy made by replaceColors.
     */
    private final Image[] images = new Image[2];
    private int style;
    private int height;
    private final int spaceWidth;
    /**
     * Extra pixels between wrapped lines.
     */
    private final int spacing;
    private final int[] glyphX = new int[256];
    private final int[] glyphY = new int[256];
    private final int[] glyphW = new int[256];

    public BitmapFont(String png, String bin, byte spaceWidth, byte spacing) {
        images[0] = ImageLoader.load(png);
        this.spaceWidth = spaceWidth;
        this.spacing = spacing;
        Vector t = GameUtil.readTokens(bin);
        for (int i = 0; i < t.size(); i++) {
            if (t.elementAt(i).equals("h")) {
                height = GameUtil.number(t, i + 1);
                i++;
            } else if (t.elementAt(i).equals("g")) {
                int code = GameUtil.number(t, i + 1);
                if (code < 256) {
                    glyphX[code] = GameUtil.number(t, i + 2);
                    glyphY[code] = GameUtil.number(t, i + 3);
                    glyphW[code] = GameUtil.number(t, i + 4);
                }
                i += 4;
            }
        }
    }

    /**
     * Makes style 1: the font image with every pixel of colour from[i] turned into to[i]. Returns
     * "recoloured " and the number of colour pairs.
     */
    public String replaceColors(int[] from, int[] to) {
        int w = images[0].getWidth();
        int h = images[0].getHeight();
        int[] pixels = new int[w * h];
        images[0].getRGB(pixels, 0, w, 0, 0, w, h);
        for (int p = 0; p < pixels.length; p++) {
            for (int i = 0; i < from.length; i++) {
                if (pixels[p] == from[i]) {
                    pixels[p] = to[i];
                    break;
                }
            }
        }
        images[1] = Image.createRGBImage(pixels, w, h, true);
        return "recoloured " + from.length;
    }

    /**
     * 0 draws the font as it is, 1 recoloured.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Draws s on one line; anchor is a Graphics anchor, 0 meaning TOP | LEFT.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 256 && glyphW[c] > 0) {
                g.drawRegion(images[style], glyphX[c], glyphY[c], glyphW[c], height, Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += advance(c);
        }
    }

    /**
     * Word-wraps s to width and draws the lines: the vertical part of anchor places the whole
     * block, the horizontal part each line.
     */
    public void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width) {
        Vector lines = wrap(s, width);
        int total = lines.size() * (height + spacing) - spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= total >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= total;
        }
        for (int i = 0; i < lines.size(); i++) {
            drawText(g, (String) lines.elementAt(i), x, y + i * (height + spacing),
                    anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    /**
     * The glyph height.
     */
    public int getHeight() {
        return height;
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    /**
     * The height of s wrapped to width: lines * (height + spacing).
     */
    public int getTextHeight(String s, int width) {
        return wrap(s, width).size() * (height + spacing);
    }

    private int advance(char c) {
        return c < 256 && glyphW[c] > 0 ? glyphW[c] : spaceWidth;
    }

    /**
     * Splits s at spaces into lines no wider than width; a word wider than width gets a line of
     * its own.
     */
    private Vector wrap(String s, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            if (line.length() == 0) {
                line = word;
            } else if (stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        return lines;
    }
}
