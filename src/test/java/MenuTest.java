/*
 * Drives the main menu by key presses and reads GameCanvas's private fields by reflection to check
 * each screen. The tests run in name order on one game, and each opens a screen with open(entry,
 * state) and returns with back(). open counts its DOWN presses from the top, so every test relies
 * on the menu coming back with entry 0 selected. Sound was declined at the prompt, so the music
 * only starts once a test turns it on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and the screens it opens, in English with sound declined at the prompt. Each test
 * starts and ends on the main menu; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void toMenu() {
        toMainMenu(0, RIGHT_SOFT);
    }

    @Test
    public void test1MainMenuWrapsOverSixEntriesWithoutMusicWhenSoundIsOff() {
        assertEquals(6, ((String[]) field(GameCanvas.class, null, "menuItems")).length);
        // UP from entry 0 wraps to 5, and DOWN from 5 wraps back to 0.
        press(UP);
        assertEquals(5, intField(GameCanvas.class, "menuIndex"));
        press(DOWN);
        assertEquals(0, intField(GameCanvas.class, "menuIndex"));
        assertNotEquals(Player.STARTED, musicState());
    }

    @Test
    public void test2OptionsSoundOnPlaysTheMusicAndOffStopsIt() {
        // Entry 1 opens the options, canvas state 4. Its row 0 is sound.
        open(1, 4);
        press(FIRE);
        assertTrue(GameCanvas.soundOn);
        assertEquals(string("/STR_ID_EN.bin", 39), ((String[]) field(GameCanvas.class, SYN_SSSI.canvas, "optionLabels"))[0]);
        back();
        // The music starts only once the menu is shown again.
        assertEquals(Player.STARTED, musicState());
        open(1, 4);
        press(FIRE);
        assertFalse(GameCanvas.soundOn);
        assertNotEquals(Player.STARTED, musicState());
        back();
    }

    @Test
    public void test3OptionsVibrateTogglesAndTheArrowsWrap() {
        open(1, 4);
        // The options have three rows: UP from row 0 wraps to row 2, then two DOWN presses go 2,
        // 0, 1.
        press(UP);
        assertEquals(2, intField(SYN_SSSI.canvas, "optionIndex"));
        press(DOWN, 2);
        assertEquals(1, intField(SYN_SSSI.canvas, "optionIndex"));
        assertTrue(GameCanvas.vibrateOn);
        press(FIRE);
        assertFalse(GameCanvas.vibrateOn);
        // On the vibrate row, the left soft key also turns vibration back on.
        press(LEFT_SOFT);
        assertTrue(GameCanvas.vibrateOn);
        back();
    }

    @Test
    public void test4OptionsResetScoresAsksFirstThenZeroesBytes13To20() {
        writeScores(1234, 56);
        open(1, 4);
        // Row 2 resets the scores. FIRE only opens a dialog.
        press(UP);
        press(FIRE);
        assertEquals(1, intField(SYN_SSSI.canvas, "dialogOpen"));
        // The right soft key closes the dialog without touching the bytes and stays on the
        // options.
        press(RIGHT_SOFT);
        assertEquals(0, intField(SYN_SSSI.canvas, "dialogOpen"));
        assertEquals(4, canvasState());
        assertEquals(1234, savedInt(13));
        press(FIRE);
        // FIRE reopens the dialog and the left soft key confirms. All eight score bytes then read
        // 0.
        press(LEFT_SOFT);
        assertEquals(0, intField(SYN_SSSI.canvas, "dialogOpen"));
        for (int i = 13; i <= 20; i++) {
            assertEquals(0, saved(i));
        }
        back();
    }

    @Test
    public void test5HelpHasSixPagesAndStopsAtTheEnds() {
        open(2, 3);
        // LEFT on page 0 stays there, and seven RIGHT presses stop at page 5, so there are six
        // pages.
        press(LEFT);
        assertEquals(0, intField(GameCanvas.class, "helpPage"));
        press(RIGHT, 7);
        assertEquals(5, intField(GameCanvas.class, "helpPage"));
        press(LEFT);
        assertEquals(4, intField(GameCanvas.class, "helpPage"));
        back();
    }

    @Test
    public void test6ScoresShowBothBestScoresFromTheRecordStore() {
        // The scores are written again because test4 zeroed them.
        writeScores(1234, 56);
        open(3, 10);
        // score1 is mode 2's best, from bytes 13..16, labelled with string 62. score2 is mode 1's,
        // from bytes 17..20, labelled with string 61.
        assertEquals(1234, intField(SYN_SSSI.canvas, "score1"));
        assertEquals(string("/STR_ID_EN.bin", 62), field(GameCanvas.class, SYN_SSSI.canvas, "scoreLabel1"));
        assertEquals(56, intField(SYN_SSSI.canvas, "score2"));
        assertEquals(string("/STR_ID_EN.bin", 61), field(GameCanvas.class, SYN_SSSI.canvas, "scoreLabel2"));
        back();
    }

    @Test
    public void test7AboutShowsTheDescriptorsNameAndVersion() {
        open(4, 5);
        // The name and version come from game.jad, which startGame passes to the emulator as the
        // descriptor.
        assertEquals("Swing Game", field(GameCanvas.class, SYN_SSSI.canvas, "aboutName"));
        assertEquals("1.0.0", field(GameCanvas.class, SYN_SSSI.canvas, "aboutVersion"));
        assertEquals(string("/STR_ID_EN.bin", 104), field(GameCanvas.class, SYN_SSSI.canvas, "aboutBody"));
        back();
    }

    @Test
    public void test8ExitRightSoftKeyCancelsLeftSoftKeyQuits() {
        open(5, 6);
        // Inside the exit screen, FIRE keeps it open. RIGHT_SOFT cancels to the menu, and
        // LEFT_SOFT from the menu opens the exit screen again.
        press(FIRE);
        assertEquals(6, canvasState());
        press(RIGHT_SOFT);
        assertEquals(1, canvasState());
        press(LEFT_SOFT);
        assertEquals(6, canvasState());
        // A bare keyPressed is used because press would wait for the loop to see the release, and
        // the loop stops instead.
        SYN_SSSI.canvas.keyPressed(LEFT_SOFT);
        waitUntil("the loop to stop", () -> Boolean.TRUE.equals(field(GameCanvas.class, null, "stopped")));
    }

    /** Moves the menu cursor down to entry and opens it with fire. */
    private static void open(int entry, int state) {
        press(DOWN, entry);
        press(FIRE);
        // A subState of -1 counts here as the screen not yet being set up.
        waitUntil("screen " + state, () -> canvasState() == state && intField(GameCanvas.class, "subState") != -1);
    }

    /** The right soft key back to the main menu, waiting for it to load. */
    private static void back() {
        press(RIGHT_SOFT);
        waitUntil("the main menu", () -> canvasState() == 1 && Boolean.TRUE.equals(field(GameCanvas.class, null, "menuActive")));
    }

    private static void writeScores(int mode2, int mode1) {
        for (int i = 0; i < 4; i++) {
            // Byte i of each score is taken big-endian, shifting by 24, 16, 8 and 0. For example,
            // 1234 is 0x000004D2, giving 0, 0, 4, 210; 210 is stored as the byte -46, and
            // SaveData.toInt masks it back to 210.
            save(13 + i, mode2 >> (24 - 8 * i), 17 + i, mode1 >> (24 - 8 * i));
        }
    }
}
