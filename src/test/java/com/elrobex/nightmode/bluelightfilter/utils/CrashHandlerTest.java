/*
 * Checks both the CrashHandler that App.onCreate installed and a fresh one built in setUp. Each
 * uncaught exception is logged under the CrashReporter tag with a count and the stored uuid,
 * counted in prefs, and handed on to the handler that was the default when the CrashHandler was
 * built. setUp makes a recorder the default before constructing the fresh handler, so it chains to
 * the recorder rather than the installed one. tearDown restores the installed handler so later
 * tests still run with it.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every throwable the fresh handler passes on lands here. Its size counts how many crashes
     * were forwarded.
     */
    private final List<Throwable> previous = new ArrayList<>();
    private Thread.UncaughtExceptionHandler installed;
    private CrashHandler handler;

    @Before
    public void setUp() {
        // App.onCreate installed a CrashHandler; a fresh one made the same way wraps a recorder
        // standing for the system's handler.
        installed = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                previous.add(e);
            }
        });
        handler = new CrashHandler(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    private static Throwable thrownIn(Throwable t, String className) {
        // Replaces the whole stack with one frame of the given class, so the handler's frame check
        // sees only that class.
        t.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "X.java", 1)});
        return t;
    }

    @Test
    public void appInstallsHandlerThatReportsCountsAndPassesOn() {
        assertTrue(installed instanceof CrashHandler);
        String uuid = CrashHandler.getAnrUuid(app);
        assertFalse(uuid.isEmpty());

        RuntimeException crash = new RuntimeException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("CrashReporter").get(0);
        // The first report reads count 1, while the tracker afterwards returns 1000. From the
        // second crash on they agree, at 1001.
        assertEquals("ErrorCount: 1\n\n" + uuid, report.msg);
        assertSame(crash, report.throwable);
        assertEquals(1000, handler.getAnrTracker(app));
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(1001, handler.getAnrTracker(app));
        assertEquals("ErrorCount: 1001\n\n" + uuid, ShadowLog.getLogsForTag("CrashReporter").get(1).msg);
        assertEquals(2, previous.size());
        assertSame(crash, previous.get(0));
        // Plain crashes leave both reporting switches on.
        assertTrue(Prefs.getBoolean(app, "enable_fabric", true));
        assertTrue(Prefs.getBoolean(app, "enable_ga", true));
    }

    @Test
    public void tracesThroughCrashlyticsOrAnalyticsTurnThoseOff() {
        handler.uncaughtException(Thread.currentThread(),
                thrownIn(new RuntimeException(), "com.google.android.gms.analytics.Tracker"));
        // A RuntimeException from the analytics frame leaves enable_ga on. The SecurityException
        // below, from the same frame, turns it off.
        assertTrue(Prefs.getBoolean(app, "enable_ga", true));
        handler.uncaughtException(Thread.currentThread(),
                thrownIn(new SecurityException(), "com.google.android.gms.analytics.Tracker"));
        assertFalse(Prefs.getBoolean(app, "enable_ga", true));
        assertTrue(Prefs.getBoolean(app, "enable_fabric", true));
        // With enable_ga off, Analytics.logEvent adds no log under the Answers tag, as the counts
        // before and after show.
        int sent = ShadowLog.getLogsForTag("Answers").size();
        Analytics.logEvent(app, "Flash", "on", "");
        assertEquals(sent, ShadowLog.getLogsForTag("Answers").size());

        handler.uncaughtException(Thread.currentThread(),
                thrownIn(new IllegalStateException(), "com.crashlytics.android.core.CrashlyticsCore"));
        assertFalse(Prefs.getBoolean(app, "enable_fabric", true));
        // All three crashes were passed on, including the ones that turned a switch off.
        assertEquals(3, previous.size());
    }
}
