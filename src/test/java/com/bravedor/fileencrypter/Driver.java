/*
 * Helpers shared by the Robolectric tests, driving the app as a user would: buttons, alert
 * dialogs, FileChooser, the settings screen and the filepicker library's folder dialog, each
 * followed by a turn of the main looper so posted work runs before the caller asserts. Shared
 * state is the "pref" preferences file and Robolectric's external storage folder, and launch seeds
 * the preferences before the activity is built. Intents the app starts for a result queue on the
 * activity's shadow, and answerPermission, started, chooseFile and openSettings each take the next
 * one. So a test must consume them in the order the app started them.
 */
package com.bravedor.fileencrypter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.bravedor.fileencrypter.filechooser.FileChooser;
import com.github.angads25.filepicker.model.FileListItem;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Drives the app the way a user does: buttons, dialogs, FileChooser and the folder dialog. */
class Driver {

    /**
     * Used for every encryption and for the decryption that must succeed; WRONG_PASSWORD is the
     * one that must fail.
     */
    static final String PASSWORD = "correct horse";
    static final String WRONG_PASSWORD = "battery staple"; // same length as PASSWORD

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Tests seed settings and check their stored results through this file, with keys such as
     * CustomBase, RecursiveMode, Finger, DeleteEncryption and DeleteDecryption.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * Robolectric's emulated external storage: the top folder of FileChooser and the folder every
     * path in pickFolder must lie under.
     */
    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** Custom base under external storage, so that the folder dialog can reach it. */
    static File base() {
        return new File(storage(), "EncrypterData");
    }

    /**
     * The single permission asked for; answerPermission echoes it back as the request's names, and
     * MainActivityTest compares it with the request.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void grantStorage() {
        // Both read and write are granted, so the app's permission checks pass and it starts no
        // request of its own.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Answers the next permission request as the platform does, granting or refusing storage; returns its code. */
    static int answerPermission(MainActivity main, boolean grant) {
        // A runtime permission request reaches the shadow as an activity started for a result with
        // the platform's request action. Asserting that action fails at once if something else was
        // queued first.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
        if (grant) {
            // Granted before the result arrives, so a later permission check by the app agrees
            // with the answer it gets.
            grantStorage();
        }
        // The result carries the names asked and a parallel results array, one entry for the one
        // permission, as the platform's permission screen returns them.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, data);
        idle();
        // Returned so tests can check which request code the activity or a tab used.
        return asked.requestCode;
    }

