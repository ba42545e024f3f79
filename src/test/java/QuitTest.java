import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class QuitTest extends Phone {
    @Test
    public void theLastMenuRowEndsTheMidletAndReleasesTheEffects() throws Exception {
        startToMenu(RIGHT_SOFT);
        newGame();
        fire();
        Field field = MainCanvas.class.getDeclaredField("sfxPlayer");
        field.setAccessible(true);
        Player effects = (Player) field.get(canvas);
        key(LEFT_SOFT);
        keys(DOWN, 3);
        key(FIRE);
        waitForState(3);
        key(UP);
        onEventThread(() -> canvas.keyPressed(FIRE));
        assertNull(GameMIDlet.midlet);
        assertEquals(Player.CLOSED, effects.getState());
    }
}
