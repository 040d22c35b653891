// Stand-in for the Google Play billing helper IabHelper. There is no store here, so it answers unpaid:
// setup succeeds, the store lists only the products a test registered (registerProduct), and every
// purchase fails with a "not paid" result unless a test's own call set it paid (setPaid). No key passes anything.
package com.elrobex.nightmode.bluelightfilter.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final Map<String, SkuDetails> store = new HashMap<>();
    private static boolean paid = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;
    private boolean disposed = false;
    private String asyncOperation = null;
    private int requestCode = -1;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    /** For tests: lists a product in the store, given its SkuDetails JSON (productId, price, ...). */
    public static void registerProduct(String skuDetailsJson) throws JSONException {
        SkuDetails d = new SkuDetails(skuDetailsJson);
        store.put(d.getSku(), d);
    }

    /** For tests: whether purchases succeed. The only way to become paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** For tests: empties the store and sets unpaid again. */
    public static void reset() {
        store.clear();
        paid = false;
    }

    /**
     * Ignores the context and key. The real helper keeps them and uses the key to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Always reports success on a later main-looper pass without binding to any billing service.
     * The real helper reports failure when the store's billing service is missing.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        handler.post(new Runnable() {
            public void run() {
                if (disposed) return;
                setupDone = true;
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final OnInventoryListener listener)
            throws IabException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Posted to the main looper rather than run on a worker thread. It returns only registered
        // SkuDetails and no purchases, whereas the real helper queries the store for owned items.
        handler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (disposed) return;
                Inventory inv = new Inventory();
                List<String> skus = new ArrayList<>();
                if (moreItemSkus != null) skus.addAll(moreItemSkus);
                if (moreSubsSkus != null) skus.addAll(moreSubsSkus);
                for (String sku : skus) {
                    if (querySkuDetails && store.containsKey(sku)) inv.addSkuDetails(store.get(sku));
                }
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener)
            throws IabException {
        purchase(sku, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnPurchaseFinishedListener listener) throws IabException {
        purchase(sku, requestCode, listener);
    }

    private void purchase(String sku, int requestCode, OnPurchaseFinishedListener listener)
            throws IabException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        this.requestCode = requestCode;
        flagEndAsync();
        // The listener is called synchronously inside the launch call. The real helper starts the
        // store's purchase screen and reports only later, from handleActivityResult.
        if (paid) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase());
        } else {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "not paid"), null);
        }
    }

    /** True only for the result of a purchase flow this helper started; it is then consumed. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) return false;
        this.requestCode = -1;
        return true;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) throws IabException {
        if (asyncOperation != null) {
            throw new IabException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
    }
}
