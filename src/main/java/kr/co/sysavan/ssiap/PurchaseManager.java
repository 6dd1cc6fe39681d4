/*
 * Coordinates in-app purchases, restores and consumption through one shared instance that drives a
 * store UI and tracks which items the user is entitled to. initialize builds the instance, loads a
 * store provider by reflection, creates its StoreClient and checks that the provider matches the
 * requested store type. purchaseItem2, restorePurchases and consumeItems act only on the main
 * thread while no request is active; otherwise they retry every 200 ms. They push entries onto
 * requestQueue, and processNextRequest either hands the entry to the attached PurchaseUi or
 * launches the provider's UI activity. onStoreResult chains queued requests, calls the caller's
 * callback, broadcasts purchase events and shows a result dialog, while refreshEntitlements
 * rebuilds the owned and active sets that isPurchased reads.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.sysavan.ssiap.store.StoreClient;
import kr.co.sysavan.sspatcher.EventLogger;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SharedValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

    /**
     * Wraps a receipt as an item that can be handed to consumeItems; the constructor copies the
     * five receipt fields one by one into the new object.
     */
    public static class ConsumableItem extends ReceiptRecord {
        public ConsumableItem(ReceiptRecord record) {
            super(record.productId, record.orderId, record.purchaseToken, record.purchaseData, record.dataSignature);
        }
    }

    public static class ReceiptRecord {
        public String productId;
        public String orderId;
        public String purchaseToken;
        public String purchaseData;
        public String dataSignature;

        public ReceiptRecord(String productId, String orderId, String purchaseToken, String purchaseData, String dataSignature){
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseToken = purchaseToken;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }
    }

    /**
     * User-facing texts for the progress and result dialogs. loadMessages fills only the fields
     * that are still null, so a value the app assigns before initialize is kept. Texts may contain
     * {itemname} and {itemprice}, which formatMessage replaces.
     */
    public static class Messages {
        public static String checkHistoryMessage;
        public static String processingPurchaseMessage;
        public static String purchaseCompleteMessage;
        public static String purchaseCanceledMessage;
        public static String alreadyPurchasedMessage;
        public static String restoreSuccessMessage;
        public static String restoreFailMessage;
        public static String networkFailMessage;
        public static String maintenanceMessage;
        public static String etcFailMessage;
        public static String confirmPurchaseMessage;
        public static String consumingMessage;
    }

    /**
     * Process-wide switches read at request time: restoreOnPurchase queues a market restore before
     * the first purchase, confirmPurchaseEnabled shows a yes/no dialog before the store flow
     * starts, and paidUserReport controls whether reportPurchasedItems writes the paid_user value.
     */
    public static class Flags {
        public static boolean restoreOnPurchase = true;
        public static String extraConfig;
        public static boolean confirmPurchaseEnabled = true;
        public static boolean paidUserReport = true;
    }

    /**
     * SINGLE_PERMANENCY_ITEM entries found in the restored list become non-expiring entitlements.
     * COUNTABLE_ITEM purchases skip the already-purchased check in dispatchRequest.
     */
    public enum ItemType {
        SINGLE_PERMANENCY_ITEM,
        COUNTABLE_ITEM,
    }

    public enum StoreType {
        SKTStore,
        SamsungStore,
        AmazonStore,
        GoogleStoreV3,
        NStore,
        Xiaomi,
        Alipay,
    }

    /**
     * Outcome passed to onStoreResult. SUCCESS_BUT_NO_PURCHASED_ITEM still counts as a completed
     * restore, but it selects the restore-fail message when no text is supplied.
     */
    public enum PurchaseResult {
        SUCCESS,
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_SYSTEM_ERROR,
        ERROR_MAINTENANCE,
        ERROR_TIMEOUT,
        ERROR_PURCHASE_CANCEL,
        ERROR_ETC,
        ERROR_PURCHASED_ALREADY,
    }

    /**
     * Snapshot of the item being bought. Only the five identity fields are copied, so subItemUids
     * and the market name and price start empty here. checkoutKey and checkoutUrl are extra fields
     * used outside this class.
     */
    public static class PendingPurchase extends StoreItem{
        public String checkoutKey;
        public String checkoutUrl = null;

        public PendingPurchase(StoreItem item) {
            super(item.itemId, item.itemUid, item.itemName, item.price, item.itemType);
        }
    }

    public static class ItemPriceInfo {
        public final String itemName;
        public final String displayPrice;
        public final String priceMicros;
        public final String currencyCode;
        public ItemPriceInfo(String itemName, String displayPrice, String priceMicros, String currencyCode) {
            this.itemName = itemName;
            this.displayPrice = displayPrice;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Item registered by the app. itemId is the store product id used as the key for prices and
     * entitlements, itemUid is the app-side id, and subItemUids lists the uids whose joint
     * ownership makes isPurchased return true. marketName and marketPrice are filled from queried
     * store prices.
     */
    public static class StoreItem {
        public String marketName;
        public String marketPrice;
        public final String itemId;
        public final String itemUid;
        public final String itemName;
        public final String price;
        public final ItemType itemType;
        public ArrayList<String> subItemUids = new ArrayList<String>();
        public StoreItem(String itemId, String itemUid, String itemName, String price, ItemType itemType) {
            this.itemId = itemId;
            this.itemUid = itemUid;
            this.itemName = itemName;
            this.price = price;
            this.itemType = itemType;
        }
    }

    /**
     * Right to an item until expireDate; refreshEntitlements treats it as active only while
     * expireDate is after the current time.
     */
    public static class Entitlement{

        public String itemId;
        public Date expireDate;

        public Entitlement(String storeItemId, int quantity, Date expireDate){
            this.itemId = storeItemId;
            this.expireDate = expireDate;
        }
    }

    /**
     * Purchase record read from shared preferences. Only appId and storedUid are loaded; uid and
     * storeItemId are filled in by refreshEntitlements once storedUid matches a registered item.
     */
    public static class RestoredItem {
        public String uid;
        public String appId;
        public String storeItemId;
        public String storedUid;
        /**
         * Besides identity, two records are equal when both appId and storedUid match ignoring
         * case, so the restoredItems set holds one entry per such pair.
         */
        @Override
        public boolean equals(Object o) {
            boolean ret = super.equals(o);
            if (!ret && o != null && o instanceof RestoredItem) {
                RestoredItem item = (RestoredItem)o;
                if (appId.equalsIgnoreCase(item.appId) &&
                        storedUid.equalsIgnoreCase(item.storedUid)) {
                    ret = true;
                }
            }
            return ret;
        }
        /**
         * Hashes storedUid alone, which is consistent with equals for records whose storedUid
         * values share the same case.
         */
        @Override
        public int hashCode() {
            return storedUid.hashCode();
        }
    }

    /**
     * The boolean returned tells onStoreResult whether to go on and show its own result dialog
     * (true) or leave the UI as it is (false).
     */
    public static interface PurchaseCallback {
        boolean onPurchaseResult(PurchaseResult result);
    }

    /**
     * Receives the consumedResults list and the originally requested items; as with
     * PurchaseCallback, the return value controls whether the default result handling runs.
     */
    public static interface ConsumeCallback {
        boolean onConsumed(boolean success, Collection<ConsumableItem> consumedItems, Collection<ConsumableItem> failedItems);
    }

    public static interface ItemsCallback {
        void onItemsLoaded(boolean success, Map<String, ItemPriceInfo> itemList);
    }

    public static interface EntitlementsListener {
        void onEntitlementsRefreshed();
    }

    /**
     * Kind of the request currently in progress. None means idle, which is what isBusy checks.
     */
    protected enum RequestType {
        None,
        Purchase,
        RestoreAllFromMarket,
        Consume
    }

    /**
     * Shared task given to showConfirmDialog so that dismissing a result dialog closes the store
     * UI.
     */
    final Runnable closeUiTask = new Runnable() {
        @Override
        public void run() {
            closeUi();
        }
    };

    /**
     * Registered items keyed by store product id (itemId).
     */
    private HashMap<String, StoreItem> storeItems = new HashMap<String, StoreItem>();

    // same items as storeItems, keyed by upper-case uid
    private HashMap<String, StoreItem> storeItemsByUid = new HashMap<String, StoreItem>();

    /**
     * Set by purchaseItem2 and read by formatMessage, dispatchRequest and the broadcasts in
     * onStoreResult.
     */
    private PendingPurchase pendingPurchase = null;
    /**
     * Copy of the items requested in consumeItems; it is passed to the UI and later back to the
     * callback as its second list.
     */
    Collection<ConsumableItem> consumeItems = null;

    /**
     * Starts empty for each consume request and is passed to ConsumeCallback as the consumed list.
     */
    Collection<ConsumableItem> consumedResults = null;
    private JSONObject purchaseParams = null;
    private JSONObject purchaseExtras = null;
    /**
     * Weak so the manager does not keep a finished Activity alive. processNextRequest uses it to
     * launch the store UI when no PurchaseUi is attached.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private PurchaseUi ui = null;
    /**
     * Items whose entitlement has not expired, rebuilt on each refresh from the owned and bonus
     * maps.
     */
    private HashMap<String, Entitlement> activeEntitlements = new HashMap<String, Entitlement>();
    private HashMap<String, Entitlement> bonusEntitlements = new HashMap<String, Entitlement>();
    /**
     * Items bought or restored, whether or not they have expired; getOwnedItemIds and
     * reportPurchasedItems read this map.
     */
    private HashMap<String, Entitlement> ownedEntitlements = new HashMap<String, Entitlement>();

    /**
     * App-side uids of active items, plus the sub-item uids of those items; isPurchased checks
     * these with exact string matching.
     */
    private HashSet<String> ownedUids = new HashSet<String>();

    private Handler mainHandler = null;
    private RequestType requestType = RequestType.None;
    /**
     * Set once dispatchRequest has posted work for the current request, so that repeated calls do
     * not start the same store flow twice; processNextRequest clears it for each new request.
     */
    private boolean requestPending = false;
    private Application application = null;
    private StoreClient storeClient = null;
    private PurchaseCallback purchaseCallback = null;
    private ConsumeCallback consumeCallback = null;
    /**
     * Pending requests in order. A purchase can be preceded by a restore, and onStoreResult moves
     * to the next entry only after a successful restore.
     */
    private ArrayList<Pair<RequestType, Object>> requestQueue = new ArrayList<Pair<RequestType, Object>> ();

    private HashSet<RestoredItem> restoredItems = new HashSet<RestoredItem>();

    /**
     * Concurrent because query callbacks write to it while broadcastEvent and registerItem read
     * from it.
     */
    private Map<String, ItemPriceInfo> marketPrices = new ConcurrentHashMap<String, ItemPriceInfo>();
    private EntitlementsListener refreshListener = null;

    private static PurchaseManager instance;

    private static StoreProvider cachedStoreProvider;

    /**
     * Builds the store client and computes entitlements right away. restoredItems is still empty
     * at this point, so the first refresh reflects only the store client's entitlements.
     */
    private PurchaseManager(Application application, StoreType storeType) {
        this.application = application;
        mainHandler = new Handler(Looper.getMainLooper());
        storeClient = resolveStoreProvider().createStoreClient(application);
        refreshEntitlements();
    }

    private static void loadMessages(Application application){
        if (Messages.checkHistoryMessage == null)
            Messages.checkHistoryMessage = application.getString(R.string.ssiap_check_bought_history);
        if (Messages.processingPurchaseMessage == null)
            Messages.processingPurchaseMessage = application.getString(R.string.ssiap_processing_purchase);
        if (Messages.purchaseCompleteMessage == null)
            Messages.purchaseCompleteMessage = application.getString(R.string.ssiap_complete_purchase);
        if (Messages.purchaseCanceledMessage == null)
            Messages.purchaseCanceledMessage = application.getString(R.string.ssiap_canceled_purchase);
        if (Messages.alreadyPurchasedMessage == null)
            Messages.alreadyPurchasedMessage = application.getString(R.string.ssiap_already_purchased);
        if (Messages.restoreSuccessMessage == null)
            Messages.restoreSuccessMessage= application.getString(R.string.ssiap_succ_restore);
        if (Messages.restoreFailMessage == null)
            Messages.restoreFailMessage= application.getString(R.string.ssiap_fail_restore);
        if (Messages.networkFailMessage == null)
            Messages.networkFailMessage= application.getString(R.string.ssiap_fail_network);
        if (Messages.maintenanceMessage == null)
            Messages.maintenanceMessage = application.getString(R.string.ssiap_fail_maintenance);
        if (Messages.etcFailMessage == null)
            Messages.etcFailMessage = application.getString(R.string.ssiap_fail_etc);
        if (Messages.confirmPurchaseMessage == null) {
            Messages.confirmPurchaseMessage = application.getString(R.string.ssiap_confirm_purchase);
        }
        if (Messages.consumingMessage == null) {
            Messages.consumingMessage = application.getString(R.string.ssiap_processing_consume);
        }

    }

    /**
     * Creates the instance only on the first call. Every call then re-initialises the provider and
     * throws when the store library on the classpath belongs to a different store type than
     * requested.
     */
    public static void initialize(Application application, StoreType storeType) {
        if (instance == null) {
            instance = new PurchaseManager(application, storeType);
            loadMessages(application);
            instance.loadRestoredItems();
        }
        StoreProvider provider = instance.resolveStoreProvider();
        provider.init(application);

        if (provider.getStoreType() != storeType) {
            throw new IllegalStateException(String.format("Invalid library! ssiap::initialize %s != %s", storeType.name(), provider.getStoreType().name()));
        }
    }

    /**
     * Sends a local broadcast carrying the product id and, when prices are known, the name,
     * display price and numeric price. The numeric price is priceMicros divided by one million;
     * for example "1990000" gives 1.99. Calls with an empty pid send nothing, and any failure,
     * including a non-numeric micros string, is logged and swallowed.
     */
    private void broadcastEvent(String action, String pid) {
        Logger.info("PurchaseManager", "broadcastEventLocal act:" + action + " " + pid);
        if (TextUtils.isEmpty(pid)) {
            return;
        }

        try {
            Intent intent = new Intent(action);
            intent.putExtra("store_item_id", pid);
            ItemPriceInfo priceInfo = getPriceInfo(pid);
            if (priceInfo != null) {
                intent.putExtra("item_name", priceInfo.itemName);
                intent.putExtra("display_price", priceInfo.displayPrice);

                if (!TextUtils.isEmpty(priceInfo.priceMicros) && !TextUtils.isEmpty(priceInfo.currencyCode)) {
                    double priceValue = (double)Long.valueOf(priceInfo.priceMicros) / 1000000.0;
                    intent.putExtra("price_value", priceValue);
                    intent.putExtra("currency_code", priceInfo.currencyCode);
                }
            }

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } catch (Throwable e) {
            Log.e("PurchaseManager", "", e);
        }
    }

    /**
     * Adds a market restore to the queue without starting it; the caller runs processNextRequest.
     */
    private void queueRestoreAll() {
        requestQueue.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null));
    }

    private void releaseResources() {
        activityRef.clear();

        if (storeClient != null) {
            storeClient.dispose();
        }
    }

    /**
     * Loads the store implementation once per process by class name and caches it in a static
     * field. A missing class or a failing no-argument constructor throws IllegalStateException, so
     * initialize fails fast when no store module is present.
     */
    private StoreProvider resolveStoreProvider() {

        if (cachedStoreProvider != null) {
            return cachedStoreProvider;
        }

        String foundClassName = null;

        try {
            Class<?> foundClass = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
            if (foundClass != null) {
                foundClassName = foundClass.getName();
            }
        } catch (ClassNotFoundException e) {
            // 무시
        }

        if (foundClassName == null) {
            throw new IllegalStateException("Import sub ssiap_??? library");
        }

        try {
            cachedStoreProvider = (StoreProvider)Class.forName(foundClassName).getConstructor().newInstance();
        } catch (Exception e) {
            // 이거 없으면 앱 동작 안함. 도입해줘야 하는 것
            throw new IllegalStateException(e);
        }
        return cachedStoreProvider;
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * Compares loopers, so it is true only on the thread that owns the main looper.
     */
    private static boolean isMainThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Rebuilds restoredItems from a JSON array saved in preferences, defaulting to an empty array.
     * Each element needs "appid" and "stored_uid"; a parse error stops the loop, keeping the
     * entries read so far.
     */
    @Deprecated
    private void loadRestoredItems() {
        restoredItems.clear();
        String saveStr = instance.application.getSharedPreferences("ssiap", Context.MODE_PRIVATE).getString("restoreItemsFromSSServer", "[]");
        try {
            JSONArray restoreItems = new JSONArray(saveStr);
            for (int i = 0; i < restoreItems.length(); ++i) {
                RestoredItem restoredItem = new RestoredItem();
                JSONObject curr = restoreItems.getJSONObject(i);
                restoredItem.appId = curr.getString("appid");
                restoredItem.storedUid = curr.getString("stored_uid");
                restoredItems.add(restoredItem);

            }
        } catch (JSONException e) {
            Log.e("PurchaseManager", "", e);
        }
    }

    /**
     * Replaces {itemname} and {itemprice} with the pending purchase's name and price, or with
     * empty strings when nothing is pending. For example "Buy {itemname} for {itemprice}?" with
     * name Stars and price 1.99 becomes "Buy Stars for 1.99?".
     */
    protected String formatMessage(String msg) {
        String ret = new String(msg);
        String name = "";
        String price = "";
        PendingPurchase purchase = pendingPurchase;
        if (purchase != null) {
            name = purchase.itemName;
            price = purchase.price;
        }
        ret = ret.replace("{itemname}", name);
        ret = ret.replace("{itemprice}", price);
        return ret;
    }

    /**
     * Clears both item maps and then the owned uids derived from them; entitlements themselves are
     * kept.
     */
    public void clearRegisteredItems() {
        storeItems.clear();
        storeItemsByUid.clear();
        rebuildOwnedUids();
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Asks a fresh instance of the provider's UI class for store prices. It does not use the
     * attached ui. On success, the hook callback caches the prices and copies name and display
     * price onto matching registered items before forwarding the result. If the UI class cannot be
     * created or the query throws, the caller gets failure with a null map.
     */
    public void queryItemInfo(final Context context, final Collection<String> ids, final ItemsCallback callback) {

        if (isMainThread()) {

            ItemsCallback hookCallback = new ItemsCallback() {
                @Override
                public void onItemsLoaded(boolean success, Map<String, ItemPriceInfo> itemList) {
                    if (success) {
                        marketPrices.putAll(itemList);
                        for (String key : itemList.keySet()) {
                            StoreItem storeItem = storeItems.get(key);
                            ItemPriceInfo priceInfo = itemList.get(key);
                            if (storeItem != null && priceInfo != null) {
                                storeItem.marketName = priceInfo.itemName;
                                storeItem.marketPrice = priceInfo.displayPrice;
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onItemsLoaded(success, itemList);
                    }
                }
            };
            PurchaseUi ui = null;
            try {
                ui = (PurchaseUi)resolveStoreProvider().getUiClass(application).newInstance();
                ui.queryItemInfo(context, ids, hookCallback);
            } catch (Exception e) {
                Log.e("PurchaseManager", "Not supported yet");
                if (callback != null) {
                    callback.onItemsLoaded(false, null);
                }
            }

        } else {
            // Off the main thread the query is posted after 200 ms through the overload that
            // passes the application context, so the context given here is not reused.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryItemInfo(ids, callback);
                }
            }, 200);
        }
    }
    void logReceipt(String pid, Object data){
        Log.i("PurchaseManager", "setAppReceiptForPinkfongID " + pid);
        Log.i("PurchaseManager", "data : " + data);
    }

    /**
     * Shows a one-button dialog only when a UI is attached. Confirming and cancelling both run
     * onConfirm, so onStoreResult's closeUiTask closes the UI either way; without a UI nothing is
     * shown and onConfirm does not run.
     */
    public void showConfirmDialog(String message, final Runnable onConfirm) {
        message = formatMessage(message);
        // show dialog
        if (ui != null) {
            Activity activity = ui.getActivity();
            new AlertDialog.Builder(activity).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            }).setTitle(activity.getString(R.string.ssiap_popup_title_confirm))
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onConfirm != null) {
                                onConfirm.run();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Throws for unregistered ids before the busy check. When idle on the main thread it stores
     * the callback, item, params and extras, shows progress, and queues a restore first if none
     * has ever succeeded and restoreOnPurchase is set. For example, on first use the queue becomes
     * [RestoreAllFromMarket, Purchase] and the restore runs first.
     */
    public void purchaseItem2(final String pid, final PurchaseCallback callback, final JSONObject params, final JSONObject extras) {
        StoreItem item = storeItems.get(pid);
        if (item == null)
            throw new IllegalStateException("not registered store item");

        if (!isBusy() && isMainThread()) {
            Logger.info("PurchaseManager", "purchaseItem() pid: " + pid);
            purchaseCallback = callback;
            pendingPurchase = new PendingPurchase(item);
            purchaseParams = params;
            purchaseExtras = extras;
            showProgress(Messages.processingPurchaseMessage);
            if (!hasRestoreHistory() && Flags.restoreOnPurchase) {
                queueRestoreAll();
            }
            broadcastEvent("kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT", pid);
            requestQueue.add(new Pair<RequestType, Object>(RequestType.Purchase, null));
            processNextRequest();
        } else {
            // Busy or off the main thread: retry after 200 ms. The retry repeats for as long as a
            // request stays active.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    purchaseItem2(pid, callback, params, extras);
                }
            }, 200);
        }
    }

    /**
     * Takes a copy of the items so later changes to the caller's collection do not reach the
     * consume flow. consumedResults is reset to an empty list for this run.
     */
    public void consumeItems(final Collection<ConsumableItem> items, final ConsumeCallback callback) {

        if (!isBusy() && isMainThread()) {
            Logger.info("PurchaseManager", "consumeItems cnt:" + items.size());
            consumeCallback = callback;
            consumeItems = new ArrayList<ConsumableItem>(items);
            consumedResults = new ArrayList<ConsumableItem>();
            requestQueue.add(new Pair<RequestType, Object>(RequestType.Consume, null));
            processNextRequest();
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumeItems(items, callback);
                }
            }, 200);
        }
    }

    public void queryItemInfo(final Collection<String> ids, final ItemsCallback callback) {
        queryItemInfo(application.getApplicationContext(), ids, callback);
    }

    protected void setUi(PurchaseUi ui) {
        this.ui = ui;
    }

    /**
     * Queues only a market restore. Its result goes to this callback with the restore messages,
     * and no purchase broadcast is sent.
     */
    public void restorePurchases(final PurchaseCallback callback) {
        if (!isBusy() && isMainThread()) {
            purchaseCallback = callback;
            queueRestoreAll();
            processNextRequest();
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restorePurchases(callback);
                }
            }, 200);
        }
    }

    // notify to UI
    protected void onStoreResult(PurchaseResult result, String text) {
        // A successful restore with more requests queued moves straight to the next one without
        // calling the callback. For [RestoreAllFromMarket, Purchase], restore SUCCESS records the
        // restore history and starts the purchase, while a restore error clears the queue and
        // reports that error to the purchase callback. Results that arrive with requestType None
        // are ignored; requestType itself is not reset here.
        Logger.debug("PurchaseManager", "onStoreActivityProcessing(): " + result);
        String message = null;
        boolean doFinish = true;
        switch (requestType) {
            case RestoreAllFromMarket:
                if (PurchaseResult.SUCCESS == result ||
                        PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM == result) {
                    setRestoreHistory(true);
                    if (requestQueue.size() > 0) {
                        processNextRequest();
                        return;
                    }
                }
                break;
            case Purchase:
            case Consume:
                break;
            case None:
                return;
            default:
                throw new IllegalStateException("not implemented for request type" + requestType);
        }
        // From here on the request is finished: progress is hidden, any queued follow-ups are
        // dropped and the one-shot callback is cleared after use.
        hideProgress();
        requestQueue.clear();
        if (requestType == RequestType.Consume) {
            if (consumeCallback != null) {
                doFinish = consumeCallback.onConsumed(PurchaseResult.SUCCESS == result, consumedResults, consumeItems);
                consumeCallback = null;
            }
        } else {
            if (purchaseCallback != null) {
                doFinish = purchaseCallback.onPurchaseResult(result);
                purchaseCallback = null;
            }
            if (requestType == RequestType.Purchase) {
                String action = null;
                if (result == PurchaseResult.SUCCESS) {
                    action = "kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS";
                } else if (result == PurchaseResult.ERROR_PURCHASE_CANCEL) {
                    action = "kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED";
                }
                if (!TextUtils.isEmpty(action)) {
                    // Only purchase success and purchase cancel are broadcast; other purchase
                    // errors send no event.
                    broadcastEvent(action, pendingPurchase.itemId);
                }
            }
        }
        // The dialog step runs when the callback returned true or no callback was set. Supplied
        // text overrides the default message. A successful consume has no default text, so it
        // closes the UI directly.
        if (doFinish) {
            if (text != null) {
                message = new String(text);
            }
            if (result == PurchaseResult.SUCCESS) {
                if (requestType == RequestType.Purchase) {
                    if (message == null) message = Messages.purchaseCompleteMessage;
                } else if (requestType == RequestType.RestoreAllFromMarket) {
                    if (message == null) message = Messages.restoreSuccessMessage;
                } else if (requestType == RequestType.Consume) {
                    // pass
                } else {
                    throw new IllegalStateException("No implemented! bug");
                }
            } else {
                String defaultMessage;
                switch (result) {
                    case ERROR_MAINTENANCE:
                        defaultMessage = Messages.maintenanceMessage;
                        break;
                    case ERROR_PURCHASED_ALREADY:
                        // An already-purchased result means local state was stale, so entitlements
                        // are rebuilt before the message is shown.
                        refreshEntitlements();
                        defaultMessage = Messages.alreadyPurchasedMessage;
                        break;
                    case ERROR_PURCHASE_CANCEL:
                        defaultMessage = Messages.purchaseCanceledMessage;
                        break;
                    case ERROR_TIMEOUT:
                        defaultMessage = Messages.networkFailMessage;
                        break;
                    case SUCCESS_BUT_NO_PURCHASED_ITEM:
                        defaultMessage = Messages.restoreFailMessage;
                        break;
                    default:
                        defaultMessage = Messages.etcFailMessage;
                        break;
                }
                if (message == null) {
                    message = defaultMessage;
                }
            }

            if(message != null && message.length() > 0) {
                showConfirmDialog(message, closeUiTask);
            }else{
                closeUi();
            }
        }
    }

    /**
     * Ignores items without an id. Cached market prices are applied at once, so registering after
     * a price query still shows the store's name and price. Owned uids are rebuilt because the new
     * item may match an already active id.
     */
    public void registerItem(StoreItem item) {
        if (item == null || item.itemId == null || item.itemId.equals(""))
            return;

        ItemPriceInfo info = marketPrices.get(item.itemId);
        if (info != null) {
            item.marketName = info.itemName;
            item.marketPrice = info.displayPrice;
        }
        storeItems.put(item.itemId, item);
        // The uid key is upper-cased with Locale.US so that lookups in refreshEntitlements match
        // regardless of the case stored in preferences.
        storeItemsByUid.put(item.itemUid.toUpperCase(Locale.US), item);
        Logger.debug("PurchaseManager", "Register store_item_id: " + item.itemId +
                " uid: " + item.itemUid +
                " name: " + item.itemName  +
                " price: " + item.price +
                " type: " + item.itemType);
        for (int i = 0; i < item.subItemUids.size(); ++i) {
            Logger.debug("PurchaseManager", "   - item_uid: "+item.subItemUids.get(i));
        }

        rebuildOwnedUids();
    }

    /**
     * commit writes synchronously, so a later readRestoreHistory sees the new value.
     */
    public void setRestoreHistory(boolean check) {
        SharedPreferences.Editor editor = instance.application.getSharedPreferences("ssiap", Context.MODE_PRIVATE).edit();
        editor.putBoolean("restoreHistory", check);
        editor.commit();
    }

    public StoreItem getItem(String pid) {
        return storeItems.get(pid);
    }

    /**
     * Posted to the main thread, and ui is checked when the task runs, so a UI detached in between
     * is not touched.
     */
    public void closeUi() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ui != null)
                    ui.close();
            }
        });
    }

    public ItemPriceInfo getPriceInfo(String storeItemId) {
        return marketPrices.get(storeItemId);
    }

    public StoreClient getStoreClient() {
        return storeClient;
    }

    public JSONObject getPurchaseExtras() {
        return purchaseExtras;
    }

    /**
     * Exact, case-sensitive match against uids of active items and their sub-items.
     */
    public boolean isOwnedUid(String uid) {
        return ownedUids.contains(uid);
    }

    public PendingPurchase getPendingPurchase() {
        return pendingPurchase;
    }

    /**
     * True when the id has an active entitlement, when the item's own uid is owned, or when every
     * sub-item uid is owned. The non-empty check means an item without sub-items never matches
     * through the last rule; with sub-items [A, B] and only A owned, 1 does not equal 2, so it
     * returns false.
     */
    public boolean isPurchased(String pid) {
        boolean ret = activeEntitlements.containsKey(pid);

        if (!ret) {
            StoreItem item = storeItems.get(pid);
            if (isOwnedUid(item.itemUid)) {
                return true;
            }

            int matched = 0;
            for (String uid : item.subItemUids) {
                if (isOwnedUid(uid)) {
                    ++matched;
                }
            }
            if (matched > 0 && matched == item.subItemUids.size()) {
                return true;
            }
        }
        return ret;
    }

    /**
     * Returns a copy so callers cannot change the active map.
     */
    public Set<String> getActiveItemIds() {
        return new HashSet<String>(activeEntitlements.keySet());
    }

    protected void showProgress(String msg) {
        msg = formatMessage(msg);
        if (ui != null) {
            ui.showProgress(msg);
        }
    }

    /**
     * Disposes the store client and drops the Activity reference when the instance is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        releaseResources();
        super.finalize();
    }

    public Set<String> getOwnedItemIds() {
        return new HashSet(ownedEntitlements.keySet());
    }

    public ArrayList<ConsumableItem> getConsumableItems(){
        return storeClient.getConsumableItems();
    }

    public boolean hasRestoreHistory() {
        return readRestoreHistory();
    }

    /**
     * False until a restore has succeeded once, because false is the default when the key is
     * missing.
     */
    public boolean readRestoreHistory() {
        return instance.application.getSharedPreferences("ssiap", Context.MODE_PRIVATE).getBoolean("restoreHistory", false);
    }

    protected void hideProgress() {
        if (ui != null) {
            ui.hideProgress();
        }
    }

    /**
     * Busy from the moment processNextRequest sets a request type until resetState sets it back to
     * None.
     */
    protected boolean isBusy() {
        return requestType != RequestType.None;
    }

    /**
     * Rebuilds entitlements in three steps. Restored permanent items and the store client's
     * entitlements form the owned map, with store entries winning on the same id. Bonus
     * entitlements are then added on top, and any entry still unexpired at this moment becomes
     * active. Restored records whose uid is not registered are skipped, so items must be
     * registered before a refresh to count.
     */
    protected void refreshEntitlements() {
        activeEntitlements.clear();
        ownedEntitlements.clear();

        Collection<Entitlement> fromSubscription = storeClient.getEntitlements();

        for(RestoredItem item : restoredItems){
            String storedUid = item.storedUid.toUpperCase(Locale.US);
            StoreItem storeItem = storeItemsByUid.get(storedUid);
            if (storeItem == null) {
                // 안생기는게 정상... 단 올바른 UID (되는 제품) 는 등록이 되어있어야 하는데...
                Log.e("PurchaseManager", "storedUID : " + storedUid + " is not registered.");
                continue;
            }
            // Caches the resolved uid and product id on the record so later refreshes keep the
            // first match.
            if(item.uid == null){
                item.uid = storeItem.itemUid;
                item.storeItemId = storeItem.itemId;
            }

            if(storeItem.itemType == ItemType.SINGLE_PERMANENCY_ITEM){
                Entitlement entitlement = new Entitlement(item.storeItemId, 1, StoreClient.NEVER_EXPIRES);
                ownedEntitlements.put(entitlement.itemId, entitlement);
            }
        }

        for(Entitlement entitlement : fromSubscription){
            ownedEntitlements.put(entitlement.itemId, entitlement);
        }

        Map<String, Entitlement> allEntitlements = new HashMap<String, Entitlement>();
        allEntitlements.putAll(ownedEntitlements);
        allEntitlements.putAll(bonusEntitlements);

        Date now = new Date();
        for(Entitlement entitlement : allEntitlements.values()){
            if(entitlement.expireDate.after(now)){
                activeEntitlements.put(entitlement.itemId, entitlement);
            }
        }

        rebuildOwnedUids();
        if (refreshListener != null) {
            refreshListener.onEntitlementsRefreshed();
        }

        reportPurchasedItems();
    }


    /**
     * Ends the current request and detaches the UI. It throws if requests are still queued,
     * because this must not run while a chain is in progress.
     */
    protected void resetState() {
        if (requestQueue.size() > 0)
            throw new IllegalStateException("bug");
        requestType = RequestType.None;
        hideProgress();
        requestPending = false;
        ui = null;
    }

    /**
     * Posts the store action for the current request to the main thread. It does nothing when idle
     * or when this request has already been dispatched, so only one store flow starts per request.
     * The switch reads requestType when the task runs, not when it was posted.
     */
    protected void dispatchRequest() {

        if (requestType == RequestType.None) {
            return;
        }
        if (requestPending) {
            return;
        }
        requestPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (requestType) {
                    case RestoreAllFromMarket:
                        ui.startRestore();
                        break;
                    case Purchase:
                        hideProgress();

                        // Non-countable items that are already owned do not reach the store; the
                        // already-purchased result is posted as its own task so it runs after this
                        // dispatch returns.
                        if (pendingPurchase.itemType != ItemType.COUNTABLE_ITEM &&
                                isPurchased(pendingPurchase.itemId)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onStoreResult(PurchaseResult.ERROR_PURCHASED_ALREADY, null);
                                }
                            });
                            return;
                        }

                        // Each button logs an event with the item uid and a timestamp. Cancel and
                        // "no" close the UI without calling onStoreResult, while "yes" starts the
                        // store purchase with the caller's params.
                        if (Flags.confirmPurchaseEnabled) {
                            final String neededTitle = formatMessage(Messages.confirmPurchaseMessage);
                            new AlertDialog.Builder(ui.getActivity())
                                    .setTitle(R.string.ssiap_popup_title_confirm)
                                    .setMessage(neededTitle)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            try {
                                                JSONObject object = new JSONObject();
                                                object.put("event", "pay_btn_cancel");
                                                object.put("uid", pendingPurchase.itemUid);
                                                object.put("time", EventLogger.getTimestamp());
                                                String logJson = object.toString();
                                                EventLogger.getInstance().sendLog(logJson);
                                            } catch (JSONException e) {
                                                Logger.debug("PurchaseManager", "", e);
                                            }
                                            closeUi();
                                        }
                                    })
                                    .setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                JSONObject object = new JSONObject();
                                                object.put("event", "pay_btn_cancel");
                                                object.put("uid", pendingPurchase.itemUid);
                                                object.put("time", EventLogger.getTimestamp());
                                                String logJson = object.toString();
                                                EventLogger.getInstance().sendLog(logJson);
                                            } catch (JSONException e) {
                                                Logger.debug("PurchaseManager", "", e);
                                            }
                                            closeUi();
                                        }
                                    })
                                    .setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                JSONObject object = new JSONObject();
                                                object.put("event", "pay_btn_ok");
                                                object.put("uid", pendingPurchase.itemUid);
                                                object.put("time", EventLogger.getTimestamp());
                                                String logJson = object.toString();
                                                EventLogger.getInstance().sendLog(logJson);
                                            } catch (JSONException e) {
                                                Logger.debug("PurchaseManager", "", e);
                                            }
                                            ui.startPurchase(pendingPurchase, purchaseParams);
                                        }
                                    }).show();

                        } else {
                            ui.startPurchase(pendingPurchase, purchaseParams);
                        }
                        break;
                    case Consume:
                        ui.consumeItems(consumeItems);
                        break;
                }
            }
        });
    }

    /**
     * Derives owned uids from the active ids; active ids with no registered item add nothing.
     */
    protected void rebuildOwnedUids() {
        ownedUids.clear();
        Set<String> activeItemIds = getActiveItemIds();
        for (String pid : activeItemIds) {
            StoreItem item = storeItems.get(pid);
            if (item != null) {
                if (item.itemUid != null) {
                    ownedUids.add(item.itemUid);
                }
                ownedUids.addAll(item.subItemUids);
            }
        }
    }

    /**
     * Stores the owned ids as a JSON array string and, when enabled, "paid" if at least one id
     * exists and "free" otherwise. Failures are only logged.
     */
    protected void reportPurchasedItems() {
        try {
            Set<String> itemIds = getOwnedItemIds();
            JSONArray jarray = new JSONArray(itemIds);
            SharedValues.put(application, "purchased_item_ids", jarray.toString());
            if (Flags.paidUserReport) {
                SharedValues.put(application, "paid_user", jarray.length()>0?"paid":"free");
            }
        } catch (Exception e) {
            Logger.debug("PurchaseManager", "", e);
        }
    }

    /**
     * Takes the head of the queue and makes it the current request; it must not be called on an
     * empty queue. With a UI attached it dispatches at once. Otherwise it launches the provider's
     * UI activity from the stored Activity without a transition animation, and dispatchRequest is
     * not called here.
     */
    protected void processNextRequest() {
        Pair<RequestType, Object> curr = requestQueue.get(0);
        requestQueue.remove(0);
        StoreProvider provider = resolveStoreProvider();
        Intent activityIntent = new Intent(application, provider.getUiClass(application));
        requestType = curr.first;
        Object payload = curr.second;
        requestPending = false;
        if (ui != null) {
            dispatchRequest();
        } else {
            activityRef.get().startActivity(activityIntent);
            activityRef.get().overridePendingTransition(0,0);
        }
    }

    /**
     * Store-specific screen that carries out requests. Whatever it does in the store is reported
     * back through onStoreResult.
     */
    protected interface PurchaseUi {
        void startPurchase(PendingPurchase item, JSONObject params);
        void startRestore();
        void queryItemInfo(Context context, Collection<String> ids, ItemsCallback callback);
        void consumeItems(Collection<ConsumableItem> items);
        void showProgress(String message);
        void hideProgress();
        Activity getActivity();
        void close();
    }
}
