/*
 * Plays one mode 2 game across tests run in name order, so each test starts on the screen the one
 * before left. The flow is: the instructions scroll, a stage won and saved, a life lost, pausing
 * by hideNotify, and then each pause menu item in turn down to exit. Private state of the
 * GameScreen and GameLevel is read by reflection or through public fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game of mode 2 (no saved progress), in English with sound declined: its instructions, a
 * won stage, a lost life, then hiding and the pause menu, whose exit ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends PlayHarness {

    @BeforeClass
    public static void toMenu() {
        toMainMenu(0, RIGHT_SOFT);
    }

    @Test
    public void test1ModeTwoInstructionsScrollWithinTheTextAndFireOpensTheFirstWorldsIntroduction() {
        openPlay();
        // FIRE on the first mode in the list starts mode 2 with no saved progress, showing the
        // instructions on screen 7.
        press(FIRE);
        waitScreen(7);
        GameScreen screen = screen();
        int start = intField(screen, "scrollY");
        // UP at the top leaves scrollY unchanged, and each DOWN lowers it by 15.
        press(UP);
        assertEquals(start, intField(screen, "scrollY"));
        press(DOWN);
        assertEquals(start - 15, intField(screen, "scrollY"));
        int[] box = (int[]) field(GameScreen.class, screen, "scrollRect");
        int height = intField(screen, "scrollHeight");
        int end;
        // DOWN is pressed until a press no longer moves the text by a full 15. The 1500 px cap
        // stops the loop if scrolling never ends. end keeps the value before that press.
        do {
            end = intField(screen, "scrollY");
            press(DOWN);
        } while (intField(screen, "scrollY") == end - 15 && end > start - 1500);
        // The text bottom, end + height, lies within 15 px of the box bottom: one more step of 15
        // would pass that line.
        assertTrue(end + height <= box[1] + box[3] - 15 && end + 15 + height > box[1] + box[3] - 15);
        press(UP);
        assertEquals(end + 15, intField(screen, "scrollY"));
        press(FIRE);
        waitLevel(10);
        // Level state 10, the world introduction, is shown while screenState is 6.
        assertEquals(6, GameScreen.screenState);
        assertEquals(0, GameLevel.worldIndex);
        assertEquals(0, GameLevel.levelNumber);
    }

    @Test
    public void test2WinningTheSavedStageAddsItsScoreAndSavesTheNextStage() {
        press(FIRE);
        waitLevel(0);
        winStage();
        assertTrue(GameLevel.totalScore >= 200);
        // The score is saved as an int at bytes 2..5. Byte 1 becomes 1, the next stage, while byte
        // 8 stays 0.
        assertEquals(GameLevel.totalScore, savedInt(2));
        assertEquals(0, saved(8));
        assertEquals(1, saved(1));
    }

    @Test
    public void test3FireAfterAWinOpensTheReadyScreenOfTheNextStage() {
        press(FIRE);
        waitLevel(0);
        assertEquals(0, GameLevel.worldIndex);
        assertEquals(1, GameLevel.levelNumber);
        // totalLevels 3 is the number of platforms, so winStage let go three times.
        assertEquals(3, GameLevel.totalLevels);
    }

    @Test
    public void test4AMissLosesALifeAndPlayStartsAgainFromTheDrop() {
        int lives = GameLevel.lives;
        press(FIRE);
        // Step 3 misses. The level goes through state 4 and then back to the drop in state 1, one
        // life down.
        letGo(3);
        waitLevel(4);
        waitLevel(1);
        assertEquals(lives - 1, GameLevel.lives);
    }

    @Test
    public void test5HidingPausesTheLevelAndShowingLeavesItPaused() {
        waitSwing();
        frames(1);
        // hideNotify pauses at once, since state 8 is asserted with no wait. showNotify does not
        // resume: after three frames the level is still paused, and previousState keeps the swing,
        // state 2.
        SYN_SSSI.canvas.hideNotify();
        assertEquals(8, level().state);
        SYN_SSSI.canvas.showNotify();
        frames(3);
        assertEquals(8, level().state);
        assertEquals(2, level().previousState);
    }

    @Test
    public void test6ResumeReturnsToTheStateBeforeThePause() {
        waitLevel(8);
        // FIRE on the first pause item resumes the swing, and the rope's x moves within two
        // frames.
        press(FIRE);
        assertEquals(2, level().state);
        int x = GameLevel.player.xRange[1];
        frames(2);
        assertTrue(x != GameLevel.player.xRange[1]);
    }

    @Test
    public void test7HelpShowsTheHelpPagesUntilTheRightSoftKey() {
        press(RIGHT_SOFT);
        waitLevel(8);
        // Item 1 opens the help pages. Leaving them with the right soft key resets the selection
        // to 0 and leaves item 1 labelled with string 13.
        press(DOWN);
        press(FIRE);
        waitUntil("the help", () -> intField(GameCanvas.class, "subState") == 0);
        press(RIGHT);
        assertEquals(1, intField(GameCanvas.class, "helpPage"));
        assertTrue(level().showHelp);
        press(RIGHT_SOFT);
        waitLevel(8);
        assertFalse(level().showHelp);
        assertEquals(0, level().pauseSelection);
        assertEquals(string("/STR_ID_EN.bin", 13), level().pauseItems[1]);
    }

    @Test
    public void test8SoundAndVibrateItemsToggleTheSettingAndTheirLabel() {
        // Item 2 toggles sound, labelled with string 39 when on and 40 when off. Item 3 toggles
        // vibration, labelled with string 42 when off and with the very vibrateOnLabel object when
        // on.
        press(DOWN, 2);
        press(FIRE);
        assertTrue(GameCanvas.soundOn);
        assertEquals(string("/STR_ID_EN.bin", 39), level().pauseItems[2]);
        press(FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals(string("/STR_ID_EN.bin", 40), level().pauseItems[2]);
        press(DOWN);
        assertTrue(GameCanvas.vibrateOn);
        press(FIRE);
        assertFalse(GameCanvas.vibrateOn);
        assertEquals(string("/STR_ID_EN.bin", 42), level().pauseItems[3]);
        press(FIRE);
        assertTrue(GameCanvas.vibrateOn);
        assertSame(level().vibrateOnLabel, level().pauseItems[3]);
    }

    @Test
    public void test9ExitAsksFirstThenASoftKeyLeavesToTheMainMenu() {
        // The selection is still on item 3, so DOWN reaches the exit item. Its prompt, string 89,
        // opens over the pause menu.
        press(DOWN);
        press(FIRE);
        assertTrue(level().pauseMenu);
        assertEquals(string("/STR_ID_EN.bin", 89), level().promptBody);
        // The right soft key cancels and stays paused. FIRE reopens the prompt, and the left soft
        // key leaves, after which the canvas holds no GameScreen.
        press(RIGHT_SOFT);
        assertFalse(level().pauseMenu);
        assertEquals(8, level().state);
        press(FIRE);
        press(LEFT_SOFT);
        waitMainMenu();
        assertEquals(null, screen());
    }
}
