/*
 * Drives the remove-ads screen under Robolectric, opened either from the main screen's menu or
 * directly, and checks the header and purchase rows it lays out and what a click on the purchase
 * row does with the billing helper. The tests control that helper only through its static hooks
 * (registerProduct, setPaid, reset), and they seed or read the inventory cache in Prefs under
 * iab_inventory_cache. Every screen built by open() is kept so tearDown can destroy it. tearDown
 * also resets the helper's static store and paid flag, because both outlive a single test.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.adapter.RemoveAdsViewHolder;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.iab.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class RemoveAdsActivityTest {
    private static final String FOREVER = "com.elrobex.nightmode.bluelightfilter.removead.forever";
    /**
     * SkuDetails JSON for the one product. The cache keeps it as a JSON array holding one quoted
     * string, not one object: "[" + JSONObject.quote(FOREVER_JSON) + "]".
     */
    private static final String FOREVER_JSON = "{\"productId\":\"" + FOREVER + "\",\"price\":\"$2.99\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only controllers made by open() land here. The MainActivity in the first test is destroyed
     * by hand instead.
     */
    private final List<ActivityController<RemoveAdsActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Clears the helper's static product map and paid flag before the screens are torn down,
        // so the next test starts unpaid with an empty store.
        IabHelper.reset();
        // BaseActivity registers with the sandbox's EventBus until destroyed.
        for (ActivityController<RemoveAdsActivity> controller : opened) {
            controller.destroy();
        }
    }

    /**
     * setup() runs the screen through create, start and resume. A null intent is accepted and used
     * by most tests.
     */
    private ActivityController<RemoveAdsActivity> open(Intent intent) {
        ActivityController<RemoveAdsActivity> controller = Robolectric.buildActivity(RemoveAdsActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Runs the tasks posted to the main looper. The helper's setup and inventory callbacks are
     * posted there, so rows and cache writes only appear after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at a fixed 1080x1920. Without that, findViewHolderForAdapterPosition would return null.
     */
    private static RecyclerView list(Activity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Reads the private iabHelper field by reflection. Up sets it to null, which the last test
     * checks.
     */
    private static IabHelper helper(RemoveAdsActivity activity) throws Exception {
        Field field = RemoveAdsActivity.class.getDeclaredField("iabHelper");
        field.setAccessible(true);
        return (IabHelper) field.get(activity);
    }

    private static RemoveAdsViewHolder purchaseRow(RecyclerView list) {
        // Position 0 is the header, of view type 0, so the first purchase row is at position 1.
        return (RemoveAdsViewHolder) list.findViewHolderForAdapterPosition(1);
    }

    @Test
    public void menuOpensScreenAndPaidPurchaseRemovesAds() throws Exception {
        // No product is registered in this test, so the helper's query finds nothing and the $2.99
        // price asserted below can only come from this cached entry.
        Prefs.putString(app, "iab_inventory_cache", "[" + JSONObject.quote(FOREVER_JSON) + "]");
        Prefs.putString(app, "is_new_user", "no");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_remove_ads);
        Intent toRemoveAds = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RemoveAdsActivity.class.getName(), toRemoveAds.getComponent().getClassName());
        // Destroyed here because it was not built through open() and tearDown would not reach it.
        main.destroy();

        RemoveAdsActivity activity = open(toRemoveAds).get();
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(app.getString(R.string.remove_ad),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        RemoveAdsViewHolder row = purchaseRow(list);
        assertEquals("$2.99", row.priceView.getText().toString());
        assertEquals(app.getString(R.string.pay_forever_en), row.titleView.getText().toString());
        assertEquals(View.GONE, row.salesOffView.getVisibility());
        assertEquals(View.GONE, row.originalPriceView.getVisibility());

        // Set before the click, because the helper decides success synchronously inside the
        // purchase call.
        IabHelper.setPaid(true);
        row.itemView.performClick();
        idle();
        assertTrue(Prefs.getBoolean(app, "remove_ads", false));
        assertEquals(app.getString(R.string.purchased_success), ShadowToast.getTextOfLatestToast());
        // Takes the newest broadcast, since earlier ones may come from other steps of the screen.
        Intent command = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.popularapp.colorfilter.service.color", command.getAction());
        assertEquals(11, command.getIntExtra("command", 0));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The success path finishes the screen without showing any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void queriedRowsThenUnpaidPurchaseFailsAndRetryRechecksPlayServices() throws Exception {
        // Registering the product lets the inventory query return it. The screen then writes it
        // into the cache in the same quoted-string array form.
        IabHelper.registerProduct(FOREVER_JSON);
        RemoveAdsActivity activity = open(null).get();
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("[" + JSONObject.quote(FOREVER_JSON) + "]",
                Prefs.getString(app, "iab_inventory_cache", ""));

        // With paid still false, the helper reports the "not paid" error to the listener during
        // the click and stores request code 4.
        purchaseRow(list).itemView.performClick();
        idle();
        // the one-time flow, whose result the helper takes under request code 4
        assertTrue(helper(activity).handleActivityResult(4, Activity.RESULT_CANCELED, null));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.purchased_failed_title),
                ((TextView) failed.findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(Prefs.getBoolean(app, "remove_ads", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Robolectric has no Play Store: GooglePlayServicesUtil does not answer SUCCESS, so Retry
        // shows the dialog again and never reaches the (now paid) billing helper.
        IabHelper.setPaid(true);
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Counts every dialog shown in this test: the first failure dialog plus the one that Retry
        // brought back.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(Prefs.getBoolean(app, "remove_ads", false));
    }

    @Test
    public void malformedCacheShowsNoRowsAndIsReplacedByQuery() throws Exception {
        // "[{broken" is not valid JSON, so no rows are built from the cache.
        Prefs.putString(app, "iab_inventory_cache", "[{broken");
        IabHelper.registerProduct(FOREVER_JSON);
        RemoveAdsActivity activity = open(null).get();
        // Even after list() idles and the query runs, the list stays empty. The cache is still
        // rewritten with the queried product.
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals("[" + JSONObject.quote(FOREVER_JSON) + "]",
                Prefs.getString(app, "iab_inventory_cache", ""));
    }

    @Test
    public void upAndBackDisposeHelperAndReturnToMain() throws Exception {
        ActivityController<RemoveAdsActivity> up = open(null);
        // Up disposes the helper, clears the field and starts MainActivity with the same TAG_FROM
        // extra that the settings screen uses.
        shadowOf(up.get()).clickMenuItem(android.R.id.home);
        assertNull(helper(up.get()));
        assertTrue(up.get().isFinishing());
        Intent back = shadowOf(up.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(MainActivity.FROM_SYSTEM_SETTING, back.getIntExtra(MainActivity.TAG_FROM, 0));

        RemoveAdsActivity activity = open(null).get();
        // Calls onKeyDown directly with only the down event, rather than dispatching a key pair.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
