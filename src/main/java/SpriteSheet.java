import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames, points and animations of one png. The .bin file is whitespace-separated ASCII with #
 * comments:
 * "f id sx sy w h x y" a frame: its region of the png and its own place on the screen;
 * "p id x y" appends a point to frame id;
 * "a id frame frame ..." an animation, one frame per step. An id without an "a" line is the
 * one-frame animation of the frame with that id.
 * Each animation keeps its own step and one-shot running flag in this instance.
 */
public final class SpriteSheet {
    private final String png;
    private final String bin;
    private Image image;
    /**
     * id to {sx, sy, w, h, x, y}.
     */
    private int[][] frames;
    /**
     * id to {x0, y0, x1, y1, ...}.
     */
    private int[][] points;
    /**
     * id to its sequence of frame ids.
     */
    private int[][] anims;
    private int[] animIndex;
    private boolean[] animRunning;

    public SpriteSheet(String png, String bin) {
        this.png = png;
        this.bin = bin;
    }

    /**
     * Loads the png and reads the .bin file.
     */
    public void load() {
        image = ImageLoader.load(png);
        Vector t = GameUtil.readTokens(bin);
        int size = 0;
        for (int i = 0; i < t.size(); i++) {
            if (isCommand(t, i)) {
                size = Math.max(size, GameUtil.number(t, i + 1) + 1);
            }
        }
        frames = new int[size][];
        points = new int[size][];
        anims = new int[size][];
        animIndex = new int[size];
        animRunning = new boolean[size];
        for (int i = 0; i < t.size(); i++) {
            int id = GameUtil.number(t, i + 1);
            if (t.elementAt(i).equals("f")) {
                frames[id] = new int[6];
                for (int k = 0; k < 6; k++) {
                    frames[id][k] = GameUtil.number(t, i + 2 + k);
                }
                i += 7;
            } else if (t.elementAt(i).equals("p")) {
                int[] old = points[id] == null ? new int[0] : points[id];
                points[id] = new int[old.length + 2];
                System.arraycopy(old, 0, points[id], 0, old.length);
                points[id][old.length] = GameUtil.number(t, i + 2);
                points[id][old.length + 1] = GameUtil.number(t, i + 3);
                i += 3;
            } else {
                int end = i + 2;
                while (end < t.size() && !isCommand(t, end)) {
                    end++;
                }
                anims[id] = new int[end - i - 2];
                for (int k = 0; k < anims[id].length; k++) {
                    anims[id][k] = GameUtil.number(t, i + 2 + k);
                }
                i = end - 1;
            }
        }
        for (int id = 0; id < size; id++) {
            if (anims[id] == null) {
                anims[id] = new int[] {id};
            }
        }
    }

    /**
     * Draws frame id at its own place moved by (dx, dy).
     */
    public void drawFrame(Graphics g, int id, int dx, int dy) {
        int[] f = frames[id];
        g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, f[4] + dx, f[5] + dy,
                Graphics.TOP | Graphics.LEFT);
    }

    public int getX(int id) {
        return frames[id][4];
    }

    public int getY(int id) {
        return frames[id][5];
    }

    public int getWidth(int id) {
        return frames[id][2];
    }

    public int getHeight(int id) {
        return frames[id][3];
    }

    /**
     * {x, y, w, h} of frame id on the screen.
     */
    public int[] getRect(int id) {
        return new int[] {getX(id), getY(id), getWidth(id), getHeight(id)};
    }

    /**
     * The x of point k of frame id.
     */
    public int getPartX(int id, int k) {
        return points[id][k << 1];
    }

    /**
     * The y of point k of frame id.
     */
    public int getPartY(int id, int k) {
        return points[id][(k << 1) + 1];
    }

    /**
     * Advances animation a one step, looping.
     */
    public void animate(int a) {
        animIndex[a] = (animIndex[a] + 1) % anims[a].length;
    }

    /**
     * Draws the current frame of animation a, moved by (x, y) like drawFrame.
     */
    public void drawSprite(Graphics g, int a, int x, int y) {
        drawFrame(g, getFrameAt(a), x, y);
    }

    /**
     * Draws the current frame of animation a mirrored horizontally, its own place mirrored around
     * x: at (x - frameX - w, frameY + y).
     */
    public void drawSpriteMirror(Graphics g, int a, int x, int y) {
        int[] f = frames[getFrameAt(a)];
        g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_MIRROR, x - f[4] - f[2], f[5] + y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts a one-shot run of animation a from its first frame.
     */
    public void setFlag(int a) {
        animIndex[a] = 0;
        animRunning[a] = true;
    }

    /**
     * Steps a running one-shot of animation a. Returns true while it still runs; once it passes
     * its last frame it stops there and returns false. False if a is not running.
     */
    public boolean isFlagSet(int a) {
        if (animRunning[a]) {
            if (animIndex[a] + 1 < anims[a].length) {
                animIndex[a]++;
            } else {
                animRunning[a] = false;
            }
        }
        return animRunning[a];
    }

    /**
     * The sheet frame id animation a shows now.
     */
    public int getFrameAt(int a) {
        return anims[a][animIndex[a]];
    }

    /**
     * getRect of the frame animation a shows now.
     */
    public int[] getSpriteRect(int a) {
        return getRect(getFrameAt(a));
    }

    private static boolean isCommand(Vector t, int i) {
        char c = ((String) t.elementAt(i)).charAt(0);
        return c >= 'a' && c <= 'z';
    }
}
