/*
 * One test checks that the settings switch reads and writes the "show_welcome_dialog" boolean in
 * the "mishomote_preferences" SharedPreferences file. The switch shows the stored value when the
 * screen opens, and each click stores the new value at once.
 */
package com.zaltatra.mishomote.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.widget.SwitchCompat;

import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The welcome-dialog setting, from the drawer. */
public class SettingsActivityTest extends AppTestBase {

    @Test
    public void switchTurnsTheWelcomeDialogOffAndOn() {
        MainActivity main = openMainAsAnn();
        SharedPreferences prefs = main.getSharedPreferences("mishomote_preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the switch starts checked when the screen opens.
        prefs.edit().putBoolean("show_welcome_dialog", true).commit();

        tapDrawer(main, R.id.drawerSettings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        SwitchCompat toggle = settings.findViewById(R.id.switchWelcomeDialog);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // The default here is true, so reading false shows the click stored it without any
        // separate save step.
        assertFalse(prefs.getBoolean("show_welcome_dialog", true));

        // A new visit shows the stored value, and switching it back stores true.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        toggle = settings.findViewById(R.id.switchWelcomeDialog);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // The default is now false, so reading true shows the second click stored it.
        assertTrue(prefs.getBoolean("show_welcome_dialog", false));
    }
}
