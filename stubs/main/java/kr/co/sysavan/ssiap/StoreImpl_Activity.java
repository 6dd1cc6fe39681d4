/*
 * onCreate sets this activity as the manager's UI before it dispatches the pending request, and
 * every request reports back through onStoreResult before the method returns. close() finishes the
 * activity and then resets the manager's state.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store library's purchase activity (see StoreImpl_Main): it answers from the
 * stand-in's listing, payments and consumables at once, with no store behind it.
 */
public class StoreImpl_Activity extends Activity implements PurchaseManager.PurchaseUi {
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseManager.getInstance().setUi(this);
        PurchaseManager.getInstance().dispatchRequest();
    }

    @Override
    public void startPurchase(PurchaseManager.PendingPurchase item, JSONObject params) {
        PurchaseManager manager = PurchaseManager.getInstance();
        if (StoreImpl_Main.pay(item)) {
            manager.refreshEntitlements();
            manager.onStoreResult(PurchaseManager.PurchaseResult.SUCCESS, null);
        } else {
            manager.onStoreResult(PurchaseManager.PurchaseResult.ERROR_PURCHASE_CANCEL, null);
        }
    }

    @Override
    public void startRestore() {
        PurchaseManager manager = PurchaseManager.getInstance();
        showProgress(PurchaseManager.Messages.checkHistoryMessage);
        manager.refreshEntitlements();
        boolean found = !StoreImpl_Main.entitlements.isEmpty() || !StoreImpl_Main.consumables.isEmpty();
        manager.onStoreResult(found ? PurchaseManager.PurchaseResult.SUCCESS : PurchaseManager.PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM, null);
    }

    @Override
    public void queryItemInfo(Context context, Collection<String> ids, PurchaseManager.ItemsCallback callback) {
        Map<String, PurchaseManager.ItemPriceInfo> found = new HashMap<String, PurchaseManager.ItemPriceInfo>();
        for (String id : ids) {
            if (StoreImpl_Main.listing.containsKey(id)) {
                found.put(id, StoreImpl_Main.listing.get(id));
            }
        }
        callback.onItemsLoaded(true, found);
    }

    @Override
    public void consumeItems(Collection<PurchaseManager.ConsumableItem> items) {
        PurchaseManager manager = PurchaseManager.getInstance();
        showProgress(PurchaseManager.Messages.consumingMessage);
        boolean all = true;
        for (PurchaseManager.ConsumableItem item : items) {
            if (StoreImpl_Main.consume(item)) {
                manager.consumedResults.add(item);
            } else {
                all = false;
            }
        }
        manager.onStoreResult(all ? PurchaseManager.PurchaseResult.SUCCESS : PurchaseManager.PurchaseResult.ERROR_ETC, null);
    }

    @Override
    public void showProgress(String message) {
        if (progress == null) {
            progress = new ProgressDialog(this);
        }
        progress.setMessage(message);
        progress.show();
    }

    @Override
    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void close() {
        finish();
        PurchaseManager.getInstance().resetState();
    }
}
