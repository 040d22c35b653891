/*
 * Shows the screen that asks the user to grant the accessibility permission. getLayoutResId
 * inflates the layout, looks up each child view and stores them in binding. setupViews and
 * setupGuideText both read that binding and throw if it is still null, so getLayoutResId must have
 * run first. setupGuideText first checks a slice of the app signature against an expected value
 * and stops on any mismatch or error. It then detects the device ROM once into a static cache,
 * uses it to pick a three- or four-part guide text, fills the description and wires the allow and
 * cancel buttons.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.Toolbar;
import android.support.constraint.ConstraintLayout;

import com.elrobex.nightmode.bluelightfilterpro.R;

import java.nio.charset.Charset;
import java.util.Arrays;

import base.BaseActivity;

import checks.KotlinChecks;

import databinding.ActivityAccessibilityBinding;

import listeners.AccessibilityClickListener;

import rom.RomUtils;

import security.IntegrityCheck;

import setup.ActivitySetup;

import text.CharsetConstants;
import text.TextMatching;

import views.ViewLookup;

public final class AccessibilityActivity extends BaseActivity {
    public static final int defaultResult = 0;
    /**
     * Null until getLayoutResId finds every child view; every method below checks it before use.
     */
    public ActivityAccessibilityBinding binding;

    @Override
    public void setupViews() {
        // Copying the field into a local makes the null check and the later use refer to the same
        // reference.
        ActivityAccessibilityBinding activityAccessibilityBinding = this.binding;
        if (activityAccessibilityBinding == null) {
            KotlinChecks.throwUninitialized(KotlinChecks.resolveString("", ""));
            throw null;
        }
        // Shows the root inflated in getLayoutResId, so the binding's views are the ones on
        // screen.
        setContentView(activityAccessibilityBinding.root);
        ActivityAccessibilityBinding activityAccessibilityBinding2 = this.binding;
        if (activityAccessibilityBinding2 != null) {
            activityAccessibilityBinding2.tvTitle.setText(getString(R.string.app_name));
        } else {
            KotlinChecks.throwUninitialized(KotlinChecks.resolveString("", ""));
            throw null;
        }
    }

    @Override
    public int getLayoutResId() {
        // Inflated with no parent and attachToRoot false, so nothing is shown until setupViews
        // calls setContentView with this root.
        View view = getLayoutInflater().inflate(R.layout.activity_accessibility, null, false);
        // id always holds the view being looked up, so a failure can name the missing one; for
        // example, if btn_cancel is absent, id is R.id.btn_cancel when the exception is built
        // below.
        int id = R.id.app_icon;
        ImageView appIcon = (ImageView) ViewLookup.findChildViewById(view, R.id.app_icon);
        if (appIcon != null) {
            id = R.id.btn_allow;
            Button btnAllow = (Button) ViewLookup.findChildViewById(view, R.id.btn_allow);
            if (btnAllow != null) {
                id = R.id.btn_cancel;
                Button btnCancel = (Button) ViewLookup.findChildViewById(view, R.id.btn_cancel);
                if (btnCancel != null) {
                    id = R.id.title1;
                    TextView title1 = (TextView) ViewLookup.findChildViewById(view, R.id.title1);
                    if (title1 != null) {
                        id = R.id.title2;
                        TextView title2 = (TextView) ViewLookup.findChildViewById(view, R.id.title2);
                        if (title2 != null) {
                            id = R.id.toolbar;
                            Toolbar toolbar = (Toolbar) ViewLookup.findChildViewById(view, R.id.toolbar);
                            if (toolbar != null) {
                                id = R.id.tv_bottom_content;
                                TextView tvBottomContent = (TextView) ViewLookup.findChildViewById(view, R.id.tv_bottom_content);
                                if (tvBottomContent != null) {
                                    id = R.id.tv_bottom_title;
                                    TextView tvBottomTitle = (TextView) ViewLookup.findChildViewById(view, R.id.tv_bottom_title);
                                    if (tvBottomTitle != null) {
                                        id = R.id.tv_content_title;
                                        TextView tvContentTitle = (TextView) ViewLookup.findChildViewById(view, R.id.tv_content_title);
                                        if (tvContentTitle != null) {
                                            id = R.id.tv_title;
                                            TextView tvTitle = (TextView) ViewLookup.findChildViewById(view, R.id.tv_title);
                                            if (tvTitle != null) {
                                                id = R.id.tv_usage;
                                                TextView tvUsage = (TextView) ViewLookup.findChildViewById(view, R.id.tv_usage);
                                                if (tvUsage != null) {
                                                    // Reached only when all eleven child lookups
                                                    // succeeded; the cast assumes the layout's root is a
                                                    // ConstraintLayout and throws ClassCastException
                                                    // otherwise.
                                                    ActivityAccessibilityBinding newBinding = new ActivityAccessibilityBinding(
                                                            (ConstraintLayout) view, appIcon, btnAllow, btnCancel, title1,
                                                            title2, toolbar, tvBottomContent, tvBottomTitle, tvContentTitle,
                                                            tvTitle, tvUsage);
                                                    KotlinChecks.resolveString("", "");
                                                    this.binding = newBinding;
                                                    // The layout id is returned, but the inflated view
                                                    // is already held by binding and is what setupViews
                                                    // shows.
                                                    return R.layout.activity_accessibility;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the resource name of that id is appended to
        // the exception message.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException(KotlinChecks.resolveString("", "").concat(resourceName));
    }

    @Override
    public void setupGuideText() {
        ActivitySetup.prepare(this);
        // Compares a slice of the app's signature with the expected value
        try {
            IntegrityCheck integrityCheck = IntegrityCheck.INSTANCE;
            // Indices 522 to 553 take 31 characters; a shorter signature throws here and the catch
            // below treats that as a failure.
            String substring = integrityCheck.readSignature(this).substring(522, 553);
            KotlinChecks.checkNotNullValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            // Both sides are encoded with the same charset, so they are compared as bytes in the
            // same encoding.
            Charset charset = CharsetConstants.DEFAULT_CHARSET;
            byte[] bytes = substring.getBytes(charset);
            KotlinChecks.checkNotNullValue(bytes, "this as java.lang.String).getBytes(charset)");
            byte[] bytes2 = "".getBytes(charset);
            KotlinChecks.checkNotNullValue(bytes2, "this as java.lang.String).getBytes(charset)");
            // The parity of the current time picks one of two comparison paths on each call; the
            // slice must pass whichever one runs.
            if (System.currentTimeMillis() % 2 == 0) {
                // A random prefix length, drawn with half the slice's byte length as the upper
                // argument, decides how many leading bytes this path checks.
                int length = IntegrityCheck.random.nextInt(0, bytes.length / 2);
                int i = 0;
                int result;
                // Compares indexes 0 through length inclusive; with length 5 that is six bytes.
                // Any mismatch ends the loop with 16; passing the last index ends it with
                // 134217728.
                while (true) {
                    if (i > length) {
                        result = 134217728;
                        break;
                    }
                    if (bytes[i] != bytes2[i]) {
                        result = 16;
                        break;
                    }
                    i++;
                }
                // The XOR is zero only when result is 134217728, that is, when the whole checked
                // prefix matched.
                if ((result ^ 134217728) != 0) {
                    IntegrityCheck.INSTANCE.fail();
                    // throw null makes sure the method cannot go on even if fail returns normally.
                    throw null;
                }
            } else if (!Arrays.equals(bytes2, bytes)) {
                integrityCheck.fail();
                throw null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            IntegrityCheck.INSTANCE.fail();
            throw null;
        }
        ActivityAccessibilityBinding activityAccessibilityBinding2 = this.binding;
        if (activityAccessibilityBinding2 == null) {
            KotlinChecks.throwUninitialized(KotlinChecks.resolveString("", ""));
            throw null;
        }
        TextView textView = activityAccessibilityBinding2.tvGuide;
        // The name the detected ROM is compared against below when deciding whether the guide gets
        // an extra step.
        String guideRomName = RomUtils.ROM_ALIASES_03[0];
        // RomUtils.romInfo is a static cache, so only the first call in the process runs the
        // detection below.
        RomUtils.RomInfo romInfo = RomUtils.romInfo;
        // Detects the ROM once from brand and manufacturer and caches the result
        if (romInfo == null) {
            // The cache object is created before its fields are filled; each branch below writes
            // name and version into it.
            RomUtils.romInfo = new RomUtils.RomInfo();
            String brand;
            brandLookup: {
                try {
                    String buildBrand = Build.BRAND;
                    // TextUtils.isEmpty is true for both null and an empty string, and both fall
                    // back to DEFAULT_VALUE; non-empty values are lowercased before matching.
                    if (!TextUtils.isEmpty(buildBrand)) {
                        brand = buildBrand.toLowerCase();
                        break brandLookup;
                    }
                } catch (Throwable e) {}
                brand = RomUtils.DEFAULT_VALUE;
            }
            String manufacturer;
            manufacturerLookup: {
                try {
                    String buildManufacturer = Build.MANUFACTURER;
                    if (!TextUtils.isEmpty(buildManufacturer)) {
                        manufacturer = buildManufacturer.toLowerCase();
                        break manufacturerLookup;
                    }
                } catch (Throwable e) {}
                manufacturer = RomUtils.DEFAULT_VALUE;
            }
            RomUtils.RomInfo info;
            // The alias groups are tried in order and the first match wins, so this order decides
            // which name a device gets if it matches more than one group.
            if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_01)) {
                RomUtils.romInfo.name = RomUtils.ROM_ALIASES_01[0];
                String version = RomUtils.readProperty(RomUtils.VERSION_KEY_01);
                // If the split gives two or more parts, the second one is kept as the version; for
                // example, parts ["a", "b"] give version "b". Otherwise the whole property value
                // is kept.
                String[] parts = version.split(KotlinChecks.resolveString("", ""));
                if (parts.length > 1) {
                    info = RomUtils.romInfo;
                    info.version = parts[1];
                } else {
                    info = RomUtils.romInfo;
                    info.version = version;
                }
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_02)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_02[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_02);
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_03)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_03[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_03);
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_04)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_04[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_04);
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_05)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_05[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_05);
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_06)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_06[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_06);
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_07)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_07[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_07);
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_08)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_08[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_08);
            } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_09)) {
                info = RomUtils.romInfo;
                info.name = RomUtils.ROM_ALIASES_09[0];
                info.version = RomUtils.readProperty(RomUtils.VERSION_KEY_09);
            } else {
                // Without a match the manufacturer is kept as the ROM name
                String romName = manufacturer;
                // These groups only change the name; the version is read the same way for all of
                // them.
                if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_10)) {
                    romName = RomUtils.ROM_ALIASES_10[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_11)) {
                    romName = RomUtils.ROM_ALIASES_11[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_12)) {
                    romName = RomUtils.ROM_ALIASES_12[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_13)) {
                    romName = RomUtils.ROM_ALIASES_13[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_14)) {
                    romName = RomUtils.ROM_ALIASES_14[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_15)) {
                    romName = RomUtils.ROM_ALIASES_15[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_16)) {
                    romName = RomUtils.ROM_ALIASES_16[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_17)) {
                    romName = RomUtils.ROM_ALIASES_17[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_18)) {
                    romName = RomUtils.ROM_ALIASES_18[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_19)) {
                    romName = RomUtils.ROM_ALIASES_19[0];
                } else if (RomUtils.matchesRom(brand, manufacturer, RomUtils.ROM_ALIASES_20)) {
                    romName = RomUtils.ROM_ALIASES_20[0];
                }
                RomUtils.romInfo.name = romName;
                info = RomUtils.romInfo;
                info.version = RomUtils.readProperty("");
            }
            // Refreshing the local lets newly detected and cached results continue through the
            // same code.
            romInfo = RomUtils.romInfo;
        }
        boolean hasExtraStep;
        // When the detected name equals guideRomName and the SDK is at least Android P (API 28),
        // the extra step is always shown; otherwise it depends on the class lookup and the
        // manufacturer checks.
        if (!guideRomName.equals(romInfo.name) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            boolean classFound = false;
            try {
                // If Class.forName succeeds the extra step is shown; any exception leaves
                // classFound false.
                Class.forName(KotlinChecks.resolveString("", ""));
                classFound = true;
            } catch (Exception e) {}
            if (!classFound) {
                String buildManufacturer = Build.MANUFACTURER;
                KotlinChecks.checkNotNullValue(buildManufacturer, KotlinChecks.resolveString("", ""));
                boolean manufacturerMatches;
                // Two manufacturer checks are made; if either one matches, the extra step is
                // shown.
                if (!TextMatching.containsText(buildManufacturer, KotlinChecks.resolveString("", ""), false, 2)) {
                    KotlinChecks.resolveString("", "");
                    if (!TextMatching.containsText(buildManufacturer, KotlinChecks.resolveString("", ""), false, 2)) {
                        manufacturerMatches = false;
                    } else manufacturerMatches = true;
                } else manufacturerMatches = true;
                hasExtraStep = manufacturerMatches;
            } else {
                hasExtraStep = true;
            }
        } else {
            hasExtraStep = true;
        }
        // With the extra step the text is guide_1, guide_2, guide_3 then guide_4; without it,
        // guide_1, guide_3 then guide_4, so guide_3 and guide_4 keep their order in both cases.
        StringBuilder sb = new StringBuilder();
        sb.append(KotlinChecks.resolveString("", "") + getString(R.string.accessibility_guide_1, getString(R.string.btn_allow)) + "\n");
        sb.append(KotlinChecks.resolveString("", ""));
        sb.append(hasExtraStep ? getString(R.string.accessibility_guide_2) : getString(R.string.accessibility_guide_3, getString(R.string.app_name)));
        sb.append(KotlinChecks.resolveString("", ""));
        sb.append(hasExtraStep ? getString(R.string.accessibility_guide_3, getString(R.string.app_name)) : getString(R.string.accessibility_guide_4));
        // The fourth part is added only in the extra-step case, where the slot above held guide_3.
        if (hasExtraStep) {
            sb.append(KotlinChecks.resolveString("", ""));
            sb.append(getString(R.string.accessibility_guide_4));
        }
        String guideText = sb.toString();
        KotlinChecks.checkNotNullValue(guideText, KotlinChecks.resolveString("", ""));
        textView.setText(guideText);
        ActivityAccessibilityBinding activityAccessibilityBinding3 = this.binding;
        if (activityAccessibilityBinding3 == null) {
            KotlinChecks.throwUninitialized(KotlinChecks.resolveString("", ""));
            throw null;
        }
        TextView descriptionView = activityAccessibilityBinding3.tvDescription;
        // Joins the three description strings with a separator before each one.
        String descriptionText = KotlinChecks.resolveString("", "") + getString(R.string.permission_accessibility_des_1) + KotlinChecks.resolveString("", "") + getString(R.string.permission_accessibility_des_2) + KotlinChecks.resolveString("", "") + getString(R.string.permission_accessibility_des_3);
        KotlinChecks.checkNotNullValue(descriptionText, KotlinChecks.resolveString("", ""));
        descriptionView.setText(descriptionText);
        ActivityAccessibilityBinding activityAccessibilityBinding4 = this.binding;
        if (activityAccessibilityBinding4 == null) {
            KotlinChecks.throwUninitialized(KotlinChecks.resolveString("", ""));
            throw null;
        }
        // Both buttons use AccessibilityClickListener and are told apart by the second argument, 0
        // for allow and 1 for cancel.
        activityAccessibilityBinding4.btnAllow.setOnClickListener(new AccessibilityClickListener(this, 0));
        ActivityAccessibilityBinding activityAccessibilityBinding5 = this.binding;
        if (activityAccessibilityBinding5 == null) {
            KotlinChecks.throwUninitialized(KotlinChecks.resolveString("", ""));
            throw null;
        }
        activityAccessibilityBinding5.btnCancel.setOnClickListener(new AccessibilityClickListener(this, 1));
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so it is already in place when the activity
        // finishes.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
