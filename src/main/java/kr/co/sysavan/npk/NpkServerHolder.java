/*
 * Keeps one local NpkHttpServer behind a lazily created singleton. startServer tries ports upward
 * until one binds, and a ReadyCallback is told when the current server reports a status change.
 * filePath and assetPath build request paths for that server, and getBaseUrl gives its loopback
 * address.
 */
package kr.co.sysavan.npk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.util.Locale;

import kr.co.sysavan.sspatcher.RandomBytesGenerator;

public class NpkServerHolder implements NpkHttpServer.Listener {
    public static int basePort = 18080;

    private static NpkServerHolder instance = null;

    public interface ReadyCallback {
        void onReady();
    }

    static RandomBytesGenerator generator = new RandomBytesGenerator();
    /**
     * Sixteen random bytes Base64-encoded once when the class loads; Base64.DEFAULT adds a
     * trailing newline.
     */
    static String authKey = Base64.encodeToString(RandomBytesGenerator.generate(16), Base64.DEFAULT);

    public static String filePath(String packagePath, String fileName) {
        // Strips one leading slash, so "/data/a.npk" and "img.png" give
        // "/file/data/a.npk@npk/img.png".
        if (packagePath.startsWith("/")) {
            packagePath = packagePath.substring(1, packagePath.length());
        }
        return String.format("/file/%s@npk/%s", packagePath, fileName);
    }

    public static String assetPath(String filePath) {
        if (filePath.startsWith("/")) {
            filePath = filePath.substring(1, filePath.length());
        }
        return String.format("/asset/%s", filePath);
    }


    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile NpkHttpServer server = null;
    private volatile boolean running = false;

    private ReadyCallback listener = null;

    public static NpkServerHolder getInstance() {
        if (instance == null) {
            instance = new NpkServerHolder();
        }
        return instance;
    }

    public String getBaseUrl() {
        // Port 0 is reported while no server exists.
        int port = 0;
        if (server != null) {
            port = server.getPort();
        }

        return String.format(Locale.US, "http://127.0.0.1:%d", port);
    }

    public synchronized void startServer(Context context, int initialPort, ReadyCallback listener) {
        // The old server is stopped first, so its late status callbacks no longer match the
        // current server.
        stop();

        this.listener = listener;
        // Ports are tried upward from initialPort: if 18080 throws IOException, 18081 comes next.
        while (true) {
            try {
                this.server = new NpkHttpServer(context, initialPort++, this);
                break;
            } catch (IOException e) {
                // try the next port
            }
        }
    }

    @Override
    public void onServerStatusChanged(final NpkHttpServer server) {
        synchronized (this) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (NpkServerHolder.this) {
                        // running is true only if the server that reported is still the current
                        // one. A callback from a stopped server sets it false and skips onReady.
                        running = (NpkServerHolder.this.server == server);
                        if (NpkServerHolder.this.listener != null && running) {
                            NpkServerHolder.this.listener.onReady();
                        }
                    }
                }
            });
        }
    }

    public synchronized boolean isCreated() {
        return server != null;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void stop() {
        // Cleared before stopping, so isRunning is false as soon as stop begins.
        running = false;
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
