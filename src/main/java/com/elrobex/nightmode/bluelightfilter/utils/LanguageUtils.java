/*
 * Maps a numeric language index to a Locale, applies it to the context's resources and saves the
 * index under the language_index preference. The cases in setLanguage follow the same order as
 * languageNames, so getLanguageName can look up the saved index directly. When nothing is saved,
 * the lookup yields -1 and a localized default string is shown instead. isRtlLanguage and
 * isEnglish read the locale currently applied to resources, not the saved preference.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;

import java.util.Locale;

public class LanguageUtils {
    /**
     * Display names in the same index order as the cases of setLanguage, 24 entries for indexes 0
     * to 23.
     */
    public static String[] languageNames = new String[]{
            "English",
            "Deutsch",
            "Espa\u00f1ol (Espa\u00f1a)",
            "Fran\u00e7ais",
            "\u0939\u093f\u0902\u0926\u0940",
            "Indonesia",
            "Italiano",
            "\u65e5\u672c\u8a9e",
            "\ud55c\uad6d\uc5b4",
            "Portugu\u00eas",
            "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
            "\u0e44\u0e17\u0e22",
            "Vi\u1ec7t",
            "\u7b80\u4f53\u4e2d\u6587",
            "\u7e41\u4f53\u4e2d\u6587",
            "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
            "\u0641\u0627\u0631\u0633\u06cc",
            "\u05e2\u05d1\u05e8\u05d9\u05ea",
            "polski",
            "Suomi",
            "T\u00fcrk\u00e7e",
            "Nederlands",
            "Svenska",
            "Espa\u00f1ol (M\u00e9xico)"
    };

    /**
     * 设置语言
     * @param lang 0:English,1:Deutsch,2:Espanol,3:Francais,4:Hindi,5:Indonesian,6:Italiano,7:Japanese,8:Korean
     *             9:Portuguese,10:Russian,11:Thai,12:Vietnamese,13:ChineseSimplified,14:ChineseTraditional
     *             15:Arabic,16:persian,17:iw,18:polish,19:Suomi,20:Turkce,21:Holland,22:Sveek,23:西班牙墨西哥
     */
    public static Locale setLanguage(Context context, int lang) {
        Locale locale;
        // Some cases build a language-only Locale while others also pin a country; for example, 2
        // gives es_ES and 23 gives es_MX, keeping the two Spanish entries apart. Case 17 uses the
        // code iw, which is the code isRtlLanguage checks for.
        switch (lang) {
            case 0:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = Locale.GERMANY;
                break;
            case 2:
                locale = new Locale("es", "ES");
                break;
            case 3:
                locale = Locale.FRENCH;
                break;
            case 4:
                locale = new Locale("hi");
                break;
            case 5:
                locale = new Locale("in", "ID");
                break;
            case 6:
                locale = Locale.ITALY;
                break;
            case 7:
                locale = new Locale("ja");
                break;
            case 8:
                locale = Locale.KOREA;
                break;
            case 9:
                locale = new Locale("pt");
                break;
            case 10:
                locale = new Locale("ru");
                break;
            case 11:
                locale = new Locale("th");
                break;
            case 12:
                locale = new Locale("vi");
                break;
            case 13:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 14:
                locale = Locale.TAIWAN;
                break;
            case 15:
                locale = new Locale("ar");
                break;
            case 16:
                locale = new Locale("fa");
                break;
            case 17:
                locale = new Locale("iw");
                break;
            case 18:
                locale = new Locale("pl");
                break;
            case 19:
                locale = new Locale("fi");
                break;
            case 20:
                locale = new Locale("tr");
                break;
            case 21:
                locale = new Locale("nl");
                break;
            case 22:
                locale = new Locale("sv");
                break;
            case 23:
                locale = new Locale("es", "MX");
                break;
            // Any index outside 0 to 23, such as -1, takes the device default locale, and the
            // index is still saved exactly as given.
            default:
                locale = Locale.getDefault();
                break;
        }
        // The Configuration taken from the resources is changed in place and then passed back
        // through updateConfiguration, so later resource lookups on this context use the new
        // locale.
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        // Saving the index is what lets getLanguageName report this choice afterwards.
        Prefs.putInt(context, "language_index", lang);
        context.getResources().updateConfiguration(config, null);
        return locale;
    }

    public static String getLanguageName(Context context) {
        // -1 means no language has been chosen yet.
        int languageIndex = Prefs.getInt(context, "language_index", -1);
        if (languageIndex != -1) {
            return languageNames[languageIndex];
        }
        return context.getResources().getString(R.string.default_text);
    }

    public static boolean isRtlLanguage(Context context) {
        // ur has no index in setLanguage, so it can match only through the default case's
        // Locale.getDefault() or a configuration set elsewhere.
        String lang = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        return lang.equals("ar") || lang.equals("iw") || lang.equals("fa") || lang.equals("ur");
    }

    public static boolean isEnglish(Context context) {
        // Any failure while reading the locale is printed and treated as not English.
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            if (TextUtils.equals(locale.getLanguage().toLowerCase(), "en")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
