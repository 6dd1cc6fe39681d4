/*
 * Checks that MoviePlayerHelper does not load while the package server is stopped: the player has
 * no state right after load(), and has one only after the main looper has run.
 */
package kr.co.sysavan.movie;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kr.co.sysavan.npk.NpkServerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerHelperTest {
    @Test
    public void nothingIsLoadedBeforeTheServerIsReady() {
        // The server holder is shared across tests, so it is stopped first to make the outcome
        // independent of earlier tests.
        NpkServerHolder.getInstance().stop();
        MoviePlayerHelper helper = new MoviePlayerHelper(RuntimeEnvironment.getApplication());
        helper.load(MoviePlayerHelper.PlayItem.fromUrl("x.mp4"), 0);
        assertNull(helper.player.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(helper.player.getState());
        helper.destroy();
    }
}
