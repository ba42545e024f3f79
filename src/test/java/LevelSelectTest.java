/*
 * Checks that the level browser from menu row 2 moves only among unlocked levels and that FIRE
 * returns to the menu on the same row.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelSelectTest extends Phone {
    @Test
    public void onlyUnlockedLevelsCanBeBrowsed() {
        startToMenu();
        chooseMenuRow(2);
        assertEquals(20, canvas.screenState);
        key(RIGHT);
        assertEquals(0, MainCanvas.selectedLevel);
        assertNull(MainCanvas.levelImage);
        key(FIRE);
        assertEquals(3, canvas.screenState);
        assertEquals(2, MainCanvas.menuSelection);

        // With three levels unlocked, three presses either way show selectedLevel stopping at 2
        // and at 0 instead of wrapping.
        onEventThread(() -> MainCanvas.unlockedLevels = 3);
        key(FIRE);
        waitFor(() -> MainCanvas.levelImage != null);
        keys(RIGHT, 3);
        assertEquals(2, MainCanvas.selectedLevel);
        keys(LEFT, 3);
        assertEquals(0, MainCanvas.selectedLevel);
        key(FIRE);
        assertEquals(3, canvas.screenState);
        assertEquals(2, MainCanvas.menuSelection);
    }
}
