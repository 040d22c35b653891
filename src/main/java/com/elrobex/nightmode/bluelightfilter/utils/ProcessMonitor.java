/*
 * Background polling task that watches the front task and sends commands to FilterService through
 * startService. It remembers only the last state it sent, so a command goes out only when the
 * package installer enters or leaves the front, not once per second. It runs until it is cancelled
 * or interrupted.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.elrobex.nightmode.bluelightfilter.service.FilterService;

import java.util.List;

/**
 * Auto-pause (below Android N only): until cancelled, checks once a second which app is in front
 * and hides the filter (command 8) while the package installer is, showing it again (command 3)
 * when it leaves.
 */
public class ProcessMonitor extends AsyncTask<Void, Void, Void> {
    private Context context;

    public ProcessMonitor(Context context) {
        // The application context is kept so this long-running task holds on to no activity.
        this.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    private boolean isInstallerInFront() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks is deprecated; asking for 1 returns only the top task.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            // Matches any package whose name ends in .packageinstaller; any exception counts as
            // not in front.
            return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && tasks.get(0).topActivity.getPackageName().endsWith(".packageinstaller");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void sendCommand(int command) {
        try {
            Intent intent = new Intent(context, FilterService.class);
            intent.putExtra("command", command);
            context.startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Starts as not paused, so if the installer is already in front on the first check, 8 is
        // sent at once.
        boolean paused = false;
        while (!isCancelled()) {
            boolean installer = isInstallerInFront();
            if (installer != paused) {
                paused = installer;
                sendCommand(paused ? 8 : 3);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }
}
