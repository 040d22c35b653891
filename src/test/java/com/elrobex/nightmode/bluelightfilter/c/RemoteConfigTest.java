/*
 * Tests RemoteConfig's getters against the ext_data JSON string stored in the ServerConfig
 * preferences. extData() writes that string, and assertDefaults() lists the value each getter
 * returns when no key applies. One test sets every key, checks each getter, then clears the server
 * config through AppUtils and expects the defaults back. The other test checks that unparseable
 * JSON and keys at the wrong level also fall back to the defaults.
 */
package com.elrobex.nightmode.bluelightfilter.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class RemoteConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void extData(String json) {
        // commit() writes before it returns, so the next getter already reads the new JSON.
        app.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE).edit().putString("ext_data", json).commit();
    }

    /**
     * The three flags that default to true are exactly the ones the first test turns off by
     * setting them to 2.
     */
    private void assertDefaults() {
        assertEquals(0, RemoteConfig.getSwitch(app));
        assertTrue(RemoteConfig.isAltamobInitInHelper(app));
        assertTrue(RemoteConfig.isCrashLogEnabled(app));
        assertFalse(RemoteConfig.isRemoveRepeatAd(app));
        assertEquals(30, RemoteConfig.getCheckStatusInterval(app));
        assertEquals(30, RemoteConfig.getAdExpiredTime(app));
        assertFalse(RemoteConfig.isAutoPause(app));
        assertFalse(RemoteConfig.isNotificationAd(app));
        assertEquals("[\"a-i-h\",\"f-i-h\",\"a-i-l\",\"f-i-l\",\"a-i-r\"]", RemoteConfig.getFsAdRuleNames(app));
        assertFalse(RemoteConfig.isShowRate(app));
        assertTrue(RemoteConfig.isHideNotification(app));
        assertEquals(5, RemoteConfig.getInterstitialUpdateInterval(app));
        assertEquals(1, RemoteConfig.getInterstitialCount(app));
    }

    @Test
    public void gettersReadServerExtDataUntilCleared() {
        // Flags are on only for exactly 1: the 2s turn the default-on flags off.
        extData("{\"cswitch\":3,\"init_altamob_in_helper\":2,\"crashlogtoggle\":2,\"enable_remove_repeat_ad\":1,"
                + "\"check_status_interval\":45,\"ad_expired_time\":12,\"auto_pause\":1,\"notification_ad\":1,"
                + "\"FS_AD_R_N\":\"[\\\"a-i-h\\\"]\",\"show_rate\":1,\"hide_notification\":2,"
                + "\"interstitialad\":{\"interstitialad_update_interval\":9,\"interstitialad_count\":4}}");
        assertEquals(3, RemoteConfig.getSwitch(app));
        assertFalse(RemoteConfig.isAltamobInitInHelper(app));
        assertFalse(RemoteConfig.isCrashLogEnabled(app));
        assertTrue(RemoteConfig.isRemoveRepeatAd(app));
        assertEquals(45, RemoteConfig.getCheckStatusInterval(app));
        assertEquals(12, RemoteConfig.getAdExpiredTime(app));
        assertTrue(RemoteConfig.isAutoPause(app));
        assertTrue(RemoteConfig.isNotificationAd(app));
        // FS_AD_R_N holds the array as a JSON string value, and the getter returns that text
        // unparsed.
        assertEquals("[\"a-i-h\"]", RemoteConfig.getFsAdRuleNames(app));
        assertTrue(RemoteConfig.isShowRate(app));
        assertFalse(RemoteConfig.isHideNotification(app));
        // Both interstitial values come from the nested interstitialad object.
        assertEquals(9, RemoteConfig.getInterstitialUpdateInterval(app));
        assertEquals(4, RemoteConfig.getInterstitialCount(app));

        // After the clear, every getter is back at its default, including the nested interstitial
        // values.
        AppUtils.clearServerConfig(app);
        assertDefaults();
    }

    @Test
    public void defaultsWhenMalformedOrMissing() {
        // Truncated JSON: the getters return their defaults instead of throwing.
        extData("{\"cswitch\":");
        assertDefaults();
        // top-level keys named like the nested ones are not read
        extData("{\"interstitialad_update_interval\":9,\"interstitialad_count\":4,\"interstitialad\":{}}");
        assertDefaults();
    }
}
