import org.junit.Test;

import static org.junit.Assert.*;

public class GameOverTest extends Phone {
    @Test
    public void theLastShotEndsTheGameAndOnlyATopFiveScoreIsNamed() {
        startToMenu();
        newGame();
        // A board emptied by the last shot still ends in game over.
        onEventThread(() -> MainCanvas.shotsLeft = 1);
        setGrid(0, 0, 4);
        fire();
        waitForState(15);
        key(LEFT_SOFT);
        assertEquals(15, canvas.screenState);
        key(RIGHT_SOFT);
        assertEquals(3, canvas.screenState);

        chooseMenuRow(1);
        waitForState(5);
        // A tie with the lowest entry makes the top five.
        onEventThread(() -> {
            MainCanvas.shotsLeft = 1;
            MainCanvas.score = 1000;
        });
        setGrid(0, 1, 1);
        fire();
        waitForState(15);
        key(RIGHT_SOFT);
        assertEquals(10, canvas.screenState);
    }
}
