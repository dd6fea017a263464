/*
 * Checks how LocaleHelper chooses and applies the app language. The first initLanguage stores the
 * device language's code in the gl_app_lang_pref preferences and applies it to the resources.
 * Later calls keep that stored code whatever the device language becomes. wrapContext turns a
 * stored code with an Android region qualifier into a locale. Each test runs on a fresh
 * Robolectric application, so its preferences start empty.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.LocaleList;


import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocaleHelperTest {

    private static String saved(Context context) {
        return context.getSharedPreferences("gl_app_lang_pref", Context.MODE_PRIVATE)
                .getString("selected_lang_code", null);
    }

    @Test
    public void firstStartSavesTheDeviceLanguageAndLaterStartsKeepTheSavedOne() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the language ko is stored, without the region, yet the resources get the full ko-KR
        // locale.
        LocaleList.setDefault(new LocaleList(new Locale("ko", "KR")));
        LocaleHelper.initLanguage(context);
        assertEquals("ko", saved(context));
        assertEquals(new Locale("ko", "KR"), context.getResources().getConfiguration().getLocales().get(0));

        // A code is already stored, so the new th-TH device default is ignored.
        LocaleList.setDefault(new LocaleList(new Locale("th", "TH")));
        LocaleHelper.initLanguage(context);
        assertEquals("ko", saved(context));
    }

    @Test
    public void chineseOutsideChinaAndTaiwanFallsBackToEnglish() {
        Context context = RuntimeEnvironment.getApplication();
        // Chinese with region SG stores en rather than a Chinese code.
        LocaleList.setDefault(new LocaleList(new Locale("zh", "SG")));
        LocaleHelper.initLanguage(context);
        assertEquals("en", saved(context));
    }

    @Test
    public void wrappedContextTakesTheSavedRegionCode() {
        Context context = RuntimeEnvironment.getApplication();
        // zh-rTW is the resource-qualifier form, and wrapping turns it into the locale zh_TW.
        context.getSharedPreferences("gl_app_lang_pref", Context.MODE_PRIVATE).edit()
                .putString("selected_lang_code", "zh-rTW").commit();
        Context wrapped = LocaleHelper.wrapContext(context);
        assertEquals(new Locale("zh", "TW"), wrapped.getResources().getConfiguration().getLocales().get(0));
    }
}
