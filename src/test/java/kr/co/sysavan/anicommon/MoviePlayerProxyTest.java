/*
 * Drives MoviePlayerProxy through a Robolectric GameActivity and checks it by the native
 * notifications it records in NativeCalls. Each test registers a fake movie with MediaDecoder
 * under the URL the package server gives it. It then loads the movie by asset path or out of a
 * package file, moves the main looper's clock ahead, and reads the calls back through calls().
 * start() opens the player and clears the calls made during startup; end() closes it so the next
 * test begins with no player.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import kr.co.sysavan.TestFiles;
import kr.co.sysavan.host.Devices.MediaDecoder;
import kr.co.sysavan.host.NativeCalls;
import kr.co.sysavan.npk.NpkServerHolder;
import kr.co.sysavan.ssgamelib.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerProxyTest {
    private static final String PREPARED = "native MoviePlayerProxy.nativeNotifyOnPrepareComplete";
    private ActivityController<GameActivity> controller;
    private ViewGroup movieHolder;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // The movie holder is the second child of the content view's first child; the
        // surface-position test depends on this layout.
        movieHolder = (ViewGroup) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        MoviePlayerProxy.startMoviePlayer();
        // Runs what is already due on the main looper before the recorded calls are cleared, so
        // startup notifications don't leak into the tests.
        idle(0);
        NativeCalls.calls.clear();
    }

    @After
    public void end() {
        MoviePlayerProxy.endMoviePlayer();
        idle(0);
    }

    private static void idle(int ms) {
        // idleFor moves the paused main looper's clock ahead by ms and runs each task that falls
        // due; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String url(String path) {
        return NpkServerHolder.getInstance().getBaseUrl() + path;
    }

    /**
     * The native calls up to the first that starts with last, one a line, taken off the list.
     */
    private static String calls(String last) throws InterruptedException {
        // Fails with the prefix as its message when await returns null.
        assertTrue(last, NativeCalls.await(last) != null);
        StringBuilder text = new StringBuilder();
        String call;
        do {
            // Calls are taken from the front, so each one is read once and a later calls() starts
            // after the one matched here.
            call = NativeCalls.calls.remove(0);
            // Strips the shared prefix, so "native
            // MoviePlayerProxy.nativeNotifyOnPrepareComplete(true, 0, 2000)" reads
            // "PrepareComplete(true, 0, 2000)".
            text.append(call.replace("native MoviePlayerProxy.nativeNotifyOn", "")).append('\n');
        } while (!call.startsWith(last));
        return text.toString();
    }

    private File moviePackage(Object... namesAndBytes) throws IOException {
        File pkg = TestFiles.npk(new File(controller.get().getFilesDir(), "m.npk"), namesAndBytes);
        // The fake movie, 2000 ms long and 640x480, sits at the URL the server gives for the
        // package entry m.mp4.
        MediaDecoder.addMovie(url(NpkServerHolder.filePath(pkg.getAbsolutePath(), "m.mp4")), 2000, 640, 480);
        return pkg;
    }

    @Test
    public void playsAMovieGivenByAnAssetPath() throws Exception {
        MediaDecoder.addMovie(url("/asset/x.mp4"), 2000, 640, 480);
        MoviePlayerProxy.loadMovie("assets/x.mp4");
        MoviePlayerProxy.play();
        idle(2500);
        // A 2000 ms movie run for 2500 ms gives PlayingInfo at 0, 500, 1000 and 1500 ms, then
        // completion.
        assertEquals("PrepareComplete(true, 0, 2000)\nPlayingInfo(true, 0, 2000)\nPlayingInfo(true, 500, 2000)\n"
                + "PlayingInfo(true, 1000, 2000)\nPlayingInfo(true, 1500, 2000)\nMoviePlayerComplete()\n", calls("native MoviePlayerProxy.nativeNotifyOnMoviePlayerComplete"));
    }

    @Test
    public void playsAMovieOutOfAPackageItsImageFirstAspectFitAndCentred() throws Exception {
        File pkg = moviePackage("m.mp4", new byte[] {1, 2, 3}, "m.png", new byte[] {9, 9, 9, 9, 9});
        // Mode 5 fits the 640x480 movie inside the holder, keeping its aspect, and centres it, as
        // in VideoLayoutTest.
        MoviePlayerProxy.setViewMode(5);
        MoviePlayerProxy.loadMovieNPK(pkg.getAbsolutePath(), "m.mp4", "m.png");
        // The 5-byte image is reported before the movie is prepared.
        assertEquals("ScreenShotReceived(byte[5])\nPrepareComplete(true, 0, 2000)\n", calls(PREPARED));
        idle(10);
        View surface = ((ViewGroup) movieHolder.getChildAt(0)).getChildAt(0);
        assertEquals(320, movieHolder.getWidth());
        // The holder is 320 wide here, so a 4:3 movie fitted to it is 320x240 and sits (height -
        // 240) / 2 from the top.
        int top = (movieHolder.getHeight() - 240) / 2;
        assertEquals("0," + top + ",320," + (top + 240), surface.getLeft() + "," + surface.getTop() + "," + surface.getRight() + "," + surface.getBottom());
    }

    @Test
    public void aFailedImageStillLoadsTheMovie() throws Exception {
        File pkg = moviePackage("m.mp4", new byte[] {1, 2, 3});
        MoviePlayerProxy.loadMovieNPK(pkg.getAbsolutePath(), "m.mp4", "m.png");
        // The package has no m.png, so no ScreenShotReceived call is made, yet the movie still
        // prepares.
        assertEquals("PrepareComplete(true, 0, 2000)\n", calls(PREPARED));
    }

    @Test
    public void keepsTheMovieAcrossPauseAndResumeAndEnds() throws Exception {
        MediaDecoder.addMovie(url("/asset/x.mp4"), 2000, 640, 480);
        MoviePlayerProxy.loadMovie("assets/x.mp4");
        idle(1000);
        MoviePlayerProxy.pause();
        MoviePlayerProxy.seek(500);
        idle(0);
        // Consumes calls up to the first PlayingInfo with playing false, so the checks after
        // resume see only what resume brings.
        calls("native MoviePlayerProxy.nativeNotifyOnPlayingInfo(false");
        controller.pause();
        // Pausing the activity stops the package server; resuming must reload the movie at the
        // saved 500 ms, still paused.
        assertFalse(NpkServerHolder.getInstance().isRunning());
        controller.resume();
        idle(0);
        assertEquals("PrepareComplete(false, 500, 2000)\n", calls(PREPARED));
        MoviePlayerProxy.play();
        idle(0);
        assertEquals("PlayingInfo(true, 500, 2000)\n", calls("native MoviePlayerProxy.nativeNotifyOnPlayingInfo"));
        controller.pause();
        controller.resume();
        idle(500);
        // A movie that was playing when the activity paused comes back prepared at 500 ms and is
        // then started again, so a playing PlayingInfo follows.
        assertEquals("PrepareComplete(false, 500, 2000)\n", calls(PREPARED));
        assertTrue(calls("native MoviePlayerProxy.nativeNotifyOnPlayingInfo").startsWith("PlayingInfo(true, "));

        MoviePlayerProxy.endMoviePlayer();
        idle(0);
        assertEquals(0, movieHolder.getChildCount());
        // Ending the player removes its view and discards the server rather than only stopping it.
        assertFalse(NpkServerHolder.getInstance().isCreated());
    }

    @Test
    public void aRefusedSourceGivesTheError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("/asset/bad.mp4")), new IOException("unsupported"));
        MoviePlayerProxy.loadMovie("assets/bad.mp4");
        // The shadow player throws this IOException for the source, which must surface as the
        // error notification.
        assertEquals("MoviePlayerError()\n", calls("native MoviePlayerProxy.nativeNotifyOnMoviePlayerError"));
    }

    @Test
    public void aCallbackOfAnEarlierLoadIsDropped() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("/asset/bad.mp4")), new IOException("unsupported"));
        MediaDecoder.addMovie(url("/asset/x.mp4"), 2000, 640, 480);
        MoviePlayerProxy.loadMovie("assets/bad.mp4");
        // The second load comes before the first one's error is delivered; the expected text has
        // only the second load's PrepareComplete, with no MoviePlayerError before it.
        MoviePlayerProxy.loadMovie("assets/x.mp4");
        assertEquals("PrepareComplete(true, 0, 2000)\n", calls(PREPARED));
    }
}
