/*
 * Shows a settings screen whose switches and path entry mirror values kept in the shared
 * preferences file "pref", and writes every change back there with commit. The activity stores
 * itself in a static context and makes SettingsFragment its whole content. In onCreate the
 * fragment loads the layout, reads each stored value into its control, and registers itself as the
 * change and click listener for each entry. onPreferenceChange and onPreferenceClick then tell
 * entries apart by comparing the incoming preference with the fields. Turning a delete switch on
 * opens a warning dialog whose buttons store the choice; erase entries delete folders on a
 * background thread; the base path entry opens a directory picker and saves the chosen path under
 * "CustomBase".
 */
package com.bravedor.fileencrypter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.bravedor.fileencrypter.crypto.AppCompatPreferenceActivity;
import com.bravedor.fileencrypter.crypto.FileCrypto;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

import me.aflak.libraries.a.c;

public class EncrypterSettings extends AppCompatPreferenceActivity {

    /**
     * Set in onCreate; MainActivity.getCustomBase falls back to it when its own context is null,
     * and showDeleteWarning builds its dialog on it, so it must be assigned before either runs.
     */
    public static Context appContext;

    // Configure the action bar
    private void setupActionBar() {

        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, so the guard
        // avoids a NullPointerException.
        if(actionbar != null) {

            actionbar.setDisplayHomeAsUpEnabled(false);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {

        super.onCreate(savedInstanceBundle);

        // Assigned before the fragment is attached, so the fragment's dialogs can already use it.
        appContext = this;

        setupActionBar();

        // Replacing android.R.id.content makes the fragment fill the activity's root view; the
        // fragment loads its own preferences in its onCreate.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

    }

    // Settings Fragment
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, c {

        // Thread that deletes the stored folders selected by mode
        static class DeleteTask extends Thread implements Runnable {

            /**
             * 0 clears the "encrypted" and "decrypted" folders for both "standard" and "advanced",
             * 1 clears only the "encrypted" ones, 2 only the "decrypted" ones; any other value
             * deletes nothing.
             */
            int mode;

            public DeleteTask(int mode) {
                this.mode = mode;
            }

            @Override
            public void run() {
                // The thread was built without a Runnable target, so Thread.run does nothing here
                // and the switch below does all the work.
                super.run();

                switch(mode) {

                    case 0:

                        FileCrypto.deleteFolder("standard", "encrypted");
                        FileCrypto.deleteFolder("standard", "decrypted");
                        FileCrypto.deleteFolder("advanced", "encrypted");
                        FileCrypto.deleteFolder("advanced", "decrypted");
                        break;
                    case 1:
                        FileCrypto.deleteFolder("standard", "encrypted");
                        FileCrypto.deleteFolder("advanced", "encrypted");
                        break;
                    case 2:
                        FileCrypto.deleteFolder("standard", "decrypted");
                        FileCrypto.deleteFolder("advanced", "decrypted");
                        break;

                }

            }
        }

        // Switch preferences (fingerprint one is enabled only on Marshmallow and up)
        private SwitchPreference fingerprintPref;
        private SwitchPreference recursivePref;
        private SwitchPreference deleteEncryptionPref;
        private SwitchPreference deleteDecryptionPref;

        // Preference for 'erase' and, 'custom base path'
        private Preference eraseAllPref;
        private Preference eraseEncryptPref;
        private Preference eraseDecryptPref;
        /**
         * Its summary shows the stored base path; onCreate, the reset dialog and the picker
         * callback all update it.
         */
        private Preference customBasePref;

        // Reset Settings Dialog
        private void showResetDialog() {

            // The dialog's buttons write to "pref" through getActivity(), so the fragment must
            // still be attached when they are pressed.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle("Are you sure?")
                    .setMessage("This will reset the settings to default!")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Shared Preferences to reset
                            SharedPreferences dataPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                            // One editor is reused; each commit writes everything put so far. The
                            // reset sets both delete flags and the recursive flag to false and the
                            // path to its default, and updates each control so the screen matches
                            // storage; the "Finger" flag is left unchanged.
                            SharedPreferences.Editor editor;

                            // UnCheck Boxes
                            // Delete Encryption
                            editor = dataPref.edit();
                            editor.putBoolean("DeleteEncryption", false);
                            editor.commit();
                            deleteEncryptionPref.setChecked(false);

                            // Delete Decryption
                            editor.putBoolean("DeleteDecryption", false);
                            editor.commit();
                            deleteDecryptionPref.setChecked(false);

                            // Recursive Mode
                            editor.putBoolean("RecursiveMode", false);
                            editor.commit();
                            recursivePref.setChecked(false);

                            // Custom Path
                            editor.putString("CustomBase", "/sdcard/EncrypterData");
                            editor.commit();
                            // Same fallback path that onCreate and MainActivity.getCustomBase use
                            // when no path is stored.
                            customBasePref.setSummary("/sdcard/EncrypterData");

                            // Close Dialog
                            dialog.cancel();

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alert.create().show();

        }

        // Warning dialog before deleting original files
        private void showDeleteWarning(final int mode) {

            // Built on the static appContext rather than getActivity(); the activity sets it in
            // its onCreate before the fragment exists.
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);

            alert.setTitle("WARNING")
                    .setMessage("This process will delete your ORIGINAL files after encryption/Decryption success.")
                    .setCancelable(false)
                    .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Here mode 0 means encryption and 1 means decryption, not
                            // DeleteTask's meanings.
                            enableDeletePref(mode);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel stores false, so the flag ends off when the user declines the
                            // warning.
                            disableDeletePref(mode);
                            dialog.cancel();
                        }
                    });

