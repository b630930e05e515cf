/*
 * Calls the canvas's sizeChanged, hideNotify and showNotify directly, as the device would. It
 * reads GameCanvas fields by name to check the pause flag and the messages held. Tests run in name
 * order and share one game: test1 ends on the main menu that test2 and test3 use, and test4 opens
 * the mode list from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Screen size and visibility: a width other than 240 shows only string 107 and pauses; hiding stops
 * the sound; showing again goes on, on GameCanvas's screens and on GameScreen's menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTest extends PlayHarness {

    @Test
    public void test1NarrowScreenShowsString107InAllFiveLanguagesAndPausesUntilWidth240() {
        // Width 200 is not 240, so the canvas pauses. Before a language is chosen, it holds string
        // 107 from all five tables in separate fields.
        SYN_SSSI.canvas.sizeChanged(200, 320);
        String[] names = {"langEnglish", "langFrench", "langGerman", "langItalian", "langSpanish"};
        String[] files = {"/STR_ID_EN.bin", "/STR_ID_FR.bin", "/STR_ID_GER.bin", "/STR_ID_IT.bin", "/STR_ID_ESP.bin"};
        for (int i = 0; i < 5; i++) {
            assertEquals(string(files[i], 107), field(GameCanvas.class, SYN_SSSI.canvas, names[i]));
        }
        assertEquals(Boolean.TRUE, field(GameCanvas.class, SYN_SSSI.canvas, "paused"));
        SYN_SSSI.canvas.sizeChanged(240, 320);
        // Back at width 240, the messages are dropped and play goes on.
        assertNull(field(GameCanvas.class, SYN_SSSI.canvas, "langEnglish"));
        assertEquals(Boolean.FALSE, field(GameCanvas.class, SYN_SSSI.canvas, "paused"));
        // Leaves the game on the main menu in language 0, English, which test3 expects.
        toMainMenu(0, LEFT_SOFT);
    }

    @Test
    public void test2HiddenStopsTheMusicAndShownAgainResumesIt() {
        assertEquals(Player.STARTED, musicState());
        SYN_SSSI.canvas.hideNotify();
        // Any state but STARTED passes.
        assertTrue(musicState() != Player.STARTED);
        assertEquals(Boolean.TRUE, field(GameCanvas.class, SYN_SSSI.canvas, "paused"));
        SYN_SSSI.canvas.showNotify();
        assertEquals(Player.STARTED, musicState());
        assertFalse((Boolean) field(GameCanvas.class, SYN_SSSI.canvas, "paused"));
    }

    @Test
    public void test3NarrowScreenAfterAChoiceShowsString107OfThatLanguage() {
        SYN_SSSI.canvas.sizeChanged(200, 320);
        // With a language chosen, only the single langPrompt field is filled.
        assertEquals(string("/STR_ID_EN.bin", 107), field(GameCanvas.class, SYN_SSSI.canvas, "langPrompt"));
        // Restores width 240 so test4 does not start paused.
        SYN_SSSI.canvas.sizeChanged(240, 320);
    }

    @Test
    public void test4ShownAgainOnTheModeListGoesOnAndTheListTakesKeys() {
        openPlay();
        // 320 by 240 is also not 240 wide and pauses; going back to 240 must unpause the mode
        // list.
        SYN_SSSI.canvas.sizeChanged(320, 240);
        SYN_SSSI.canvas.sizeChanged(240, 320);
        assertFalse((Boolean) field(GameCanvas.class, SYN_SSSI.canvas, "paused"));
        press(DOWN);
        // DOWN moving from item 0 to 1 shows the list reads keys again.
        assertEquals(1, intField(screen(), "menuIndex"));
    }
}
