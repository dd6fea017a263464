package printer.ui.callback;

import android.content.Context;
import android.view.View;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SettingAppLangActivity;

import app.util.LocaleHelper;

/**
 * Buttons of the app-language page: complete saves the language being previewed; back and cancel
 * put the saved language back. Each of them leaves the page.
 */
public final class AppLangClickListener implements View.OnClickListener {

    public final int mode;

    public final SettingAppLangActivity activity;

    public AppLangClickListener(int mode, SettingAppLangActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SettingAppLangActivity langActivity = activity;
        // The preview index only carries a pick through the page's own recreate().
        langActivity.getSharedPreferences("temp_lang_prefs", Context.MODE_PRIVATE).edit()
                .remove("temp_lang_index").apply();
        // Every button other than complete_btn restores the saved language.
        if (view.getId() == R.id.complete_btn) {
            // currentSelectIndex must lie within LANGUAGE_CODES. Otherwise this throws after the
            // preview index was removed and before anything is saved.
            String langCode = LocaleHelper.LANGUAGE_CODES[langActivity.currentSelectIndex];
            langActivity.getSharedPreferences("gl_app_lang_pref", Context.MODE_PRIVATE).edit()
                    .putString("selected_lang_code", langCode).apply();
            // Stored first, then applied, so the saved code and the active locale agree.
            LocaleHelper.setLanguage(langActivity, langCode);
        } else {
            LocaleHelper.setLanguageByIndex(langActivity, langActivity.savedLangIndex);
        }
        langActivity.finish();
    }
}
