/*
 * Screen with two spinners for language and character set. Each spinner is filled from its own
 * string-array resource, shares the same item and drop-down layouts, and gets a
 * SpinnerSelectionListener with index 0. The back control uses the BackClickListener held in a
 * field, and two more controls get LangCharsetClickListener instances with indices 0 and 1.
 */
package com.pelterio.tool.printer.ui.page;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import base.BaseActivity;

import printer.ui.callback.LangCharsetClickListener;
import printer.ui.callback.SpinnerSelectionListener;

import support.BackClickListener;

public class SettingLangCharsetActivity extends BaseActivity {
  public Spinner langSpinner;
  public Spinner charsetSpinner;
  /**
   * Created in the field initializer with index 8, so it already exists when onCreate binds the
   * back control.
   */
  public final BackClickListener backListener = new BackClickListener(8, this);

  public SettingLangCharsetActivity() {
    super(1);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(2131493015);
    findViewById(2131296360).setOnClickListener(backListener);
    langSpinner = findViewById(2131296609);
    charsetSpinner = findViewById(2131296429);
    Spinner chSpinner = this.charsetSpinner;
    ArrayAdapter<CharSequence> chAdapter = ArrayAdapter.createFromResource(this, 2130903050, 2131493020);
    chAdapter.setDropDownViewResource(2131493019);
    chSpinner.setAdapter(chAdapter);
    // Each spinner gets its own SpinnerSelectionListener instance, both with index 0; the
    // other-settings screen uses index 1 instead.
    chSpinner.setOnItemSelectedListener(
        new SpinnerSelectionListener(0));
    Spinner languageSpinner = this.langSpinner;
    ArrayAdapter<CharSequence> langAdapter = ArrayAdapter.createFromResource(this, 2130903051, 2131493020);
    langAdapter.setDropDownViewResource(2131493019);
    languageSpinner.setAdapter(langAdapter);
    languageSpinner.setOnItemSelectedListener(
        new SpinnerSelectionListener(0));
    findViewById(2131296608).setOnClickListener(new LangCharsetClickListener(this, 0));
    findViewById(2131296428).setOnClickListener(new LangCharsetClickListener(this, 1));
  }
}
