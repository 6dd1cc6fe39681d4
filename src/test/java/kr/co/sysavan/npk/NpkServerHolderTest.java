/*
 * Exercises the shared NpkServerHolder: starting its local HTTP server, the ready callback, the
 * paths for package entries and assets, and stopping. The first test keeps port 18180 taken, so
 * the server has to use 18181. It then fetches a package entry and an asset and expects 404 for
 * anything missing or outside those paths. After stop(), a fetch must fail with an IOException.
 * The second test starts twice in a row and expects a single ready callback.
 */
package kr.co.sysavan.npk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.TestFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NpkServerHolderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NpkServerHolder holder = NpkServerHolder.getInstance();
    private final List<Boolean> readyOnMain = new ArrayList<Boolean>();
    private final NpkServerHolder.ReadyCallback callback = new NpkServerHolder.ReadyCallback() {
        @Override
        public void onReady() {
            // Records whether onReady ran on the main looper; the tests expect true every time.
            readyOnMain.add(Looper.myLooper() == Looper.getMainLooper());
        }
    };

    @After
    public void stopServer() {
        // The holder is one process-wide instance, so each test stops it to free the port for the
        // next.
        holder.stop();
    }

    @Test
    public void servesPackageFilesAndAssetsOnTheNextFreePort() throws Exception {
        File pkg = TestFiles.npk(new File(context.getFilesDir(), "p.npk"), "a.txt", "alpha".getBytes());
        try (ServerSocket taken = new ServerSocket(18180)) {
            holder.startServer(context, 18180, callback);
            // Runs the posted ready callback while 18180 is still taken by the socket above.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[true]", readyOnMain.toString());
        assertTrue(holder.isRunning());
        String base = holder.getBaseUrl();
        assertEquals("http://127.0.0.1:18181", base);
        assertEquals("200 alpha", TestFiles.fetch(base + NpkServerHolder.filePath(pkg.getAbsolutePath(), "a.txt")));
        // The test expects the asset note.txt to serve the text "asset text".
        assertEquals("200 asset text", TestFiles.fetch(base + NpkServerHolder.assetPath("note.txt")));
        assertEquals("404", TestFiles.fetch(base + NpkServerHolder.filePath(pkg.getAbsolutePath(), "none.txt")));
        assertEquals("404", TestFiles.fetch(base + NpkServerHolder.assetPath("none.txt")));
        assertEquals("404", TestFiles.fetch(base + "/other"));

        holder.stop();
        assertFalse(holder.isRunning());
        try {
            TestFiles.fetch(base + NpkServerHolder.assetPath("note.txt"));
            throw new AssertionError("still serving");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aServerReplacedByARestartCannotMarkTheHolderReady() {
        holder.startServer(context, 18190, callback);
        // The second start replaces the first before either reports ready; only one callback may
        // arrive, and the holder still runs.
        holder.startServer(context, 18190, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, readyOnMain.size());
        assertTrue(holder.isRunning());
    }
}
