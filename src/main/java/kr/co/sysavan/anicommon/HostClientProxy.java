/*
 * Passes string command/data pairs between Java and native code. Outgoing messages are queued as a
 * Runnable on the CommonGLQueueMessage that calls the native sender, so setQueueMessage must be
 * called before sendMessageToClient. Incoming messages are posted to the main looper and handed to
 * the registered listener.
 */
package kr.co.sysavan.anicommon;

import android.os.Handler;
import android.os.Looper;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class HostClientProxy {
    public interface OnMessageFromClientListener {
        public void onMessageFromClient(String cmdStr, String dataStr);
    }

    static Handler gHandler = new Handler(Looper.getMainLooper());
    private static CommonGLQueueMessage mQueueMessage = null;
    private static OnMessageFromClientListener mListener = null;

    private static void onMessageFromClient(final String cmdStr, final String dataStr)
    {
        // The listener is read when the Runnable runs on the main thread, not when the message
        // arrives, so clearing it in between drops the message.
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                {
                    mListener.onMessageFromClient(cmdStr, dataStr);
                }
            }
        });
    }

    public static void sendMessageToClient(final String cmdStr, final String dataStr)
    {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                nativeSendMessageToClient(cmdStr, dataStr);
            }
        });
    }

    private static native void nativeSendMessageToClient(String cmdStr, String dataStr);

    public static void setQueueMessage(CommonGLQueueMessage value) {
        mQueueMessage = value;
    }

    public static void setListener(OnMessageFromClientListener value) {
        mListener = value;
    }
}
