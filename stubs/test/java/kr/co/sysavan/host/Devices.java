/*
 * Robolectric shadows standing in for the camera, media scanner and media player, making up their
 * output.
 */
package kr.co.sysavan.host;

import android.content.ContentUris;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-ins for the devices, as Robolectric shadows over its own.
 */
public class Devices {
    /**
     * The camera: takePicture hands over a real JPEG of the picture size set in the parameters.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        /**
         * Unlike the Android camera, which delivers its callbacks later, this calls shutter then
         * jpeg before returning, never calls raw, and the JPEG holds a drawn colour gradient.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size.height; ++y) {
                for (int x = 0; x < size.width; ++x) {
                    image.setRGB(x, y, (x * 255 / size.width) << 16 | (y * 255 / size.height) << 8);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        }
    }

    /**
     * The media scanner: completes each scan with a content Uri, or null for a path that is no file.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        private static final AtomicLong lastId = new AtomicLong();

        /**
         * Each callback runs inside this call rather than after a service scan, the mime types are
         * ignored, and the ids only count up.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = new File(path).isFile() ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastId.incrementAndGet()) : null;
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    /**
     * The media decoder: the run gives a source's duration and video size with addMovie; the size
     * is reported as the source is prepared.
     */
    @Implements(MediaPlayer.class)
    public static class MediaDecoder extends ShadowMediaPlayer {
        private static final Map<DataSource, int[]> sizes = new ConcurrentHashMap<DataSource, int[]>();

        @RealObject
        private MediaPlayer player;
        private MediaPlayer.OnVideoSizeChangedListener sizeListener = null;

        public static void addMovie(String url, int durationMs, int width, int height) {
            addMediaInfo(DataSource.toDataSource(url), new MediaInfo(durationMs, 0));
            sizes.put(DataSource.toDataSource(url), new int[] {width, height});
        }

        @Implementation
        protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
            sizeListener = listener;
        }

        @Override
        public void invokePreparedListener() {
            int[] size = sizes.get(getDataSource());
            if (size != null && sizeListener != null) {
                sizeListener.onVideoSizeChanged(player, size[0], size[1]);
            }
            super.invokePreparedListener();
        }
    }
}
