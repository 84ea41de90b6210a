/*
 * Drives the advanced encrypt and decrypt buttons. A click records the mode in encryptMode and may
 * first start the me.aflak.libraries builder chain, set up with the two_factor_authentication and
 * fingerprints_confirm strings and this fragment as its listener. The flow then makes sure
 * write-external-storage permission is held before a file is chosen. With recursive mode on, a
 * directory dialog fills pickedFile; otherwise the FileChooser activity returns a path that
 * onActivityResult stores in selectedFile, together with an outputFile under the custom base's
 * advanced folder. Each route ends by opening a CryptoController password dialog or prompt with
 * argument 1, and request code 0 means encrypt and 1 means decrypt in both result callbacks.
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

public class AdvancedEncryptionFragment extends Fragment implements View.OnClickListener, me.aflak.libraries.a.c {
    Button aesEncryptButton;
    Button aesDecryptButton;

    /**
     * Static, so one value is shared by every instance of this fragment and is reachable from
     * other classes; selectedFile comes from the FileChooser result, pickedFile from the directory
     * dialog, and outputFile is derived only in onActivityResult.
     */
    public static File selectedFile, outputFile, pickedFile; //Selected: InputFile, Output: OutputFile
    /**
     * True after the encrypt button and false after decrypt. The picker listener, the permission
     * retry, Y and openFilePicker read it to choose request code 0 or 1 and the dialog or the
     * prompt, so it must be set before any of them run.
     */
    public static boolean encryptMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.advanced_encryption, container, false);
        //Find Buttons by ID
        aesEncryptButton = v.findViewById(R.id.buttonAesEncrypt);
        aesEncryptButton.setOnClickListener(this);
        aesDecryptButton = v.findViewById(R.id.buttonAesDecrypt);
        aesDecryptButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser can deliver null data; clearing selectedFile then sends control to
        // the no-file branch below instead of reusing an earlier choice.
        if (data != null) {
            String selectFileName = data.getStringExtra("FilePath");
            selectedFile = new File(selectFileName);
        } else
            selectedFile = null;
        // Code 0 is the encrypt request sent by openFilePicker, and it proceeds only with an OK
        // result that carried a path.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && selectedFile != null) {

            // Each input gets its own folder named after it, e.g. report.pdf becomes
            // <base>/advanced/encrypted/report.pdf/report.pdf.enc.
            outputFile = new File(MainActivity.getCustomBase()+"/advanced/encrypted/"+ selectedFile.getName()+ "/" + selectedFile.getName() + ".enc");
            CryptoController.showPasswordDialog(1);
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && selectedFile != null) {
            String name;
            String name_exclude_extension = null;
            name = selectedFile.getName();
            // Only the last extension is cut, so report.pdf.enc gives report.pdf; a name like
            // .hidden has indexOf 0, fails the > 0 test and is kept whole, as is a name with no
            // dot.
            if (name.indexOf(".") > 0)
                name_exclude_extension = name.substring(0, name.lastIndexOf("."));
            else if (name_exclude_extension==null)
                name_exclude_extension = name;

            // For example, report.pdf.enc decrypts to <base>/advanced/decrypted/report.pdf.
            outputFile =  new File(MainActivity.getCustomBase()+"/advanced/decrypted/" + name_exclude_extension);
            CryptoController.showPasswordPrompt(1);
        } else if (selectedFile == null) {
            CryptoController.showFileNotSelectedDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes mirror encryptMode: 0 was requested for encrypt and 1 for decrypt, in onClick, Y
        // and the warning's retry.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting replays the button click, which reruns the whole onClick flow,
                    // including the builder step when its conditions hold.
                    aesEncryptButton.performClick();
                } else {
                    // An empty grantResults array, as for a cancelled request, fails the length
                    // test and counts as a denial.
                    showPermissionWarning();
                }
                break;
            }
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    aesDecryptButton.performClick();
                }else{
                    showPermissionWarning();
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAesEncrypt:
                // Set first, because every later callback in this flow reads it.
                encryptMode = true;
                SharedPreferences prefs = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                // A missing preference defaults to true, so the builder step runs unless the
                // setting was saved as false.
                boolean finger = prefs.getBoolean("Finger",true);
                //2FA Initialize
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && me.aflak.libraries.b.c.a(MainActivity.mainContext) && finger) {
                    me.aflak.libraries.b.c.b(MainActivity.mainContext)
                            .a(R.string.two_factor_authentication)
                            .b(R.string.fingerprints_confirm)
                            .a(this)
                            .a();
                } else {
                    // From M on, storage permission is granted at runtime and is checked here;
                    // below M it is granted at install, so the picker opens straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Without the permission, the request code follows encryptMode so
                        // onRequestPermissionsResult can replay the matching button; here
                        // encryptMode was just set true, so code 0 is used.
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
            case R.id.buttonAesDecrypt:
                // Mirrors the encrypt branch with encryptMode false, so a permission request here
                // uses code 1 and a picked file leads to the password prompt rather than the
                // dialog.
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
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        }
    }

    /**
     * Runs the same check-or-request step as onClick's M-and-above branch, with no API level test;
     * the request code again follows encryptMode.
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
     * Left empty, so the flow stops here and encryptMode keeps the value set by the last click.
     */
    @Override
    public void Z() {
        //Nothing to do when fingerprint authentication is cancelled
    }

    private void openFilePicker() {
        // Recursive mode swaps the FileChooser activity for an in-app directory dialog whose
        // choice arrives through a listener rather than onActivityResult.
        if (CryptoController.isRecursiveMode()) {
            //Recursive Mode Enabled
            DialogProperties properties = new DialogProperties();
            // A single directory is chosen, so the listener reads only files[0].
            properties.selection_mode = DialogConfigs.SINGLE_MODE;
            properties.selection_type = DialogConfigs.DIR_SELECT;
            // Root, error directory and starting offset are all the external storage root, so
            // browsing begins there.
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
                        // The directory goes to pickedFile, not selectedFile, and no outputFile is
                        // derived on this route.
                        pickedFile = new File(filePath);
                        CryptoController.showPasswordDialog(1);
                    } else if (!encryptMode) {
                        String filePath = files[0];
                        pickedFile = new File(filePath);
                        CryptoController.showPasswordPrompt(1);
                    }
                }
            });
            dialog.show();
        } else if (!CryptoController.isRecursiveMode()) {
            //Recursive Mode Disabled
            Intent intent = new Intent(getActivity(), FileChooser.class);
            // Any MIME type is accepted; FileChooser answers with the FilePath extra read in
            // onActivityResult.
            intent.setType("*/*"); //Set file type to all
            if (encryptMode) {
                // Code 0 routes the result to the encrypt branch of onActivityResult; code 1 below
                // routes it to decrypt.
                startActivityForResult(intent, 0); //Request select a file...
            } else if (!encryptMode) {
                startActivityForResult(intent, 1); //Request select a file...
            }
        }
    }

    private void showPermissionWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainContext);
        // Not cancelable, so the user must press Retry, which re-requests with the code matching
        // encryptMode and returns to onRequestPermissionsResult; each further denial shows this
        // dialog again.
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
