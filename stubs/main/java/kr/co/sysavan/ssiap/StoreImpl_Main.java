package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kr.co.sysavan.ssiap.store.StoreClient;

/**
 * Stand-in for the store library that PurchaseManager finds by this class name; billing is not
 * rebuilt. It answers unpaid: a purchase ends ERROR_PURCHASE_CANCEL and a restore finds nothing,
 * unless a test's own call to approvePurchase lets the next purchase of an item through. Its
 * listing (names, prices) is what the run gives setListing.
 */
public class StoreImpl_Main implements StoreProvider {
    static final Map<String, PurchaseManager.ItemPriceInfo> listing = new LinkedHashMap<String, PurchaseManager.ItemPriceInfo>();
    static final Set<String> approved = new HashSet<String>();
    static final Map<String, PurchaseManager.Entitlement> entitlements = new LinkedHashMap<String, PurchaseManager.Entitlement>();
    static final ArrayList<PurchaseManager.ConsumableItem> consumables = new ArrayList<PurchaseManager.ConsumableItem>();

    public static void setListing(String itemId, String name, String displayPrice, String priceMicros, String currencyCode) {
        listing.put(itemId, new PurchaseManager.ItemPriceInfo(name, displayPrice, priceMicros, currencyCode));
    }

    /**
     * The player pays for the next purchase of itemId.
     */
    public static void approvePurchase(String itemId) {
        approved.add(itemId);
    }

    /**
     * Takes the payment for an approved item: a countable one waits to be consumed, any other is
     * owned for good. False when the purchase was not approved.
     */
    static boolean pay(PurchaseManager.StoreItem item) {
        if (!approved.remove(item.itemId)) {
            return false;
        }
        if (item.itemType == PurchaseManager.ItemType.COUNTABLE_ITEM) {
            String token = UUID.randomUUID().toString();
            consumables.add(new PurchaseManager.ConsumableItem(new PurchaseManager.ReceiptRecord(item.itemId, "order." + token, token, "{\"productId\":\"" + item.itemId + "\"}", "")));
        } else {
            entitlements.put(item.itemId, new PurchaseManager.Entitlement(item.itemId, 1, StoreClient.NEVER_EXPIRES));
        }
        return true;
    }

    static boolean consume(PurchaseManager.ConsumableItem item) {
        for (Iterator<PurchaseManager.ConsumableItem> it = consumables.iterator(); it.hasNext(); ) {
            if (it.next().purchaseToken.equals(item.purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public StoreClient createStoreClient(Application application) {
        return new StoreClient() {
            @Override
            public ArrayList<PurchaseManager.Entitlement> getEntitlements() {
                return new ArrayList<PurchaseManager.Entitlement>(entitlements.values());
            }

            @Override
            public ArrayList<PurchaseManager.ConsumableItem> getConsumableItems() {
                return new ArrayList<PurchaseManager.ConsumableItem>(consumables);
            }

            @Override
            public void dispose() {
            }
        };
    }

    @Override
    public void init(Application application) {
    }

    @Override
    public PurchaseManager.StoreType getStoreType() {
        return PurchaseManager.StoreType.GoogleStoreV3;
    }

    @Override
    public Class<? extends Activity> getUiClass(Application application) {
        return StoreImpl_Activity.class;
    }
}
