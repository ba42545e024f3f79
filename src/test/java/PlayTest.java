/*
 * Checks cursor movement and wrapping on a grid six cells wide and six tall, then that one shot
 * grows a cell and the next bursts it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest extends Phone {
    @Test
    public void theCursorMovesAndWrapsAndAShotGrowsOrBurstsACell() {
        startToMenu();
        key(ENTER);
        waitForState(13);
        key(FIRE);
        waitForState(5);
        assertEquals(0, MainCanvas.cursorCell);
        key(LEFT);
        // LEFT from column 0 wraps within the row, to 5; UP from row 0 wraps to the bottom row,
        // 35.
        assertEquals(5, MainCanvas.cursorCell);
        key(UP);
        assertEquals(35, MainCanvas.cursorCell);
        key(51);
        assertEquals(24, MainCanvas.cursorCell);
        key(RIGHT);
        key(DOWN);
        assertEquals(31, MainCanvas.cursorCell);

        // Two shots at 14: the 3 grows to 4, then bursts for 10 points, and the pieces grow the
        // first filled cell each way, 13 on the left, 20 below and 2 above past the empty 8.
        setGrid(14, 14, 3, 13, 1, 20, 2, 2, 1);
        fire();
        assertEquals(9, MainCanvas.shotsLeft);
        assertEquals(4, MainCanvas.gridCells[14]);
        assertEquals(0, MainCanvas.score);
        fire();
        assertEquals(8, MainCanvas.shotsLeft);
        assertEquals(0, MainCanvas.gridCells[14]);
        assertEquals(2, MainCanvas.gridCells[13]);
        assertEquals(3, MainCanvas.gridCells[20]);
        assertEquals(2, MainCanvas.gridCells[2]);
        assertEquals(10, MainCanvas.score);
        assertEquals(5, canvas.screenState);
    }
}
