import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host (one game per JVM: surefire forks one for each
 * test class) and presses keys on the GameCanvas as a player does.
 */
public abstract class GameHarness {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "game.jad",
                "--appclassloader", "system", "--rms", "memory", "SYN_SSSI"});
        waitUntil("the language list", () -> SYN_SSSI.canvas != null && canvasState() == 12 && intField(GameCanvas.class, "subState") == 0);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Holds the key until one frame of the loop has seen it go down, then lets it go after that frame. */
    static void press(int keyCode) {
        SYN_SSSI.canvas.keyPressed(keyCode);
        waitUntil("the key to be seen", () -> intField(GameCanvas.class, "keysPrevious") != 0);
        SYN_SSSI.canvas.keyReleased(keyCode);
        waitUntil("the key to be released", () -> intField(GameCanvas.class, "keysPrevious") == 0);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits until the loop has started n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final long stamp = ((Long) field(GameCanvas.class, null, "lastFrameTime")).longValue();
            waitUntil("a frame", () -> ((Long) field(GameCanvas.class, null, "lastFrameTime")).longValue() != stamp);
        }
    }

    static int canvasState() {
        return intField(GameCanvas.class, "state");
    }

    static void waitForState(final int state) {
        waitUntil("canvas state " + state, () -> canvasState() == state);
    }

    /** From the language list: picks the row, answers the sound prompt and waits for the main menu. */
    static void toMainMenu(int languageRow, int soundKey) {
        press(DOWN, languageRow);
        press(FIRE);
        waitUntil("the sound prompt", () -> canvasState() == 9 && intField(GameCanvas.class, "subState") == 0);
        press(soundKey);
        waitUntil("the splash", () -> canvasState() == 0 && Boolean.TRUE.equals(field(GameCanvas.class, SYN_SSSI.canvas, "splashReady")));
        press(FIRE);
        waitUntil("the main menu", () -> canvasState() == 1 && Boolean.TRUE.equals(field(GameCanvas.class, null, "menuActive")));
    }

    /** String id of a table, read by the game's own reader while the game loads no strings. */
    static String string(String file, int id) {
        GameUtil.openStrings(file);
        String text = GameUtil.getString(id);
        GameUtil.closeStrings();
        return text;
    }

    /** The state of the music player, -1 when there is none. */
    static int musicState() {
        Player player = (Player) field(SoundManager.class, GameCanvas.soundManager, "player");
        return player == null ? -1 : player.getState();
    }

    /** Writes saved bytes: index, value, index, value ... */
    static void save(int... pairs) {
        SaveData save = new SaveData();
        save.open();
        save.load();
        for (int i = 0; i < pairs.length; i += 2) {
            SaveData.write((byte) pairs[i], (byte) pairs[i + 1]);
        }
        save.save();
        save.close();
    }

    static int saved(int i) {
        SaveData save = new SaveData();
        save.open();
        save.load();
        save.close();
        return SaveData.read((byte) i);
    }

    static int savedInt(int i) {
        return SaveData.toInt((byte) saved(i), (byte) saved(i + 1), (byte) saved(i + 2), (byte) saved(i + 3));
    }

    static int intField(Class type, String name) {
        return ((Number) field(type, null, name)).intValue();
    }

    static int intField(Object owner, String name) {
        return ((Number) field(owner.getClass(), owner, name)).intValue();
    }

    static Object field(Class type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
