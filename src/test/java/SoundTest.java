/*
 * With sound on, checks that an effect goes STARTED and then back to PREFETCHED, and that lowering
 * the effect volume in options sets the same level on the effect player's VolumeControl.
 */
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest extends Phone {
    @Test(timeout = 60000)
    public void effectsEndInPrefetchedSoTheMenuMusicStartsAndPlayAtTheEffectVolume() throws Exception {
        startToMenu(RIGHT_SOFT);
        playFromMenu();
        setGrid(0, 0, 1);
        fire();
        Player effects = effectPlayer();
        // The first shot's effect must end before the listener is added, or its events would be
        // counted too.
        waitFor(() -> effects.getState() == Player.PREFETCHED);
        List<String> events = new CopyOnWriteArrayList<>();
        effects.addPlayerListener((player, event, data) -> events.add(event + " " + player.getState()));
        fire();
        waitFor(() -> events.size() == 2);
        // Each event is logged with the state at that moment: 400 is STARTED and 300 is
        // PREFETCHED.
        assertEquals("[started 400, endOfMedia 300]", events.toString());
        assertEquals(Player.PREFETCHED, effects.getState());

        saveAndExit();

        chooseMenuRow(4);
        keys(DOWN, 4);
        key(LEFT);
        VolumeControl volume = (VolumeControl) effectPlayer().getControl("VolumeControl");
        assertEquals(20, MainCanvas.sfxVolume);
        assertEquals(MainCanvas.sfxVolume, volume.getLevel());
    }
}
