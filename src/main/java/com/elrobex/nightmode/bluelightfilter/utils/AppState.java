/*
 * Holds one lazily created, process-wide AppState whose public click count and last action and
 * label fields any caller may read or write.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

public class AppState {
    public static AppState instance = null;
    public int clickCount = 0;
    public String lastAction = "empty";
    public String lastLabel = "empty";

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
}
