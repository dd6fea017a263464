/*
 * Lets the user pick the app language from a single-choice list. A pick is kept under
 * temp_lang_index in temp_lang_prefs, which attachBaseContext applies as a preview locale when the
 * page is recreated, while LocaleHelper keeps the saved language apart. onCreate chooses the
 * starting row from a saved instance state or the saved language and clamps it to the list. Back,
 * save and cancel all go to one AppLangClickListener.
 */
package com.pelterio.tool.printer.ui.page;

import base.BaseActivity;

import printer.ui.callback.AppLangClickListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.common.SingleChoiceListRecyclerView;

import java.util.List;

import ui.compat.BluetoothDeviceHolder;

import app.util.ChoiceAdapter;
import app.util.LocaleHelper;

public class SettingAppLangActivity extends BaseActivity {
    /**
     * -1 means no row has been chosen yet.
     */
    public int currentSelectIndex = -1;

    public boolean restored = false;
    public SingleChoiceListRecyclerView langList;
    public Button saveButton;
    public Button cancelButton;
    /**
     * Index of the saved language; 2 when none is saved or the saved tag is not in the list.
     */
    public int savedLangIndex;
    public final AppLangClickListener clickListener = new AppLangClickListener(7, this);

    public SettingAppLangActivity() {
        super(1);
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // The saved language is applied to the base context before it is attached, so this page's
        // resources use it. A null value leaves the system locale. A row picked on this page
        // (temp_lang_index, written before recreate()) is previewed in place of the saved one.
        String savedLang = LocaleHelper.INSTANCE.getSavedLanguage(newBase);
        int previewIndex = newBase.getSharedPreferences("temp_lang_prefs", MODE_PRIVATE).getInt("temp_lang_index", -1);
        if (previewIndex != -1) {
            LocaleHelper.setLanguageByIndex(newBase, previewIndex);
        } else if (savedLang != null) {
            LocaleHelper.setLanguage(newBase, savedLang);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // 从SharedPreferences恢复选中索引
        SharedPreferences prefs = getSharedPreferences("temp_lang_prefs", MODE_PRIVATE);
        // The preview index is overwritten below unless an instance state is restored. Example:
        // preview index 0 and saved language index 1 with no saved state select row 1.
        int savedSelectIndex = prefs.getInt("temp_lang_index", -1);
        if (savedSelectIndex != -1) {
            currentSelectIndex = savedSelectIndex;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_androd_page_lang);

        langList = findViewById(R.id.device_list_rcv);
        saveButton = findViewById(R.id.complete_btn);
        cancelButton = findViewById(R.id.cancel_btn);

        View backView = findViewById(R.id.back_btn);
        backView.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        // A saved instance state overrides the preview index.
        if (savedInstanceState != null) {
            currentSelectIndex = savedInstanceState.getInt("current_select_index", -1);
            restored = true;
        }
        // 读取已保存的语言
        String savedLangTag = LocaleHelper.INSTANCE.getSavedLanguage(this);
        savedLangIndex = savedLangTag != null ? LocaleHelper.indexOfLanguage(savedLangTag) : -1;
        if (savedLangIndex == -1 ) {
            savedLangIndex = 2;
        }
        // 恢复选中状态
        int initialIndex = savedLangIndex;
        // Without a restored state, or when the restored value is -1, the saved language's row is
        // used.
        if (!restored || currentSelectIndex == -1) {
            currentSelectIndex = initialIndex;
        }

        List<?> languages = LocaleHelper.DISPLAY_NAMES_Str;
        int selectIndex = currentSelectIndex;
        SingleChoiceListRecyclerView list = langList;
        // 选中索引限制在列表范围内
        if (selectIndex > languages.size() - 1) {
            selectIndex = languages.size() - 1;
        }
        list.selectedPosition = selectIndex >= 0 ? selectIndex : 0;
        list.setAdapter(new ChoiceAdapter(list));
        list.itemListener = new BluetoothDeviceHolder(this);
    }

    // 在Activity中实现状态保存
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_select_index", currentSelectIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The back key leaves as the back button does, putting the saved language back.
        clickListener.onClick(findViewById(R.id.back_btn));
    }
}
