package telvovel.scan;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.espressif.espblufi.ui.ConfigureOptionsActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.pelterio.tool.printer.MainActivity;

/**
 * {@link TextWatcher} whose change depends on {@link #kind}:
 *
 *  - {@link #FILL_SAVED_PASSWORD} (kind == 0): on SSID edit in
 *    {@link ConfigureOptionsActivity}, looks up the value saved for the SSID in
 *    {@link ConfigureOptionsActivity#savedPasswords}, puts it into the password
 *    field and clears the SSID field's byte tag.
 *  - otherwise: persists the text as the interval value to SharedPreferences.
 */
public final class SsidTextWatcher implements TextWatcher {

    private static final int FILL_SAVED_PASSWORD = 0;

    public final AppCompatActivity target;
    public final int kind;

    public SsidTextWatcher(AppCompatActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Runs after every change, including text set by code, such as a pick from the SSID
        // chooser.
        switch (kind) {
            case FILL_SAVED_PASSWORD: {
                ConfigureOptionsActivity activity = (ConfigureOptionsActivity) target;
                String ssid = s.toString();
                // An SSID with no saved entry gives null, which empties the password field.
                String password = (String) activity.savedPasswords.get(ssid);
                ((TextInputEditText) activity.stationForm.passwordInput).setText(password);
                ((AppCompatAutoCompleteTextView) activity.stationForm.ssidInput).setTag(null);
                break;
            }

            default: {
                MainActivity mainActivity = (MainActivity) target;
                SharedPreferences prefs =
                        mainActivity.getSharedPreferences("PrinterToolPrefs", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // The text is stored as typed, with no check that it is a number. apply() writes
                // in the background.
                editor.putString("interval_value", s.toString());
                editor.apply();
                break;
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
