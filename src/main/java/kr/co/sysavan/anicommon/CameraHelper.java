/*
 * Runs an Android camera preview inside a placeholder view and turns one capture into a cropped,
 * display-oriented JPEG under the app's temp_camera directory. start picks the camera and must run
 * before onResume, which opens it. openCamera puts in a fresh CameraPreviewView, sets the display
 * orientation and starts a rotation poll that reopens the camera when the screen turns. capture
 * moves the state out of Previewing, which stops the poll and blocks reopening. The picture
 * callback hands the JPEG bytes to an AsyncTask that decodes, rotates, mirrors and crops them off
 * the main thread, and the listener gets the result.
 */
package kr.co.sysavan.anicommon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CameraHelper {
    /**
     * Uses PNG when the path ends in "png" and JPEG at quality 85 otherwise. A failed write or
     * close deletes the file so no partial image is left, and the return value tells whether the
     * file is complete.
     */
    static boolean saveBitmap(Bitmap bitmap, String filePath) {
        boolean result = false;

        Log.d("CameraHelper", "saveBitmapFile :" + filePath);

        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath));

            bitmap.compress(filePath.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);

            result = true;
        } catch (Exception e) {
            Log.e("CameraHelper", "", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close can leave buffered bytes unwritten, so the save counts as
                    // failed and the file is deleted below.
                    result = false;
                }
            }
        }

        Log.d("CameraHelper", "saveBitmapFile finish");

        if (!result) {
            new File(filePath).delete();
        }

        return result;
    }

    public interface OnCameraHelperListener {
        void onCaptureComplete(String requestPath, boolean success, String savedPath);
    }

    /**
     * Only Previewing lets openCamera, capture, switchCamera and the rotation poll act. Nothing
     * here sets Previewing again after a capture except start.
     */
    enum CameraState {
        Previewing,
        TakingPicture,
        DoneTakingPicture,
        SavingPicture
    }

    ViewGroup placeHolder = null;

    RectF previewRect;
    int cameraCount;
    int cameraId;
    Camera camera;
    CameraInfo cameraInfo = null;
    CameraPreviewView previewView;
    OnCameraHelperListener listener = null;
    File tempDir;
    /**
     * Display rotation at the last orientation update, or -1 before the first one, so a poll can
     * spot a change.
     */
    int lastRotation = -1;
    /**
     * Degrees last passed to setDisplayOrientation; the photo task reuses it to rotate the saved
     * image and to swap crop axes.
     */
    int displayOrientation = 0;
    CameraState state = CameraState.Previewing;


    /**
     * Checks the display rotation every 300 ms on the main handler while previewing with an open
     * camera. On a change it releases and reopens the camera, and openCamera posts a new poll
     * instead of this one reposting. Leaving Previewing or releasing the camera ends the chain,
     * because nothing posts it again.
     */
    Runnable rotationChecker = new Runnable() {
        @Override
        public void run() {
            if (state == CameraState.Previewing && camera != null) {
                WindowManager wm = (WindowManager) CameraProxy.gAppContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int rotation = display.getRotation();

                if (rotation != lastRotation) {
                    releaseCamera();
                    openCamera();
                } else {
                    CameraProxy.gHandler.postDelayed(this, 300);
                }
            }
        }
    };


    public void onPause() {
        releaseCamera();
    }

    /**
     * Picks the first camera facing the requested way, or camera 0 when none does. Nothing is
     * opened here; onResume opens the camera.
     */
    public void start(ViewGroup placeHolder, RectF previewRect, boolean front, OnCameraHelperListener listener) {
        this.placeHolder = placeHolder;
        this.listener = listener;
        // Copied, so later changes to the caller's rect do not move the preview.
        this.previewRect = new RectF(previewRect);

        cameraCount = Camera.getNumberOfCameras();

        cameraId = 0;

        for (int i = 0; i < cameraCount; ++i) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);

            if ((info.facing == CameraInfo.CAMERA_FACING_FRONT && front) || (info.facing == CameraInfo.CAMERA_FACING_BACK && !front)) {
                cameraId = i;
                break;
            }
        }
        // Resetting to Previewing is what lets onResume open the camera for this session.
        setState(CameraState.Previewing);

        // Captured photos are written here as aniphoto_<millis>.jpg by the photo task.
        tempDir = new File(this.placeHolder.getContext().getFilesDir(), "temp_camera");
        tempDir.mkdirs();
    }

    /**
     * Ignored unless previewing with an open camera, so only one capture runs at a time. An empty
     * path becomes "tempSavedCamera.jpg".
     */
    public void capture(String requestPath) {
        if (state != CameraState.Previewing || camera == null) {
            return;
        }

        // The native side hears WAITING_CAPTURE before the shutter fires; SHUTTERED follows from
        // the shutter callback.
        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_CAPTURE);
        setState(CameraState.TakingPicture);
        takePicture(TextUtils.isEmpty(requestPath) ? "tempSavedCamera.jpg" : requestPath);
    }

    void setState(CameraState state) {
        this.state = state;
    }

    public void onResume() {
        Log.i("CameraHelper", "onResume()");

        openCamera();
    }

    void takePicture(final String requestPath) {
        // Deletes any old file named by requestPath in tempDir. The photo task writes under a
        // timestamped name instead and passes requestPath back to the listener.
        File temp = new File(tempDir, requestPath);

        temp.delete();

        // The raw-image callback is null, so only the shutter callback and the JPEG callback run.
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_SHUTTERED);
            }
        }, null, new PhotoSaver(this, requestPath));
    }

    public void detachPreview() {
        if (previewView != null) {
            previewView.setScreenShot(null);
        }
    }

    void applyDisplayRotation() {
        if (camera != null) {
            WindowManager wm = (WindowManager) CameraProxy.gAppContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();

            int degrees = 0;
            // Turns the Surface rotation constant into degrees; an unknown value stays 0.
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // The front camera adds the display rotation and then negates the result to undo the
            // mirrored preview, while the back camera subtracts it. For example, a back sensor at
            // 90 with the display at ROTATION_90 gives (90-90+360)%360 = 0. A front sensor at 270
            // with ROTATION_0 gives 270, then (360-270)%360 = 90.
            int result;
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                result = (cameraInfo.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);

            // Stored so rotationChecker can compare against it.
            lastRotation = rotation;
            displayOrientation = result;
        }
    }

    void openCamera() {
        // After a capture the state is no longer Previewing, so onResume and the rotation poll
        // leave the screenshot in place instead of reopening.
        if (state != CameraState.Previewing) {
            return;
        }

        // The old view's screenshot is cleared before a new preview view replaces everything in
        // the placeholder.
        if (previewView != null) {
            previewView.setScreenShot(null);
        }

        previewView = new CameraPreviewView(CameraProxy.gAppContext, previewRect);
        placeHolder.removeAllViews();
        placeHolder.addView(previewView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // WAITING_START goes out first, then READY on success or an error state on failure.
        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_START);

        try {
            camera = Camera.open(cameraId);

            cameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);

            // applyDisplayRotation reads cameraInfo, so it has to follow getCameraInfo. It sets
            // the displayOrientation that setCamera receives.
            applyDisplayRotation();

            previewView.setCamera(camera, displayOrientation);

            CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_READY);

            CameraProxy.gHandler.post(rotationChecker);
        } catch (Exception e) {
            // Any failure is reported as unknown unless the app lacks the CAMERA permission at
            // this point.
            int errorState = CameraProxy.CAMERAPROXY_STATE_ERROR_UNKNOWN;

            if (CameraProxy.gAppContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                errorState = CameraProxy.CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED;
            }

            CameraProxy.notifyCameraProxyState(errorState);
        }
    }

    void releaseCamera() {
        // NONE goes out even when no camera is open, for example on a pause after a capture has
        // already released it.
        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_NONE);

        if (camera != null) {
            // The preview view lets go of the camera before preview stops and the camera is
            // released. Setting camera to null makes later calls skip this block.
            previewView.setCamera(null, 0);

            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    void switchCamera() {
        if (cameraCount == 1) {
            return;
        }

        if (state != CameraState.Previewing) {
            return;
        }

        releaseCamera();

        // Cycles through the cameras: with three, id 2 wraps to 0. The next camera opens only
        // while still Previewing.
        cameraId = (cameraId + 1) % cameraCount;

        openCamera();
    }

    /**
     * JPEG callback that keeps the helper and the request path. It moves all decoding into an
     * AsyncTask so the callback returns at once.
     */
    class PhotoSaver implements PictureCallback {
        final CameraHelper helper;
        final String path;

        PhotoSaver(CameraHelper helper, String path) {
            this.helper = helper;
            this.path = path;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new PhotoProcessTask(this, data).execute();
        }

        class PhotoProcessTask extends AsyncTask<Void, Void, String> {
            final PhotoSaver saver;
            final byte[] data;

            PhotoProcessTask(PhotoSaver saver, byte[] data) {
                this.saver = saver;
                this.data = data;
            }

            @Override
            protected String doInBackground(Void... voids) {
                if (data != null) {
                    Log.d("CameraHelper", "onPictureTaken datalen=" + data.length);
                }

                // The preview rect is used below as fractions of the image size, since it is
                // multiplied by pixel dimensions.
                RectF norm = new RectF(saver.helper.previewView.getPreviewRect());
                float nw = norm.width();
                float nh = norm.height();

                // At 90 or 270 degrees the sensor image lies sideways to the screen, so the swap
                // puts the width and height fractions on the image's own axes. For example, a rect
                // 0.5 wide and 0.8 tall at 90 gives nw=0.8 and nh=0.5.
                boolean isVertical = saver.helper.displayOrientation == 90 || saver.helper.displayOrientation == 270;

                if (isVertical) {
                    float temp = nw;
                    nw = nh;
                    nh = temp;
                }

                Bitmap cameraBitmap = null;
                Bitmap croppedBitmap = null;

                if (data != null) {
					/* 원본 해상도 계산 */
                    int initialSampleSize = 1;

                    {
                        // A bounds-only decode picks the starting sample size so the shorter side
                        // of the crop is at most about 1024 px. For a 4000x3000 image with
                        // nw=nh=0.5, tw=2000 and th=1500, so min=1500 and (1500+1023)/1024 = 2. A
                        // failed bounds decode keeps the size at 1.
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        try {
                            BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                            if (opt.outWidth > 0) {
                                int tw = (int) (opt.outWidth * nw);
                                int th = (int) (opt.outHeight * nh);

                                int min = Math.min(tw, th);
                                initialSampleSize = Math.max(1, (min + 1023) / 1024);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Each pass raises the sample size by 1 until both bitmaps fit in memory.
                    // Running out of memory moves on to the next size. Any other exception leaves
                    // the loop with croppedBitmap null, which later means no file and a failed
                    // result.
                    for (int inSampleSize = initialSampleSize; ; ++inSampleSize) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = inSampleSize;
                        opt.inPurgeable = false;

                        cameraBitmap = null;
                        croppedBitmap = null;

                        try {
                            // Frees memory held by the previous attempt's recycled bitmaps before
                            // decoding again.
                            System.gc();
                            cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                        } catch (OutOfMemoryError e) {
                            // Occasionally there might not be enough memory to open the photo,
                            // resulting in an OutOfMemoryError. Increase the sample size in that case.
                            continue;
                        } catch (Exception e) {
                            break;
                        }

                        int cropWidth = 0;
                        int cropHeight = 0;

                        try {
                            cropWidth = (int) (cameraBitmap.getWidth() * nw);
                            cropHeight = (int) (cameraBitmap.getHeight() * nh);

                            // The crop bitmap is allocated in display orientation. A 2000x1500
                            // image with nw=0.8 and nh=0.5 gives a 1600x750 crop, made as
                            // 750x1600. RGB_565 uses 2 bytes per pixel instead of 4.
                            if (isVertical) {
                                croppedBitmap = Bitmap.createBitmap(cropHeight, cropWidth, Bitmap.Config.RGB_565);
                            } else {
                                croppedBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565);
                            }
                        } catch (OutOfMemoryError e) {
                            // retried below with a larger sample size
                        } catch (Exception e) {
                            break;
                        }

                        if (croppedBitmap != null) {
                            try {
                                Log.d("CameraHelper", String.format("crop = %d %d", cropWidth, cropHeight));
                                break;
                            } catch (OutOfMemoryError e) {
                                // retried below with a larger sample size
                            } catch (Exception e) {
                                break;
                            }
                        }

                        // Reached only when the crop bitmap could not be allocated; both bitmaps
                        // are freed before the next sample size is tried.
                        if (croppedBitmap != null) {
                            croppedBitmap.recycle();
                        }
                        if (cameraBitmap != null) {
                            cameraBitmap.recycle();
                        }
                    }
                }


                // Posted before drawing, so the main thread shows the full decoded image (null if
                // decoding failed) over the preview and releases the camera, whether or not
                // cropping succeeds.
                CameraProxy.gHandler.post(new BitmapDeliveryRunnable(this, cameraBitmap));

                if (croppedBitmap != null && cameraBitmap != null) {
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    Canvas c = new Canvas(croppedBitmap);

                    int cw = cameraBitmap.getWidth();
                    int ch = cameraBitmap.getHeight();

                    // The image size in display orientation, so the fractions in norm map to
                    // display-oriented pixels.
                    if (isVertical) {
                        int temp = cw;
                        cw = ch;
                        ch = temp;
                    }

                    int cropX = (int) (norm.left * cw);
                    int cropY = (int) (norm.top * ch);
                    float cropR = norm.right * cw;
                    float cropB = norm.bottom * ch;

                    RectF src = new RectF(cropX, cropY, cropR, cropB);
                    RectF dst = new RectF(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());

                    // Pre-operations act on points in reverse order. A front-camera image is first
                    // mirrored horizontally, then centred on the origin, rotated by
                    // displayOrientation and moved to the centre of the rotated image. Finally the
                    // crop rectangle is stretched over the whole crop bitmap. For example, a
                    // 2000x1500 image at 90 gives cw=1500 and ch=2000, so a rect from 0.25 to 0.75
                    // wide selects x from 375 to 1125.
                    Matrix mat = new Matrix();

                    mat.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

                    mat.preTranslate(cw / 2, ch / 2);
                    mat.preRotate(saver.helper.displayOrientation);
                    mat.preTranslate(-cameraBitmap.getWidth() / 2, -cameraBitmap.getHeight() / 2);

                    if (saver.helper.cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                        mat.preScale(-1, 1, cameraBitmap.getWidth() / 2.0f, 0);
                    }

                    c.drawBitmap(cameraBitmap, mat, p);
                }

                String fileName = String.format("aniphoto_%d.jpg", System.currentTimeMillis());

                File destFile = new File(saver.helper.tempDir, fileName);

                boolean saved = false;

                if (croppedBitmap != null) {
                    saved = saveBitmap(croppedBitmap, destFile.getAbsolutePath());
                }

                // Only the crop is recycled; cameraBitmap stays alive because the delivery
                // runnable shows it as the screenshot.
                if (croppedBitmap != null) {
                    croppedBitmap.recycle();
                }

                System.gc();

                // Null tells onPostExecute the capture failed.
                return saved ? destFile.getAbsolutePath() : null;
            }

            @Override
            protected void onPostExecute(String savedPath) {
                // Runs on the main thread. DoneTakingPicture keeps capture, reopening and
                // switching off, and a failed save reaches the listener as an empty saved path.
                saver.helper.setState(CameraState.DoneTakingPicture);

                if (saver.helper.listener != null) {
                    boolean success = savedPath != null;

                    saver.helper.listener.onCaptureComplete(saver.path, success, success ? savedPath : "");
                }
            }

            class BitmapDeliveryRunnable implements Runnable {
                final PhotoProcessTask task;
                final Bitmap bitmap;

                BitmapDeliveryRunnable(PhotoProcessTask task, Bitmap bitmap) {
                    this.task = task;
                    this.bitmap = bitmap;
                }

                public void run() {
                    // Runs on the main looper through gHandler; it releases the camera, which
                    // reports NONE to the native side.
                    task.saver.helper.previewView.setScreenShot(bitmap);
                    task.saver.helper.releaseCamera();
                }
            }
        }
    }
}