    /** Storage granted, the base in a temporary folder and the given recursive mode; then MainActivity. */
    static MainActivity launch(boolean recursive) {
        // Granting first means startup queues no permission request, so the next started intent a
        // test reads comes from its own click.
        grantStorage();
        // commit writes at once, so onCreate already sees the custom base and the recursive mode.
        prefs().edit().putString("CustomBase", base().getPath()).putBoolean("RecursiveMode", recursive).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // Runs every main-looper task due now, such as dialog shows and handlers the app posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    static File write(File file, String text) throws IOException {
        // Missing parent folders are created; mkdirs returns false when they exist, which is fine
        // here.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Encoded as UTF-8, the same charset read decodes with, so tests compare text exactly.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The class of the next activity the app started for a result, or null. */
    static String started(MainActivity main) {
        // Takes the intent off the queue, so a second call sees the following one, or null once
        // none is left.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        return next == null ? null : next.intent.getComponent().getClassName();
    }

    static AlertDialog latestDialog() {
        // The most recently built alert dialog, whether or not it is still showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        // String.valueOf turns a null title into "null" instead of throwing, so comparisons just
        // fail.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Lets the work threads finish while the main looper turns, until a dialog with this title shows. */
    static AlertDialog awaitDialog(String title) throws InterruptedException {
        // 1200 rounds with 50 ms sleeps allow about a minute before the test fails.
        for (int i = 0; i < 1200; i++) {
            idle();
            AlertDialog dialog = latestDialog();
            // Only a showing dialog counts, so a dismissed "Success!" from an earlier run in the
            // same test cannot satisfy a later wait.
            if (dialog != null && dialog.isShowing() && title.equals(title(dialog))) {
                return dialog;
            }
            Thread.sleep(50);
        }
        fail("no dialog titled " + title);
        // Never reached, since fail throws; it only satisfies the return type.
        return null;
    }

    /** Types the password into the password dialog and taps OK. */
    static void enterPassword(String password) {
        // Assumes the latest alert dialog is the password prompt holding an EditText with id
        // editText.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(password);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** FileChooser as the fragment started it: taps each name, ".." for Back. */
    static void chooseFile(MainActivity main, String... names) {
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileChooser.class.getName(), started.getComponent().getClassName());
        // Building FileChooser from the intent MainActivity started makes it behave as the one the
        // app opened.
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, started).setup().get();
        for (String name : names) {
            if (name.equals("..")) {
                // Back moves FileChooser to the parent folder, or finishes it without data at the
                // top folder.
                chooser.onBackPressed();
                continue;
            }
            ListView list = chooser.getListView();
            int position = -1;
            for (int i = 0; i < list.getCount(); i++) {
                String row = (String) list.getItemAtPosition(i);
                // Folder rows end in "/", so both forms are matched; if no row matches, position
                // stays -1.
                if (row.equals(name) || row.equals(name + "/")) {
                    position = i;
                }
            }
            // Reaches onListItemClick: a folder row relists, a file row sets RESULT_OK with
            // FilePath and finishes.
            list.performItemClick(null, position, position);
        }
        // The chooser's result code and data go back to MainActivity as the platform would deliver
        // them; a chooser left by Back has no data.
        shadowOf(main).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    /** The settings screen as the toolbar menu item opens it. */
    static EncrypterSettings.SettingsFragment openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.settings);
        // The menu item starts EncrypterSettings for a result; its intent is consumed here to
        // build that activity.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        EncrypterSettings settings = Robolectric.buildActivity(EncrypterSettings.class, started).setup().get();
        idle();
        // The preference screen is the fragment placed in the activity's content view.
        return (EncrypterSettings.SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the screen's list. */
    static void tap(EncrypterSettings.SettingsFragment screen, String key) {
        // PreferenceFragment shows its preferences in the list with the platform id list.
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        Preference preference = screen.findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared by identity with the Preference object, so the row found is the
            // one bound to that key.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** The filepicker library's dialog: enters folders down to the last one, marks it, taps Select. */
    static void pickFolder(File folder) {
        FilePickerDialog dialog = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // The folder must lie under storage. For example, with storage /s and folder
        // /s/EncrypterData/standard/encrypted, relative is EncrypterData/standard/encrypted,
        // giving three names.
        String relative = folder.getAbsolutePath().substring(storage().getAbsolutePath().length() + 1);
        String[] names = relative.split("/");
        ListView list = (ListView) dialog.findViewById(com.github.angads25.filepicker.R.id.fileList);
        File at = storage();
        for (int n = 0; n < names.length; n++) {
            at = new File(at, names[n]);
            int position = -1;
            for (int i = 0; i < list.getCount(); i++) {
                // Each level is found by comparing the item's location with the absolute path
                // built so far.
                if (((FileListItem) list.getItemAtPosition(i)).getLocation().equals(at.getAbsolutePath())) {
                    position = i;
                }
            }
            // Folders above the last are entered by tapping their rows. The last is chosen by
            // clicking the mark in its row view, since tapping its row would enter it.
            if (n < names.length - 1) {
                list.performItemClick(null, position, position);
            } else {
                list.getAdapter().getView(position, null, list)
                        .findViewById(com.github.angads25.filepicker.R.id.file_mark).performClick();
            }
        }
        // Select hands the marked folder to the dialog's listener in the app.
        dialog.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        idle();
    }
}
