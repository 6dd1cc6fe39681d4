/*
 * Static bridge between native code and CameraHelper. Native code calls initCamera, startCamera,
 * capture, switchFace and endCamera, and results return through the native notify methods.
 * setPlaceHolder and setQueueMessage have to run first: the placeholder gives the app context and
 * the layout size, and every native notification is passed to mQueueMessage.run instead of being
 * called directly. Camera work is posted to the main-looper gHandler. Only one helper exists at a
 * time: startCamera creates it and endCamera clears it, and relayOnPause and relayOnResume forward
 * lifecycle events to it.
 */
package kr.co.sysavan.anicommon;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.FileUtil;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CameraProxy {
    static final String TAG = "CameraProxy";

    /**
     * Result codes passed to nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete.
     */
    static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS = 0;
    static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_ACCESS_DENIED_IOS = 1;
    static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN = 2;


    /**
     * State codes passed unchanged to nativeNotifyOnCameraProxyState.
     */
    static final int CAMERAPROXY_STATE_NONE = 1;
    static final int CAMERAPROXY_STATE_ERROR_IOS_PERMISSION_DENIED = 6;
    static final int CAMERAPROXY_STATE_ERROR_UNKNOWN = 7;
    static final int CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED = 8;

    static final int CAMERAPROXY_STATE_WAITING_START = 2;
    static final int CAMERAPROXY_STATE_READY = 3;
    static final int CAMERAPROXY_STATE_WAITING_CAPTURE = 4;
    static final int CAMERAPROXY_STATE_SHUTTERED = 5;


    private static CameraHelper mCameraHelper;
    /**
     * Held weakly so this static field does not keep the view alive; get() may return null.
     */
    private static WeakReference<ViewGroup> mPlaceHolder = new WeakReference<ViewGroup>(null);
    private static CommonGLQueueMessage mQueueMessage = null;
    static RectF gCameraRect;
    static Handler gHandler = new Handler(Looper.getMainLooper());
    static Context gAppContext = null;
    static boolean gUseFaceCamera = false;

    static native void nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(String path, int ret);

    static native void nativeNotifyOnCameraProxyCaptureComplete(String path, boolean success, String savedPath);

    public static void capture(final String path) {
        // mCameraHelper is checked again inside the runnable because an endCamera posted earlier
        // may have cleared it before this runs.
        if (mCameraHelper != null) {
            gHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraHelper != null) {
                        mCameraHelper.capture(path);
                    }
                }
            });
        }
    }

    public static void endCamera() {
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                // Pairs with setFormatTranslucent in startCamera and relayOnResume.
                Cocos2dxGLSurfaceView.setFormatOpaque();

                // The camera is released before the preview is detached. Clearing the helper lets
                // a later startCamera run without throwing.
                if (mCameraHelper != null) {
                    mCameraHelper.releaseCamera();
                    mCameraHelper.detachPreview();
                    mCameraHelper = null;

                    final ViewGroup placeHolder = mPlaceHolder.get();

                    if (placeHolder != null) {
                        placeHolder.removeAllViews();
                    }

                }
            }
        });
    }


    /**
     * Converts ratios of the placeholder size into pixels and stores them for the next
     * startCamera. A 1080x1920 placeholder with position 0.1, 0.2 and size 0.8, 0.5 gives left
     * 108, top 384, right 972 and bottom 1344. The placeholder must already be set, and an
     * unmeasured view gives zero sizes.
     */
    public static void initCamera(float posxInRatio, float posyInRatio, float widthInRatio, float heightInRatio, boolean useFaceCamera) {
        ViewGroup placeHolder = mPlaceHolder.get();
        gCameraRect = new RectF(placeHolder.getWidth() * posxInRatio, placeHolder.getHeight() * posyInRatio, placeHolder.getWidth() * (posxInRatio + widthInRatio), placeHolder.getHeight() * (posyInRatio + heightInRatio));
        gUseFaceCamera = useFaceCamera;
    }

    static native void nativeNotifyOnCameraProxyState(int state);

    /**
     * Needs setQueueMessage to have been called; the native call runs wherever mQueueMessage runs
     * it.
     */
    static void notifyCameraProxyState(final int state) {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                nativeNotifyOnCameraProxyState(state);
            }
        });
    }

    public static void registerToPhotoAlbum(final String path, String directoryName) {
        // The copy goes to DCIM/<directoryName> with a millisecond prefix, so registering the same
        // photo twice makes two files.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), directoryName);

        dir.mkdirs();

        File destFile = new File(path);
        String fileName = System.currentTimeMillis() + "_" + destFile.getName();

        final File finalDest = new File(dir, fileName);

        if (FileUtil.copyFile(finalDest, destFile)) {
            gHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The scan starts on the main thread. A null uri counts as failure, and the
                    // scanned DCIM path is what gets reported. If the copy fails, the original
                    // path is reported instead.
                    MediaScannerConnection.scanFile(gAppContext,
                            new String[]{finalDest.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(final String userPath, Uri uri) {
                                    final boolean success = uri != null;

                                    mQueueMessage.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("TEST","nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete");
                                            nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(userPath, success ? CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS : CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN);
                                        }
                                    });
                                }
                            });
                }
            });
        } else {
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(path, CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN);
                }
            });
        }
    }

    public static void relayOnPause() {
        if (mCameraHelper != null) {
            mCameraHelper.onPause();
        }
    }

    public static void relayOnResume() {
        if (mCameraHelper != null) {
            // The GL surface turns translucent only when a camera session exists.
            Cocos2dxGLSurfaceView.setFormatTranslucent();
            mCameraHelper.onResume();
        }
    }


    public static void setPlaceHolder(ViewGroup view) {
        // gAppContext keeps the context from the last non-null view even after a null is set.
        mPlaceHolder = new WeakReference<ViewGroup>(view);

        if (view != null) {
            gAppContext = view.getContext().getApplicationContext();
        }
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }

    public static void startCamera() {
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                Cocos2dxGLSurfaceView.setFormatTranslucent();

                final ViewGroup placeHolder = mPlaceHolder.get();

                if (placeHolder != null) {
                    if (mCameraHelper != null) {
                        // Starting twice without endCamera throws on the main thread.
                        throw new IllegalStateException();
                    }
                    mCameraHelper = new CameraHelper();
                    mCameraHelper.start(placeHolder, gCameraRect, gUseFaceCamera, new CameraHelper.OnCameraHelperListener() {
                        @Override
                        public void onCaptureComplete(final String requestPath, final boolean success, final String savedPath) {
                            mQueueMessage.run(new Runnable() {
                                @Override
                                public void run() {
                                    nativeNotifyOnCameraProxyCaptureComplete(requestPath, success, savedPath);
                                }
                            });
                        }
                    });

                    // start only chooses the camera, so this call is what opens it.
                    mCameraHelper.onResume();
                }
            }
        });
    }


    public static void switchFace() {
        if (mCameraHelper != null) {
            gHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraHelper != null) {
                        mCameraHelper.switchCamera();
                    }
                }
            });
        }
    }
}
