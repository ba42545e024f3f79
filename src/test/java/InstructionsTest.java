/*
 * Opens the instructions from menu row 3 and checks their wrapped text against the /ins.d resource
 * and their paging with the cursor keys.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class InstructionsTest extends Phone {
    @Test
    public void theInstructionsAreWrappedAndPaged() throws Exception {
        startToMenu();
        chooseMenuRow(3);
        assertEquals(11, canvas.screenState);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = MainCanvas.class.getResourceAsStream("/ins.d")) {
            for (int b; (b = in.read()) != -1;) {
                text.write(b);
            }
        }
        // Runs of whitespace are collapsed on both sides, so only the words and their order have
        // to match, not where the lines were broken.
        assertEquals(text.toString("UTF-8").replaceAll("\\s+", " ").trim(),
                String.join("", canvas.infoLines).replaceAll("\\s+", " ").trim());
        int lines = canvas.infoLines.size();
        // Pages round up: 23 lines at 10 a page give (23 + 9) / 10 = 3.
        assertEquals((lines + canvas.linesPerPage - 1) / canvas.linesPerPage, canvas.pageCount);
        assertTrue(canvas.pageCount > 1);

        // One press more than needed, so the index has to stop at the last page instead of running
        // past it.
        keys(DOWN, canvas.pageCount);
        assertEquals(canvas.pageCount - 1, canvas.pageIndex);
        keys(UP, canvas.pageCount);
        assertEquals(0, canvas.pageIndex);
        key(FIRE);
        assertEquals(3, canvas.screenState);
        assertEquals(3, MainCanvas.menuSelection);
    }
}
