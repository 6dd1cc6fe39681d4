/*
 * Shows a live camera preview on a SurfaceView, with an ImageView laid over it that can show a
 * still bitmap. Both children get the same bounds, a rectangle scaled to cover screenRect while
 * keeping the preview's aspect ratio. The expected order is: setCamera reads the supported sizes
 * and asks for a new layout, onMeasure picks the preview and picture size pair, and onLayout
 * places the children and works out previewRect. The surface callbacks attach the camera to the
 * holder, apply the chosen sizes and start the preview, and stop it when the surface goes away.
 */
package kr.co.sysavan.anicommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class CameraPreviewView extends ViewGroup implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    ImageView imageView;
    SurfaceHolder surfaceHolder;

    Camera camera;
    /**
     * Area in this view's coordinates that the preview must fully cover; it is set once in the
     * constructor and drives all scaling in onLayout.
     */
    RectF screenRect;
    /**
     * screenRect given as fractions of the laid-out preview bounds, rebuilt on every layout; it is
     * null until onLayout has run with children present.
     */
    RectF previewRect;

    List<Size> previewSizes;
    List<Size> pictureSizes;
    /**
     * Chosen by chooseSizes in onMeasure. onLayout uses it for the aspect ratio, and
     * surfaceChanged writes it and pictureSize into the camera parameters.
     */
    Size previewSize;
    Size pictureSize;
    Bitmap screenShot;

    AtomicBoolean frameUpdated = new AtomicBoolean(false);
    /**
     * Camera rotation in degrees. Only 90 and 270 change anything: onLayout then swaps preview
     * width and height, because the camera reports sizes in landscape.
     */
    int orientation = 0;

    CameraPreviewView(Context context, RectF screenRect) {
        super(context);
        screenShot = null;
        surfaceView = new SurfaceView(context);
        this.addView(surfaceView);
        imageView = new ImageView(context);
        // The software layer is only set where the API offers it; older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // only for api level>=11, setLayerType available
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // FIT_XY stretches the bitmap to exactly the preview bounds, so a captured frame lines up
        // with the live preview under it.
        imageView.setScaleType(ScaleType.FIT_XY);
        this.addView(imageView);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        //noinspection deprecation
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.screenRect = screenRect;
    }

    public RectF getPreviewRect() {
        return previewRect;
    }

    /**
     * Takes ownership of the bitmap: the previous bitmap is recycled when a different one, or
     * null, is passed in. Callers must not use an old bitmap after replacing it. Passing null
     * clears the overlay.
     */
    public void setScreenShot(Bitmap bitmap) {
        // The image is detached before recycling so the ImageView never draws a recycled bitmap.
        imageView.setImageBitmap(null);
        if (screenShot != bitmap && screenShot != null && !screenShot.isRecycled()) {
            screenShot.recycle();
            screenShot = null;
            System.gc();
        }
        screenShot = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    /**
     * A null camera is stored but leaves the size lists and orientation as they were, so onMeasure
     * keeps choosing from the last camera's lists.
     */
    public void setCamera(Camera cam, int orientation) {
        camera = cam;
        if (camera != null) {
            previewSizes = camera.getParameters().getSupportedPreviewSizes();
            pictureSizes = camera.getParameters().getSupportedPictureSizes();
            this.orientation = orientation;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child 0 is the SurfaceView and child 1 the ImageView, both added in the constructor, so
        // a count above zero means both exist.
        if (getChildCount() > 0) {
            final View child1 = getChildAt(0);
            final View child2 = getChildAt(1);

            int width = r - l;
            int height = b - t;
            int previewWidth = width;
            int previewHeight = height;
            // Until onMeasure has chosen a preview size, the view's own size stands in for the
            // aspect ratio.
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
                if (orientation == 90 || orientation == 270) {
                    int tmp = previewWidth;
                    previewWidth = previewHeight;
                    previewHeight = tmp;
                }
            }
            // The larger factor makes the preview cover screenRect in both directions and crop the
            // other. Example: screenRect 1000x2000 with a swapped preview of 720x1280 gives sx
            // 1.389 and sy 1.5625, so sc 1.5625 and bounds of 1125x2000.
            float sx = screenRect.width() / previewWidth;
            float sy = screenRect.height() / previewHeight;
            float sc = Math.max(sx, sy);
            int previewWidth2 = (int) (previewWidth * sc);
            int previewHeight2 = (int) (previewHeight * sc);

            Log.i("CameraProxy", "onLayout ori=" + previewWidth + " " + previewHeight + " -> " + previewWidth2 + " " + previewHeight2);

            previewWidth = previewWidth2;
            previewHeight = previewHeight2;
            // Centers the scaled preview on screenRect with integer halving; in the example with
            // screenRect.left 0, centerX = 500 - 562 = -62, so the preview overhangs both sides.
            int centerX = (int) (screenRect.centerX() - previewWidth / 2);
            int centerY = (int) (screenRect.centerY() - previewHeight / 2);
            child1.layout(centerX, centerY, centerX + previewWidth, centerY + previewHeight);
            child2.layout(centerX, centerY, centerX + previewWidth, centerY + previewHeight);

            // For the same example, pl = 62/1125 ≈ 0.055 and pw = 1000/1125 ≈ 0.889, so
            // previewRect spans about 0.055 to 0.944 horizontally and 0 to 1 vertically.
            float pl = (screenRect.left - centerX) / previewWidth;
            float pt = (screenRect.top - centerY) / previewHeight;
            float pw = screenRect.width() / previewWidth;
            float ph = screenRect.height() / previewHeight;
            previewRect = new RectF(pl, pt, pl + pw, pt + ph);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent allows; the camera sizes do not affect the measured size.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (previewSizes != null) {
            // The pair is picked from the supported lists alone; the width and height passed in
            // are not read by chooseSizes.
            Size[] sizes = chooseSizes(previewSizes, pictureSizes, width, height);
            previewSize = sizes[0];
            pictureSize = sizes[1];
            Log.i("CameraProxy", "preview = " + widthMeasureSpec + " " + heightMeasureSpec + " " + previewSize.width + " " + previewSize.height);
            Log.i("CameraProxy", "pic = " + pictureSize.width + " " + pictureSize.height);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("CameraProxy", "surfaceChanged " + width + " " + height);
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Reads previewSize and pictureSize, so onMeasure must already have run with a camera
            // set.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            String focusMode = "";
            HashSet<String> supportedFocusModes = new HashSet<>(parameters.getSupportedFocusModes());
            // Continuous picture focus on Ice Cream Sandwich and up, continuous video focus on
            // Gingerbread; a mode is only applied if the camera lists it as supported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
            if (!TextUtils.isEmpty(focusMode) && supportedFocusModes.contains(focusMode)) {
                Log.d("CameraProxy", "setFocusMode = " + focusMode);
                parameters.setFocusMode(focusMode);
            }
            parameters.setJpegQuality(80);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {

            }
            // A new layout pass lets onLayout use the preview size just applied.
            requestLayout();
            try {
                camera.startPreview();
            } catch (Exception e) {
                Log.e("CameraProxy", "startPreview failed", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("CameraProxy", "surfaceCreated");
        try {
            // If did not set the surfaceHolder, the preview area will be blank.
            if (camera != null) {
                // Only a camera set before the surface exists is attached here; a camera set later
                // is not attached by this class.
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e("CameraProxy", "IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("CameraProxy", "surfaceDestroyed");
        if (camera != null) {
            // Stops the preview while the camera is still held; releasing the camera is left to
            // the caller.
            camera.stopPreview();
        }
    }

    /**
     * Returns {preview, picture}, the pair whose width/height ratios differ least. Both lists are
     * copied and sorted, so the caller's lists are not reordered.
     */
    private Size[] chooseSizes(List<Size> previewSizes, List<Size> pictureSizes, int viewWidth, int viewHeight) {
        if (previewSizes == null) {
            return null;
        }

        Size[] sizes = new Camera.Size[2];
        float minDiff = 999999;

        ArrayList<Size> previews = new ArrayList<>(previewSizes);
        ArrayList<Size> pictures = new ArrayList<Size>(pictureSizes);

        // Orders by area, smallest first, then by width when areas match.
        Comparator<Size> comparator = new Comparator<Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if (lhs.width == rhs.width && lhs.height == rhs.height) {
                    return 0;
                } else if (lhs.width * lhs.height < rhs.width * rhs.height) {
                    return -1;
                } else if (lhs.width * lhs.height > rhs.width * rhs.height) {
                    return 1;
                } else if (lhs.width < rhs.width) {
                    return -1;
                } else if (lhs.width > rhs.width) {
                    return 1;
                }
                return 1;
            }
        };

        Collections.sort(previews, comparator);
        Collections.sort(pictures, comparator);

        // Walks pictures, then previews, from small to large. A pair with a strictly smaller ratio
        // gap always wins, because minDiff starts far above any real gap. A pair with an equal gap
        // replaces the current one only if the picture's longer side is within MAX_RESOLUTION.
        for (Size pictureSize : pictures) {
            float pp = 1f * pictureSize.width / pictureSize.height;
            for (Size previewSize : previews) {
                float pv = 1f * previewSize.width / previewSize.height;
                float diff = Math.abs(pp - pv);
                if (diff <= minDiff) {
                    int MAX_RESOLUTION = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? 1024 : 2048;
                    // Example with 2048 as the limit: 640x480 paired with a 640x480 preview is
                    // taken at gap 0; 1600x1200 ties and replaces it; 2560x1920 ties but is
                    // skipped, so 1600x1200 is kept.
                    if (diff == minDiff && Math.max(pictureSize.width, pictureSize.height) > MAX_RESOLUTION) {
                        continue;
                    }
                    sizes[0] = previewSize;
                    sizes[1] = pictureSize;
                    minDiff = diff;
                }
            }
        }
        return sizes;
    }
}
