/*
 * Drives one running game through its play menus by key presses, and each test starts on the
 * screen the previous one left. Saved bytes are written with save as index and value pairs. After
 * menu actions they are read back with saved and savedInt to check what a choice or a reset
 * changed. waitScreen and GameScreen.screenState track which menu screen is showing by number.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode 2 with saved progress (bytes 8 = 1 and 1 = 2: world 1, stage 2, counted from 0): the
 * continue/reset menu, the level and stage select, the reset, and the last stage of the last world.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends PlayHarness {

    /**
     * Runs once, so every test in the class shares the same game and menu position.
     */
    @BeforeClass
    public static void toMenu() {
        toMainMenu(0, RIGHT_SOFT);
    }

    @Test
    public void test1ModeListRightSoftKeyReturnsToTheMainMenu() {
        openPlay();
        assertEquals(string("/STR_ID_EN.bin", 62), ((String[]) field(GameScreen.class, screen(), "menuItems"))[0]);
        // The right soft key leaves the mode list, and after it the main menu shows with screen()
        // returning null.
        press(RIGHT_SOFT);
        waitMainMenu();
        assertEquals(null, screen());
    }

    @Test
    public void test2SavedProgressOpensTheContinueMenuWhoseContinueOpensTheLevelSelect() {
        // Index and value pairs: world 1 at byte 8, stage 2 at byte 1, 7 at byte 6, and 44 at byte
        // 5, which test6 checks survives a cancelled reset.
        save(8, 1, 1, 2, 2, 0, 3, 0, 4, 1, 5, 44, 6, 7, 7, 5);
        openPlay();
        press(FIRE);
        waitScreen(3);
        press(FIRE);
        waitScreen(4);
        // The level select opens on the saved level from byte 8.
        assertEquals(1, intField(screen(), "currentLevel"));
    }

    @Test
    public void test3OnTheFirstVisitALevelBelowTheSavedOneHasAllItsStagesOpenAndKeepsTheSavedLevel() {
        // Continues on test2's level select, where UP moves from level 1 to level 0.
        press(UP);
        press(FIRE);
        waitScreen(5);
        // Level 0 is below the saved level 1, so all four stages 0 to 3 are open even though the
        // saved stage is 2.
        assertEquals(3, intField(screen(), "unlockedStage"));
        assertEquals(0, intField(screen(), "currentStage"));
        // Three DOWN presses move the cursor from stage 0 to stage 3, the last one.
        press(DOWN, 3);
        press(FIRE);
        waitLevel(0);
        assertEquals(0, GameLevel.worldIndex);
        assertEquals(3, GameLevel.levelNumber);
        // Playing an earlier stage leaves the saved level and stage as they were.
        assertEquals(1, saved(8));
        assertEquals(2, saved(1));
        assertEquals(7, GameLevel.lives);
        assertEquals(300, GameLevel.totalScore);
        press(FIRE);
        // Leaves the stage so test4 can open the mode list again.
        exitGame();
    }

    @Test
    public void test4LevelSelectWrapsAndALockedLevelDoesNotOpen() {
        openPlay();
        press(FIRE);
        waitScreen(3);
        press(FIRE);
        waitScreen(4);
        // From the saved level 1, DOWN selects level 2, which is above the saved one, so FIRE
        // keeps screen 4.
        press(DOWN);
        press(FIRE);
        assertEquals(4, GameScreen.screenState);
        assertEquals(2, intField(screen(), "currentLevel"));
        // DOWN from level 2 wraps to 0 and UP wraps back, so the list holds levels 0 to 2.
        press(DOWN);
        assertEquals(0, intField(screen(), "currentLevel"));
        press(UP);
        assertEquals(2, intField(screen(), "currentLevel"));
        // Back on level 1, the saved level, for test5.
        press(UP);
    }

    @Test
    public void test5StageSelectWrapsAndALockedStageDoesNotStart() {
        press(FIRE);
        waitScreen(5);
        // The stage select for the saved level opens on the saved stage 2.
        assertEquals(2, intField(screen(), "currentStage"));
        // Stage 3 is past the saved stage, so FIRE must not start it.
        press(DOWN);
        press(FIRE);
        assertEquals(5, GameScreen.screenState);
        // Wrapping from 3 to 0 and back shows four stages.
        press(DOWN);
        assertEquals(0, intField(screen(), "currentStage"));
        press(UP);
        assertEquals(3, intField(screen(), "currentStage"));
        // Two right soft presses step back to the continue menu for test6.
        press(RIGHT_SOFT);
        waitScreen(4);
        press(RIGHT_SOFT);
        waitScreen(3);
    }

    @Test
    public void test6ResetAsksThenRightSoftKeyClosesTheQuestionAndASoftKeyConfirms() {
        // DOWN moves from continue to reset.
        press(DOWN);
        press(FIRE);
        assertEquals(1, intField(screen(), "dialogOpen"));
        assertEquals(string("/STR_ID_EN.bin", 89), field(GameScreen.class, screen(), "promptText"));
        press(RIGHT_SOFT);
        assertEquals(0, intField(screen(), "dialogOpen"));
        assertEquals(3, GameScreen.screenState);
        // Byte 5 still holds the 44 from test2, so cancelling wrote nothing.
        assertEquals(44, saved(5));
        press(FIRE);
        press(LEFT_SOFT);
        waitScreen(7);
        // After the confirmed reset, bytes 1 to 8 are all zero except byte 6, which becomes 10.
        int[] expected = {0, 0, 0, 0, 0, 10, 0, 0};
        for (int i = 1; i <= 8; i++) {
            assertEquals("byte " + i, expected[i - 1], saved(i));
        }
    }

    @Test
    public void test7TheGameAfterAResetStartsOnTheFirstWorldsIntroduction() {
        press(FIRE);
        waitUntil("the level", () -> level() != null && level().loaded);
        // The start is recorded before exitGame and checked after it, so a wrong start still
        // leaves no game running for test8.
        String start = "state " + level().state + " world " + GameLevel.worldIndex + " stage " + GameLevel.levelNumber;
        press(FIRE, 2);
        exitGame();
        assertEquals("state 10 world 0 stage 0", start);
    }

    @Test
    public void test8WinningTheLastStageOfTheLastWorldEndsTheGameWithTheBestScoreSaved() {
        // Saved progress is set to level 2, stage 3, and each FIRE below accepts the preselected
        // saved level and stage.
        save(8, 2, 1, 3, 2, 0, 3, 0, 4, 0, 5, 0);
        openPlay();
        press(FIRE);
        waitScreen(3);
        press(FIRE);
        waitScreen(4);
        press(FIRE);
        waitScreen(5);
        press(FIRE);
        waitLevel(0);
        assertEquals(2, GameLevel.worldIndex);
        assertEquals(3, GameLevel.levelNumber);
        winStage();
        // Winning moves worldIndex past the last level, 2.
        assertEquals(3, GameLevel.worldIndex);
        press(FIRE);
        waitLevel(7);
        int score = GameLevel.totalScore;
        press(FIRE);
        waitMainMenu();
        // savedInt(13) must equal the score shown on level state 7, and savedInt(2) must read 0.
        assertEquals(score, savedInt(13));
        assertEquals(0, savedInt(2));
    }
}
