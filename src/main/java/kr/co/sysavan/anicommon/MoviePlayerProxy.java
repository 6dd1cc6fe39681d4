/*
 * Static facade that controls a MoviePlayerHelper and its VideoLayout. Every public call except
 * relayOnPause and relayOnResume is posted to the main-thread Handler. Because posts run in order,
 * a load or play posted after startMoviePlayer sees the helper it creates; before that they do
 * nothing. setPlaceHolder and setQueueMessage must be called first. startMoviePlayer puts a fresh
 * VideoLayout into the placeholder and registers a listener that sends player events to native
 * code through the queue. endMoviePlayer releases the helper and empties the placeholder.
 */
package kr.co.sysavan.anicommon;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.movie.PlayerCore;
import kr.co.sysavan.movie.MoviePlayerHelper;
import kr.co.sysavan.movie.VideoLayout;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MoviePlayerProxy {
    private static MoviePlayerHelper mMoviePlayerHelper = null;
    private static VideoLayout mVideoView = null;
    /**
     * Held weakly so the proxy does not keep the placeholder's view tree alive; a cleared
     * reference makes startMoviePlayer do nothing.
     */
    private static WeakReference<ViewGroup> mPlaceHolder = new WeakReference<ViewGroup>(null);
    private static CommonGLQueueMessage mQueueMessage = null;
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept apart from the view so the mode survives when relayOnResume or startMoviePlayer
     * rebuilds the VideoLayout.
     */
    private static int mViewMode = 0;

    public static void endMoviePlayer() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMoviePlayerHelper != null) {
                    // Undoes the setFormatTranslucent call made when the player starts or resumes.
                    Cocos2dxGLSurfaceView.setFormatOpaque();
                    mMoviePlayerHelper.release();
                    mMoviePlayerHelper = null;

                    ViewGroup holder = mPlaceHolder.get();
                    if (holder != null) {
                        holder.removeAllViews();
                    }
                }
                // Cleared even when no helper exists, so a later setViewMode post finds no view.
                mVideoView = null;
            }
        });
    }

    public static void pause() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMoviePlayerHelper != null) {
                    mMoviePlayerHelper.pause();
                }
            }
        });
    }

    public static void play() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMoviePlayerHelper != null) {
                    mMoviePlayerHelper.play();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not posted. The helper is released but the reference kept, so
     * relayOnResume can bring it back.
     */
    public static void relayOnPause() {
        if (mMoviePlayerHelper != null) {
            mMoviePlayerHelper.release();
        }
    }

    /**
     * Builds a new VideoLayout and points the helper at its surface before resume. The old surface
     * is detached first with setSurfaceView(null). The placeholder must still be alive here,
     * because this path does not check for null.
     */
    public static void relayOnResume() {
        if (mMoviePlayerHelper != null) {
            Cocos2dxGLSurfaceView.setFormatTranslucent();
            mMoviePlayerHelper.setSurfaceView(null);
            ViewGroup holder = mPlaceHolder.get();
            holder.removeAllViews();
            mVideoView = new VideoLayout(holder.getContext());
            holder.addView(mVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mMoviePlayerHelper.setSurfaceView(mVideoView.getSurfaceView());
            mVideoView.setViewMode(mViewMode);
            mMoviePlayerHelper.resume();
        }
    }

    public static void seek(final int value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMoviePlayerHelper != null) {
                    mMoviePlayerHelper.seekTo(value);
                }
            }
        });
    }

    public static void setPlaceHolder(ViewGroup holder) {
        mPlaceHolder = new WeakReference<ViewGroup>(holder);
    }

    public static void setQueueMessage(CommonGLQueueMessage value) {
        mQueueMessage = value;
    }

    public static void setViewMode(int value) {
        // Stored at once, so a view built later picks the mode up even if this post finds none.
        mViewMode = value;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    mVideoView.setViewMode(mViewMode);
                }
            }
        });
    }

    public static void loadMovie(final String url)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMoviePlayerHelper == null)
                {
                    return;
                }
                String urlString = url;
                // Drops the 7-character prefix, so "assets/intro.mp4" is loaded as "intro.mp4".
                if (urlString.startsWith("assets/"))
                {
                    urlString = urlString.substring(7);
                }
                // Starts at position 0; a load posted before startMoviePlayer has created the
                // helper is discarded.
                mMoviePlayerHelper.load(MoviePlayerHelper.PlayItem.fromUrl(urlString), 0);
            }
        });

    }
    public static void loadMovieNPK(final String movieAssetFile, final String movieArchiveURL, final String movieAssetKey)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMoviePlayerHelper == null)
                {
                    return;
                }
                // Loads from a File together with the archive URL and key, starting at position 0.
                mMoviePlayerHelper.load(MoviePlayerHelper.PlayItem.fromFile(new File(movieAssetFile), movieArchiveURL, movieAssetKey), 0);
            }
        });
    }

    public static void startMoviePlayer() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Cocos2dxGLSurfaceView.setFormatTranslucent();
                ViewGroup holder = mPlaceHolder.get();
                if (holder != null) {
                    holder.removeAllViews();
                    mVideoView = new VideoLayout(holder.getContext());
                    holder.addView(mVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mVideoView.setViewMode(mViewMode);
                    // A new helper replaces any earlier reference without releasing it here, so
                    // endMoviePlayer should run before starting again.
                    mMoviePlayerHelper = new MoviePlayerHelper(holder.getContext());
                    mMoviePlayerHelper.setSurfaceView(mVideoView.getSurfaceView());
                    mMoviePlayerHelper.setListener(new MoviePlayerHelper.PlayerListener() {
                        @Override
                        public void onVideoSizeChanged(MoviePlayerHelper mp, MoviePlayerHelper.PlayItem movie, int width, int height) {
                            if (mVideoView != null) {
                                mVideoView.setVideoSize(width, height);
                            }
                        }

                        @Override
                        public void onCompletion(MoviePlayerHelper mp, MoviePlayerHelper.PlayItem movie, PlayerCore.PlaybackState pi) {
                            // Each listener event goes through mQueueMessage so the native notify
                            // calls run on the queue's thread rather than the caller's; the values
                            // used are captured as finals first.
                            mQueueMessage.run(new Runnable() {

                                @Override
                                public void run() {
                                    nativeNotifyOnMoviePlayerComplete();
                                }
                            });
                        }

                        @Override
                        public void onError(MoviePlayerHelper mp, MoviePlayerHelper.PlayItem movie, PlayerCore.PlaybackState pi, int primaryError, int secondaryError) {
                            mQueueMessage.run(new Runnable() {

                                @Override
                                public void run() {
                                    nativeNotifyOnMoviePlayerError();
                                }
                            });
                        }

                        @Override
                        public void onPrepared(MoviePlayerHelper mp, MoviePlayerHelper.PlayItem movie, final PlayerCore.PlaybackState pi, final boolean ok) {
                            mQueueMessage.run(new Runnable() {

                                @Override
                                public void run() {
                                    nativeNotifyOnPrepareComplete(ok, pi.position, pi.duration);
                                }
                            });
                        }

                        @Override
                        public void onScreenShot(MoviePlayerHelper mp, MoviePlayerHelper.PlayItem movie, final byte[] data) {
                            mQueueMessage.run(new Runnable() {

                                @Override
                                public void run() {
                                    nativeNotifyOnScreenShotReceived(data);
                                }
                            });
                        }

                        @Override
                        public void onPlayingInfo(MoviePlayerHelper mp, MoviePlayerHelper.PlayItem movie, final PlayerCore.PlaybackState pi) {
                            mQueueMessage.run(new Runnable() {

                                @Override
                                public void run() {
                                    // The native side gets a playing flag, so the paused state is
                                    // inverted here.
                                    nativeNotifyOnPlayingInfo(!pi.paused, pi.position, pi.duration);
                                }
                            });
                        }

                    });
                }
            }
        });
    }

    // native method to call back c++ instance.
    static native void nativeNotifyOnMoviePlayerComplete();
    static native void nativeNotifyOnMoviePlayerError();
    static native void nativeNotifyOnPlayingInfo(boolean playing, int curPos, int duration);
    static native void nativeNotifyOnPrepareComplete(boolean isValidMovieFile, int curPos, int duration);
    static native void nativeNotifyOnScreenShotReceived(byte[] data);
}
