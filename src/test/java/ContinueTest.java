/*
 * Sets the level, shots, score and grid, saves from the pause menu, then checks that Continue
 * brings each of them back unchanged.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ContinueTest extends Phone {
    @Test
    public void continueRestoresTheSavedGame() {
        startToMenu();
        playFromMenu();
        onEventThread(() -> {
            MainCanvas.levelNumber = 3;
            MainCanvas.shotsLeft = 4;
            MainCanvas.score = 1234;
        });
        setGrid(7, 7, 2, 30, 4);
        // Copied before saving, so the comparison below checks the restored grid against a fixed
        // snapshot.
        int[] grid = MainCanvas.gridCells.clone();
        saveAndExit();

        playFromMenu();
        assertEquals(3, MainCanvas.levelNumber);
        assertEquals(4, MainCanvas.shotsLeft);
        assertEquals(1234, MainCanvas.score);
        assertArrayEquals(grid, MainCanvas.gridCells);
    }
}
