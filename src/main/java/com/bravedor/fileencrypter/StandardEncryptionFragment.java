/*
 * Drives the standard encrypt and decrypt buttons with the same flow as the advanced fragment. A
 * click sets encryptMode, may start the me.aflak.libraries builder chain with this fragment as
 * listener, and then checks write-external-storage permission before choosing a file. Recursive
 * mode uses a directory dialog that fills pickedFile, while the FileChooser activity fills
 * selectedFile, and onActivityResult then derives outputFile under the standard folder. Every
 * route ends by opening a CryptoController dialog or prompt with argument 0, and the decrypt click
 * reuses Y for its permission step.
 */
package com.bravedor.fileencrypter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravedor.fileencrypter.crypto.CryptoController;
import com.bravedor.fileencrypter.filechooser.FileChooser;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

public class StandardEncryptionFragment extends Fragment implements View.OnClickListener, me.aflak.libraries.a.c {
    Button encryptButton;
    Button decryptButton;
    /**
     * Static, so one value is shared by every instance and visible outside the fragment;
     * selectedFile is set by onActivityResult, pickedFile by the directory listener, outputFile
     * only by onActivityResult.
     */
    public static File selectedFile, outputFile, pickedFile; //Selected: InputFile, Output: OutputFile
    /**
     * Set by each button click and read by every later callback to pick request code 0 or 1 and
     * the dialog or the prompt.
     */
    public static boolean encryptMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        //Find Buttons by ID
        encryptButton = v.findViewById(R.id.buttonEncrypt);
        encryptButton.setOnClickListener(this);
        decryptButton = v.findViewById(R.id.buttonDecrypt);
        decryptButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data, as from a cancelled chooser, clears selectedFile so the no-file branch fires
        // instead of reusing a stale choice.
        if (data != null) {
            String selectFileName = data.getStringExtra("FilePath");
            selectedFile = new File(selectFileName);
        } else
            selectedFile = null;
        // Code 0 marks the encrypt request, accepted only with an OK result and a path.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && selectedFile != null) {
            //Set output File
            outputFile = new File(MainActivity.getCustomBase()+"/standard/encrypted/" + selectedFile.getName() + ".enc");
            CryptoController.showPasswordDialog(0);
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && selectedFile != null) {
            //Set output File with same name but extension....
            String name;
            String name_exclude_extension = null;
            name = selectedFile.getName();
            // The last dot decides the cut: notes.txt.enc gives notes.txt, while .config (dot at
            // index 0) or a dotless name is used unchanged.
            if (name.indexOf(".") > 0)
                name_exclude_extension = name.substring(0, name.lastIndexOf("."));
            else if (name_exclude_extension==null)
                name_exclude_extension = name;
            // For example, notes.txt.enc decrypts to <base>/standard/decrypted/notes.txt.
            outputFile =  new File(MainActivity.getCustomBase()+"/standard/decrypted/" + name_exclude_extension);
            CryptoController.showPasswordPrompt(0);
        } else if (selectedFile == null) {
            CryptoController.showFileNotSelectedDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes follow encryptMode as set by onClick: 0 for encrypt, 1 for decrypt.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Replaying the click reruns onClick from the start, including the builder
                    // step when it applies.
                    encryptButton.performClick();
                    //Retry Execution
                }else{
                    showPermissionWarning();
                }
                break;
            }
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Decrypt is replayed the same way, through Y when the builder conditions
                    // fail.
                    decryptButton.performClick();
                }else{
                    showPermissionWarning();
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonEncrypt:
                // Set first, since the picker, permission and retry paths all read it.
                encryptMode = true;
                SharedPreferences prefs0 = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                // Defaults to true when the preference is absent.
                boolean finger0 = prefs0.getBoolean("Finger",true);
                //2FA Initialize
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && me.aflak.libraries.b.c.a(MainActivity.mainContext) && finger0) {
                    me.aflak.libraries.b.c.b(MainActivity.mainContext)
                            .a(R.string.two_factor_authentication)
                            .b(R.string.fingerprints_confirm)
                            .a(this)
                            .a();
                } else {
                    // Runtime permission exists only from M on; older versions open the picker
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Since encryptMode was just set true, a missing permission is requested
                        // with code 0.
                        if (ContextCompat.checkSelfPermission(MainActivity.mainContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            //Permission Acquired!
                            //Open up FilePicker
                            openFilePicker();
                        } else {
                            //Encrypt
                            if (encryptMode)
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                //Decrypt
                            else if (!encryptMode)
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }else{
                        openFilePicker();
                    }
                }
                break;
            case R.id.buttonDecrypt:
                // With encryptMode false, Y requests code 1 when permission is missing, and a
                // picked file leads to the password prompt.
                encryptMode = false;
                SharedPreferences prefs1 = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                boolean finger1 = prefs1.getBoolean("Finger",true);
                //2FA Initialize
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && me.aflak.libraries.b.c.a(MainActivity.mainContext) && finger1) {
                    me.aflak.libraries.b.c.b(MainActivity.mainContext)
                            .a(R.string.two_factor_authentication)
                            .b(R.string.fingerprints_confirm)
                            .a(this)
                            .a();
                } else {
                    // The same storage permission check as after a fingerprint.
                    Y();
                }
                break;
        }
    }

    /**
     * Opens the picker when storage permission is held, otherwise requests it with the code chosen
     * by encryptMode; it has no API level test of its own.
     */
    @Override
    public void Y() {
        //Permission Request
        if (ContextCompat.checkSelfPermission(MainActivity.mainContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //Permission Acquired!
            //Open up FilePicker
            openFilePicker();
        } else {
            //Encrypt
            if (encryptMode)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                //Decrypt
            else if (!encryptMode)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Empty, so the flow simply ends and encryptMode stays as the last click left it.
     */
    @Override
    public void Z() {
        //Nothing to do when fingerprint authentication is cancelled
    }

    private void openFilePicker() {
        // Recursive mode delivers its choice through the dialog listener, so onActivityResult is
        // not involved on that route.
        if (CryptoController.isRecursiveMode()) {
            //Recursive Mode Enabled
            DialogProperties properties = new DialogProperties();
            // Exactly one directory is returned, hence files[0] below.
            properties.selection_mode = DialogConfigs.SINGLE_MODE;
            properties.selection_type = DialogConfigs.DIR_SELECT;
            // Root, error directory and offset all point at the external storage root.
            properties.root = new File(Environment.getExternalStorageDirectory().getPath());
            properties.error_dir = new File(Environment.getExternalStorageDirectory().getPath());
            properties.offset = new File(Environment.getExternalStorageDirectory().getPath());
            properties.extensions = null;
            FilePickerDialog dialog = new FilePickerDialog(MainActivity.mainContext, properties);
            dialog.setTitle("Select a File");
            dialog.setDialogSelectionListener(new DialogSelectionListener() {
                @Override
                public void onSelectedFilePaths(String[] files) {
                    if (encryptMode) {
                        String filePath = files[0];
                        // Stored in pickedFile only; outputFile is left as it was.
                        pickedFile = new File(filePath);
                        CryptoController.showPasswordDialog(0);
                    } else if (!encryptMode) {
                        String filePath = files[0];
                        pickedFile = new File(filePath);
                        CryptoController.showPasswordPrompt(0);
                    }
                }
            });
            dialog.show();
        } else if (!CryptoController.isRecursiveMode()) {
            //Recursive Mode Disabled
            Intent intent = new Intent(getActivity(), FileChooser.class);
            // Any type of file can be chosen; the path comes back as the FilePath extra.
            intent.setType("*/*"); //Set file type to all
            if (encryptMode) {
                // Code 0 steers the result to the encrypt branch of onActivityResult, code 1 to
                // decrypt.
                startActivityForResult(intent, 0); //Request select a file...
            } else if (!encryptMode) {
                startActivityForResult(intent, 1); //Request select a file...
            }
        }
    }

    private void showPermissionWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainContext);
        // Cannot be dismissed; Retry requests again with the code from encryptMode, so denial and
        // retry keep looping through onRequestPermissionsResult.
        builder.setTitle("Warning!")
                .setMessage("In order to use function of this app, it is ESSENTIAL to grant a file read/write permission! Otherwise, it won't work at all!")
                .setCancelable(false)
                .setPositiveButton("Retry granting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, encryptMode ? 0 : 1);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
