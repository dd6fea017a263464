/*
 * Settings screen that binds five spinners and a group of buttons, wires each to a listener picked
 * by an integer index, and shows the app version. One SettingOthersClickListener with index 4 is
 * kept in a field and shared by three controls. Every other control gets its own
 * SettingOthersClickListener, SettingsClickListener or GeneralClickListener. setupSpinner gives
 * each spinner an adapter over a string-array resource, common item and drop-down layouts, and a
 * SpinnerSelectionListener with index 1.
 */
package com.pelterio.tool.printer.ui.page;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import base.BaseActivity;

import printer.ui.callback.GeneralClickListener;
import printer.ui.callback.SettingOthersClickListener;
import printer.ui.callback.SettingsClickListener;
import printer.ui.callback.SpinnerSelectionListener;

public class SettingOthersActivity extends BaseActivity {
  public Spinner firstSpinner;
  public Spinner secondSpinner;
  public Spinner thirdSpinner;
  public Spinner fourthSpinner;
  public Spinner fifthSpinner;
  public Button firstButton;
  public Button secondButton;
  public Button thirdButton;
  public Button fourthButton;
  /**
   * A field initializer runs before onCreate, so this listener exists when the back control and
   * two other controls are bound to it.
   */
  public final SettingOthersClickListener clickListener = new SettingOthersClickListener(this, 4);
  public static final int DEFAULT_VALUE = 0;

  public SettingOthersActivity() {
    super(1);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(2131493016);
    findViewById(2131296360).setOnClickListener(this.clickListener);
    findViewById(2131296604).setOnClickListener(this.clickListener);
    findViewById(2131296820).setOnClickListener(this.clickListener);

    firstSpinner = findViewById(2131296370);
    secondSpinner = findViewById(2131296788);
    thirdSpinner = findViewById(2131296376);
    fourthSpinner = findViewById(2131296447);
    fifthSpinner = findViewById(2131296794);
    firstButton = findViewById(2131296818);
    secondButton = findViewById(2131296817);
    thirdButton = findViewById(2131296358);
    fourthButton = findViewById(2131296357);

    setupSpinner(firstSpinner, 2130903042);
    setupSpinner(secondSpinner, 2130903044);
    setupSpinner(thirdSpinner, 2130903045);
    setupSpinner(fourthSpinner, 2130903043);
    setupSpinner(fifthSpinner, 2130903055);
    // SettingsClickListener indices 0 to 3 go to these buttons and 4 to 7 to the controls bound
    // further down; SettingSoundLightActivity uses 8 to 15 of the same class.
    firstButton.setOnClickListener(new SettingsClickListener(0));
    secondButton.setOnClickListener(new SettingsClickListener(1));
    thirdButton.setOnClickListener(new SettingsClickListener(2));
    fourthButton.setOnClickListener(new SettingsClickListener(3));
    findViewById(2131296368).setOnClickListener(new SettingOthersClickListener(this, 0));
    findViewById(2131296786).setOnClickListener(new SettingOthersClickListener(this, 1));
    findViewById(2131296374).setOnClickListener(new SettingOthersClickListener(this, 2));
    findViewById(2131296445).setOnClickListener(new SettingOthersClickListener(this, 3));
    findViewById(2131296792).setOnClickListener(new GeneralClickListener(1));

    TextView textView = findViewById(2131297008);
    // Shows "v" plus versionName, so a versionName of 1.2.0 reads v1.2.0. Any exception from the
    // package lookup falls back to the fixed "Version Unknown" text.
    try {
      textView.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (Exception e) {
      e.printStackTrace();
      textView.setText("Version Unknown");
    }
    findViewById(2131296409).setOnClickListener(new SettingsClickListener(4));
    findViewById(2131296405).setOnClickListener(new SettingsClickListener(5));
    findViewById(2131296406).setOnClickListener(new SettingsClickListener(6));
    findViewById(2131296410).setOnClickListener(new SettingsClickListener(7));
  }

  /**
   * Used for all five spinners here. Each call builds a new adapter and a new
   * SpinnerSelectionListener with index 1, so no spinner shares either with another.
   */
  public final void setupSpinner(Spinner spinner, int arrayResId) {
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayResId, 2131493020);
    adapter.setDropDownViewResource(2131493019);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new SpinnerSelectionListener(1));
  }
}
