import org.junit.Test;

import static org.junit.Assert.*;

public class GameOverTest extends Phone {
    @Test
    public void theLastShotEndsTheGameAndOnlyATopFiveScoreIsNamed() {
        startToMenu();
        playFromMenu();
        // A board emptied by the last shot still ends in game over.
        onEventThread(() -> MainCanvas.shotsLeft = 1);
        setGrid(0, 0, 4);
        fire();
        waitForState(15);
        key(LEFT_SOFT);
        assertEquals(15, canvas.screenState);
        key(RIGHT_SOFT);
        assertEquals(3, canvas.screenState);

        // A tie with the lowest entry makes the top five.
        gameOverWithScore(1000);
        key(RIGHT_SOFT);
        assertEquals(10, canvas.screenState);
    }
}
