/*
 * Opens the high score table from menu row 4 and sends it twice with RIGHT_SOFT through an HTTP
 * proxy on a local port: first to a socket that never answers, expecting a FAILURE alert, then to
 * the score server stub, expecting its reply and five entries.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScoreSendingTest extends Phone {
    @Test
    public void rightSoftKeySendsEveryEntryOffTheKeyThreadAndAlertsTheReply() throws Exception {
        // Port 0 yields a free port, released at once so that the silent socket and later the stub
        // can bind it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        startToMenu();
        keys(DOWN, 4);
        key(FIRE);
        waitForState(9);

        try (ServerSocket silent = new ServerSocket(port)) {
            key(RIGHT_SOFT);
            // The key press has already returned while the request is still pending, and the
            // canvas must stay current meanwhile.
            waitFor(() -> canvas.submitting);
            assertSame(canvas, display.getCurrent());
        }
        // Closing the silent socket ends the pending request, which must finish in a FAILURE alert
        // and leave the table on screen.
        assertTrue(alertText().startsWith("FAILURE"));
        assertEquals(9, canvas.screenState);

        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ScoreServer.java", String.valueOf(port)).start();
        try {
            List<String> received = new CopyOnWriteArrayList<>();
            new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream()))
                    .lines().forEach(received::add)).start();
            // The stub starts in its own process, so connecting is retried until its listener
            // accepts.
            waitFor(() -> {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception notYet) {
                    return false;
                }
            });
            // The failure alert has to give way to the canvas before the next press reaches it.
            waitFor(() -> display.getCurrent() == canvas);
            key(RIGHT_SOFT);
            assertEquals("SUCCESS received 5", alertText());
            waitFor(() -> received.size() == 5);
            // The stub prints each entry's raw a value on its own line, and every one must start
            // with 0x.
            assertTrue(received.stream().allMatch(entry -> entry.startsWith("0x")));
        } finally {
            server.destroy();
        }
    }

    private static String alertText() {
        Displayable[] current = new Displayable[1];
        waitFor(() -> (current[0] = display.getCurrent()) instanceof Alert);
        return ((Alert) current[0]).getString();
    }
}
