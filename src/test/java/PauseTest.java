/*
 * Checks that the pause menu resumes play without spending a shot, restarts from level 0, and
 * saves, and that hiding the canvas pauses play.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest extends Phone {
    @Test
    public void thePauseMenuResumesRestartsAndSavesAndHidingPauses() throws Exception {
        startToMenu();
        playFromMenu();
        setGrid(0, 0, 1);
        fire();
        key(LEFT_SOFT);
        assertEquals(17, canvas.screenState);
        key(ENTER);
        waitForState(5);
        assertEquals(9, MainCanvas.shotsLeft);
        key(LEFT_SOFT);
        // FIRE from pause also resumes, and neither key fires a shot: the cell grown once is still
        // 2 and nine shots remain.
        key(FIRE);
        assertEquals(5, canvas.screenState);
        assertEquals(9, MainCanvas.shotsLeft);
        assertEquals(2, MainCanvas.gridCells[0]);

        onEventThread(() -> {
            MainCanvas.levelNumber = 2;
            MainCanvas.score = 50;
        });
        // The second row here restarts at level 0 with ten shots and no score, on the level's wait
        // screen.
        key(RIGHT_SOFT);
        key(DOWN);
        key(ENTER);
        assertEquals(13, canvas.screenState);
        assertEquals(0, MainCanvas.levelNumber);
        assertEquals(10, MainCanvas.shotsLeft);
        assertEquals(0, MainCanvas.score);

        key(FIRE);
        waitForState(5);
        // Showing another displayable hides the canvas, which must switch play to the pause menu
        // on its own.
        onEventThread(() -> display.setCurrent(new Form("")));
        waitForState(17);
        onEventThread(() -> display.setCurrent(canvas));
        keys(DOWN, 3);
        key(ENTER);
        waitForState(3);
        assertEquals(1, records("C").length);
        assertTrue(MainCanvas.hasSave);
        assertEquals(0, MainCanvas.menuSelection);
    }
}
