/*
 * Stores an icon value and an app name in a private SharedPreferences file; each setter writes
 * through one shared editor, and each getter falls back to 0 or an empty string when nothing is
 * stored.
 */
package com.cylalor.permissionguide;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    private final String iconKey = "icon";
    private final String appNameKey = "app_name";


    public AppPrefs(Context context) {

        prefs = context.getSharedPreferences("instaget", Context.MODE_PRIVATE);

        // One editor is created here and reused by every setter, and apply() writes it out
        // asynchronously.
        editor = prefs.edit();

    }

    public void setIcon(int icon) {

        editor.putInt(iconKey, icon);
        editor.apply();
    }

    public int getIcon() {

        return prefs.getInt(iconKey, 0);
    }

    public void setAppName(String name) {

        editor.putString(appNameKey, name);
        editor.apply();
    }

    public String getAppName() {

        return prefs.getString(appNameKey, "");
    }
}
