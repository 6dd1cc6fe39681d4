/*
 * Wraps a PlayerCore so that load, play, pause, stop and seek requests are handled by one object
 * tied to a local server held by NpkServerHolder. Those requests are queued by runOnReady and run
 * on the main thread only once that server reports created and running. The server is started in
 * the constructor and in resume, and its ready callback flushes the queue. Loading at position 0
 * resets the player, may fetch a fallback image and report it through onScreenShot, then loads the
 * item's URL. Each load stamps the item with the id PlayerCore returns, and observer callbacks
 * reach the listener only when the state id matches the current item's.
 */
package kr.co.sysavan.movie;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.util.LinkedList;

import kr.co.sysavan.movie.PlayerCore.PlaybackObserver;
import kr.co.sysavan.movie.PlayerCore.PlaybackState;
import kr.co.sysavan.npk.NpkServerHolder;
import kr.co.sysavan.sspatcher.ImageLoadTask;
import kr.co.sysavan.sspatcher.NamedExecutor;

public class MoviePlayerHelper implements PlaybackObserver {

    /**
     * Every callback carries the item that was current when it fired; onScreenShot delivers the
     * fallback image bytes fetched during a reset load.
     */
    public interface PlayerListener {
        void onPrepared(MoviePlayerHelper player, PlayItem item, PlaybackState state, boolean autoPlay);
        void onCompletion(MoviePlayerHelper player, PlayItem item, PlaybackState state);

        void onPlayingInfo(MoviePlayerHelper player, PlayItem item, PlaybackState state);
        void onVideoSizeChanged(MoviePlayerHelper player, PlayItem item, int width, int height);
        void onError(MoviePlayerHelper player, PlayItem item, PlaybackState state, int what, int extra);
        void onScreenShot(MoviePlayerHelper player, PlayItem item, byte[] imageBytes);
    }

    public static class PlayItem {
        public final String url;
        public final String fallbackUrl;
        int loadId = 0;

        public PlayItem(String url) {
            this.url = url;
            this.fallbackUrl = null;
        }

        public PlayItem(String url, String fallbackUrl) {
            this.url = url;
            this.fallbackUrl = fallbackUrl;
        }

        /**
         * Both url and fallbackUrl go through NpkServerHolder.filePath with the cache directory's
         * absolute path.
         */
        public static PlayItem fromFile(File cacheDir, String url, String fallbackUrl) {
            return new PlayItem(NpkServerHolder.filePath(cacheDir.getAbsolutePath(), url), NpkServerHolder.filePath(cacheDir.getAbsolutePath(), fallbackUrl));
        }
        public static PlayItem fromUrl(String url) {
            return new PlayItem(NpkServerHolder.assetPath(url));
        }
    }

    private static final String LOGTAG = "ssmovieplayerhelper";

    /**
     * Static, so image fetches from every instance share this one executor.
     */
    final static NamedExecutor executor = new NamedExecutor("SSMoviePlayer");
    /**
     * Updated from onPlayingInfo while prepared and saved by release; a value of 0 makes load and
     * resume take the reset path.
     */
    protected int currentPosition = 0;

    /**
     * Cleared by pause, set by play, and restored by release from the paused flag; when false
     * after a load, pause is queued again.
     */
    boolean autoPlay = true;

    PlayerCore player = new PlayerCore();
    /**
     * Guarded by this instance's lock and drained first in, first out by runOnReady.
     */
    private LinkedList<Runnable> pendingTasks = new LinkedList<>();

    /**
     * Emptied by release so the next load prepares again even for the same URL.
     */
    String currentUrl = "";
    PlayerListener listener = null;
    protected Context context = null;

    protected static Handler mainHandler;
    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public MoviePlayerHelper(Context context) {
        this.player.setObserver(this);
        this.context = context.getApplicationContext();
        startWebServer();
    }

