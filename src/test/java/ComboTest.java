import org.junit.Test;

import static org.junit.Assert.*;

public class ComboTest extends Phone {
    @Test
    public void chainPopsScoreTenTimesTheComboAndTheFourthBannerStepAddsFiveHundred() {
        startToMenu();
        playFromMenu();
        setGrid(14, 14, 4, 13, 4, 15, 4, 8, 4, 20, 4);
        fire();
        waitForState(6);
        // Pops of combo 1 to 5, and the bonus of the fourth banner step.
        assertEquals(10 + 20 + 30 + 40 + 50 + 500, MainCanvas.score);
        // One shot spent, one back for each of four banner steps, one for the cleared level.
        assertEquals(10 - 1 + 4 + 1, MainCanvas.shotsLeft);
    }
}
