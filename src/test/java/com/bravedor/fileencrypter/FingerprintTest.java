/*
 * Tests the fingerprint prompt that gates MainActivity's buttons and the settings' fingerprint
 * switch, using Robolectric's fingerprint manager shadow to report a rejected or recognised
 * finger. Before each test the device gets the fingerprint feature, detected hardware and one
 * enrolled print. Without these, SettingsTest shows the switch disabled.
 */
package com.bravedor.fileencrypter;

import static com.bravedor.fileencrypter.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.SwitchPreference;

import com.bravedor.fileencrypter.filechooser.FileChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Job 11 and the settings' fingerprint switch, through the fingerprint-dialog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private ShadowFingerprintManager sensor;

    @Before
    public void enrolledSensor() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    @Test
    public void buttonsGoOnOnlyAfterARecognisedFinger() {
        // Single-file mode, so a recognised finger leads to FileChooser rather than the folder
        // dialog.
        MainActivity main = launch(false);
        click(main, R.id.buttonEncrypt);
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.two_factor_authentication), title(dialog));
        // A rejected finger must leave the prompt open and start nothing.
        sensor.authenticationFails();
        idle();
        assertTrue(dialog.isShowing());
        assertNull(started(main));
        sensor.authenticationSucceeds();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(FileChooser.class.getName(), started(main));

        // The negative button cancels, so no chooser is started.
        click(main, R.id.buttonAesDecrypt);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(started(main));

        // With Finger false the buttons skip the prompt; launch leaves it unset, which the earlier
        // clicks show still prompts.
        prefs().edit().putBoolean("Finger", false).commit();
        click(main, R.id.buttonAesEncrypt);
        assertEquals(FileChooser.class.getName(), started(main));
    }

    @Test
    public void turningTheSwitchOffNeedsAFinger() {
        EncrypterSettings.SettingsFragment screen = openSettings(launch(false));
        SwitchPreference fingerprints = (SwitchPreference) screen.findPreference("use_fingerprints");
        assertTrue(fingerprints.isEnabled());

        // Turning the switch off asks for a finger first, and Finger is stored only after one is
        // recognised.
        tap(screen, "use_fingerprints");
        assertEquals(screen.getString(R.string.two_factor_authentication), title(latestDialog()));
        sensor.authenticationSucceeds();
        idle();
        assertFalse(prefs().getBoolean("Finger", true));

        // Turning it back on needs no finger and stores true at once.
        tap(screen, "use_fingerprints");
        assertTrue(prefs().getBoolean("Finger", false));

        // Cancelling the prompt keeps Finger true and the switch checked.
        tap(screen, "use_fingerprints");
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("Finger", false));
        assertTrue(fingerprints.isChecked());
    }
}
