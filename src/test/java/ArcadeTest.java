/*
 * Plays mode 1 on one shared game in name order, so each test starts where the one before left
 * off. test1 ends on the next world's introduction, test2 loses from there and returns to the main
 * menu, and test3 continues from the progress test1 saved. Progress is seeded by writing save
 * bytes before a test opens the mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode 1: a new game beside mode 2's progress, then continued at the last stage of the first world
 * (bytes 9..12 = 4): the next world, game over on the one life, and continue after that win.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest extends PlayHarness {

    @BeforeClass
    public static void toMenu() {
        toMainMenu(0, RIGHT_SOFT);
    }

    @Test
    public void test0ANewGameKeepsModeTwosSavedLevelAndStage() {
        // Pairs of index and value: byte 8 is 1, byte 1 is 2, and bytes 9..12 are 0, so mode 2 has
        // progress that a new mode 1 game must leave alone.
        save(8, 1, 1, 2, 9, 0, 10, 0, 11, 0, 12, 0);
        openPlay();
        // DOWN moves to the second mode in the list, which is mode 1.
        press(DOWN);
        press(FIRE);
        waitScreen(7);
        press(FIRE);
        waitUntil("the level", () -> level() != null && level().loaded);
        // These presses take the loaded level into play, where exitGame starts from.
        press(FIRE, 2);
        exitGame();
        assertEquals(1, saved(8));
        assertEquals(2, saved(1));
    }

    @Test
    public void test1WinningAWorldsLastStageOpensTheNextWorldsIntroduction() {
        // Only byte 12 is non-zero. The asserts below show it resumes at world 0, level number 3,
        // with one life.
        save(9, 0, 10, 0, 11, 0, 12, 4);
        continueModeOne();
        waitLevel(0);
        assertEquals(0, GameLevel.worldIndex);
        assertEquals(3, GameLevel.levelNumber);
        assertEquals(1, GameLevel.lives);
        winStage();
        assertTrue(GameLevel.totalScore >= 500);
        press(FIRE);
        waitLevel(10);
        assertEquals(1, GameLevel.worldIndex);
        assertEquals(0, GameLevel.levelNumber);
        // The world label is compared with string id 69, read through the game's own string
        // reader.
        assertEquals(string("/STR_ID_EN.bin", 69), level().worldLabel);
    }

    @Test
    public void test2OneMissIsGameOverAndFireLeavesWithTheBestScoreSaved() {
        int score = GameLevel.totalScore;
        press(FIRE, 2);
        // Letting go on step 3 misses. With one life left, this leads to state 6 with no lives.
        letGo(3);
        waitLevel(6);
        assertEquals(0, GameLevel.lives);
        press(FIRE);
        waitMainMenu();
        // Leaving stores mode 1's best score as a big-endian int in bytes 17..20.
        assertEquals(score, savedInt(17));
        press(DOWN, 3);
        press(FIRE);
        // Three DOWN presses reach entry 3 of the main menu, canvas state 10, the scores screen.
        waitUntil("the scores", () -> canvasState() == 10 && intField(GameCanvas.class, "subState") != -1);
        assertEquals(score, intField(SYN_SSSI.canvas, "score2"));
        press(RIGHT_SOFT);
        waitMainMenu();
    }

    @Test
    public void test3ContinueStartsAtTheStageAfterTheLastWin() {
        continueModeOne();
        waitLevel(10);
        assertEquals(1, GameLevel.worldIndex);
        assertEquals(0, GameLevel.levelNumber);
        // A continue keeps the saved stage but starts the score again from 0.
        assertEquals(0, GameLevel.totalScore);
    }

    /** Play, mode 1 (second in the list), continue. */
    private static void continueModeOne() {
        openPlay();
        press(DOWN);
        press(FIRE);
        // Screen 3 is the one shown for a mode with saved progress. FIRE there continues.
        waitScreen(3);
        press(FIRE);
    }
}
