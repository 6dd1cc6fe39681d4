package kr.co.sysavan.ssiap.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager;

/**
 * A store library's view of what the player owns.
 */
public interface StoreClient {
    Date NEVER_EXPIRES = new Date(Long.MAX_VALUE);

    Collection<PurchaseManager.Entitlement> getEntitlements();

    ArrayList<PurchaseManager.ConsumableItem> getConsumableItems();

    void dispose();
}
