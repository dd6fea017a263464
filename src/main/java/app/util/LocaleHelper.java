/*
 * Chooses, stores and applies the app's display language. Three parallel arrays tie each display
 * name to a language code and a default country by index. initLanguage reapplies the code saved
 * under "selected_lang_code", or detects one from the device locale and saves it. setLanguage and
 * wrapContext both turn a code into a Locale and make it the JVM default. setLanguage then updates
 * the existing Resources in place, while wrapContext returns a newly configured context.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LocaleHelper {

    public static final LocaleHelper INSTANCE = new LocaleHelper();

    /**
     * Returns the context unchanged when no language is saved; an empty saved value is treated as
     * English.
     */
    public static Context wrapContext(Context context) {
        String config = getSavedLanguage(context);
        if (config == null) {
            return context;
        }

        if (config.isEmpty()) {
            config = "en";
        }

        int targetIndex = -1;
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equalsIgnoreCase(config)) {
                targetIndex = i;
                break;
            }
        }
        // An unknown code borrows the English entry's country but keeps its own language, so "fr"
        // becomes Locale("fr", "US").
        if (targetIndex == -1) {
            // 如果存的配置乱了（理论不该发生），兜底显示英语
            for (int i = 0; i < LANGUAGE_CODES.length; i++) {
                if (LANGUAGE_CODES[i].equalsIgnoreCase("en")) {
                    targetIndex = i; break;
                }
            }
        }

        // 3. 对应的国家代码也要 1:1 取出
        String targetCountry = COUNTRY_CODES[targetIndex];

        Locale locale;
        // Region codes use the "-r" form: "zh-rTW" splits into "zh" and "TW", giving Locale("zh",
        // "TW").
        if (config.contains("-")) {
            String[] parts = config.split("-r");
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : targetCountry);
        } else {
            locale = new Locale(config, targetCountry);
        }

        // Changing the JVM default also changes what AbstractHelper.getCharsetName returns.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config1 = new Configuration(res.getConfiguration());
        config1.setLocale(locale);

        // The base context's resources are left untouched; only the returned context carries the
        // new locale.
        return context.createConfigurationContext(config1);
    }

    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gl_app_lang_pref",
                Context.MODE_PRIVATE);
        return prefs.getString("selected_lang_code", null);
    }

    /**
     * The order matches LANGUAGE_CODES and COUNTRY_CODES index for index, which setLanguageByIndex
     * relies on.
     */
    private static final String[] DISPLAY_NAMES = {
            "简体中文",
            "繁體中文",
            "English",
            "한국어",
            "العربية",
            "ไทย"
    };

    /**
     * A fixed-size list view backed by DISPLAY_NAMES.
     */
    public static final List<String> DISPLAY_NAMES_Str = Arrays.asList(DISPLAY_NAMES);


    public static final String[] LANGUAGE_CODES = {
            "zh",
            "zh-rTW",
            "en",
            "ko",
            "ar",
            "th"
    };

    /**
     * Arabic has an empty country, so "ar" becomes a language-only locale.
     */
    public static final String[] COUNTRY_CODES = {
            "CN",
            "TW",
            "US",
            "KR",
            "",
            "TH"
    };

    public static void initLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gl_app_lang_pref",
                Context.MODE_PRIVATE);
        String savedLang = prefs.getString("selected_lang_code", null);
        if (savedLang != null) {
            setLanguage(context, savedLang);
            return;
        }

        Locale deviceLocale = LocaleList.getDefault().get(0);
        String deviceLangCode = deviceLocale.getLanguage();
        String deviceCountryCode = deviceLocale.getCountry();

        String bestMatchCode = null;

        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            String configLangCode = LANGUAGE_CODES[i];
            String configLangBase = configLangCode.split("-")[0];

            // Chinese matches only zh-CN at index 0 or zh-TW at index 1, so zh-HK finds nothing
            // and falls back to "en"; any other language takes its first matching entry.
            if (deviceLangCode.equalsIgnoreCase(configLangBase)) {
                if (configLangBase.equalsIgnoreCase("zh")) {
                    if (i == 0 && deviceCountryCode.equalsIgnoreCase("CN")) {
                        bestMatchCode = configLangCode; break;
                    }
                    if (i == 1 && deviceCountryCode.equalsIgnoreCase("TW")) {
                        bestMatchCode = configLangCode; break;
                    }
                } else {
                    bestMatchCode = configLangCode;
                    break;
                }
            }
        }

        if (bestMatchCode == null) {
            bestMatchCode = "en";
        }

        setLanguage(context, bestMatchCode);

        // Saving happens only on this detection path; a saved value is reapplied above without
        // being rewritten.
        SharedPreferences.Editor editor = context.getSharedPreferences("gl_app_lang_pref", Context.MODE_PRIVATE).edit();
        editor.putString("selected_lang_code", bestMatchCode);
        editor.apply();
    }

    public static void setLanguageByIndex(Context context, int displayIndex) {
        // 1. 边界检查，防止越界
        int safeIndex = displayIndex;
        // An out-of-range index such as -1 or 6 selects English.
        if (safeIndex < 0 || safeIndex >= LANGUAGE_CODES.length) {
            safeIndex = indexOfLanguage("en");
        }

        // 2. 直接通过索引从 LANGUAGE_CODES 数组里捞出代码
        String langCode = LANGUAGE_CODES[safeIndex];

        // 3. 调用底层的 setLanguage 方法执行系统级切换
        setLanguage(context, langCode);
    }

    /**
     * Matching is exact and case-sensitive, unlike the case-insensitive lookups in setLanguage and
     * wrapContext. Unknown codes give English's index, and 0 only if English were absent.
     */
    public static int indexOfLanguage(String code) {
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equals(code)) {
                return i;
            }
        }
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equals("en")) {
                return i;
            }
        }
        return 0;
    }

    public static void setLanguage(Context context, String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            languageCode = "en";
        }

        int targetIndex = -1;
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equalsIgnoreCase(languageCode)) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex == -1) {
            // 如果存的配置乱了（理论不该发生），兜底显示英语
            for (int i = 0; i < LANGUAGE_CODES.length; i++) {
                if (LANGUAGE_CODES[i].equalsIgnoreCase("en")) {
                    targetIndex = i; break;
                }
            }
        }

        String targetCountry = COUNTRY_CODES[targetIndex];

        Locale locale;

        if (languageCode.contains("-")) {
            String[] parts = languageCode.split("-r");
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : targetCountry);
        } else {
            locale = new Locale(languageCode, targetCountry);
        }

        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);

        // Updates the shared Resources in place, so later resource lookups through them use the
        // new locale.
        res.updateConfiguration(config, res.getDisplayMetrics());

        String currentLangName = locale.toString();
    }
}
