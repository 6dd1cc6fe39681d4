/*
 * Drives CameraProxy through a GameActivity built by Robolectric with two fake cameras, a back one
 * at 90 degrees and a front one at 270, and checks the native notifications it makes. Those calls
 * land in NativeCalls.calls from the GL thread, so each check first waits for a named call through
 * calls() before reading the list. Main-looper work runs in idle(), and the preview surface's
 * callbacks are fired by hand in createSurfaces. States are compared by their numbers only.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import kr.co.sysavan.host.NativeCalls;
import kr.co.sysavan.ssgamelib.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraProxyTest {
    private ActivityController<GameActivity> controller;
    private ViewGroup cameraHolder;

    @Before
    public void start() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera id 0 is the back camera and id 1 the front one; the face switches below go
        // between these two ids.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // The content view's first child is the activity's root FrameLayout, and that root's first
        // child is the camera placeholder.
        cameraHolder = (ViewGroup) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Drops what setup produced, so each test reads only the calls it causes.
        NativeCalls.calls.clear();
    }

    @After
    public void end() {
        // Ends any camera still open and runs what that posts, so nothing carries into the next
        // test.
        CameraProxy.endCamera();
        idle(0);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void createSurfaces() {
        // The preview view is the placeholder's first child, and the SurfaceView is the preview's
        // first child.
        ViewGroup preview = (ViewGroup) cameraHolder.getChildAt(0);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // Each registered callback hears created, then changed at the surface's current size.
            callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
        }
        idle(0);
    }

    /**
     * The native calls since the last look, states as their numbers, once the GL thread has made
     * the one that starts with last.
     */
    private static String calls(String last) throws InterruptedException {
        // Fails with last as the message when await gives null.
        assertTrue(last, NativeCalls.await("native CameraProxy.nativeNotifyOnCameraProxy" + last) != null);
        StringBuilder text = new StringBuilder();
        String call;
        do {
            call = NativeCalls.calls.remove(0).replace("native CameraProxy.nativeNotifyOnCameraProxy", "");
            // substring(6, length - 1) drops "State(" and ")", so "State(2) State(3)" reads "2 3";
            // other calls keep their text, such as "CaptureComplete(shot.jpg, true, /path)".
            text.append(text.length() > 0 ? " " : "").append(call.startsWith("State(") ? call.substring(6, call.length() - 1) : call);
        } while (!call.startsWith(last));
        return text.toString();
    }

    private String startAndCapture() throws InterruptedException {
        CameraProxy.initCamera(0.1f, 0.2f, 0.5f, 0.5f, false);
        CameraProxy.startCamera();
        idle(0);
        createSurfaces();
        CameraProxy.capture("shot.jpg");
        idle(0);
        return calls("CaptureComplete");
    }

    @Test
    public void previewsSwitchesFaceAndEnds() throws Exception {
        CameraProxy.initCamera(0.1f, 0.2f, 0.5f, 0.5f, false);
        CameraProxy.startCamera();
        idle(0);
        // Starting opens camera 0, the back one, and reports states 2 then 3.
        assertEquals("2 3", calls("State(3"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        createSurfaces();
        CameraProxy.switchFace();
        idle(0);
        // Each switch reports 1, then 2 and 3 again, and opens the other id: 0 to 1, then back to
        // 0.
        assertEquals("1 2 3", calls("State(3"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        CameraProxy.switchFace();
        idle(0);
        assertEquals("1 2 3", calls("State(3"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Pausing the activity relays to CameraProxy and drops to state 1; resuming brings 2 and 3
        // back.
        controller.pause();
        assertEquals("1", calls("State(1"));
        controller.resume();
        assertEquals("2 3", calls("State(3"));

        CameraProxy.endCamera();
        idle(0);
        assertEquals("1", calls("State(1"));
        // Ending also takes the preview out of the placeholder.
        assertEquals(0, cameraHolder.getChildCount());
    }

    @Test
    public void capturesAPhotoCroppedAndRotatedToThePreviewRect() throws Exception {
        String calls = startAndCapture();
        // After 2 and 3 from the start, the capture reports 4, 5 and 1, then CaptureComplete with
        // the saved file's path as its last argument.
        assertTrue(calls, calls.startsWith("2 3 4 5 1 CaptureComplete(shot.jpg, true, "));
        // The path is the text between the last ", " and the closing parenthesis.
        File saved = new File(calls.substring(calls.lastIndexOf(", ") + 2, calls.length() - 1));
        assertEquals(new File(controller.get().getFilesDir(), "temp_camera"), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().matches("aniphoto_\\d+\\.jpg"));
        // The back camera turns by 90 degrees: the 800x600 picture gives a crop as tall as the
        // 160x207 rect on screen.
        BufferedImage image = ImageIO.read(saved);
        assertEquals("600x777", image.getWidth() + "x" + image.getHeight());

        CameraProxy.capture("again.jpg");
        idle(0);
        // A second capture after the first has completed makes no call; the sleep gives the GL
        // thread time to make any call before the empty list is checked.
        Thread.sleep(100);
        assertEquals("[]", NativeCalls.calls.toString());
    }

    @Test
    public void aCaptureOrSwitchWithNoOpenCameraIsIgnored() throws Exception {
        CameraProxy.initCamera(0.1f, 0.2f, 0.5f, 0.5f, false);
        CameraProxy.startCamera();
        idle(0);
        controller.pause();
        CameraProxy.capture("paused.jpg");
        idle(0);
        // The capture while paused adds nothing after state 1.
        assertEquals("2 3 1", calls("State(1"));
        controller.resume();
        CameraProxy.endCamera();
        CameraProxy.capture("ended.jpg");
        CameraProxy.switchFace();
        idle(0);
        // Resume gives 2 and 3, endCamera gives 1, and the capture and switch after the end add
        // nothing.
        assertEquals("2 3 1", calls("State(1"));
        Thread.sleep(100);
        assertEquals("[]", NativeCalls.calls.toString());
    }

    @Test
    public void aCameraSetAfterTheFirstLayoutLaysThePreviewOutAgain() {
        // The preview is built here with a 160x120 rect, and its camera is set only after the idle
        // has laid it out once.
        CameraPreviewView preview = new CameraPreviewView(controller.get(), new RectF(0, 0, 160, 120));
        cameraHolder.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        idle(0);
        preview.setCamera(Camera.open(0), 90);
        idle(0);
        View surface = preview.getChildAt(0);
        // The 640x480 preview turns by 90 degrees and covers the 160x120 rect: 160x213, centred.
        assertEquals("0,-46,160,167 RectF(0.0, 0.21596244, 1.0, 0.7793428)", surface.getLeft() + "," + surface.getTop() + "," + surface.getRight() + "," + surface.getBottom() + " " + preview.getPreviewRect());
    }

    @Test
    public void aFailedCaptureReportsNoPath() throws Exception {
        CameraProxy.initCamera(0.1f, 0.2f, 0.5f, 0.5f, false);
        CameraProxy.startCamera();
        idle(0);
        File tempDir = new File(controller.get().getFilesDir(), "temp_camera");
        // A plain file where the temp_camera directory should be makes the save fail, so
        // CaptureComplete gets false and an empty path.
        tempDir.delete();
        tempDir.createNewFile();
        createSurfaces();
        CameraProxy.capture("shot.jpg");
        idle(0);
        assertTrue(calls("CaptureComplete").endsWith("CaptureComplete(shot.jpg, false, )"));
    }

    @Test
    public void registersAPhotoToTheAlbum() throws Exception {
        String calls = startAndCapture();
        File saved = new File(calls.substring(calls.lastIndexOf(", ") + 2, calls.length() - 1));
        CameraProxy.registerToPhotoAlbum(saved.getPath(), "Album");
        idle(0);
        String done = calls("RegisterPhotoAlbumComplete");
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Album");
        // The copy goes to DCIM/Album under a name of digits, an underscore and the saved file's
        // name, with status 0.
        assertTrue(done, done.matches("RegisterPhotoAlbumComplete\\(" + album + "/\\d+_" + saved.getName() + ", 0\\)"));
        File copy = new File(done.substring(done.indexOf('(') + 1, done.indexOf(", ")));
        // The album copy must hold exactly the captured bytes.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(copy.toPath()));

        CameraProxy.registerToPhotoAlbum("/none/pic.jpg", "Album");
        // A source that does not exist reports status 2 and hands back the given path as is.
        assertEquals("RegisterPhotoAlbumComplete(/none/pic.jpg, 2)", calls("RegisterPhotoAlbumComplete"));
    }
}
