/*
 * Checks that the last menu row, reached by wrapping UP from Continue, ends the MIDlet and closes
 * the effect player that sounded a shot.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class QuitTest extends Phone {
    @Test
    public void theLastMenuRowEndsTheMidletAndReleasesTheEffects() throws Exception {
        startToMenu(RIGHT_SOFT);
        playFromMenu();
        setGrid(0, 0, 1);
        fire();
        Player effects = effectPlayer();
        saveAndExit();
        key(UP);
        onEventThread(() -> canvas.keyPressed(FIRE));
        assertNull(GameMIDlet.midlet);
        assertEquals(Player.CLOSED, effects.getState());
    }
}
