/*
 * Checks both directions of HostClientProxy in a Robolectric GameActivity. An outgoing message
 * must show up as the recorded native call. An incoming one is fed in by reflection, the way
 * native code calls it, and must reach the listener on the main looper. The second test shows that
 * the listener is looked up when the posted delivery runs, not when the message arrives: a message
 * that arrives before setListener still reaches the listener set afterwards.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.host.NativeCalls;
import kr.co.sysavan.ssgamelib.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostClientProxyTest {
    private final List<String> received = new ArrayList<String>();
    private final HostClientProxy.OnMessageFromClientListener listener = new HostClientProxy.OnMessageFromClientListener() {
        @Override
        public void onMessageFromClient(String cmdStr, String dataStr) {
            // Adds " on main" only when the call runs on the main looper, so the asserted strings
            // also check the thread.
            received.add(cmdStr + " " + dataStr + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
        }
    };

    @Before
    public void start() {
        Robolectric.buildActivity(GameActivity.class).setup();
        // setListener is static, so a listener set by an earlier test would still be there without
        // this reset.
        HostClientProxy.setListener(null);
    }

    /**
     * As the native side calls it.
     */
    private static void fromClient(String cmd, String data) throws Exception {
        Method method = HostClientProxy.class.getDeclaredMethod("onMessageFromClient", String.class, String.class);
        method.setAccessible(true);
        method.invoke(null, cmd, data);
    }

    @Test
    public void passesMessagesBothWays() throws Exception {
        NativeCalls.calls.clear();
        HostClientProxy.sendMessageToClient("cmd", "data");
        assertEquals("native HostClientProxy.nativeSendMessageToClient(cmd, data)", NativeCalls.await("native HostClientProxy"));

        HostClientProxy.setListener(listener);
        fromClient("ping", "1");
        // Delivery is posted to the main looper, so nothing reaches the listener until the paused
        // looper is run here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ping 1 on main]", received.toString());
    }

    @Test
    public void theListenerIsTheOneSetWhenTheMessageIsDelivered() throws Exception {
        // No listener is set yet, so this message is expected to be dropped when the looper runs.
        fromClient("dropped", "1");
        shadowOf(Looper.getMainLooper()).idle();
        fromClient("late", "2");
        HostClientProxy.setListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[late 2 on main]", received.toString());
    }
}
