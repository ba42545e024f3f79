import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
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
    static final int ENTER = -5;

    static MainCanvas canvas;
    static Display display;

    /** Starts GameMIDlet and waits for its first screen, the sound prompt (19). */
    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        waitFor(() -> GameMIDlet.canvas != null && GameMIDlet.canvas.isShown());
        canvas = GameMIDlet.canvas;
        display = Display.getDisplay(GameMIDlet.midlet);
    }

    /** Starts with sound off and plays through the splashes to the main menu (3). */
    static void startToMenu() {
        startToMenu(LEFT_SOFT);
    }

    /** Answers the sound prompt with a soft key and plays through the splashes to the menu. */
    static void startToMenu(int soundKey) {
        start();
        key(soundKey);
        key(FIRE);
        waitFor(() -> MainCanvas.assetsLoaded);
        key(FIRE);
        waitForState(3);
    }

    /**
     * From the main menu on New game or Continue: 5 shows the level's wait screen (13), a second 5
     * plays (5).
     */
    static void playFromMenu() {
        key(FIRE);
        waitForState(13);
        key(FIRE);
        waitForState(5);
    }

    /** From the main menu: a new game whose last shot ends it with this score (state 15). */
    static void gameOverWithScore(int score) {
        chooseMenuRow(1);
        key(FIRE);
        waitForState(5);
        onEventThread(() -> {
            MainCanvas.shotsLeft = 1;
            MainCanvas.score = score;
        });
        setGrid(0, 1, 1);
        fire();
        waitForState(15);
    }

    /** From play: the pause menu's last row saves the game and returns to the main menu. */
    static void saveAndExit() {
        key(LEFT_SOFT);
        keys(DOWN, 3);
        key(FIRE);
        waitForState(3);
    }

    /** The canvas's effect player, which the game keeps to itself. */
    static Player effectPlayer() throws Exception {
        Field field = MainCanvas.class.getDeclaredField("sfxPlayer");
        field.setAccessible(true);
        return (Player) field.get(canvas);
    }

    /** Fires in play and waits until nothing is in flight any more. */
    static void fire() {
        key(FIRE);
        waitFor(() -> java.util.Arrays.stream(MainCanvas.entityX).allMatch(x -> x == -1979));
    }

    /** Moves down the main menu to a row and confirms it. */
    static void chooseMenuRow(int row) {
        while (MainCanvas.menuSelection != row) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Empties the grid but for the given cells (index, value pairs) and puts the cursor on one. */
    static void setGrid(int cursor, int... cellValues) {
        onEventThread(() -> {
            java.util.Arrays.fill(MainCanvas.gridCells, 0);
            for (int i = 0; i < cellValues.length; i += 2) {
                MainCanvas.gridCells[cellValues[i]] = cellValues[i + 1];
            }
            MainCanvas.cursorCell = cursor;
        });
    }

    /**
     * Presses a key and releases it, both on the display's event thread; in play the key is held
     * 150 ms, since a press there only counts at the next 40 ms frame.
     */
    static void key(int code) {
        onEventThread(() -> canvas.keyPressed(code));
        pause(canvas.screenState == 5 ? 150 : 0);
        onEventThread(() -> canvas.keyReleased(code));
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void onEventThread(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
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

    /** The records of a store in the order they were added, or null when it does not exist. */
    static DataInputStream[] records(String name) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception missing) {
            return null;
        }
        List<DataInputStream> records = new ArrayList<>();
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                records.add(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))));
            } catch (InvalidRecordIDException deleted) {
            }
        }
        store.closeRecordStore();
        return records.toArray(new DataInputStream[0]);
    }
}
