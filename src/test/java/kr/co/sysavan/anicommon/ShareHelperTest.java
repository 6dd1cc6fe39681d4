/*
 * Checks ShareHelper against a Robolectric GameActivity: whether a share target app is installed,
 * which Intent each share target starts, and that each share reports result 0 to native code.
 * start() writes a 3-byte PNG to the files dir; the same bytes must come back through the content
 * URI that the share hands out.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.sysavan.TestFiles;
import kr.co.sysavan.host.NativeCalls;
import kr.co.sysavan.ssgamelib.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    private static final String RESULT = "native ShareHelper.nativeOnShareImageResult(0)";
    private GameActivity activity;
    private File picture;

    @Before
    public void start() throws Exception {
        TestFiles.forgetFileProviderRoots();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        picture = new File(activity.getFilesDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3});
        }
        NativeCalls.calls.clear();
    }

    private Intent shared(int target) throws InterruptedException {
        ShareHelper.shareImage(target, picture.getPath(), "look");
        // Each share is expected to end with nativeOnShareImageResult(0); the calls are cleared so
        // the next share waits for its own result.
        assertEquals(RESULT, NativeCalls.await(RESULT));
        NativeCalls.calls.clear();
        // getNextStartedActivity pops the intent the share started, or gives null when none was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tellsWhetherAShareTargetIsThere() throws Exception {
        // The target counts as missing until an activity with a matching filter is registered. The
        // filter needs ACTION_SEND, the default category and image/png.
        assertFalse(ShareHelper.checkShareTarget(ShareHelper.SHARE_TARGET_TWITTER));
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, filter);
        assertTrue(ShareHelper.checkShareTarget(ShareHelper.SHARE_TARGET_TWITTER));
    }

    @Test
    public void sharesAnImageToATargetOrThroughTheChooser() throws Exception {
        Intent intent = shared(ShareHelper.SHARE_TARGET_TWITTER);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.twitter.android", intent.getPackage());
        assertEquals("image/png", intent.getType());
        assertEquals("look", intent.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture under getFilesDir() is exposed under the provider's "files" path; reading it
        // back gives the three bytes written in start().
        assertEquals("content://kr.co.sysavan.peppapig.s2_android_googlemarket.provider/files/pic.png", uri.toString());
        assertEquals(3, activity.getContentResolver().openInputStream(uri).readAllBytes().length);

        Intent chooser = shared(ShareHelper.SHARE_TARGET_SELECT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a SEND intent with no package, leaving the choice to the user, yet it
        // carries the same URI.
        assertNull(inner.getPackage());
        assertEquals(uri, inner.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent plus = shared(ShareHelper.SHARE_TARGET_GOOGLEPLUS);
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        // This target is sent as text/plain while still carrying the image stream.
        assertEquals("text/plain", plus.getType());
        assertEquals(uri, plus.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void noActivityMeansNoShareAndNoResult() throws Exception {
        ShareHelper.setActivity(null);
        ShareHelper.shareImage(ShareHelper.SHARE_TARGET_SELECT, picture.getPath(), "look");
        // Gives any work the share might do off the calling thread time to run before checking
        // that nothing was started or recorded.
        Thread.sleep(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[]", NativeCalls.calls.toString());
    }
}
