/*
 * Runs PurchaseManager against a Robolectric GameActivity and the StoreImpl_Main and
 * StoreImpl_Activity store, whose static listing, approved payments, entitlements and consumables
 * each test sets up. A request such as purchaseItem2 starts StoreImpl_Activity. launchStore() then
 * builds that activity from the started intent, and the activity takes the queued request.
 * Outcomes are read from the dialogs tapped through tap(), from the PurchaseCallback results, from
 * local purchase broadcasts and from isBusy(), which must be false once each flow ends.
 */
package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.co.sysavan.ssgamelib.GameActivity;
import kr.co.sysavan.ssiap.store.StoreClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private GameActivity activity;
    private PurchaseManager manager;
    private final List<String> results = new ArrayList<String>();
    private final PurchaseManager.PurchaseCallback callback = new PurchaseManager.PurchaseCallback() {
        @Override
        public boolean onPurchaseResult(PurchaseManager.PurchaseResult result) {
            // Records each result by name so a test can compare the whole sequence.
            results.add(result.name());
            return true;
        }
    };

    /**
     * Forgets the manager that an earlier test's launcher made.
     */
    private static void forgetManager() throws Exception {
        Field instance = PurchaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Sets the private static field named instance to null by reflection, so the next
        // getInstance() does not return the old manager.
        instance.set(null, null);
    }

    @Before
    public void start() throws Exception {
        forgetManager();
        // These store lists are static and outlive each test, so they are emptied before the
        // activity starts.
        StoreImpl_Main.listing.clear();
        StoreImpl_Main.approved.clear();
        StoreImpl_Main.entitlements.clear();
        StoreImpl_Main.consumables.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        manager = PurchaseManager.getInstance();
        manager.registerItem(new PurchaseManager.StoreItem("perm", "UID_PERM", "Forever", "$1.99", PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM));
        manager.registerItem(new PurchaseManager.StoreItem("coin", "UID_COIN", "Coin", "$0.99", PurchaseManager.ItemType.COUNTABLE_ITEM));
        // The broadcasts later report these listings as price 1.99 and currency USD.
        StoreImpl_Main.setListing("perm", "Forever", "$1.99", "1990000", "USD");
        StoreImpl_Main.setListing("coin", "Coin", "$0.99", "990000", "USD");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the store activity that the manager started, as the host would.
     */
    private StoreImpl_Activity launchStore() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreImpl_Activity.class.getName(), intent.getComponent().getClassName());
        // Building with the started intent runs onCreate, where the store activity sets itself as
        // the manager's UI and dispatches the pending request; idle() then runs what that posted.
        StoreImpl_Activity store = Robolectric.buildActivity(StoreImpl_Activity.class, intent).setup().get();
        idle();
        return store;
    }

    /**
     * Taps a button of the dialog on top and returns its message.
     */
    private static String tap(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, since the click and the idle after it may replace
        // the dialog on top.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    private List<String> broadcasts() {
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS");
        filter.addAction("kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reduces each broadcast to the last part of its action, the item id, price and
                // currency, e.g. "PURCHASE_SUCCESS perm 1.99 USD".
                received.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra("store_item_id") + " "
                        + intent.getDoubleExtra("price_value", 0) + " " + intent.getStringExtra("currency_code"));
            }
        }, filter);
        return received;
    }

    private StoreImpl_Activity purchase(String pid) {
        // The request waits for the store activity that launchStore() builds.
        manager.purchaseItem2(pid, callback, null, null);
        return launchStore();
    }

    @Test
    public void buysAnItemUnpaidRestoringFirst() {
        List<String> received = broadcasts();
        queryPrices();
        assertFalse(manager.hasRestoreHistory());
        // With no restore history, the purchase first runs a restore, which records the history
        // before the confirm dialog appears.
        purchase("perm");
        assertTrue(manager.hasRestoreHistory());
        assertEquals("Buy Forever for $1.99?", tap(DialogInterface.BUTTON_POSITIVE));
        // Nothing was approved in StoreImpl_Main, so confirming gives a cancel result and a
        // PURCHASE_CANCELED broadcast.
        assertEquals("[ERROR_PURCHASE_CANCEL]", results.toString());
        assertEquals("[PURCHASE_CANCELED perm 1.99 USD]", received.toString());
        assertEquals(PurchaseManager.Messages.purchaseCanceledMessage, tap(DialogInterface.BUTTON_POSITIVE));
        assertFalse(manager.isBusy());
        assertFalse(manager.isPurchased("perm"));
    }

    @Test
    public void aPurchaseQueuedBehindTheRestoreGoesOnInTheStoreWhenTheGameIsGone() {
        manager.purchaseItem2("perm", callback, null, null);
        // The game activity is dropped after the request is queued; the store activity must still
        // run the restore and then show the purchase dialog.
        manager.setActivity(null);
        launchStore();
        assertEquals("Buy Forever for $1.99?", tap(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(manager.isBusy());
    }

    @Test
    public void buysAPaidItemOnceThenItIsPurchasedAlready() {
        List<String> received = broadcasts();
        queryPrices();
        StoreImpl_Main.approvePurchase("perm");
        purchase("perm");
        // This tap confirms; the next one closes the thank-you dialog.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thank you! Forever is now yours.", tap(DialogInterface.BUTTON_POSITIVE));
        assertEquals("[SUCCESS]", results.toString());
        assertEquals("[PURCHASE_SUCCESS perm 1.99 USD]", received.toString());
        assertTrue(manager.isPurchased("perm"));

        // Approved again, yet the asserts below expect the owned item to stop the flow before
        // payment, leaving this approval unused.
        StoreImpl_Main.approvePurchase("perm");
        purchase("perm");
        // Runs what the store activity posted before the "already own" dialog is read.
        idle();
        assertEquals("You already own Forever.", tap(DialogInterface.BUTTON_POSITIVE));
        assertEquals("[SUCCESS, ERROR_PURCHASED_ALREADY]", results.toString());
        assertTrue(StoreImpl_Main.approved.contains("perm"));
        assertFalse(manager.isBusy());
    }

    @Test
    public void noAndCancelOnTheConfirmDialogCloseTheStore() {
        // With restore history set, no restore runs and the confirm dialog comes first; ShadowLog
        // is cleared so only this test's events are counted.
        manager.setRestoreHistory(true);
        ShadowLog.clear();
        StoreImpl_Activity store = purchase("perm");
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(store.isFinishing());
        assertFalse(manager.isBusy());

        store = purchase("perm");
        // Cancelling the dialog, as the back key would, must behave like No.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(store.isFinishing());
        assertFalse(manager.isBusy());
        // Each of the two refusals logs one EventLogger entry containing "pay_btn_cancel".
        assertEquals(2, ShadowLog.getLogsForTag("EventLogger").stream().filter(log -> log.msg.contains("\"pay_btn_cancel\"")).count());
        // Refusing on the confirm dialog gives no PurchaseCallback result at all.
        assertEquals("[]", results.toString());
    }

    private String queryPrices() {
        final Map<String, String> prices = new TreeMap<String, String>();
        // "none" has no listing, so the map lacks it; the TreeMap sorts the ids so the string is
        // stable.
        manager.queryItemInfo(Arrays.asList("perm", "coin", "none"), new PurchaseManager.ItemsCallback() {
            @Override
            public void onItemsLoaded(boolean success, Map<String, PurchaseManager.ItemPriceInfo> itemList) {
                for (Map.Entry<String, PurchaseManager.ItemPriceInfo> item : itemList.entrySet()) {
                    prices.put(item.getKey(), item.getValue().itemName + " " + item.getValue().displayPrice);
                }
            }
        });
        // The string is built straight after queryItemInfo returns, so the callback must already
        // have run or the result would be "{}".
        return prices.toString();
    }

    @Test
    public void queriesStorePrices() {
        assertEquals("{coin=Coin $0.99, perm=Forever $1.99}", queryPrices());
        // Querying also stores the listed price on the registered item.
        assertEquals("$1.99", manager.getItem("perm").marketPrice);
    }

    @Test
    public void restoresPurchases() {
        manager.restorePurchases(callback);
        StoreImpl_Activity store = launchStore();
        // Nothing is owned in StoreImpl_Main, so the restore reports no purchased item and shows
        // the restore-fail message.
        assertEquals(PurchaseManager.Messages.restoreFailMessage, tap(DialogInterface.BUTTON_POSITIVE));
        assertEquals("[SUCCESS_BUT_NO_PURCHASED_ITEM]", results.toString());
        assertTrue(manager.hasRestoreHistory());
        assertTrue(store.isFinishing());
        assertFalse(manager.isBusy());
    }

    @Test
    public void consumesAPaidCountableItem() {
        StoreImpl_Main.approvePurchase("coin");
        manager.setRestoreHistory(true);
        purchase("coin");
        // Confirms the purchase, then closes the result; the paid coin is then held as one
        // consumable.
        tap(DialogInterface.BUTTON_POSITIVE);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, manager.getConsumableItems().size());

        final List<String> consumed = new ArrayList<String>();
        manager.consumeItems(manager.getConsumableItems(), new PurchaseManager.ConsumeCallback() {
            @Override
            public boolean onConsumed(boolean success, Collection<PurchaseManager.ConsumableItem> consumedItems, Collection<PurchaseManager.ConsumableItem> failedItems) {
                consumed.add(success + " " + consumedItems.iterator().next().productId);
                return true;
            }
        });
        // Consuming also goes through the store activity, so the callback runs only once that
        // activity is built.
        launchStore();
        idle();
        assertEquals("[true coin]", consumed.toString());
        // A consumed item leaves the manager's consumable list.
        assertEquals(0, manager.getConsumableItems().size());
        assertFalse(manager.isBusy());
    }

    @Test
    public void purchaseStateFromRestoreRecordsAndTheStore() throws Exception {
        activity.getSharedPreferences("ssiap", Context.MODE_PRIVATE).edit()
                .putString("restoreItemsFromSSServer", "[{\"appid\":\"game\",\"stored_uid\":\"uid_a\"}]").commit();
        forgetManager();
        PurchaseManager.initialize(activity.getApplication(), PurchaseManager.StoreType.GoogleStoreV3);
        manager = PurchaseManager.getInstance();
        manager.registerItem(new PurchaseManager.StoreItem("a", "UID_A", "A", "$1", PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM));
        manager.registerItem(new PurchaseManager.StoreItem("b", "UID_B", "B", "$1", PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM));
        PurchaseManager.StoreItem bundle = new PurchaseManager.StoreItem("bundle", "UID_BUNDLE", "A and B", "$2", PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM);
        // The bundle counts as purchased only once both sub-item UIDs are owned: with a alone it
        // is not, and after b gets an entitlement it is.
        bundle.subItemUids.addAll(Arrays.asList("UID_A", "UID_B"));
        manager.registerItem(bundle);
        manager.refreshEntitlements();
        assertEquals("[a]", manager.getOwnedItemIds().toString());
        assertEquals("[a]", manager.getActiveItemIds().toString());
        assertTrue(manager.isPurchased("a"));
        assertFalse(manager.isPurchased("bundle"));

        // b gets an entitlement that never expires.
        StoreImpl_Main.entitlements.put("b", new PurchaseManager.Entitlement("b", 1, StoreClient.NEVER_EXPIRES));
        manager.refreshEntitlements();
        assertTrue(manager.isPurchased("bundle"));
        manager.clearRegisteredItems();
        // Clearing the registered items also forgets which UIDs are owned.
        assertFalse(manager.isOwnedUid("UID_A"));

        try {
            // After a manager has been initialized with one store type, initializing with another
            // type must throw IllegalStateException.
            PurchaseManager.initialize(activity.getApplication(), PurchaseManager.StoreType.AmazonStore);
            throw new AssertionError("another store type was taken");
        } catch (IllegalStateException expected) {
        }
    }
}
