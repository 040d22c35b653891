/*
 * Ad-removal screen built on the in-app billing helper IabHelper. When the screen starts, any SKU
 * details cached in prefs are shown at once, then a new helper is set up and the inventory
 * queried. The list is shown from that query only if nothing was cached, and the cache is
 * refreshed from the result. Tapping a list item either opens a store page or records the SKU and
 * starts the matching purchase flow on the current helper. Purchase results return through
 * onActivityResult to the helper. They then reach the UI through handler messages: 0 shows a
 * failure dialog with a retry option, and 1 shows a success toast. Leaving by back, home or
 * onDestroy disposes the helper.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.adapter.RemoveAdsAdapter;
import com.elrobex.nightmode.bluelightfilter.adapter.RemoveAdsViewHolder;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.iab.IabHelper;
import com.elrobex.nightmode.bluelightfilter.iab.IabResult;
import com.elrobex.nightmode.bluelightfilter.iab.Inventory;
import com.elrobex.nightmode.bluelightfilter.iab.Purchase;
import com.elrobex.nightmode.bluelightfilter.iab.SkuDetails;
import com.elrobex.nightmode.bluelightfilter.model.ListItem;
import com.elrobex.nightmode.bluelightfilter.model.OwnedBadgeItem;
import com.elrobex.nightmode.bluelightfilter.model.PurchaseItem;
import com.elrobex.nightmode.bluelightfilter.myview.ThemedAlertDialog;
import com.elrobex.nightmode.bluelightfilter.utils.MarketOpener;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoveAdsActivity extends BaseActivity implements RemoveAdsViewHolder.ItemClickListener {

    private RemoveAdsAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * The one billing helper in use. queryInventory and startBillingSetup assign a new one,
     * launchPurchase uses it, and disposeIabHelper releases it and sets the field to null.
     */
    private IabHelper iabHelper;
    /**
     * launchPurchase checks this field before starting a flow; it starts out true.
     */
    private boolean setupSuccess = true;
    /**
     * The handler is created as the activity is built, which happens on the main thread, so
     * billing callbacks can post dialog and toast work here. Message 0 shows the failure dialog
     * with retry; message 1 shows the success toast and sets the remove_ads flag.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showSetupFailedDialog();
                    break;
                case 1:
                    Toast.makeText(RemoveAdsActivity.this, getString(R.string.purchased_success),
                            Toast.LENGTH_LONG).show();
                    // The purchase listeners also write this flag directly; writing it again
                    // leaves the same value.
                    Prefs.putBoolean(RemoveAdsActivity.this, "remove_ads", true);
                    break;
            }
        }
    };
    /**
     * An empty value means nothing is selected, and launchPurchase returns at once. Tapping the
     * store-link item clears it.
     */
    private String selectedSku = "";
    /**
     * Passed to queryInventoryAsync as the first SKU list. launchPurchase sends this SKU through
     * the one-time purchase flow.
     */
    private final List<String> removeAdsForeverSkus = Arrays.asList(
            "com.elrobex.nightmode.bluelightfilter.removead.forever");
    /**
     * Passed to queryInventoryAsync as the second SKU list. launchPurchase sends this SKU through
     * the subscription flow.
     */
    private final List<String> removeAdsSkus = Arrays.asList(
            "com.elrobex.nightmode.bluelightfilter.removeads");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_remove_ads;
    }

    @Override
    public void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    public void initData() {
        // When a cache exists, the adapter is set here synchronously. The layout manager is
        // attached just after, in the lines below.
        loadInventory();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.remove_ad));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Cached data comes first, so the list appears before any network reply. The fresh query
     * always runs; its callback shows the list only if the cache was still empty. With a cache,
     * the list on screen stays the cached one, while the stored cache is updated for the next
     * visit.
     */
    private void loadInventory(){
        final String strInvCache = Prefs.getString(this,
                "iab_inventory_cache", "");
        Log.e("iab", "init strInvCache="+strInvCache);
        if (!TextUtils.isEmpty(strInvCache)) {
            Log.e("iab", "showInventory from cache");
            showInventory(parseInventory(strInvCache));
        }
        queryInventory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The helper is released before navigating, so no billing connection outlives the
            // screen.
            disposeIabHelper();
            returnToMain();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key gets the same cleanup and navigation as the home button. The event is
            // still passed to super.
            disposeIabHelper();
            returnToMain();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void returnToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        // This path marks the MainActivity launch with FROM_SYSTEM_SETTING; exitToMain puts true
        // in the same extra instead.
        intent.putExtra(MainActivity.TAG_FROM, MainActivity.FROM_SYSTEM_SETTING);
        RemoveAdsActivity.this.startActivity(intent);
        RemoveAdsActivity.this.finish();
    }

    private void disposeIabHelper(){
        try {
            // The field is set to null after dispose so later checks see that no helper exists.
            // Any exception from dispose is only logged, so navigation still goes ahead.
            if (iabHelper != null) {
                iabHelper.dispose();
                iabHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The purchase flow reports back through onActivityResult. The helper gets the first
        // chance to handle it, and super runs only when there is no helper or the helper does not
        // handle the result.
        if ((iabHelper == null)
                || (!iabHelper.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reached only from the retry button in the failure dialog. If Play services are unavailable,
     * the failure dialog simply shows again. Otherwise any old helper is disposed, a new one is
     * set up, and a successful setup launches the purchase for selectedSku.
     */
    private void startBillingSetup(){
        int code = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            showSetupFailedDialog();
        } else {
            try {
                if (iabHelper != null){
                    iabHelper.dispose();
                    iabHelper = null;
                }
                iabHelper = new IabHelper(getApplicationContext(),
                        "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                    @Override
                    public void onSetupFinished(IabResult result) {
                        if (result.isFailure()) {
                            // Message 0 goes through the handler, so the failure dialog is built
                            // on the main thread.
                            handler.sendEmptyMessage(0);
                        } else {
                            launchPurchase();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retry runs startBillingSetup again, and cancel only closes the dialog. A BadTokenException,
     * thrown when the activity's window can no longer host a dialog, is only logged.
     */
    private void showSetupFailedDialog(){
        try {
            ThemedAlertDialog.ThemedDialogBuilder builder = new ThemedAlertDialog.ThemedDialogBuilder(this);
            builder.setTitle(R.string.purchased_failed_title);
            builder.setMessage(R.string.purchased_failed);
            builder.setPositiveButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            startBillingSetup();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the two known SKUs start a flow; any other value does nothing. The subscription SKU
     * uses request code 16 and the one-time SKU uses 4. The helper is given these codes for the
     * result that comes back through onActivityResult.
     */
    private void launchPurchase() {
        if (TextUtils.isEmpty(selectedSku)) return;
        try {
            if (setupSuccess) {
                Log.e("iab", "setup success");
                if ("com.elrobex.nightmode.bluelightfilter.removeads".equals(selectedSku)) {
                    try {
                        iabHelper.launchSubscriptionPurchaseFlow(this, selectedSku,
                                16, new IabHelper.OnPurchaseFinishedListener() {
                                    @Override
                                    public void onPurchaseFinished(IabResult result, Purchase info) {
                                        // The null check guards only this log line.
                                        if (result != null) {
                                            Log.e("iab", "result=" + result.getMessage()+ "  " + result.getResponse());
                                        }
                                        // On success: track the event, post message 1, set
                                        // remove_ads, return to MainActivity, then broadcast
                                        // command 11 on the color-service action.
                                        if (result.isSuccess()) {
                                            Log.e("iab", "purchase success");
                                            EventTracker.getInstance().sendEvent(RemoveAdsActivity.this, className,
                                                    "Pay to Remove Ads", "Success");
                                            handler.sendEmptyMessage(1);
                                            /**移除广告*/
                                            Prefs.putBoolean(RemoveAdsActivity.this, "remove_ads", true);
                                            exitToMain();
                                            /**发广播通知服务*/
                                            Intent intent = new Intent(
                                                    "com.popularapp.colorfilter.service.color");
                                            intent.putExtra("command", 11);
                                            sendBroadcast(intent);
                                        } else {
                                            EventTracker.getInstance().sendEvent(RemoveAdsActivity.this, className,
                                                    "Pay to Remove Ads", "Failed");
                                            Log.e("iab",
                                                    "purchase failed " + result.getMessage());
                                            // Any failed result posts message 0, which shows the
                                            // failure dialog so the user can retry.
                                            handler.sendEmptyMessage(0);
                                        }
                                    }
                                });
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                    }
                } else if ("com.elrobex.nightmode.bluelightfilter.removead.forever".equals(selectedSku)) {
                    try {
                        // The one-time product flow. Here an IabException from the launch also
                        // shows the failure dialog.
                        iabHelper.launchPurchaseFlow(this, selectedSku, 4, new IabHelper.OnPurchaseFinishedListener() {
                            @Override
                            public void onPurchaseFinished(IabResult result, Purchase info) {
                                if (result.isSuccess()) {
                                    Log.e("iab", "purchase success");
                                    EventTracker.getInstance().sendEvent(RemoveAdsActivity.this, className,
                                            "Pay to Remove Ads Forever", "Success");
                                    handler.sendEmptyMessage(1);
                                    /**移除广告*/
                                    Prefs.putBoolean(RemoveAdsActivity.this, "remove_ads", true);
                                    exitToMain();
                                    /**发广播通知服务*/
                                    Intent intent = new Intent("com.popularapp.colorfilter.service.color");
                                    intent.putExtra("command", 11);
                                    sendBroadcast(intent);
                                } else {
                                    EventTracker.getInstance().sendEvent(RemoveAdsActivity.this, className,
                                            "Pay to Remove Ads Forever", "Failed");
                                    Log.e("iab",
                                            "purchase failed " + result.getMessage());
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        });
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }
            } else {
                Log.e("iab", "setup failed");
                handler.sendEmptyMessage(0);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the helper on every exit path, including ones that skip back or home handling.
        disposeIabHelper();
        super.onDestroy();
    }

    private void queryInventory(){
        try {
            // A new helper is built without disposing any earlier one. If setup fails, nothing is
            // shown, and the cached list, if any, stays on screen.
            iabHelper = new IabHelper(getApplicationContext(),
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            iabHelper
                    .startSetup(new IabHelper.OnSetupFinishedListener() {
                        @Override
                        public void onSetupFinished(final IabResult result) {
                            if (result != null && result.isSuccess()) {
                                Log.e("iab", " setup success");
                                try {
                                    // The first argument, true, is passed on to the helper
                                    // together with both SKU lists. The callback is what updates
                                    // the list and the cache.
                                    iabHelper.queryInventoryAsync(true, removeAdsForeverSkus, removeAdsSkus, new IabHelper.OnInventoryListener() {

                                        @Override
                                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                            Log.e("iab", result.getMessage());
                                            if (result.isSuccess()) {
                                                // A successful query with no inventory object shows
                                                // a short toast with the raw text.
                                                if (inv == null) {
                                                    Log.e("iab","inv == null");
                                                    Toast.makeText(RemoveAdsActivity.this,
                                                            "inv == null", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // The cache is read again at callback time; an empty
                                                    // cache means nothing has been shown yet, so this
                                                    // result fills the list.
                                                    final String strInvCache = Prefs.getString(RemoveAdsActivity.this,
                                                            "iab_inventory_cache", "");
                                                    if (TextUtils.isEmpty(strInvCache)) {
                                                        Log.e("iab", "showInventory from callback");
                                                        showInventory(inv);
                                                    }

                                                    // If neither SKU has details, the builder returns an
                                                    // empty string and the old cache is kept.
                                                    String newInvCache = buildInventoryCache(inv);
                                                    if (!TextUtils.isEmpty(newInvCache)) {
                                                        Prefs.putString(RemoveAdsActivity.this,
                                                                "iab_inventory_cache", newInvCache);
                                                    }
                                                }
                                            } else {
                                                // A failed query shows the helper's message as a
                                                // toast; the list and cache are left as they are.
                                                Toast.makeText(RemoveAdsActivity.this,
                                                        result.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } catch (IabHelper.IabException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the one-time SKU is shown. If it has details, the list gets an OwnedBadgeItem followed
     * by a PurchaseItem with its price. For example, an inventory holding only the subscription
     * SKU gives an empty list; one holding the one-time SKU gives two items.
     */
    private void showInventory(final Inventory inv) {
        boolean forEver = false;
        if (inv.hasDetails("com.elrobex.nightmode.bluelightfilter.removead.forever")) {
            forEver = true;
            Log.e("iab", inv.getSkuDetails("com.elrobex.nightmode.bluelightfilter.removead.forever").toString());
        }

        final ArrayList<ListItem> items = new ArrayList<>();
        if (forEver) {
            items.add(new OwnedBadgeItem());
        }

        //永久价格
        if (inv.hasDetails("com.elrobex.nightmode.bluelightfilter.removead.forever")) {
            String priceStr = getString(R.string.pay_forever_en);
            items.add(new PurchaseItem(R.drawable.image_silver_medal,
                    inv.getSkuDetails("com.elrobex.nightmode.bluelightfilter.removead.forever").getPrice(),
                    "com.elrobex.nightmode.bluelightfilter.removead.forever",
                    priceStr, R.color.stripe_orange));
        }

        // A new adapter replaces the old one each time, so a later call replaces the whole list.
        adapter = new RemoveAdsAdapter(this, items, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(boolean isBuyRemoveAds,String skuId) {
        EventTracker.getInstance().sendEvent(this, className, "点击付费选项", "");
        // true opens the store page and clears selectedSku, so a later billing setup cannot launch
        // an old choice. false records skuId and starts its purchase on the current helper.
        if (isBuyRemoveAds) {
            selectedSku = "";
            try {
                MarketOpener.getInstance().openUrl(this, "https://play.google.com/store/apps/details?id=com.elrobex.nightmode.bluelightfilterpro");
            }catch (ActivityNotFoundException e){
                e.printStackTrace();
            }

        } else{
            selectedSku = skuId;
            launchPurchase();
        }
    }

    /**
     * Stores the raw JSON of each SKU's details in a JSON array: the one-time SKU first, then the
     * subscription. For example, if both have details, the result is a two-element array. If
     * neither does, the result is an empty string rather than "[]", so callers can skip storing
     * it.
     */
    private String buildInventoryCache(Inventory inv) {
        JSONArray arr = new JSONArray();

        if (inv.hasDetails("com.elrobex.nightmode.bluelightfilter.removead.forever")) {
            arr.put(inv.getSkuDetails("com.elrobex.nightmode.bluelightfilter.removead.forever").getJson());

            Log.e("iab---", inv.getSkuDetails("com.elrobex.nightmode.bluelightfilter.removead.forever").toString());
        }

        if (inv.hasDetails("com.elrobex.nightmode.bluelightfilter.removeads")) {
            arr.put(inv.getSkuDetails("com.elrobex.nightmode.bluelightfilter.removeads").getJson());

            Log.e("iab---", inv.getSkuDetails("com.elrobex.nightmode.bluelightfilter.removeads").toString());
        }
        return arr.length() > 0 ? arr.toString() : "";
    }

    /**
     * Reverses buildInventoryCache: each array element becomes a SkuDetails entry. If the text is
     * not a JSON array, the result is an empty Inventory. If an element fails part-way through,
     * the entries added before it are kept.
     */
    private Inventory parseInventory(String data) {
        Inventory inv = new Inventory();

        try {
            JSONArray arr = new JSONArray(data);
            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); ++i) {
                    Log.e("iab", "skuDetails["+i+"]="+arr.getString(i));
                    inv.addSkuDetails(new SkuDetails(arr.getString(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return inv;
    }

    /**
     * The activity finishes first and then starts MainActivity with TAG_FROM set to true. Any
     * exception is logged and swallowed, so the purchase callback still reaches its broadcast.
     */
    public void exitToMain() {
        try {
            RemoveAdsActivity.this.finish();
            // 返回到MainActivity
            Intent intent = new Intent(RemoveAdsActivity.this, MainActivity.class);
            intent.putExtra(MainActivity.TAG_FROM, true);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
