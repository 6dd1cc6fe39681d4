package kr.co.sysavan.ssgamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.host.NativeCalls;
import kr.co.sysavan.ssiap.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startHandsTheQueueAndManagerToEveryPart() throws Exception {
        NativeCalls.calls.clear();
        Robolectric.buildActivity(GameActivity.class).setup();
        assertNotNull(PurchaseManager.getInstance());
        HostClientProxy.sendMessageToClient("hello", "world");
        assertEquals("native HostClientProxy.nativeSendMessageToClient(hello, world)",
                NativeCalls.await("native HostClientProxy"));
    }
}
