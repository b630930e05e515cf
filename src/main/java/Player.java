/**
 * The player on the rope. posX is its horizontal centre and posY its top, so its feet are at posY
 * + height. GameScreen moves it in the swing (mode 3), picks its animation by mode and runs the
 * targets of kind 0 (the pivot target, spent once per stage left) and kind 1 (a bobbing target
 * that boosts the swing); GameLevel moves it in the drop, the flight and the scroll.
 */
public final class Player {
    SpriteSheet sprite;
    SpriteSheet targetSprite;
    int posX, posY;
    int width, height;
    int mode;
    int frame;
    int kind;
    int stages;
    /**
     * Wind of the stage, see Constants.windX and windY.
     */
    int fx, fy;
    byte velocity, vertAccel;
    byte stepHi, stepLo;
    int stepAccum;
    int moveStep;
    int motion;
    int setPhase;
    int minLimit, maxLimit;
    int[] xRange = new int[2];
    int[] yRange = new int[2];
    int targetX;
    int targetY;
    int targetDir;
    boolean airborne;
    boolean altDeath;
    boolean landingDone;
    boolean animDone;
    boolean finished;
    boolean targetHit;
    boolean hitFlash;
    boolean targetFlash;

    public Player() {
        sprite = new SpriteSheet("/player.png", "/player.bin");
        sprite.load();
        targetSprite = new SpriteSheet("/target.png", "/target.bin");
        targetSprite.load();
        width = sprite.getWidth(7);
        height = sprite.getHeight(7);
    }

    /**
     * One step of the drop onto platform i, whose left edge is left: the player is centred on it
     * and moves 20 px down. Returns true while it is still above the platform and false once it
     * stands on it; the call that lands starts the landing one-shot (animation 2).
     */
    public boolean fall(byte i, int left) {
        int top = Parallax.offsets[i] - height;
        posX = left + (Parallax.tileWidth >> 1);
        if (posY >= top) {
            posY = top;
            return false;
        }
        posY += 20;
        if (posY < top) {
            return true;
        }
        posY = top;
        sprite.setFlag(2);
        return false;
    }

    /**
     * Clears what one attempt leaves behind, before the next one: the player stands (mode 0,
     * animation 6) with no target hit.
     */
    public void resetPlayer() {
        mode = 0;
        frame = 6;
        landingDone = false;
        targetHit = false;
    }

    /**
     * Starts a drop onto the point (x, y): the player appears 160 px above it.
     */
    public void placeAt(int x, int y) {
        posX = x;
        posY = y - height - 160;
    }

    /**
     * The screen rectangle {x, y, w, h} of sprite frame f at the player's position.
     */
    public int[] getRect(int f) {
        int[] r = sprite.getRect(f);
        r[0] += posX;
        r[1] += posY;
        return r;
    }
}