            alert.create().show();

        }

        /**
         * Mode 0 writes "DeleteEncryption" true and checks its switch, mode 1 does the same for
         * "DeleteDecryption"; any other mode changes nothing.
         */
        private void enableDeletePref(int enableMode) {

            SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

            if(enableMode == 0) {

                SharedPreferences.Editor editor = deleteData.edit();
                editor.putBoolean("DeleteEncryption", true);
                editor.commit();
                deleteEncryptionPref.setChecked(true);

            } else if(enableMode == 1) {

                SharedPreferences.Editor editor = deleteData.edit();
                editor.putBoolean("DeleteDecryption", true);
                editor.commit();
                deleteDecryptionPref.setChecked(true);

            }

        }

        /**
         * Mirror of enableDeletePref: the same modes, but writing false and unchecking the switch.
         */
        private void disableDeletePref(int disableMode) {

            SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

            if(disableMode == 0) {

                SharedPreferences.Editor editor = deleteData.edit();
                editor.putBoolean("DeleteEncryption", false);
                editor.commit();
                deleteEncryptionPref.setChecked(false);

            } else if(disableMode == 1) {

                SharedPreferences.Editor editor = deleteData.edit();
                editor.putBoolean("DeleteDecryption", false);
                editor.commit();
                deleteDecryptionPref.setChecked(false);

            }

        }

        /**
         * Overrides a method of c; it writes "Finger" as false and leaves the switch's checked
         * state alone.
         */
        @Override
        public void Y() {

            // Save fingerprint use
            SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = deleteData.edit();
            editor.putBoolean("Finger", false);
            editor.commit();

        }

        /**
         * Overrides a method of c; unlike Y, it also checks the switch after storing true.
         */
        @Override
        public void Z() {

            // Save fingerprint use
            SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = deleteData.edit();
            editor.putBoolean("Finger", true);
            editor.commit();
            fingerprintPref.setChecked(true);

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceBundle) {

            super.onCreate(savedInstanceBundle);
            // Every findPreference below needs its key in R.xml.settings_encrypter; a missing key
            // returns null and the listener call after it throws.
            addPreferencesFromResource(R.xml.settings_encrypter);

            // Declare Fingerprint Preference and Set On Change Listener to "This" class
            fingerprintPref = (SwitchPreference) findPreference("use_fingerprints");
            fingerprintPref.setOnPreferenceChangeListener(this);

            // Get Preference
            SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

            // Default For Fingerprint Toggle
            boolean fingerBool = deleteData.getBoolean("Finger", true);

            // A missing "Finger" key counts as true, so on first run the switch shows on.
            if(fingerBool == true) {

                fingerprintPref.setChecked(true);

            } else if(fingerBool == false) {

                fingerprintPref.setChecked(false);

            }

            // Disable For Versions Below MarshMallow
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Disable if fingerprints can't be used.
                if(!me.aflak.libraries.b.c.a(getActivity()))
                    fingerprintPref.setEnabled(false);
                else
                    fingerprintPref.setEnabled(true);

            } else {

                // Below API 23 the switch is always disabled; from 23 on it is enabled only when
                // me.aflak.libraries.b.c.a returns true for the activity. Either way its checked
                // state stays as read above.
                fingerprintPref.setEnabled(false);

            }

            // Recursive Mode Setting
            recursivePref = (SwitchPreference) findPreference("use_recursive_mode");
            recursivePref.setOnPreferenceChangeListener(this);

            // Set Default Value
            boolean recursiveDefault = deleteData.getBoolean("RecursiveMode", true);

            // Missing key counts as true, so recursive mode reads as on until something stores a
            // value.
            if(recursiveDefault == true) {

                recursivePref.setChecked(true);

            } else if(recursiveDefault == false) {

                recursivePref.setChecked(false);

            }

            // Delete Encrypted File Setting
            deleteEncryptionPref = (SwitchPreference) findPreference("delete_after_encryption");
            deleteEncryptionPref.setOnPreferenceChangeListener(this);

            // Set default value
            boolean deleteEncryptionDefault = deleteData.getBoolean("DeleteEncryption", true);

            // Missing key counts as true here too, which is also the default the change handler
            // reads back after writing.
            if(deleteEncryptionDefault == true) {

                deleteEncryptionPref.setChecked(true);

            } else if (deleteEncryptionDefault == false) {

                deleteEncryptionPref.setChecked(false);

            }

            // Same pattern as the encryption switch, keyed "DeleteDecryption".
            deleteDecryptionPref = (SwitchPreference) findPreference("delete_after_decryption");
            deleteDecryptionPref.setOnPreferenceChangeListener(this);

            // Set Default Value
            boolean deleteDecryptionDefault = deleteData.getBoolean("DeleteDecryption", true);

            if(deleteDecryptionDefault == true) {

                deleteDecryptionPref.setChecked(true);

            } else if (deleteDecryptionDefault == false) {

                deleteDecryptionPref.setChecked(false);

            }

            // Set on Click Listener for all
            eraseAllPref = findPreference("erase_all");
            // All four clickable entries share onPreferenceClick, which tells them apart by
            // reference.
            eraseAllPref.setOnPreferenceClickListener(this);

            eraseEncryptPref = findPreference("erase_encrypt");
            eraseEncryptPref.setOnPreferenceClickListener(this);

            eraseDecryptPref = findPreference("erase_decrypt");
            eraseDecryptPref.setOnPreferenceClickListener(this);

            customBasePref = findPreference("select_custom_base_path");
            customBasePref.setOnPreferenceClickListener(this);

            SharedPreferences customBasePrefPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            String customBaseName = customBasePrefPref.getString("CustomBase", "/sdcard/EncrypterData");
            // Shows the stored path, or "/sdcard/EncrypterData" when none has been saved.
            customBasePref.setSummary(customBaseName);

            // Set ActionMenu

            setHasOptionsMenu(true);

        }

        // SetUp Options Menu
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            // Item id 1 is the value onOptionsItemSelected matches to open the reset dialog;
            // SHOW_AS_ACTION_ALWAYS keeps it on the bar instead of the overflow menu.
            menu.add(Menu.NONE, 1, Menu.NONE, "Reset Settings").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }

        // OnSelect Action
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();

            switch(id) {

                case 1:
                    showResetDialog();
                    return true;
                default:
                    return super.onContextItemSelected(item);

            }

        }

        // Preference Change Manager
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // Handle Fingerprint eventListener
            if(preference == fingerprintPref) {

                // value is the Boolean the switch is about to take. Turning it off stores nothing
                // here: when me.aflak.libraries.b.c.a returns true, a builder from
                // me.aflak.libraries.b.c.b is given two string resources and this fragment, and
                // "Finger" is written only later by Y or Z. When that check returns false, nothing
                // further happens in this branch.
                if ((boolean) value == false) {

                    // Confirm with a fingerprint before turning it off
                    if (me.aflak.libraries.b.c.a(getActivity()))
                        me.aflak.libraries.b.c.b(getActivity())
                                .a(R.string.two_factor_authentication)
                                .b(R.string.fingerprints_confirm)
                                .a(this)
                                .a();

                } else if ((boolean) value == true) {

                    SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = deleteData.edit();
                    editor.putBoolean("Finger", true);
                    editor.commit();

                }

                // Returning true accepts the change, so the switch takes the new state; the value
                // in "pref" is handled separately above.
                return true;

            }

            // Handle Recursive Mode Setting
            else if(preference == recursivePref)
            {

                // Both branches write the flag and set the checked state directly, so "pref" and
                // the switch match.
                if((boolean) value == true) {

                    // Turn on Recursive Mode Preference
                    SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = deleteData.edit();
                    editor.putBoolean("RecursiveMode", true);
                    editor.commit();
                    recursivePref.setChecked(true);

                } else if((boolean) value == false) {

                    // Turn off Recursive Mode Preference
                    SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = deleteData.edit();
                    editor.putBoolean("RecursiveMode", false);
                    editor.commit();
                    recursivePref.setChecked(false);

                }

                return true;

            }

            // Handle Delete Encryption Setting
            else if(preference == deleteEncryptionPref) {

                // Fetched before the branch because both branches and the read-back after them use
                // it.
                SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

                if ((boolean) value == true) {

                    // Show Dialog for warning
                    showDeleteWarning(0);


                } else if ((boolean) value == false) {

                    // Turn off DeleteEncrypt Preference
                    SharedPreferences.Editor editor = deleteData.edit();
                    editor.putBoolean("DeleteEncryption", false);
                    editor.commit();

                }

                // Reads the stored flag back (missing counts as true). When turning on, the
                // warning dialog is still open at this point, so the value read is the one stored
                // before; the dialog's button stores the final choice later through
                // enableDeletePref or disableDeletePref.
                deleteEncryptionPref.setChecked(deleteData.getBoolean("DeleteEncryption", true));

                return true;
            }

            // Handle Delete Decryption Setting
            else if(preference == deleteDecryptionPref) {

                SharedPreferences deleteData = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

                if ((boolean) value == true) {

                    // Show Dialog for warning
                    showDeleteWarning(1);


                } else if ((boolean) value == false) {

                    // Turn off DeleteDecrypt Preference
                    SharedPreferences.Editor editor = deleteData.edit();
                    editor.putBoolean("DeleteDecryption", false);
                    editor.commit();

                }

                // Same read-back as for encryption: while the warning is open this is still the
                // previously stored "DeleteDecryption" value.
                deleteDecryptionPref.setChecked(deleteData.getBoolean("DeleteDecryption", true));

                return true;

            }

            // If none of these, return false
            return false;

        }

        // Handle PrefClick Event
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Each erase entry starts a DeleteTask so folder removal runs off the UI thread; the
            // toast is shown as soon as the thread starts, without waiting for it. Modes: 0 all
            // folders, 1 encrypted only, 2 decrypted only.
            if(preference == eraseAllPref) {

                // Do Threaded Deletion
                new DeleteTask(0).start();

                // Show Deleted!
                Toast.makeText(getActivity(), "Deleted!", Toast.LENGTH_LONG).show();

                return true;
            }

            else if(preference == eraseEncryptPref) {

                // Do Threaded Deletion
                new DeleteTask(1).start();

                // Show Deleted!
                Toast.makeText(getActivity(), "Deleted!", Toast.LENGTH_LONG).show();
                return true;
            }

            else if(preference == eraseDecryptPref) {

                // Do Threaded Deletion
                new DeleteTask(2).start();

                // Show Deleted!
                Toast.makeText(getActivity(), "Deleted!", Toast.LENGTH_LONG).show();
                return true;
            }

            else if(preference == customBasePref) {

                // The picker allows one directory. Its root, error directory and starting offset
                // are all external storage, so browsing starts there and returns there on an
                // error. No extension filter is set.
                DialogProperties properties = new DialogProperties();

                properties.selection_mode = DialogConfigs.SINGLE_MODE;
                properties.selection_type = DialogConfigs.DIR_SELECT;
                properties.root = new File(Environment.getExternalStorageDirectory().getPath());
                properties.error_dir = new File(Environment.getExternalStorageDirectory().getPath());
                properties.offset = new File(Environment.getExternalStorageDirectory().getPath());
                properties.extensions = null;

                FilePickerDialog dialog = new FilePickerDialog(getActivity(), properties);

                dialog.setTitle("Select a File");

                dialog.setDialogSelectionListener(new DialogSelectionListener() {

                    @Override
                    public void onSelectedFilePaths(String[] files) {

                        // SINGLE_MODE limits the selection to one path, so only the first entry is
                        // read; it is stored under "CustomBase", the key
                        // MainActivity.getCustomBase reads.
                        String filePath = files[0];
                        SharedPreferences customBasePath = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = customBasePath.edit();
                        editor.putString("CustomBase", filePath);
                        editor.commit();

                        // Set Summary of the Preference
                        customBasePref.setSummary(filePath);

                    }

                });

                dialog.show();

                return true;

            }

            // Preferences not handled above return false, so the click is left to default
            // handling.
            return false;

        }

    }

}
