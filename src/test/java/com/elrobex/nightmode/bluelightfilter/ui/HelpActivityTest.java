/*
 * Tests the help pager. It checks how many pages are shown for the chosen language, which layout
 * the last content page uses, and the horizontal gravity of the page texts (right for the
 * right-to-left case, left otherwise). It also checks which index dot is highlighted, closing by
 * button, and closing by moving onto a trailing page. The first-run intent that MainActivity
 * starts carries show_first_tag and swip_close, while the menu intent carries neither. The
 * language comes from the language_index preference, which must be written before the screen is
 * opened.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.OpenedScreens;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Issue 11, help: pages, texts, gravity, index dots, swipe-close and the close button. */
@RunWith(AppTestRunner.class)
public class HelpActivityTest {
    /**
     * One dot per dotted page; the fourth is hidden when only three pages are shown.
     */
    private static final int[] DOTS = {R.id.iv_pager_index_0, R.id.iv_pager_index_1, R.id.iv_pager_index_2, R.id.iv_pager_index_3};
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final OpenedScreens screens = new OpenedScreens();

    private static ViewPager select(Activity a, int page) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        // smoothScroll false applies the page change and runs its listeners as soon as the looper
        // idles, with no animation in between.
        pager.setCurrentItem(page, false);
        shadowMainLooper().idle();
        return pager;
    }

    private static void assertDot(Activity a, int checked) {
        for (int i = 0; i < DOTS.length; i++) {
            // Exactly the selected page's dot uses the checked drawable; selecting page 2 gives
            // plain, plain, checked, plain.
            int res = shadowOf(((ImageView) a.findViewById(DOTS[i])).getDrawable()).getCreatedFromResId();
            assertEquals("dot " + i, i == checked ? R.drawable.ic_pager_index_checked : R.drawable.ic_pager_index, res);
        }
    }

    /** Horizontal gravity of every attached page's text with this id (at least one). */
    private static void assertGravity(View root, int id, int gravity) {
        assertTrue(gravity(root, id, gravity) > 0);
    }

    /**
     * Walks the view tree and counts views with this id, asserting each one's gravity on the way.
     * Masking drops the vertical bits, so LEFT combined with CENTER_VERTICAL still compares equal
     * to LEFT. Because the pager keeps neighbouring pages attached, several pages can match.
     */
    private static int gravity(View root, int id, int gravity) {
        int n = 0;
        if (root.getId() == id) {
            assertEquals(gravity, ((TextView) root).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            n++;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += gravity(((ViewGroup) root).getChildAt(i), id, gravity);
        }
        return n;
    }

    @Test
    public void menuHelpInEnglishHasThreePagesAndCloses() {
        MainActivity main = screens.open(MainActivity.class, null);
        Intent firstRun = SystemSettingActivityTest.started(main, HelpActivity.class);
        // MainActivity opens the help on start with both flags set.
        assertTrue(firstRun.getBooleanExtra("show_first_tag", false) && firstRun.getBooleanExtra("swip_close", false));
        shadowOf(main).clickMenuItem(R.id.menu_help);
        Intent menu = SystemSettingActivityTest.started(main, HelpActivity.class);
        assertFalse(menu.hasExtra("show_first_tag") || menu.hasExtra("swip_close"));

        HelpActivity help = screens.open(HelpActivity.class, menu);
        ViewPager pager = help.findViewById(R.id.viewpager);
        // The menu help in English has three pages, and the fourth dot is gone.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, help.findViewById(R.id.iv_pager_index_3).getVisibility());
        // The first content text is two strings joined by a single space.
        assertEquals(help.getString(R.string.help1_content_1) + " " + help.getString(R.string.help1_content_2),
                ((TextView) help.findViewById(R.id.tv_content1)).getText().toString());
        assertGravity(pager, R.id.tv_content1, Gravity.LEFT);
        select(help, 1);
        assertDot(help, 1);
        select(help, 2);
        assertDot(help, 2);
        assertNull(help.findViewById(R.id.tv_content)); // layout_help_3_en
        assertFalse(help.isFinishing());

        help.findViewById(R.id.ib_pager_close).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void firstRunInArabicAlignsRightAndBlankPageCloses() {
        // Written before any screen opens, because the help reads the language when it is created.
        Prefs.putInt(app, "language_index", 15);
        MainActivity main = screens.open(MainActivity.class, null);
        HelpActivity help = screens.open(HelpActivity.class, SystemSettingActivityTest.started(main, HelpActivity.class));
        ViewPager pager = help.findViewById(R.id.viewpager);
        // First run adds pages: four dotted pages plus a fifth that finishes the screen when it is
        // selected.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, help.findViewById(R.id.iv_pager_index_3).getVisibility());
        assertNull(pager.getChildAt(0).findViewById(R.id.tv_title)); // layout_help_0 first
        assertGravity(pager, R.id.tv_title, Gravity.RIGHT);
        assertGravity(pager, R.id.tv_content1, Gravity.RIGHT);

        select(help, 3);
        assertDot(help, 3);
        assertNotNull(help.findViewById(R.id.tv_content)); // layout_help_3
        assertGravity(pager, R.id.tv_title, Gravity.RIGHT);
        assertGravity(pager, R.id.tv_content, Gravity.RIGHT);
        assertFalse(help.isFinishing());

        // This screen was opened with the first-run intent, which set swip_close, so reaching the
        // last page finishes it.
        select(help, 4);
        assertTrue(help.isFinishing());
    }

    @Test
    public void lastHelpPageLayoutFollowsLanguageAndCountry() {
        Prefs.putInt(app, "language_index", 23); // Spanish (Mexico): the English page
        HelpActivity mx = screens.open(HelpActivity.class, new Intent(app, HelpActivity.class));
        select(mx, 2);
        assertNull(mx.findViewById(R.id.tv_content));

        Prefs.putInt(app, "language_index", 2); // Spanish (Spain): the generic page, left
        HelpActivity es = screens.open(HelpActivity.class, new Intent(app, HelpActivity.class));
        // The third page is the last content page in both runs here, so its layout is what differs
        // between the two language settings.
        ViewPager pager = select(es, 2);
        assertNotNull(es.findViewById(R.id.tv_content));
        assertGravity(pager, R.id.tv_content, Gravity.LEFT);
        assertGravity(pager, R.id.tv_title, Gravity.LEFT);
    }
}
