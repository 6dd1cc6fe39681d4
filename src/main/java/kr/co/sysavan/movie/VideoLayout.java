/*
 * Stacks a SurfaceView and an ImageView in one ViewGroup and lays both into the same rectangle
 * derived from the video size and viewMode. The low byte of viewMode picks a scaling rule, bits
 * 0xf00 pick horizontal alignment and bits 0xf000 vertical alignment. setVideoSize and setViewMode
 * store their values and request layout, and onLayout calls computeBounds with the view's size
 * before placing both children.
 */
package kr.co.sysavan.movie;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

public class VideoLayout extends ViewGroup {

    public VideoLayout(Context context) {
        super(context);
        // Child order matters: onLayout takes the surface as child 0 and the image as child 1.
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        imageView = new ImageView(context);
        addView(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    static final int MEDIA_PLAYER_VIDEO_SCALING_MODE_FULL_STRETCH = 0;
    static final int MEDIA_PLAYER_VIDEO_SCALING_MODE_PIXEL_TO_PIXEL = 1;
    static final int MEDIA_PLAYER_VIDEO_SCALING_MODE_CENTER_FIT_WIDTH = 2;
    static final int MEDIA_PLAYER_VIDEO_SCALING_MODE_CENTER_FIT_HEIGHT = 3;
    static final int MEDIA_PLAYER_VIDEO_SCALING_MODE_CROP_FIT_SCREEN = 4;
    static final int MEDIA_PLAYER_VIDEO_SCALING_MODE_ASPECT_FIT_SCREEN = 5;

    static final int VIDEOVIEW_CENTER = 0;
    static final int VIDEOVIEW_TOP = 0x1000;
    static final int VIDEOVIEW_BOTTOM = 0x2000;
    static final int VIDEOVIEW_LEFT = 0x100;
    static final int VIDEOVIEW_RIGHT = 0x200;

    Rect bounds = new Rect();
    int viewMode = 0;
    /**
     * Starting at 1 keeps the divisions in computeBounds finite before setVideoSize is called.
     */
    int videoWidth = 1;
    int videoHeight = 1;

    SurfaceView surfaceView;
    ImageView imageView;


    /**
     * Example with aspect fit (mode 5): view 1000x600 and video 800x400 give scales 1.25 and 1.5;
     * the smaller wins, so the size is 1000x500, centred at y = 50. With crop fit (mode 4), view
     * 1000x500 and video 1600x900 give scale 0.625, so 1000x562 at y = (500 - 562) / 2 = -31,
     * overflowing top and bottom.
     */
    protected void computeBounds(int width, int height) {
        // Mode 0xffff skips computation, so bounds keep their last value.
        if (viewMode == 0xffff) return;

        int scaledWidth = 0;
        int scaledHeight = 0;
        float scale = 1.0f;

        switch (viewMode & 0xff) {
            case MEDIA_PLAYER_VIDEO_SCALING_MODE_FULL_STRETCH:
                scaledWidth = width;
                scaledHeight = height;
                break;

            case MEDIA_PLAYER_VIDEO_SCALING_MODE_PIXEL_TO_PIXEL:
                scaledWidth = videoWidth;
                scaledHeight = videoHeight;
                break;

            case MEDIA_PLAYER_VIDEO_SCALING_MODE_CENTER_FIT_WIDTH:
                scale = (float)width / videoWidth;
                scaledWidth = (int)(videoWidth * scale);
                scaledHeight = (int)(videoHeight * scale);
                break;

            case MEDIA_PLAYER_VIDEO_SCALING_MODE_CENTER_FIT_HEIGHT:
                scale = (float)height / videoHeight;
                scaledWidth = (int)(videoWidth * scale);
                scaledHeight = (int)(videoHeight * scale);
                break;

            case MEDIA_PLAYER_VIDEO_SCALING_MODE_CROP_FIT_SCREEN:
                scale = Math.max((float) width / videoWidth, (float) height / videoHeight);
                scaledWidth = (int)(videoWidth * scale);
                scaledHeight = (int)(videoHeight * scale);
                break;

            case MEDIA_PLAYER_VIDEO_SCALING_MODE_ASPECT_FIT_SCREEN:
                scale = Math.min((float)width / videoWidth, (float)height / videoHeight);
                scaledWidth = (int)(videoWidth * scale);
                scaledHeight = (int)(videoHeight * scale);
                break;

            default:
                // Scaled size stays 0, so both children get an empty rectangle.
                Log.e("SSMoviePlayerVideoView", String.format(Locale.US, "Invalid ScaleType %d", viewMode & 0xff));
                break;
        }

        int x = 0;
        int y = 0;
        // An alignment value other than these three, such as 0x300, leaves the offset at 0.
        switch (viewMode & 0xf00) {
            case VIDEOVIEW_CENTER:
                x = (width - scaledWidth) / 2;
                break;

            case VIDEOVIEW_LEFT:
                x = 0;
                break;

            case VIDEOVIEW_RIGHT:
                x = width - scaledWidth;
                break;
        }

        switch (viewMode & 0xf000) {
            case VIDEOVIEW_CENTER:
                y = (height - scaledHeight) / 2;
                break;

            case VIDEOVIEW_TOP:
                y = 0;
                break;

            case VIDEOVIEW_BOTTOM:
                y = height - scaledHeight;
                break;
        }
        bounds.set(x, y, x + scaledWidth, y + scaledHeight);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children are needed because each is placed by index.
        if (getChildCount() > 1) {
            computeBounds(right - left, bottom - top);
            View v1 = getChildAt(0);
            View v2 = getChildAt(1);
            v1.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            v2.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the measure specs and suggested minimum alone; children are never
        // measured, only laid out.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Example: 0x1105 selects aspect fit (0x05), left alignment (0x100) and top alignment
     * (0x1000).
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        requestLayout();
    }
}
