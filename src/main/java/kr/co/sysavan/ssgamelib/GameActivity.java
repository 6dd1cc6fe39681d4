package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kr.co.sysavan.anicommon.CameraProxy;
import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.anicommon.MoviePlayerProxy;
import kr.co.sysavan.anicommon.ShareHelper;
import kr.co.sysavan.ssiap.PurchaseManager;

/**
 * The launcher: hands the placeholders, the GL queue, this activity and the purchase manager to
 * every part of the platform layer, and relays pause and resume to them. Its content view holds
 * the camera placeholder, then the movie one.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        FrameLayout cameraHolder = new FrameLayout(this);
        FrameLayout movieHolder = new FrameLayout(this);
        root.addView(cameraHolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(movieHolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);

        CommonGLQueueMessage queueMessage = new CommonGLQueueMessage();
        CameraProxy.setPlaceHolder(cameraHolder);
        CameraProxy.setQueueMessage(queueMessage);
        MoviePlayerProxy.setPlaceHolder(movieHolder);
        MoviePlayerProxy.setQueueMessage(queueMessage);
        ShareHelper.setQueueMessage(queueMessage);
        ShareHelper.setActivity(this);
        HostClientProxy.setQueueMessage(queueMessage);

        PurchaseManager.initialize(getApplication(), PurchaseManager.StoreType.GoogleStoreV3);
        PurchaseManager.getInstance().setActivity(this);
    }

    @Override
    protected void onPause() {
        CameraProxy.relayOnPause();
        MoviePlayerProxy.relayOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraProxy.relayOnResume();
        MoviePlayerProxy.relayOnResume();
        ShareHelper.onResume(this);
    }
}