    public synchronized void load(PlayItem item, int startingPosition) {
        this.currentItem = item;
        // Position 0 means reset: load(item, 0) stops and releases the player first, while
        // load(item, 5000) skips that and seeks to 5000 after preparing.
        loadMovie(startingPosition == 0, startingPosition);
    }

    PlayItem currentItem = null;

    private void loadMovie(final boolean reset, final int currentPosition) {
        Log.i(LOGTAG, "loadMovie - " + reset);
        if (this.currentItem == null) return;
        // Captured so the image callback can tell whether another load replaced this item
        // meanwhile.
        final PlayItem currentItem = this.currentItem;
        runOnReady(new Runnable() {
            @Override
            public void run() {
                if (reset) {
                    player.stop();
                    player.release();
                    MoviePlayerHelper.this.currentPosition = 0;
                    autoPlay = true;
                    if (TextUtils.isEmpty(currentItem.fallbackUrl)) {
                        // With no fallback, the non-reset load is queued at once; on the main
                        // thread with the server up it runs inside the current drain.
                        loadMovie(false, 0);
                    } else {
                        String fullPath = NpkServerHolder.getInstance().getBaseUrl() + currentItem.fallbackUrl;
                        final ImageLoadTask loadTask = new ImageLoadTask(fullPath);
                        loadTask.setListener(new ImageLoadTask.ImageLoadListener() {

                            @Override
                            public void onComplete(int statusCode, Boolean success, Boolean extra) {
                                Log.i(LOGTAG, "image load onComplete " + statusCode + " " + success + " " + extra);
                                // A stale image result is ignored and starts no load, so only the
                                // latest item proceeds.
                                if (currentItem == MoviePlayerHelper.this.currentItem) {
                                    if (success && statusCode == 200) {
                                        if (listener != null) {
                                            listener.onScreenShot(MoviePlayerHelper.this, currentItem, loadTask.getImage());
                                        }
                                    }
                                    // The movie loads whether or not the image succeeded; onScreenShot
                                    // fires only on success with HTTP 200.
                                    loadMovie(false, 0);
                                } else {
                                    Log.d(LOGTAG, "index != mCurrentPlayListItemIndex");
                                }
                            }
                        });
                        loadTask.execute(executor);
                    }
                    // The reset path never prepares the player itself; the queued non-reset call
                    // does.
                    return;
                }
                MoviePlayerHelper.this.currentPosition = currentPosition;
                String baseUrl = NpkServerHolder.getInstance().getBaseUrl();
                String url = baseUrl + currentItem.url;
                if (currentItem.url != null && (currentItem.url.startsWith("http://") || currentItem.url.startsWith("https://"))) {
                    url = currentItem.url;
                }
                // When the same URL is already prepared, neither load nor seek runs, though
                // currentPosition still takes the new value.
                if (!currentUrl.equals(url) || !player.isPrepared()) {
                    Log.i(LOGTAG, "Prepare!!!");
                    currentUrl = url;
                    currentItem.loadId = player.load(url);
                    player.seek(MoviePlayerHelper.this.currentPosition);
                }
                if (!autoPlay) {
                    pause();
                }
            }
        });
    }

