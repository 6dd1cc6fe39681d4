/*
 * Robolectric shadows replace the native methods of four proxy classes, so instead of reaching the
 * game's native code each call only prints and keeps one line.
 */
package kr.co.sysavan.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.anicommon.CameraProxy;
import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.anicommon.MoviePlayerProxy;
import kr.co.sysavan.anicommon.ShareHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side: one Robolectric shadow per class with native methods. Each
 * call prints one line, native Class.method(args), and is kept in calls.
 */
public class NativeCalls {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(Class<?> owner, String method, Object... args) {
        StringBuilder line = new StringBuilder("native ").append(owner.getSimpleName()).append('.').append(method).append('(');
        for (int i = 0; i < args.length; ++i) {
            line.append(i > 0 ? ", " : "");
            // Byte arrays are logged by length only, so a 1024-byte screenshot shows as
            // byte[1024].
            line.append(args[i] instanceof byte[] ? "byte[" + ((byte[]) args[i]).length + "]" : String.valueOf(args[i]));
        }
        String text = line.append(')').toString();
        System.out.println(text);
        calls.add(text);
    }

    /**
     * Runs the main looper until a call starting with prefix is kept, and returns it; null after
     * ten seconds. Native calls come from the GL thread, so they may lag the main thread.
     */
    public static String await(String prefix) throws InterruptedException {
        // Each pass idles the main looper and searches every kept call under the list's lock,
        // which iteration over a synchronized list needs; calls kept before this wait also match.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
        }
        return null;
    }

    @Implements(CameraProxy.class)
    public static class CameraProxyNatives {
        @Implementation
        protected static void nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(String path, int ret) {
            record(CameraProxy.class, "nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete", path, ret);
        }

        @Implementation
        protected static void nativeNotifyOnCameraProxyCaptureComplete(String path, boolean success, String savedPath) {
            record(CameraProxy.class, "nativeNotifyOnCameraProxyCaptureComplete", path, success, savedPath);
        }

        @Implementation
        protected static void nativeNotifyOnCameraProxyState(int state) {
            record(CameraProxy.class, "nativeNotifyOnCameraProxyState", state);
        }
    }

    @Implements(MoviePlayerProxy.class)
    public static class MoviePlayerProxyNatives {
        @Implementation
        protected static void nativeNotifyOnMoviePlayerComplete() {
            record(MoviePlayerProxy.class, "nativeNotifyOnMoviePlayerComplete");
        }

        @Implementation
        protected static void nativeNotifyOnMoviePlayerError() {
            record(MoviePlayerProxy.class, "nativeNotifyOnMoviePlayerError");
        }

        @Implementation
        protected static void nativeNotifyOnPlayingInfo(boolean playing, int curPos, int duration) {
            record(MoviePlayerProxy.class, "nativeNotifyOnPlayingInfo", playing, curPos, duration);
        }

        @Implementation
        protected static void nativeNotifyOnPrepareComplete(boolean isValidMovieFile, int curPos, int duration) {
            record(MoviePlayerProxy.class, "nativeNotifyOnPrepareComplete", isValidMovieFile, curPos, duration);
        }

        @Implementation
        protected static void nativeNotifyOnScreenShotReceived(byte[] data) {
            record(MoviePlayerProxy.class, "nativeNotifyOnScreenShotReceived", (Object) data);
        }
    }

    @Implements(ShareHelper.class)
    public static class ShareHelperNatives {
        @Implementation
        protected static void nativeOnShareImageResult(int target) {
            record(ShareHelper.class, "nativeOnShareImageResult", target);
        }
    }

    @Implements(HostClientProxy.class)
    public static class HostClientProxyNatives {
        @Implementation
        protected static void nativeSendMessageToClient(String cmdStr, String dataStr) {
            record(HostClientProxy.class, "nativeSendMessageToClient", cmdStr, dataStr);
        }
    }
}
