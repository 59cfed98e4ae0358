package com.zaltatra.mishomote.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.zaltatra.mishomote.R;

/**
 * Shows the app's one stored setting, show_welcome_dialog, as a switch. MainActivity reads it
 * with the same default of true.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.mishomote_preferences), MODE_PRIVATE);

        // Checked before the listener is set, so showing the stored value writes nothing.
        SwitchCompat switchWelcomeDialog = findViewById(R.id.switchWelcomeDialog);
        switchWelcomeDialog.setChecked(sharedPreferences.getBoolean("show_welcome_dialog", true));
        switchWelcomeDialog.setOnCheckedChangeListener((buttonView, isChecked) ->
                sharedPreferences.edit().putBoolean("show_welcome_dialog", isChecked).apply());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
