package com.bravedor.fileencrypter.crypto;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.bravedor.fileencrypter.AdvancedEncryptionFragment;
import com.bravedor.fileencrypter.MainActivity;
import com.bravedor.fileencrypter.R;
import com.bravedor.fileencrypter.StandardEncryptionFragment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class CryptoController {

    public static void showPasswordDialog(final int mode) {
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.mainContext);
        View promptView = layoutInflater.inflate(R.layout.password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainContext);
        builder.setView(promptView);

        final EditText passwordInput = promptView.findViewById(R.id.editText);

        if (mode == 0) {
            builder.setTitle("Enter password for encryption")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @SuppressWarnings("unchecked")
                        public void onClick(DialogInterface dialog, int id) {
                            if (passwordInput.getText().length() < 8) {
                                showShortPasswordDialog();
                                dialog.cancel();
                            } else {
                                password = passwordInput.getText().toString().toCharArray();
                                key = encodeUtf8(password);
                                showProgressDialog(1, 1);
                                new EncryptThread(0).start();
                            }
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );

        } else if (mode == 1) {
            builder.setTitle("Enter password for encryption")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @SuppressWarnings("unchecked")
                        public void onClick(DialogInterface dialog, int id) {
                            if (passwordInput.getText().length() < 8) {
                                showShortPasswordDialog();
                                dialog.cancel();
                            } else {
                                password = passwordInput.getText().toString().toCharArray();
                                key = encodeUtf8(password);
                                showProgressDialog(0, 1);
                                new EncryptThread(1).start();
                            }
                        }
                    })

                    .setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
        }

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    public static void processFiles(final int operation, final int fragment) throws IOException {
        // fragment: 0번 Advanced, 1번 Basic

        if ((operation == 1) && (fragment == 0)) {
            FileCrypto.generateSaltAndIv();
        }

        final int noThreads = Runtime.getRuntime().availableProcessors();
        failed = false;

        File pickedFile = null;

        if (fragment == 1) {
            pickedFile = new File(StandardEncryptionFragment.pickedFile + "/");
        } else if (fragment == 0) {
            pickedFile = new File(AdvancedEncryptionFragment.pickedFile + "/");
        }

        File[] listFiles = pickedFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });

        final BlockingQueue<File> queue = new ArrayBlockingQueue<File>(listFiles.length);

        for (File file : listFiles)
            queue.add(file);


        ExecutorService crypterPool = Executors.newFixedThreadPool(noThreads);

        acquireWakeLock(MainActivity.mainContext, 0);

        if (operation == 0) {
            notificationHandler.sendEmptyMessage(3);
        } else if (operation == 1) {
            notificationHandler.sendEmptyMessage(2);
        }

        for (int i = 1; i <= noThreads; i++) {
            crypterPool.execute(new Runnable() {
                public void run() {
                    while (true) {
                        final File f = queue.poll();

                        if (f == null)
                            break;

                        try {
                            if ((operation == 1)&&(fragment == 1)) {
                                FileCrypto.cryptDes(key, Cipher.ENCRYPT_MODE, f);
                            } else if ((operation == 0)&&(fragment == 1)) {
                                FileCrypto.cryptDes(key, Cipher.DECRYPT_MODE, f);
                            } else if ((operation == 1)&&(fragment == 0)) {
                                FileCrypto.encryptWithStoredSalt(f, password);
                            } else if ((operation == 0)&&(fragment == 0)) {
                                FileCrypto.decryptWithStoredSalt(f, password);
                            }

                            progressDialog.incrementProgressBy(1);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            failed = true;
                        }
                    }
                }
            });
        }

        crypterPool.shutdown();

        try {
            crypterPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
        }

        releaseWakeLock();
        if (failed)
            throw new IOException("Failed working on files.");

        if (operation == 1) {  //Encrypt
            if (fragment == 0) { // 고급모드
                clearSecrets();
                notificationManager.cancel(999);
                acquireWakeLock(MainActivity.mainContext, 1);
                notificationHandler.sendEmptyMessage(0);
                releaseWakeLock();
                resultHandler.sendEmptyMessage(1);

            } else if (fragment == 1) { //기본모드
                clearSecrets();
                notificationManager.cancel(999);
                acquireWakeLock(MainActivity.mainContext, 1);
                notificationHandler.sendEmptyMessage(0);
                releaseWakeLock();
                resultHandler.sendEmptyMessage(0);
            }

        } else if (operation == 0) {  //Decrypt

            if (fragment == 0) {

                if(FileCrypto.lastDecryptOk == true) {
                    clearSecrets();
                    notificationManager.cancel(999);
                    acquireWakeLock(MainActivity.mainContext, 1);
                    notificationHandler.sendEmptyMessage(1);
                    releaseWakeLock();
                    resultHandler.sendEmptyMessage(1);
                } else if (FileCrypto.lastDecryptOk == false) {
                    clearSecrets();
                    notificationManager.cancel(999);
                    acquireWakeLock(MainActivity.mainContext, 1);
                    notificationHandler.sendEmptyMessage(4);
                    releaseWakeLock();
                    resultHandler.sendEmptyMessage(2);
                }
            } else if (fragment == 1) {   //default encryption
                if(FileCrypto.lastDesDecryptOk == true) {
                    notificationManager.cancel(999);
                    acquireWakeLock(MainActivity.mainContext, 1);
                    notificationHandler.sendEmptyMessage(1);
                    releaseWakeLock();
                    resultHandler.sendEmptyMessage(0);
                    clearSecrets();
                } else if (FileCrypto.lastDesDecryptOk == false) {
                    clearSecrets();
                    notificationManager.cancel(999);
                    acquireWakeLock(MainActivity.mainContext, 1);
                    notificationHandler.sendEmptyMessage(4);
                    releaseWakeLock();
                    resultHandler.sendEmptyMessage(2);
                    clearSecrets();
                }
            }
        }
    }

    static void acquireWakeLock(Context context, int option) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            if (option == 0) {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "BackgroundEncrypter");

            } else if (option == 1) {
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        , "BackgroundEncrypter");
            }
            wakeLock.acquire();
        }
    }

    static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            System.out.println("releaseCPUWakeLock called");
            wakeLock = null;
        }
    }

    // A run that threw: lets the wake lock go and ends the progress with the failure.
    static void reportFailure() {
        releaseWakeLock();
        notificationHandler.sendEmptyMessage(4);
        resultHandler.sendEmptyMessage(3);
    }

    static void clearSecrets() {
        Arrays.fill(password, '0');
        Arrays.fill(key, (byte) 0);
    }

    static class EncryptThread extends Thread implements Runnable {

        int mode; //0 for default mode. 1 for advanced mode.

        public EncryptThread(int mode) {
            this.mode = mode;
        }

        public void run() {
            super.run();

            if (mode == 0) {

                try {
                    if (isRecursiveMode()) {
                        processFiles(1, 1);
                    } else {
                        acquireWakeLock(MainActivity.mainContext, 0);
                        notificationHandler.sendEmptyMessage(2);
                        FileCrypto.cryptDes(key, Cipher.ENCRYPT_MODE, StandardEncryptionFragment.selectedFile);
                        progressDialog.incrementProgressBy(1);
                        releaseWakeLock();
                        notificationManager.cancel(999);
                        acquireWakeLock(MainActivity.mainContext, 1);
                        notificationHandler.sendEmptyMessage(0);
                        releaseWakeLock();
                        resultHandler.sendEmptyMessage(0);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    reportFailure();
                }
            } else if (mode == 1) {

                try {
                    if (isRecursiveMode()) {
                        processFiles(1, 0);
                    } else {
                        acquireWakeLock(MainActivity.mainContext, 0);
                        notificationHandler.sendEmptyMessage(2);
                        FileCrypto.encryptWithNewSalt(AdvancedEncryptionFragment.selectedFile, password);
                        progressDialog.incrementProgressBy(1);
                        releaseWakeLock();
                        notificationManager.cancel(999);
                        acquireWakeLock(MainActivity.mainContext, 1);
                        notificationHandler.sendEmptyMessage(0);
                        releaseWakeLock();
                        resultHandler.sendEmptyMessage(1);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    reportFailure();
                }
            }
        }
    }

    static class DecryptThread extends Thread implements Runnable {

        int mode;

        public DecryptThread(int mode) {
            this.mode = mode;
        }

        public void run() {
            super.run();

            if (mode == 0) {
                try {
                    if (isRecursiveMode()) {
                        processFiles(0, 1);
                    } else {
                        acquireWakeLock(MainActivity.mainContext, 0);
                        notificationHandler.sendEmptyMessage(3);
                        FileCrypto.cryptDes(key, Cipher.DECRYPT_MODE, StandardEncryptionFragment.selectedFile);
                        releaseWakeLock();
                        notificationManager.cancel(999);

                        if (FileCrypto.lastDesDecryptOk == true) {
                            acquireWakeLock(MainActivity.mainContext, 1);
                            notificationHandler.sendEmptyMessage(1);
                            releaseWakeLock();
                            resultHandler.sendEmptyMessage(0);
                            clearSecrets();
                        } else if (FileCrypto.lastDesDecryptOk == false) { //if password false
                            acquireWakeLock(MainActivity.mainContext, 1);
                            notificationHandler.sendEmptyMessage(4);
                            releaseWakeLock();
                            resultHandler.sendEmptyMessage(2);
                            clearSecrets();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    reportFailure();
                }
            } else if (mode == 1) {

                try {
                    if (isRecursiveMode()) {
                        processFiles(0, 0);
                    } else {
                        acquireWakeLock(MainActivity.mainContext, 0);
                        notificationHandler.sendEmptyMessage(3);
                        FileCrypto.decryptWithSiblingSalt(AdvancedEncryptionFragment.selectedFile, password);
                        releaseWakeLock();
                        progressDialog.incrementProgressBy(1);
                        notificationManager.cancel(999);

                        if (FileCrypto.lastDecryptOk == true) {
                            acquireWakeLock(MainActivity.mainContext, 1);
                            notificationHandler.sendEmptyMessage(1);
                            releaseWakeLock();
                            clearSecrets();
                            resultHandler.sendEmptyMessage(1);
                        } else if (FileCrypto.lastDecryptOk == false) { //if password false
                            clearSecrets();
                            acquireWakeLock(MainActivity.mainContext, 1);
                            notificationHandler.sendEmptyMessage(4);
                            releaseWakeLock();
                            resultHandler.sendEmptyMessage(2);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    reportFailure();
                }
            }
        }
    }

    //UTF-8로 인코딩해주는 메소드.
    static byte[] encodeUtf8(final char[] in) {
        final CharBuffer cin = CharBuffer.wrap(in.clone());
        final ByteBuffer bin = Charset.forName("UTF-8").encode(cin);
        final byte[] out = Arrays.copyOfRange(bin.array(), bin.position(), bin.limit());

        Arrays.fill(cin.array(), '\u0000');
        Arrays.fill(bin.array(), (byte) 0);

        return out;
    }

    public static void showSuccessDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.mainContext);
        alertDialog.setTitle("Success!")
                .setMessage("File saved in:" + FileCrypto.lastOutput)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        if (notificationManager != null) {
                            notificationManager.cancel(999);
                        }

                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public static void showPasswordPrompt(final int mode) {
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.mainContext);
        View promptView = layoutInflater.inflate(R.layout.password_dialog, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.mainContext);
        alertDialog.setView(promptView);

        final EditText passwordInput = promptView.findViewById(R.id.editText);

        if (mode == 0) {
            alertDialog.setTitle("Enter password")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @SuppressWarnings("unchecked")
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (passwordInput.getText().length() < 8) {
                                        showShortPasswordDialog();
                                        dialog.cancel();
                                    } else {
                                        password = passwordInput.getText().toString().toCharArray();
                                        key = encodeUtf8(password);
                                        showProgressDialog(1, 0);
                                        new DecryptThread(0).start();
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
        } else if (mode == 1) {
            alertDialog.setTitle("Enter password")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @SuppressWarnings("unchecked")
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (passwordInput.getText().length() < 8) {
                                        showShortPasswordDialog();
                                        dialog.cancel();
                                    } else {
                                        password = passwordInput.getText().toString().toCharArray();
                                        key = encodeUtf8(password);
                                        showProgressDialog(0, 0);
                                        new DecryptThread(1).start();
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
        }

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public static void showProgressDialog(int fragment, int operation) {
        // Set before the work thread starts, which calls notificationManager.cancel.
        notificationManager = (NotificationManager) MainActivity.mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
        progressDialog = new ProgressDialog(MainActivity.mainContext);

        if (isRecursiveMode()) {
            if (fragment == 1) { //basic
                progressDialog.setMax(StandardEncryptionFragment.pickedFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile();
                    }
                }).length);
            } else if (fragment == 0) { //advanced
                progressDialog.setMax(AdvancedEncryptionFragment.pickedFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile();
                    }
                }).length);
            }
        } else if (!isRecursiveMode()) {
            progressDialog.setMax(1);
        }

        if (operation == 1) {
            progressDialog.setMessage("Encrypting...");
        } else if (operation == 0) {
            progressDialog.setMessage("Decrypting...");
        }

        progressDialog.setTitle("Processing...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    public static void showPasswordMismatchDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.mainContext);
        alertDialog.setTitle("Failed!")
                .setMessage("Password mismatch, try again.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        if (notificationManager != null) {
                            notificationManager.cancel(999);
                        }
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public static void showSavedDialog(int fragment) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.mainContext);

        if (fragment == 0) { //basic
            alertDialog.setTitle("Success!")
                    .setMessage("File saved in:" + StandardEncryptionFragment.outputFile)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @SuppressWarnings("unchecked")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            if (notificationManager != null) {
                                notificationManager.cancel(999);
                            }
                        }
                    });
        } else if (fragment == 1) { //advanced
            alertDialog.setTitle("Success!")
                    .setMessage("File saved in:" + AdvancedEncryptionFragment.outputFile)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @SuppressWarnings("unchecked")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            if (notificationManager != null) {
                                notificationManager.cancel(999);
                            }
                        }
                    });
        }
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public static void showFileNotSelectedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.mainContext);
        alertDialog.setTitle("Error!")
                .setMessage(R.string.file_not_selected_warning)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public static void showShortPasswordDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.mainContext);
        alertDialog.setTitle("Error!")
                .setMessage("Password should be more than 8 characters!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public static boolean isRecursiveMode() {
        SharedPreferences prefs = MainActivity.mainContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return prefs.getBoolean("RecursiveMode", true);
    }

    public static class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 0:
                    progressDialog.dismiss();

                    if (isRecursiveMode()) {
                        showSuccessDialog();
                    } else if (!isRecursiveMode()) {
                        showSavedDialog(0);
                    }
                    break;

                case 1: //성공
                    progressDialog.dismiss();

                    if (isRecursiveMode()) {
                        showSuccessDialog();
                    } else if (!isRecursiveMode()) {
                        showSavedDialog(1);
                    }
                    break;

                case 2:
                    progressDialog.dismiss();
                    showPasswordMismatchDialog();
                    break;

                case 3:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(MainActivity.mainContext).setTitle("Failed!")
                            .setMessage("Failed working on files.").setPositiveButton("OK", null).show();
                    break;
            }
        }
    }

    public static class NotificationHandler extends Handler {
        private void showNotification(String content, String bigText, boolean isProgress) {
            notification = new NotificationCompat.Builder(MainActivity.mainContext)
                    .setSmallIcon(android.R.drawable.checkbox_on_background)
                    .setContentTitle(bigText) // 알림 중에 표시되는 메시지
                    .setContentText(content)
                    .setTicker("알림 메시지 도착") // 알림이 지속되는 시간동안 상태바에 표시되는 메시지
                    .setOngoing(isProgress) // true이면 삭제하기 전에는 사라지지 않는 Noti를 만듬.
                    .build();

            notificationManager = (NotificationManager) MainActivity.mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(999, notification);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    showNotification(
                            "File Encryption is finished!",
                            "Encryption Finished!",
                            false
                    );
                    break;
                case 1:
                    showNotification(
                            "File Decryption is finished!",
                            "Decryption Finished!",
                            false
                    );
                    break;
                case 2:
                    showNotification(
                            "Encrypting...",
                            "Working on background service..",
                            true
                    );
                    break;
                case 3:
                    showNotification(
                            "Decrypting...",
                            "Working on background service..",
                            true
                    );
                    break;
                case 4:
                    showNotification(
                            "FAILED",
                            "Failed working on files.",
                            false
                    );
                    break;
            }
        }
    }

    static PowerManager.WakeLock wakeLock;
    static volatile boolean failed;
    static char[] password;
    static byte[] key;
    static ProgressDialog progressDialog;
    public static ResultHandler resultHandler = null;
    public static NotificationHandler notificationHandler = null;
    static NotificationManager notificationManager;
    static Notification notification;
}
