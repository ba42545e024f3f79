import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest extends Phone {
    @Test(timeout = 60000)
    public void anEffectEndsInPrefetchedSoTheMenuMusicStarts() throws Exception {
        startToMenu(RIGHT_SOFT);
        newGame();
        fire();
        Field field = MainCanvas.class.getDeclaredField("sfxPlayer");
        field.setAccessible(true);
        Player effects = (Player) field.get(canvas);
        assertNotNull(effects);
        List<String> events = new CopyOnWriteArrayList<>();
        effects.addPlayerListener((player, event, data) -> events.add(event + " " + player.getState()));
        fire();
        waitFor(() -> effects.getState() == Player.PREFETCHED);
        assertEquals("[started 400, endOfMedia 300]", events.toString());

        key(LEFT_SOFT);
        waitForState(17);
        keys(DOWN, 3);
        key(FIRE);
        waitForState(3);
    }
}
