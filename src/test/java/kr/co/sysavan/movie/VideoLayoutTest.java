/*
 * Checks the rectangle VideoLayout computes for a 640x480 video in a 1920x1080 view, for each view
 * mode and alignment flag.
 */
package kr.co.sysavan.movie;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoLayoutTest {
    private final VideoLayout layout = new VideoLayout(RuntimeEnvironment.getApplication());

    private String bounds(int viewMode) {
        layout.viewMode = viewMode;
        layout.computeBounds(1920, 1080);
        return layout.bounds.toShortString();
    }

    @Test
    public void scalesAndAlignsAVideoInTheView() {
        layout.setVideoSize(640, 480);
        assertEquals("[0,0][1920,1080]", bounds(0));
        // Mode 1 keeps 640x480 and centres it: left (1920-640)/2 = 640, top (1080-480)/2 = 300.
        assertEquals("[640,300][1280,780]", bounds(1));
        // Mode 2 fills the width: 1920 wide gives 1440 high, centred at (1080-1440)/2 = -180.
        assertEquals("[0,-180][1920,1260]", bounds(2));
        // Mode 3 fits the height: 1080 high gives 1440 wide, centred at (1920-1440)/2 = 240.
        assertEquals("[240,0][1680,1080]", bounds(3));
        assertEquals("[0,-180][1920,1260]", bounds(4));
        assertEquals("[240,0][1680,1080]", bounds(5));
        assertEquals("[0,0][1440,1080]", bounds(5 | VideoLayout.VIDEOVIEW_LEFT));
        assertEquals("[480,0][1920,1080]", bounds(5 | VideoLayout.VIDEOVIEW_RIGHT));
        assertEquals("[0,0][1920,1440]", bounds(4 | VideoLayout.VIDEOVIEW_TOP));
        assertEquals("[0,-360][1920,1080]", bounds(4 | VideoLayout.VIDEOVIEW_BOTTOM));
        // With every flag bit set, the result matches mode 4 aligned to the bottom.
        assertEquals("[0,-360][1920,1080]", bounds(0xffff));
        // Mode 9 gives an empty rectangle at the view's centre.
        assertEquals("[960,540][960,540]", bounds(9));
    }
}
