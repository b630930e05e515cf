/*
 * Steps a fresh game from launch to the main menu, one test per screen. Each test continues where
 * the one before stopped, which the name-order runner allows. Canvas states and substates are read
 * by field name and waited on by polling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, in the order a player meets it: language list, sound prompt and logos, splash, main
 * menu with its music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

    @Test
    public void test1LanguageListWrapsAndPicksTheLanguageOfEveryLaterScreen() {
        // Two frames let the language list appear before keys are sent.
        frames(2);
        // UP from item 0 wraps to 4, the last of five languages.
        press(UP);
        assertEquals(4, intField(GameCanvas.class, "menuIndex"));
        press(DOWN);
        assertEquals(0, intField(GameCanvas.class, "menuIndex"));
        // Item 4 is Spanish, whose table the later screens are checked against.
        press(UP);
        press(LEFT_SOFT);
        assertEquals("/STR_ID_ESP.bin", GameCanvas.languageFile);
        waitUntil("the sound prompt", () -> canvasState() == 9 && intField(GameCanvas.class, "subState") == 0);
        assertEquals(string("/STR_ID_ESP.bin", 5), field(GameCanvas.class, null, "promptText"));
    }

    @Test
    public void test2SoundPromptThenTheTwoLogosThenTheSplash() {
        assertEquals(Boolean.FALSE, field(GameCanvas.class, null, "soundOn"));
        press(LEFT_SOFT);
        assertTrue(GameCanvas.soundOn);
        // splashTimer counts through the logos: 1 to 31 shows the first and 32 and up the second,
        // both in state 9.
        waitUntil("the first logo", () -> byteField("splashTimer") > 0 && byteField("splashTimer") < 32);
        assertEquals(9, canvasState());
        waitUntil("the second logo", () -> byteField("splashTimer") >= 32);
        assertEquals(9, canvasState());
        waitForState(0);
    }

    @Test
    public void test3SplashFireOpensTheMenuAfterItsLoadingBarWithMusic() {
        // FIRE is sent only once the splash has been drawn.
        waitUntil("the splash drawn", () -> Boolean.TRUE.equals(field(GameCanvas.class, SYN_SSSI.canvas, "splashReady")));
        press(FIRE);
        waitForState(1);
        // State 1 opens with the menu not yet active while the loading bar runs.
        assertEquals(Boolean.FALSE, field(GameCanvas.class, null, "menuActive"));
        waitUntil("the main menu", () -> Boolean.TRUE.equals(field(GameCanvas.class, null, "menuActive")));
        assertEquals(string("/STR_ID_ESP.bin", 60), ((String[]) field(GameCanvas.class, null, "menuItems"))[0]);
        assertEquals(Player.STARTED, musicState());
    }

    /**
     * Widens the numeric field through Number, so any integral wrapper type works.
     */
    private static int byteField(String name) {
        return ((Number) field(GameCanvas.class, SYN_SSSI.canvas, name)).intValue();
    }
}
