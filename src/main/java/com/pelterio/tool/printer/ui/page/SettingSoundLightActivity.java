/*
 * Sound and light settings screen that binds ten buttons and two spinners. Eight buttons get
 * SettingsClickListener with indices 8 to 15, and two get SettingSoundLightClickListener with
 * indices 0 and 1. The back control gets BackClickListener with index 9. The two spinners are
 * filled from string-array resources using the platform's simple spinner layouts, and unlike the
 * other settings screens they get no selection listener.
 */
package com.pelterio.tool.printer.ui.page;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import base.BaseActivity;

import printer.ui.callback.SettingSoundLightClickListener;
import printer.ui.callback.SettingsClickListener;

import support.BackClickListener;

public class SettingSoundLightActivity extends BaseActivity {
  public Button buttonOne;
  public Button buttonTwo;
  public Button buttonThree;
  public Button buttonFour;
  public Button buttonFive;
  public Button buttonSix;
  public Button buttonSeven;
  public Button buttonEight;
  public Button buttonNine;
  public Button buttonTen;
  public Spinner firstSpinner;
  public Spinner secondSpinner;
  public static final int DEFAULT_VALUE = 0;

  public SettingSoundLightActivity() {
    super(1);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(2131493017);

    // Field numbering follows neither lookup order nor listener order: buttonFive is looked up
    // first and gets index 8, while buttonOne gets index 12.
    buttonFive = findViewById(2131296645);
    buttonSix = findViewById(2131296644);
    buttonSeven = findViewById(2131296893);
    buttonEight = findViewById(2131296892);

    buttonOne = findViewById(2131296475);
    buttonTwo = findViewById(2131296584);
    buttonThree = findViewById(2131296449);
    buttonFour = findViewById(2131296976);

    firstSpinner = findViewById(2131296333);
    secondSpinner = findViewById(2131296331);

    buttonNine = findViewById(2131296565);
    buttonTen = findViewById(2131296735);
    
    buttonFive.setOnClickListener(new SettingsClickListener(8));

    buttonSix.setOnClickListener(new SettingsClickListener(9));

    buttonSeven.setOnClickListener(new SettingsClickListener(10));

    buttonEight.setOnClickListener(new SettingsClickListener(11));

    buttonOne.setOnClickListener(new SettingsClickListener(12));

    buttonTwo.setOnClickListener(new SettingsClickListener(13));

    buttonThree.setOnClickListener(new SettingSoundLightClickListener(this, 0));

    buttonFour.setOnClickListener(new SettingSoundLightClickListener(this, 1));

    buttonNine.setOnClickListener(new SettingsClickListener(14));

    buttonTen.setOnClickListener(new SettingsClickListener(15));

    findViewById(2131296361).setOnClickListener(new BackClickListener(9, this));

    // Uses the built-in android.R layouts rather than the app's own item and drop-down layouts
    // used by the other settings screens.
    ArrayAdapter<CharSequence> flashAdapter = ArrayAdapter.createFromResource(this, 2130903041, android.R.layout.simple_spinner_item);
    flashAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    firstSpinner.setAdapter(flashAdapter);

    ArrayAdapter<CharSequence> buzzerAdapter = ArrayAdapter.createFromResource(this, 2130903040, android.R.layout.simple_spinner_item);
    buzzerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    secondSpinner.setAdapter(buzzerAdapter);
  }

}
