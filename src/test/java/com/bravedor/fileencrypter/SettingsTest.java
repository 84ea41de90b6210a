/*
 * Tests the settings screen opened from MainActivity's toolbar menu. Each test taps preference
 * rows and answers dialogs, then checks both the "pref" file and the switch states. Some tests
 * then go back to MainActivity to show a setting takes effect. Erasing runs off the main thread,
 * so folder removal is awaited by polling.
 */
package com.bravedor.fileencrypter;

import static com.bravedor.fileencrypter.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.SwitchPreference;

import com.bravedor.fileencrypter.filechooser.FileChooser;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 12 to 16: the settings screen as the toolbar menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private EncrypterSettings settings;
    private EncrypterSettings.SettingsFragment screen;

    /**
     * Recursive mode off; settings is read back from the fragment, so its menu can be clicked
     * later.
     */
    private void open() {
        main = launch(false);
        screen = openSettings(main);
        settings = (EncrypterSettings) screen.getActivity();
    }

    private SwitchPreference switchFor(String key) {
        return (SwitchPreference) screen.findPreference(key);
    }

    private void tap(String key) {
        Driver.tap(screen, key);
    }

    /**
     * Up to 200 checks 20 ms apart, about four seconds, before the test fails.
     */
    private static void awaitGone(File... folders) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            boolean gone = true;
            for (File folder : folders) {
                // Every folder given must be gone; one that still exists keeps the loop waiting.
                gone &= !folder.exists();
            }
            if (gone) {
                return;
            }
            Thread.sleep(20);
        }
        fail("not deleted");
    }

    @Test
    public void opensFromTheMenuShowingStoredValues() {
        // DeleteDecryption is stored false while DeleteEncryption stays unset, so the two show
        // stored and missing keys.
        prefs().edit().putBoolean("DeleteDecryption", false).commit();
        open();
        assertTrue(switchFor("use_fingerprints").isChecked());
        // This class sets up no fingerprint hardware, so the switch shows checked but disabled.
        assertFalse("no fingerprint hardware", switchFor("use_fingerprints").isEnabled());
        assertFalse(switchFor("use_recursive_mode").isChecked());
        assertTrue("a missing key reads as true", switchFor("delete_after_encryption").isChecked());
        assertFalse(switchFor("delete_after_decryption").isChecked());
        // The summary shows the CustomBase path launch stored.
        assertEquals(base().getPath(), screen.findPreference("select_custom_base_path").getSummary());
    }

    /** Restored by the system after the process died, before MainActivity has run again. */
    @Test
    public void opensAndErasesWhenRestoredWithoutMainActivity() throws Exception {
        prefs().edit().putString("CustomBase", base().getPath()).commit();
        File decrypted = write(new File(base(), "standard/decrypted/file.txt"), "x").getParentFile();
        // Clearing the static context mimics the system restoring the settings screen after the
        // process died.
        MainActivity.mainContext = null;
        EncrypterSettings restored = Robolectric.buildActivity(EncrypterSettings.class).setup().get();
        screen = (EncrypterSettings.SettingsFragment) restored.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(base().getPath(), screen.findPreference("select_custom_base_path").getSummary());
        // Erasing still works without MainActivity and removes the folder under the stored base.
        tap("erase_decrypt");
        awaitGone(decrypted);
    }

    @Test
    public void recursiveSwitchChoosesBetweenFileChooserAndTheFolderDialog() {
        open();
        // MainActivity is still alive behind the settings, so the new mode takes effect at its
        // next click.
        tap("use_recursive_mode");
        assertTrue(prefs().getBoolean("RecursiveMode", false));
        click(main, R.id.buttonEncrypt);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FilePickerDialog);
        tap("use_recursive_mode");
        assertFalse(prefs().getBoolean("RecursiveMode", true));
        assertFalse(switchFor("use_recursive_mode").isChecked());
        click(main, R.id.buttonEncrypt);
        assertEquals(FileChooser.class.getName(), started(main));
    }

    @Test
    public void deleteAfterSwitchesWarnFirst() {
        prefs().edit().putBoolean("DeleteEncryption", false).putBoolean("DeleteDecryption", false).commit();
        open();
        // The switch warns before storing anything; Yes stores true, and turning it off later
        // needs no warning.
        tap("delete_after_encryption");
        AlertDialog warning = latestDialog();
        assertEquals("WARNING", title(warning));
        assertFalse("nothing stored before the answer", prefs().getBoolean("DeleteEncryption", true));
        press(warning, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("DeleteEncryption", false));
        assertTrue(switchFor("delete_after_encryption").isChecked());
        tap("delete_after_encryption");
        assertFalse(prefs().getBoolean("DeleteEncryption", true));
        assertFalse(switchFor("delete_after_encryption").isChecked());

        tap("delete_after_decryption");
        // No leaves the switch off and false stored.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("DeleteDecryption", true));
        assertFalse(switchFor("delete_after_decryption").isChecked());
    }

    @Test
    public void eraseEntriesDeleteTheirFolders() throws Exception {
        open();
        File[] encrypted = {new File(base(), "standard/encrypted"), new File(base(), "advanced/encrypted")};
        File[] decrypted = {new File(base(), "standard/decrypted"), new File(base(), "advanced/decrypted")};
        for (File folder : new File[] {encrypted[0], encrypted[1], decrypted[0], decrypted[1]}) {
            // Files sit in a subfolder, so the erase must also remove nested content.
            write(new File(folder, "sub/file.txt"), "x");
        }
        tap("erase_decrypt");
        assertEquals("Deleted!", ShadowToast.getTextOfLatestToast());
        awaitGone(decrypted);
        // Erasing decrypted output leaves both encrypted folders in place.
        assertTrue(encrypted[0].exists() && encrypted[1].exists());
        tap("erase_encrypt");
        awaitGone(encrypted);
        // Fresh files, so erase_all is shown to remove one encrypted and one decrypted folder.
        write(new File(encrypted[1], "file.enc"), "x");
        write(new File(decrypted[0], "file.txt"), "x");
        tap("erase_all");
        awaitGone(encrypted[1], decrypted[0]);
    }

    @Test
    public void customBaseIsPickedStoredShownAndUsedByTheNextEncryption() throws Exception {
        File vault = new File(storage(), "vault");
        // The folder must exist for pickFolder to find its row.
        vault.mkdirs();
        open();
        tap("select_custom_base_path");
        pickFolder(vault);
        // The chosen folder is stored as its path string and shown as the summary.
        assertEquals(vault.getPath(), prefs().getString("CustomBase", null));
        assertEquals(vault.getPath(), screen.findPreference("select_custom_base_path").getSummary());

        write(new File(storage(), "plan.txt"), "plan");
        click(main, R.id.buttonEncrypt);
        chooseFile(main, "plan.txt");
        enterPassword(PASSWORD);
        awaitDialog("Success!");
        // The next standard encryption writes under the new base, in standard/encrypted.
        assertTrue(new File(vault, "standard/encrypted/plan.txt.enc").isFile());
    }

    @Test
    public void resetAsksFirstAndYesWritesTheResetValues() {
        prefs().edit().putBoolean("DeleteEncryption", true).putBoolean("DeleteDecryption", true).commit();
        open();
        // Recursive mode is switched on so the reset can be seen turning it off.
        tap("use_recursive_mode");
        // Menu item 1 of the settings activity is the reset entry.
        shadowOf(settings).clickMenuItem(1);
        AlertDialog ask = latestDialog();
        assertEquals("Are you sure?", title(ask));
        // No keeps RecursiveMode on and CustomBase unchanged.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("RecursiveMode", false));
        assertEquals(base().getPath(), prefs().getString("CustomBase", null));

        shadowOf(settings).clickMenuItem(1);
        // Yes clears both delete flags and recursive mode and sets the base to a fixed path. The
        // switches and summary update at once.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("DeleteEncryption", true));
        assertFalse(prefs().getBoolean("DeleteDecryption", true));
        assertFalse(prefs().getBoolean("RecursiveMode", true));
        assertEquals("/sdcard/EncrypterData", prefs().getString("CustomBase", null));
        assertFalse(switchFor("delete_after_encryption").isChecked());
        assertFalse(switchFor("delete_after_decryption").isChecked());
        assertFalse(switchFor("use_recursive_mode").isChecked());
        assertEquals("/sdcard/EncrypterData", screen.findPreference("select_custom_base_path").getSummary());
    }
}
