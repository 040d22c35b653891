/*
 * Reads feature switches and ad settings from the ext data string inherited from BaseAdConfig,
 * parsing it as JSON on every call. Every getter falls back to a hard-coded default on an empty
 * string, a missing key, malformed JSON or a value of the wrong type, and only prints the parse
 * error. The flag getters treat the integer 1 as true and any other integer as false. The two
 * interstitial getters read keys inside a nested "interstitialad" object, and rely on the
 * exception rather than a has check when the object or key is missing.
 */
package com.elrobex.nightmode.bluelightfilter.c;

import android.content.Context;
import android.util.Log;

import com.zjsoft.baseadlib.config.BaseAdConfig;

import org.json.JSONObject;

public class RemoteConfig extends BaseAdConfig {

    /**
     * Returns cswitch as an int, else 0. For example {"cswitch":2} gives 2, while {"cswitch":"x"}
     * throws inside getInt, is caught, and gives 0.
     */
    public static int getSwitch(Context context) {
        String extData = getExtData(context);
        // Skips parsing when there is no ext data; the JSONObject constructor would throw on an
        // empty string and still end at the default.
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                // The has check lets a missing key return the default without going through the
                // exception path.
                if (jsonObject.has("cswitch")) {
                    return jsonObject.getInt("cswitch");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Defaults to true when the key is absent, so only an explicit value other than 1 turns it
     * off; {"init_altamob_in_helper":0} gives false.
     */
    public static boolean isAltamobInitInHelper(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("init_altamob_in_helper")) {
                    return jsonObject.getInt("init_altamob_in_helper") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Also defaults to true: {"crashlogtoggle":1} or no key gives true, while {"crashlogtoggle":0}
     * gives false.
     */
    public static boolean isCrashLogEnabled(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("crashlogtoggle")) {
                    return jsonObject.getInt("crashlogtoggle") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Defaults to false, so only {"enable_remove_repeat_ad":1} turns it on.
     */
    public static boolean isRemoveRepeatAd(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("enable_remove_repeat_ad")) {
                    return jsonObject.getInt("enable_remove_repeat_ad") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the raw integer with no range check, so 0 or a negative value passes through to the
     * caller; the default is 30.
     */
    public static int getCheckStatusInterval(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("check_status_interval")) {
                    return jsonObject.getInt("check_status_interval");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 30;
    }

    /**
     * Same shape as the check interval getter, with its own default of 30.
     */
    public static int getAdExpiredTime(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("ad_expired_time")) {
                    return jsonObject.getInt("ad_expired_time");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 30;
    }

    public static boolean isAutoPause(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("auto_pause")) {
                    return jsonObject.getInt("auto_pause") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isNotificationAd(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("notification_ad")) {
                    return jsonObject.getInt("notification_ad") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the stored string as is, without checking that it parses as JSON; otherwise it
     * returns the built-in JSON array literal of five strings.
     */
    public static String getFsAdRuleNames(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("FS_AD_R_N")) {
                    return jsonObject.getString("FS_AD_R_N");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "[\"a-i-h\",\"f-i-h\",\"a-i-l\",\"f-i-l\",\"a-i-r\"]";
    }

    public static boolean isShowRate(Context context) {
        String extData = getExtData(context);
        // Writes the whole ext data string to the error log on each call, before parsing.
        Log.e("--ext data--", extData);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("show_rate")) {
                    return jsonObject.getInt("show_rate") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Defaults to true, so notifications count as hidden unless the key is present with a value
     * other than 1.
     */
    public static boolean isHideNotification(Context context) {
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData);
                if (jsonObject.has("hide_notification")) {
                    return jsonObject.getInt("hide_notification") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Starts from 5 and overwrites it only if both the interstitialad object and its
     * interstitialad_update_interval key parse; for {"interstitialad":{}}, getInt throws and 5 is
     * returned.
     */
    public static int getInterstitialUpdateInterval(Context context) {
        int cacheTime = 5;
        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData).getJSONObject("interstitialad");
                cacheTime = jsonObject.getInt("interstitialad_update_interval");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cacheTime;
    }

    /**
     * Same nested lookup with a default of 1; {"interstitialad":{"interstitialad_count":3}} gives
     * 3.
     */
    public static int getInterstitialCount(Context context) {
        int size = 1;

        String extData = getExtData(context);
        if (!extData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(extData).getJSONObject("interstitialad");
                size = jsonObject.getInt("interstitialad_count");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }
}
