package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.Application;

import kr.co.sysavan.ssiap.store.StoreClient;

/**
 * What a store library gives the purchase manager. PurchaseManager finds its implementation by the
 * class name kr.co.sysavan.ssiap.StoreImpl_Main.
 */
public interface StoreProvider {
    StoreClient createStoreClient(Application application);

    void init(Application application);

    PurchaseManager.StoreType getStoreType();

    /**
     * The activity that implements PurchaseManager.PurchaseUi, with a public no-argument
     * constructor.
     */
    Class<? extends Activity> getUiClass(Application application);
}