    public synchronized void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public synchronized void stop() {
        runOnReady(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.stop();
                }
            }
        });
    }

    /**
     * Restarts the server if release stopped it, then reloads, resetting only when the saved
     * position is 0.
     */
    public synchronized void resume() {
        startWebServer();
        runOnReady(new Runnable() {
            @Override
            public void run() {
                loadMovie(currentPosition == 0, currentPosition);
            }
        });
    }

    public synchronized void pause() {
        runOnReady(new Runnable() {
            @Override
            public void run() {
                autoPlay = false;
                if (player != null) {
                    player.pause();
                }
            }
        });
    }

    public synchronized void play() {
        runOnReady(new Runnable() {
            @Override
            public void run() {
                autoPlay = true;
                if (player != null) {
                    player.play();
                }
            }
        });
    }

    public synchronized void seekTo(final int position) {
        runOnReady(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.seek(position);
                }
            }
        });
    }

    /**
     * Runs at once rather than queued. It saves position and play state for resume; with no state,
     * autoPlay stays false.
     */
    public synchronized void release() {
        PlaybackState state = player.getState();
        autoPlay = false;
        if (state != null) {
            currentPosition = state.position;
            autoPlay = !state.paused;
        }
        player.stop();
        player.release();
        currentUrl = "";
        NpkServerHolder.getInstance().stop();
    }

    /**
     * setSurfaceView must run before player is nulled because it dereferences player; later calls
     * that reach player directly would then fail.
     */
    public void destroy() {
        player.stop();
        player.release();
        NpkServerHolder.getInstance().stop();
        setListener(null);
        setSurfaceView(null);
        player = null;
    }

    public synchronized void setSurfaceView(SurfaceView surfaceView) {
        player.setSurfaceView(surfaceView);
    }

    /**
     * Only one server is started; its onReady passes null to runOnReady just to flush tasks queued
     * while it was starting.
     */
    protected synchronized void startWebServer() {
        if (!NpkServerHolder.getInstance().isCreated()) {
            Log.i(LOGTAG, "WebServer start ");
            NpkServerHolder.getInstance().startServer(this.context, NpkServerHolder.basePort, new NpkServerHolder.ReadyCallback() {
                @Override
                public void onReady() {
                    runOnReady(null);
                }
            });
        }
    }

    // Queues the task and runs all queued tasks on the main thread once the local web server is up.
    protected synchronized void runOnReady(Runnable runnable) {
        if (runnable != null) {
            pendingTasks.addLast(runnable);
        }
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // If the server is not up, tasks stay queued until the ready callback triggers
                // another flush.
                if (NpkServerHolder.getInstance().isCreated() && NpkServerHolder.getInstance().isRunning()) {
                    // Needed because a posted runner executes after the caller has left its
                    // synchronized method.
                    synchronized (MoviePlayerHelper.this) {
                        while (!pendingTasks.isEmpty()) {
                            pendingTasks.pop().run();
                        }
                    }
                }
            }
        };
        // On the main thread tasks run inline before runOnReady returns; elsewhere they run later
        // via the main handler.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            runner.run();
        } else {
            mainHandler.post(runner);
        }
    }

    @Override
    public void onPrepared(PlayerCore player, PlaybackState state) {
        // Callbacks from an earlier load carry an older id and are dropped. The autoPlay flag
        // passed on is true only for a start from position 0.
        if (listener != null && currentItem != null && state.id == currentItem.loadId) {
            listener.onPrepared(this, currentItem, state, currentPosition == 0 && autoPlay);
        }
    }

    @Override
    public void onCompletion(PlayerCore player, PlaybackState state) {
        if (listener != null && currentItem != null && state.id == currentItem.loadId) {
            listener.onCompletion(this, currentItem, state);
        }
    }

    @Override
    public void onPlayingInfo(PlayerCore player, PlaybackState state) {
        if (listener != null && currentItem != null && state.id == currentItem.loadId) {
            // Position is recorded only while prepared, so reports during preparation do not
            // overwrite the saved position.
            if (this.player.isPrepared()) {
                currentPosition = state.position;
            }
            listener.onPlayingInfo(this, currentItem, state);
        }
    }

    @Override
    public void onVideoSizeChanged(PlayerCore player, PlaybackState state, int width, int height) {
        if (listener != null && currentItem != null && state.id == currentItem.loadId) {
            listener.onVideoSizeChanged(this, currentItem, width, height);
        }
    }

    @Override
    public void onError(PlayerCore player, PlaybackState state, int what, int extra) {
        if (listener != null && currentItem != null && state.id == currentItem.loadId) {
            listener.onError(this, currentItem, state, what, extra);
        }
    }
    
}
