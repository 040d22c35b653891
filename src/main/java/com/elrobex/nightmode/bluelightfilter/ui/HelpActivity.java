/*
 * Shows a swipeable help tutorial built from inflated page layouts held in the pages list, with up
 * to four indicator dots. Two launch extras shape it. show_first_tag adds an opening page and
 * shows the fourth dot, and swip_close appends a blank transparent page that closes the screen
 * when swiped to. createPages must fill pages before setupPager attaches the adapter, which serves
 * views straight from that list. Analytics events are logged on entry, on page changes and on
 * close, with extra ones while MainActivity.firstUseHelpShown is set.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.utils.Analytics;
import com.elrobex.nightmode.bluelightfilter.utils.LanguageUtils;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity {
    /**
     * UI
     */
    private ViewPager viewPager;
    private LinearLayout indexLayout;
    private ArrayList<View> pages = new ArrayList<>();
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;

    @Override
    public int getLayoutId() {
        return R.layout.activity_help;
    }

    /**
     * One dot per non-closing page. selectIndex indexes this array by pager position, and that
     * position stays within 0 to 3 for every combination of the two extras.
     */
    private ImageView[] indexImages = new ImageView[4];

    private boolean showFirstTag = false;

    private boolean swipeClose = false;

    @Override
    public void initViews() {
        swipeClose = getIntent().getBooleanExtra("swip_close", false);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indexImages[0] = (ImageView) findViewById(R.id.iv_pager_index_0);
        indexImages[1] = (ImageView) findViewById(R.id.iv_pager_index_1);
        indexImages[2] = (ImageView) findViewById(R.id.iv_pager_index_2);
        indexImages[3] = (ImageView) findViewById(R.id.iv_pager_index_3);
        indexLayout = (LinearLayout) findViewById(R.id.ly_index);
    }

    @Override
    public void initData() {
        if (MainActivity.firstUseHelpShown) {
            Analytics.logEvent(this, "新用户流失率", "进入帮助页面", "");
        }
        Analytics.logEvent(this, "引导页面通过率", "结束", "");

        showFirstTag = getIntent().getBooleanExtra("show_first_tag", false);
        if (!showFirstTag) {
            // Without the opening page at most three help pages get dots, so the fourth dot is
            // hidden.
            indexImages[3].setVisibility(View.GONE);
        }
        createPages();
        setupPager();
        findViewById(R.id.ib_pager_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainActivity.firstUseHelpShown) {
                    Analytics.logEvent(HelpActivity.this, "新用户流失率", "进入月亮页面", "");
                }
                finish();
            }
        });
    }

    private void setupPager() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // With swipeClose the last page is the blank one, so reaching it logs completion
                // and finishes instead of moving a dot. For example, with showFirstTag false and
                // swipeClose true, pages holds three help pages plus the blank one: positions 0 to
                // 2 select dots, and position 3 closes.
                if (swipeClose) {
                    if (position < pages.size() - 1) {
                        selectIndex(position);
                    } else if (position == pages.size() - 1) {
                        Analytics.logEvent(HelpActivity.this, className, "引导页面通过率", "结束");
                        Analytics.logEvent(HelpActivity.this, "新用户流失率", "进入月亮页面", "");
                        finish();
                    }
                } else {
                    selectIndex(position);
                }
                // Appends the selected position to the event name, so each page entered is logged
                // separately, but only while the first-use flag is set.
                if (MainActivity.firstUseHelpShown) {
                    Analytics.logEvent(HelpActivity.this, "新用户流失率", "帮助页面" + position, "");
                }
            }

            @Override
            public void onPageScrolled(int p, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int p) {
            }
        });
    }

    private void createPages() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View item1 = inflater.inflate(R.layout.layout_help_0, null);

        View item2 = inflater.inflate(R.layout.layout_help_1, null);
        ImageView iv2 = (ImageView) item2.findViewById(R.id.iv_pic);

        TextView tvContent2 = item2.findViewById(R.id.tv_content1);
        // The body text is two string resources joined by a single space.
        tvContent2.setText(getString(R.string.help1_content_1) + " " + getString(R.string.help1_content_2));

        TextView tvTitle2 = item2.findViewById(R.id.tv_title);

        View item3 = inflater.inflate(R.layout.layout_help_2, null);
        TextView tvContent3 = item3.findViewById(R.id.tv_content1);

        tvContent3.setText(getString(R.string.help2_content_1) + " " + getString(R.string.help2_content_2));
        TextView tvTitle3 = item3.findViewById(R.id.tv_title);
        ImageView iv3 = (ImageView) item3.findViewById(R.id.iv_pic);

        //3
        View item4;
        // languageCode and countryCode are inherited fields. English, or Spanish with country mx,
        // uses the _en variant of the third help page, which gets no gravity adjustment here.
        boolean isEnglish = LanguageUtils.isEnglish(this);
        boolean isEs = TextUtils.equals(languageCode, "es");
        boolean isMexico = TextUtils.equals(countryCode, "mx");
        if (isEnglish || (isEs && isMexico)) {
            item4 = inflater.inflate(R.layout.layout_help_3_en, null);
        } else {
            item4 = inflater.inflate(R.layout.layout_help_3, null);
            TextView tvTitle4 = item4.findViewById(R.id.tv_title);
            TextView tvContent4 = item4.findViewById(R.id.tv_content);
            // Right-to-left languages align this page's title and body to the right, all others to
            // the left.
            if (LanguageUtils.isRtlLanguage(this)) {
                tvTitle4.setGravity(Gravity.RIGHT);
                tvContent4.setGravity(Gravity.RIGHT);
            } else {
                tvTitle4.setGravity(Gravity.LEFT);
                tvContent4.setGravity(Gravity.LEFT);
            }
        }

        if (LanguageUtils.isRtlLanguage(this)) {
            tvTitle2.setGravity(Gravity.RIGHT);
            tvTitle3.setGravity(Gravity.RIGHT);
            tvContent2.setGravity(Gravity.RIGHT);
            tvContent3.setGravity(Gravity.RIGHT);
        } else {
            tvTitle2.setGravity(Gravity.LEFT);
            tvTitle3.setGravity(Gravity.LEFT);

            tvContent2.setGravity(Gravity.LEFT);
            tvContent3.setGravity(Gravity.LEFT);
        }

        //4
        View item5 = new View(this);
        item5.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Page order is the optional opening page, then three help pages, then the optional blank
        // closing page.
        if (showFirstTag) {
            pages.add(item1);
        }
        pages.add(item2);
        pages.add(item3);
        pages.add(item4);

        if (swipeClose) {
            pages.add(item5);
        }
    }

    private void selectIndex(int i) {
        // Resets every dot first so exactly one shows as checked.
        for (ImageView iv : indexImages) {
            iv.setImageResource(R.drawable.ic_pager_index);
        }
        indexImages[i].setImageResource(R.drawable.ic_pager_index_checked);
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // matches each view to its key.
            return v == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            // Views stay in pages after removal, so the pager can add the same instance back when
            // it returns to that position.
            container.removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }
    };

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Each bitmap is recycled only when set, after the superclass teardown has run.
        if (firstBitmap != null) {
            firstBitmap.recycle();
        }
        if (secondBitmap != null) {
            secondBitmap.recycle();
        }
    }
}
