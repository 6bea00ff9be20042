/*
 * Calls HttpRequest directly from a started menu screen and waits for its onResponse callback. The
 * tests check results for text requests, plain status errors, multi-file downloads and a connect
 * timeout. The success flag, result and error fields of HttpResponseData carry what each test
 * asserts.
 */
package si.calvovan;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.calvovan.stub.Host;

/**
 * HttpRequest's kinds and error paths through the AndroidHttpClient stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends AppTest {

    /**
     * The anonymous subclass stores the response in a one-element array, because a lambda or inner
     * class can only write through an effectively final reference. The test then polls until
     * onResponse has run.
     */
    static HttpResponseData run(BaseActivity activity, HttpRequestData data) {
        HttpResponseData[] out = new HttpResponseData[1];
        new HttpRequest(activity, data) {
            @Override
            protected void onResponse(BaseActivity ctx, HttpResponseData res) {
                out[0] = res;
            }
        }.execute();
        Host.waitFor(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void textReachesAFixedHostThroughTheProxyAndJoinsLines() {
        MenuActivity menu = startMenu();
        HttpResponseData res = run(menu, new HttpRequestData(menu, 2, "http://showcase.example/document.dll?document=porocilo.txt"));
        assertTrue(res.success);
        // The response text comes back with its lines joined and their CRLF breaks removed.
        assertEquals("Poročilo o pregleduStanje: dobro", res.result);
    }

    @Test
    public void statusOtherThanOkIsAnError() {
        MenuActivity menu = startMenu();
        HttpResponseData res = run(menu, new HttpRequestData(menu, 2, "http://showcase.example/nothing.dll"));
        assertFalse(res.success);
        // A non-200 status gives success false and an error text made of the code and the reason
        // phrase.
        assertEquals("ERROR: 404 - Not Found", res.error);
    }

    @Test
    public void filesStopAtTheFirstFailureAndTakeTheirDates() {
        MenuActivity menu = startMenu();
        // Kind 3 downloads fileurls into filenames in order. The response result carries back the
        // request's code.
        HttpRequestData data = new HttpRequestData(menu, 3, "");
        data.code = "00000009";
        data.fileurls = Arrays.asList("http://showcase.example/logo-bg.png", "http://showcase.example/logo-rt.png", "http://showcase.example/logo-lt.png");
        data.filenames = new ArrayList<>();
        for (String n : new String[]{"a.png", "b.png", "c.png"}) data.filenames.add(menu.intFilesFileName(n));
        // The first timestamp, one day in milliseconds, becomes the modification time of a.png
        // once its download succeeds.
        data.timestamps = Arrays.asList(86400000L, 0L, 0L);
        HttpResponseData res = run(menu, data);
        assertFalse(res.success);
        assertEquals("00000009", res.result);
        // The second URL fails with 404, so the third file is never requested or written.
        assertEquals("ERROR: 404 - Not Found", res.error);
        assertEquals(86400000L, new File(menu.getFilesDir(), "a.png").lastModified());
        assertFalse(new File(menu.getFilesDir(), "c.png").exists());
        assertEquals(0, stub.requests("showcase.example/logo-lt").size());
    }

    @Test
    public void connectTimeoutComesBackAsTheErrorText() throws Exception {
        MenuActivity menu = startMenu();
        // a listening socket whose backlog is full takes no more connections
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> waiting = new ArrayList<>();
            // Up to four connects with a 200 ms limit each fill the backlog of 1. Attempts that
            // time out are closed and dropped, so only open sockets are kept to close later.
            for (int i = 0; i < 4; i++) {
                Socket s = new Socket();
                try {
                    s.connect(full.getLocalSocketAddress(), 200);
                    waiting.add(s);
                } catch (java.io.IOException e) {
                    s.close();
                }
            }
            // Kind 0 to the full port cannot connect, and the IOException's message comes back
            // inside the error text.
            HttpResponseData res = run(menu, new HttpRequestData(menu, 0, "http://localhost:" + full.getLocalPort() + "/login.dll"));
            assertFalse(res.success);
            assertTrue(res.error, res.error.startsWith("ERROR: IOException - Connect to localhost:" + full.getLocalPort()) && res.error.contains("timed out"));
            for (Socket s : waiting) s.close();
        }
    }
}
