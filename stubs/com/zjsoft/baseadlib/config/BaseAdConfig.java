// Stand-in for com.zjsoft.baseadlib.config.BaseAdConfig (zjsoft ad library): the ad server's remote-config
// JSON, kept in the "ServerConfig" shared preferences (the file AppUtils.clearServerConfig clears).
package com.zjsoft.baseadlib.config;

import android.content.Context;

public class BaseAdConfig {
    public static String getExtData(Context context) {
        return context.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE).getString("ext_data", "");
    }
}
