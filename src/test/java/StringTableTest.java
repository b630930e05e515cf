/*
 * Opens each language table in turn with GameUtil.openStrings, reads ids through getString, and
 * closes it before the next file, so only one table is open at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The five string tables, read by the game's own reader. */
public class StringTableTest {

    private static final String[] FILES = {"/STR_ID_EN.bin", "/STR_ID_FR.bin", "/STR_ID_GER.bin", "/STR_ID_IT.bin", "/STR_ID_ESP.bin"};
    /**
     * Ids of strings the game shows; each must be non-empty in every file.
     */
    private static final int[] SHOWN = {1, 2, 3, 4, 5, 7, 12, 13, 14, 15, 16, 17, 18, 20, 28, 33, 34, 35, 39, 40, 41, 42, 43, 44,
        45, 46, 47, 49, 60, 61, 62, 63, 64, 66, 78, 79, 80, 81, 82, 89, 90, 91, 92, 93, 94, 104, 107, 108, 109, 110, 111, 112};

    @Test
    public void everyFileHasEveryShownStringAndAWorldNameForEachLevel() {
        for (int f = 0; f < FILES.length; f++) {
            GameUtil.openStrings(FILES[f]);
            for (int i = 0; i < SHOWN.length; i++) {
                assertFalse(FILES[f] + " id " + SHOWN[i], GameUtil.getString(SHOWN[i]).length() == 0);
            }
            // String 32 holds the number of levels as text, and one world name per level is looked
            // up from id 68 on.
            int levels = Integer.parseInt(GameUtil.getString(32));
            // String 31 must parse as an integer; parseInt throws and fails the test if it does
            // not.
            Integer.parseInt(GameUtil.getString(31));
            for (int w = 0; w < levels; w++) {
                assertFalse(FILES[f] + " world " + w, GameUtil.getString(68 + w).length() == 0);
            }
            GameUtil.closeStrings();
        }
    }

    @Test
    public void eachLanguageHasItsOwnWords() {
        Set<String> words = new HashSet<String>();
        for (int f = 0; f < FILES.length; f++) {
            GameUtil.openStrings(FILES[f]);
            // Strings 60 and 5 are joined with a bar, so a file counts as a duplicate only if it
            // matches another in both.
            words.add(GameUtil.getString(60) + "|" + GameUtil.getString(5));
            GameUtil.closeStrings();
        }
        // Five distinct pairs means no two languages share both words.
        assertEquals(FILES.length, words.size());
    }
}
