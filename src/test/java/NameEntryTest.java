/*
 * Reaches game over with a top-five score twice: the first time LEFT_SOFT leaves name entry and no
 * store B exists, the second time a name is typed and must appear fourth in store B and in a new
 * canvas.
 */
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class NameEntryTest extends Phone {
    @Test
    public void theNameIsTypedAndStoredAmongTheTopFive() throws Exception {
        startToMenu();
        gameOverWithScore(7000);
        key(RIGHT_SOFT);
        assertEquals(10, canvas.screenState);
        key(LEFT_SOFT);
        assertEquals(9, canvas.screenState);
        assertNull(records("B"));

        key(FIRE);
        gameOverWithScore(7000);
        key(RIGHT_SOFT);
        assertEquals(10, canvas.screenState);
        // LEFT from the first of the six characters wraps round to the last one.
        key(LEFT);
        key(UP); // the sixth character: a to space
        key(RIGHT);
        key(UP); // the first: a to space
        key(RIGHT);
        keys(UP, 2); // space to 9
        keys(DOWN, 3); // 9 to space, space to a, then b
        key(RIGHT);
        keys(UP, 12); // a to space, 9 down to 0, then z
        key(DOWN); // z to 0
        key(FIRE);
        assertEquals(9, canvas.screenState);

        // Each record holds the name as UTF and then the score as an int, highest score first,
        // five records in all.
        String[] names = {"player", "player", "player", " b0aa ", "player"};
        int[] scores = {20000, 15000, 10000, 7000, 5000};
        DataInputStream[] stored = records("B");
        assertEquals(5, stored.length);
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], stored[i].readUTF());
            assertEquals(scores[i], stored[i].readInt());
        }
        // A new canvas reads the table back from the store, so its lists must match the records
        // above.
        MainCanvas restarted = new MainCanvas();
        assertEquals(Arrays.asList(names), restarted.highScoreNames);
        assertEquals(7000, ((Integer) restarted.highScoreValues.elementAt(3)).intValue());
    }
}
