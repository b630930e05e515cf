/**
 * What the tests of a game share: the GameScreen and its level, the saved bytes, and the swing,
 * let go on a step that lands or misses (GameLevel's class comment).
 */
public abstract class PlayHarness extends GameHarness {

    static GameScreen screen() {
        return (GameScreen) field(GameCanvas.class, SYN_SSSI.canvas, "gameScreen");
    }

    static GameLevel level() {
        GameScreen screen = screen();
        return screen == null ? null : screen.level;
    }

    /** From the main menu: Play, waiting for the mode list to load. */
    static void openPlay() {
        press(FIRE);
        waitScreen(0);
    }

    /** Waits for GameScreen.screenState to be s with its setup done. */
    static void waitScreen(int s) {
        waitUntil("screen " + s, () -> GameScreen.screenState == s && intField(GameScreen.class, "initStep") == 0);
    }

    /** Waits for the level to be in state s with its setup done. */
    static void waitLevel(int s) {
        waitUntil("level state " + s, () -> {
            GameLevel level = level();
            return level != null && level.loaded && level.state == s && level.stage >= 0;
        });
    }

    static void waitMainMenu() {
        waitUntil("the main menu", () -> canvasState() == 1 && Boolean.TRUE.equals(field(GameCanvas.class, null, "menuActive")));
    }

    static void waitSwing() {
        waitUntil("a swing", () -> level().state == 2 && level().stage == 0 && GameLevel.player.mode == 3);
    }

    /** Waits for the next swing and lets go of the rope on swing step n (12 px a step from x 40). */
    static void letGo(int n) {
        waitSwing();
        waitUntil("swing step " + (n - 1), () -> GameLevel.player.xRange[1] >= 40 + 12 * (n - 1));
        press(FIRE);
    }

    /**
     * From the ready screen: lands on every platform of the stage, on step 11 of each swing, and
     * waits out the frame that saves the win.
     */
    static void winStage() {
        press(FIRE);
        for (int i = GameLevel.totalLevels; i > 0; i--) {
            letGo(11);
        }
        waitLevel(5);
        frames(1);
    }

    /** From a swing or the drop: pause, the exit item, and its confirmation, to the main menu. */
    static void exitGame() {
        press(RIGHT_SOFT);
        waitLevel(8);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitMainMenu();
    }
}
