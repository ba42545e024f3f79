/*
 * Pauses and restarts the MIDlet on the event thread and checks that the same canvas stays
 * current, still on the main menu.
 */
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class LifecycleTest extends Phone {
    @Test
    public void pauseAndResumeKeepTheCanvas() {
        startToMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.midlet);
        onEventThread(() -> {
            host.pauseApp();
            try {
                host.startApp();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertSame(canvas, GameMIDlet.canvas);
        assertSame(canvas, display.getCurrent());
        assertEquals(3, canvas.screenState);
    }
}
