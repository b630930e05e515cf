import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The row of platforms and the tiled background layers. Index 0 of bases and offsets is the
 * platform the player stands on, 1 the next one and 2 the one after; GameScreen bobs offsets[1]
 * for kinds 1 and 4 and animates the sprites of kinds 2, 3 and 4.
 */
public final class Parallax {
    /**
     * Width of a platform; the player lands when its centre is within half of it from a base.
     */
    static final int tileWidth = 60;
    /**
     * Centre x of each platform.
     */
    static int[] bases = new int[3];
    /**
     * Top y of each platform.
     */
    static int[] offsets = new int[3];
    /**
     * 0 in a game of mode 1; otherwise pickups can appear.
     */
    static int mode;

    /**
     * 1 bobbing, 2 beacon, 3 running lights, 4 bobbing with a beacon.
     */
    int kind;
    int subState;
    boolean reversed;
    int speed;
    /**
     * Set while the player stands on a platform it landed on: kind 3 lights it up.
     */
    boolean extraAnim;
    int[] restOffsets = new int[3];
    SpriteSheet sprite;
    SpriteSheet effectSprite;

    public Parallax() {
        sprite = new SpriteSheet("/platform.png", "/platform.bin");
        sprite.load();
        effectSprite = new SpriteSheet("/platform.png", "/platform.bin");
        effectSprite.load();
    }

    /**
     * Puts the row at rest: the current platform at x 40, the next at 200 and the one after at 360
     * (off screen), all with their tops at y 230, and stops the bobbing and the lights.
     */
    void reset() {
        for (int i = 0; i < 3; i++) {
            bases[i] = 40 + 160 * i;
            offsets[i] = restOffsets[i] = 230;
        }
        subState = 0;
        reversed = false;
        extraAnim = false;
    }

    /**
     * Draws the three platforms and the decoration of the next one.
     */
    public void draw(Graphics g) {
        for (int i = 0; i < 3; i++) {
            sprite.drawFrame(g, kind, bases[i], offsets[i]);
        }
        if (kind == 3) {
            sprite.drawSprite(g, 18, bases[1], offsets[1]);
            if (extraAnim) {
                sprite.drawSprite(g, 17, bases[1], offsets[1]);
            }
        } else if (kind == 2 || kind == 4) {
            effectSprite.drawSprite(g, 0, bases[1], offsets[1]);
        }
    }

    /**
     * Tiles img at y from fromX to toX, starting x mod its width to the left, so a growing x
     * scrolls the layer left.
     */
    public static void drawLayer(Graphics g, Image img, int x, int y, int fromX, int toX) {
        int w = img.getWidth();
        for (int dx = fromX - x % w; dx < toX; dx += w) {
            g.drawImage(img, dx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The top layer is further away: it scrolls at half of x, moved by shift.
     */
    public static void drawLayerOffset(Graphics g, Image img, int shift, int x, int y, int fromX, int toX) {
        drawLayer(g, img, shift + (x >> 1), y, fromX, toX);
    }
}
