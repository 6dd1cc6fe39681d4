package kr.co.sysavan.movie;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * Wraps one android.media.MediaPlayer at a time. Each load gets a new PlaybackState with its own
 * id; events come from MediaPlayer's listeners, plus a position tick while playing.
 */
public class PlayerCore implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    public static class PlaybackState {
        public final int id;
        public int position = 0;
        public int duration = 0;
        /**
         * A load plays as soon as it is prepared unless it was paused first.
         */
        public boolean paused = false;

        PlaybackState(int id) {
            this.id = id;
        }
    }

    public interface PlaybackObserver {
        void onPrepared(PlayerCore player, PlaybackState state);
        void onCompletion(PlayerCore player, PlaybackState state);
        void onPlayingInfo(PlayerCore player, PlaybackState state);
        void onVideoSizeChanged(PlayerCore player, PlaybackState state, int width, int height);
        void onError(PlayerCore player, PlaybackState state, int what, int extra);
    }

    static final int TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaybackObserver observer = null;
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;
    private PlaybackState state = null;
    private boolean prepared = false;
    private int loadCount = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (prepared && mediaPlayer.isPlaying()) {
                state.position = mediaPlayer.getCurrentPosition();
                observer.onPlayingInfo(PlayerCore.this, snapshot());
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public void setObserver(PlaybackObserver observer) {
        this.observer = observer;
    }

    /**
     * Releases any earlier load and prepares url. Returns the id of this load; a source that can't
     * be set reports onError after this returns.
     */
    public int load(String url) {
        release();
        final PlaybackState loading = new PlaybackState(++loadCount);
        state = loading;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mediaPlayer.setDataSource(url);
            if (surfaceView != null) {
                mediaPlayer.setDisplay(surfaceView.getHolder());
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onError(PlayerCore.this, loading, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
        return loading.id;
    }

    /**
     * Before the load is prepared the position is kept and sought once it is.
     */
    public void seek(int position) {
        if (state == null) {
            return;
        }
        state.position = position;
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public void play() {
        if (state == null) {
            return;
        }
        state.paused = false;
        if (prepared && !mediaPlayer.isPlaying()) {
            start();
        }
    }

    public void pause() {
        if (state == null) {
            return;
        }
        state.paused = true;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(tick);
            state.position = mediaPlayer.getCurrentPosition();
            observer.onPlayingInfo(this, snapshot());
        }
    }

    /**
     * The state keeps the position where playback stopped; a stopped load must be loaded again.
     */
    public void stop() {
        handler.removeCallbacks(tick);
        if (prepared) {
            state.position = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            prepared = false;
        }
    }

    public void release() {
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The latest load's state, or null before the first load.
     */
    public PlaybackState getState() {
        if (prepared) {
            state.position = mediaPlayer.getCurrentPosition();
        }
        return state;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceView == null ? null : surfaceView.getHolder());
        }
    }

    /**
     * Observers get a copy, so each event keeps the values it had when it fired.
     */
    private PlaybackState snapshot() {
        PlaybackState copy = new PlaybackState(state.id);
        copy.position = state.position;
        copy.duration = state.duration;
        copy.paused = state.paused;
        return copy;
    }

    private void start() {
        mediaPlayer.start();
        handler.removeCallbacks(tick);
        tick.run();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        state.duration = mp.getDuration();
        if (state.position > 0) {
            mp.seekTo(state.position);
        }
        observer.onPrepared(this, snapshot());
        if (!state.paused) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(tick);
        state.position = state.duration;
        observer.onCompletion(this, snapshot());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(tick);
        prepared = false;
        observer.onError(this, snapshot(), what, extra);
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        observer.onVideoSizeChanged(this, snapshot(), width, height);
    }
}
