import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the suite in MicroEmulator headless inside the test's JVM (one JVM a test class, with the
 * record stores in memory) and plays it with keys as the emulator's device sends them.
 */
abstract class Phone {
    static final int LEFT_SOFT = -1;
    static final int RIGHT_SOFT = -4;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    static MainCanvas canvas;

    /** Starts GameMIDlet and waits for its first screen, the sound prompt (19). */
    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        waitFor(() -> GameMIDlet.canvas != null && GameMIDlet.canvas.isShown());
        canvas = GameMIDlet.canvas;
    }

    /** Starts with sound off and plays through the splashes to the main menu (3). */
    static void startToMenu() {
        start();
        key(LEFT_SOFT);
        key(FIRE);
        waitFor(() -> MainCanvas.assetsLoaded);
        key(FIRE);
        waitForState(3);
    }

    /** From the main menu on New game: 5 starts the game at once (state 5). */
    static void newGame() {
        key(FIRE);
        waitForState(5);
    }

    /** Fires in play and waits until nothing is in flight any more. */
    static void fire() {
        key(FIRE);
        waitFor(() -> java.util.Arrays.stream(MainCanvas.enemyX).allMatch(x -> x == -1979));
    }

    /** Presses a key and releases it after 150 ms, both on the display's event thread. */
    static void key(int code) {
        onEventThread(() -> canvas.keyPressed(code));
        pause(150);
        onEventThread(() -> canvas.keyReleased(code));
        pause(60);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void onEventThread(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMIDlet.midlet).callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("event thread busy", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail(e.toString());
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pause(20);
        }
    }

    static void waitForState(int state) {
        waitFor(() -> canvas.screenState == state);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            fail(e.toString());
        }
    }

    /** The records of a store, or null when it does not exist. */
    static DataInputStream[] records(String name) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception missing) {
            return null;
        }
        DataInputStream[] records = new DataInputStream[store.getNumRecords()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
        }
        store.closeRecordStore();
        return records;
    }
}
