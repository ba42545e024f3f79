/*
 * Follows a first start from the sound prompt, answered with RIGHT_SOFT to turn sound on, through
 * the splash screens to the main menu.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends Phone {
    @Test
    public void soundPromptTurnsSoundOnAndTheSplashesLeadToTheMenu() throws Exception {
        start();
        assertEquals(19, canvas.screenState);
        key(RIGHT_SOFT);
        assertEquals(1, canvas.screenState);
        assertTrue(MainCanvas.musicEnabled && MainCanvas.sfxEnabled);
        // The settings record holds an int, a flag, a byte and a second flag, in that order.
        DataInputStream settings = records("A")[0];
        settings.readInt();
        assertTrue(settings.readBoolean());
        settings.readByte();
        assertTrue(settings.readBoolean());

        key(50);
        assertEquals(16, canvas.screenState);
        waitFor(() -> MainCanvas.assetsLoaded);
        key(FIRE);
        waitForState(3);
    }
}
