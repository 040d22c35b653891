/*
 * Lazily created process-wide singleton. Callers read and write its public fields directly: two
 * timestamps for show and check times, and the enabled, paused and shown flags.
 */
package com.elrobex.nightmode.bluelightfilter.c;

public class AppState {

    private static AppState instance;
    public long lastShowTime = 0L;
    public long lastCheckTime = 0L;
    public boolean enabled = true;
    public boolean paused = false;
    public boolean shown = false;

    public static AppState getInstance() {
        if(instance == null) instance = new AppState();
        return instance;
    }
}
