/*
 * Checks that LEFT_SOFT on the options screen discards a change and RIGHT_SOFT stores it, that the
 * effect volume stays within 0 to 100, and that options opened from pause return there.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest extends Phone {
    @Test
    public void backRevertsSaveKeepsAndVolumesStayInRange() throws Exception {
        startToMenu();
        chooseMenuRow(4);
        assertEquals(8, canvas.screenState);
        key(RIGHT);
        assertFalse(MainCanvas.vibrationEnabled);
        key(LEFT_SOFT);
        assertEquals(3, canvas.screenState);
        assertTrue(MainCanvas.vibrationEnabled);

        key(FIRE);
        keys(DOWN, 4);
        keys(RIGHT, 16);
        assertEquals(100, MainCanvas.sfxVolume);
        // One RIGHT from 0 later stores 5, so from 100 the 21 presses would reach -5 if the level
        // were not held at 0.
        keys(LEFT, 21);
        assertEquals(0, MainCanvas.sfxVolume);
        key(RIGHT);
        key(RIGHT_SOFT);
        assertEquals(3, canvas.screenState);
        DataInputStream settings = records("A")[0];
        settings.readInt();
        settings.readBoolean();
        assertEquals(5, settings.readByte());

        chooseMenuRow(1);
        key(FIRE);
        waitForState(5);
        key(LEFT_SOFT);
        keys(DOWN, 2);
        key(ENTER);
        assertEquals(18, canvas.screenState);
        key(RIGHT_SOFT);
        assertEquals(17, canvas.screenState);

        // Changed by hand just before a new canvas is built, so reading 5 afterwards can only come
        // from the stored settings.
        MainCanvas.sfxVolume = 50;
        new MainCanvas();
        assertEquals(5, MainCanvas.sfxVolume);
    }
}
