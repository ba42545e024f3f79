/*
 * Checks that menu row 0 is skipped when the selection wraps until a game is saved, and that
 * saving puts the selection on it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MainMenuTest extends Phone {
    @Test
    public void continueIsReachableOnlyWithASave() {
        startToMenu();
        assertFalse(MainCanvas.hasSave);
        assertEquals(1, MainCanvas.menuSelection);
        key(UP);
        assertEquals(6, MainCanvas.menuSelection);
        // DOWN from row 6 wraps past row 0 to row 1 while there is no save.
        key(DOWN);
        assertEquals(1, MainCanvas.menuSelection);

        playFromMenu();
        saveAndExit();
        assertTrue(MainCanvas.hasSave);
        assertEquals(0, MainCanvas.menuSelection);
        key(UP);
        assertEquals(6, MainCanvas.menuSelection);
        key(DOWN);
        assertEquals(0, MainCanvas.menuSelection);
    }
}
