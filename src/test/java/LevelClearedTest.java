/*
 * Clears level 0 and then level 7 by emptying the grid with one shot, and follows the screens
 * after each to check unlocking, the settings record and the save store.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelClearedTest extends Phone {
    @Test
    public void aClearedLevelIsUnlockedAndTheEighthShowsTheStatusScreen() throws Exception {
        startToMenu();
        playFromMenu();
        setGrid(0, 0, 4);
        fire();
        waitForState(6);
        assertEquals(10, MainCanvas.shotsLeft);
        assertEquals(1, MainCanvas.unlockedLevels);
        // The unlocked count is also written at the start of the first record in store A.
        assertEquals(1, records("A")[0].readInt());
        key(FIRE);
        assertTrue(MainCanvas.levelImageShown);
        assertEquals(6, canvas.screenState);
        key(FIRE);
        assertEquals(13, canvas.screenState);
        assertEquals(1, MainCanvas.levelNumber);

        key(FIRE);
        saveAndExit();
        assertNotNull(records("C"));
        playFromMenu();
        onEventThread(() -> MainCanvas.levelNumber = 7);
        setGrid(0, 0, 4);
        fire();
        waitForState(6);
        assertEquals(8, MainCanvas.unlockedLevels);
        key(FIRE);
        key(FIRE);
        assertEquals(14, canvas.screenState);
        // Clearing the eighth level leads to the status screen and removes save store C
        // altogether.
        assertNull(records("C"));
        key(FIRE);
        assertEquals(13, canvas.screenState);
        assertEquals(8, MainCanvas.levelNumber);
    }
}
