/*
 * Launches GameActivity once, then calls each proxy that reports to native code: host messages,
 * photo album, sharing and movies. Each call must produce its native notification: the sent
 * message, result 2 for /none.jpg, share result 0 and a movie error. The launch must also have
 * given the PurchaseManager a store client.
 */
package kr.co.sysavan.ssgamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kr.co.sysavan.TestFiles;
import kr.co.sysavan.anicommon.CameraProxy;
import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.anicommon.MoviePlayerProxy;
import kr.co.sysavan.anicommon.ShareHelper;
import kr.co.sysavan.host.NativeCalls;
import kr.co.sysavan.ssiap.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startHandsTheQueueToEveryProxy() throws Exception {
        // Clears calls recorded by earlier tests, so each await below sees only this test's calls.
        NativeCalls.calls.clear();
        TestFiles.forgetFileProviderRoots();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertNotNull(PurchaseManager.getInstance().getStoreClient());

        HostClientProxy.sendMessageToClient("hello", "world");
        CameraProxy.registerToPhotoAlbum("/none.jpg", "Album");
        ShareHelper.shareImage(6, activity.getFilesDir() + "/none.png", "");
        MoviePlayerProxy.startMoviePlayer();
        MoviePlayerProxy.loadMovie("assets/none.mp4");
        // Each await looks for its own prefix, so the four notifications can arrive in any order.
        assertEquals("native HostClientProxy.nativeSendMessageToClient(hello, world)", NativeCalls.await("native HostClientProxy"));
        assertEquals("native CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(/none.jpg, 2)", NativeCalls.await("native CameraProxy"));
        assertEquals("native ShareHelper.nativeOnShareImageResult(0)", NativeCalls.await("native ShareHelper"));
        assertEquals("native MoviePlayerProxy.nativeNotifyOnMoviePlayerError()", NativeCalls.await("native MoviePlayerProxy"));
        // Ends the player and drains the main looper so the player and its server don't carry over
        // into later tests.
        MoviePlayerProxy.endMoviePlayer();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
