/*
 * Checks that LEFT_SOFT at the first sound prompt turns music and effects off and writes both
 * flags as false to the settings record.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartSoundOffTest extends Phone {
    @Test
    public void leftSoftKeyOnAFreshStoreTurnsSoundOff() throws Exception {
        start();
        key(LEFT_SOFT);
        assertEquals(1, canvas.screenState);
        assertFalse(MainCanvas.musicEnabled || MainCanvas.sfxEnabled);
        DataInputStream settings = records("A")[0];
        settings.readInt();
        assertFalse(settings.readBoolean());
        settings.readByte();
        assertFalse(settings.readBoolean());
    }
}
