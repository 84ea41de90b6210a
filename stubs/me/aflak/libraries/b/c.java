// Stand-in for the fingerprint-dialog library's dialog, which no registry here serves; only the
// members that the app calls. It works through Android's FingerprintManager.
package me.aflak.libraries.b;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.M)
public class c {

    private final Context context;
    private int title;
    private int message;
    private me.aflak.libraries.a.c callback;

    private c(Context context) {
        this.context = context;
    }

    private static FingerprintManager manager(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /** True when fingerprints can be used: API 23 and up, hardware detected, fingerprints enrolled. */
    public static boolean a(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager manager = manager(context);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /** A dialog builder. */
    public static c b(Context context) {
        return new c(context);
    }

    /** Sets the title. */
    public c a(int title) {
        this.title = title;
        return this;
    }

    /** Sets the message. */
    public c b(int message) {
        this.message = message;
        return this;
    }

    /** Sets the callback. */
    public c a(me.aflak.libraries.a.c callback) {
        this.callback = callback;
        return this;
    }

    /** Shows the dialog while the fingerprint sensor listens. */
    public void a() {
        final CancellationSignal cancel = new CancellationSignal();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancel.cancel();
                        callback.Z();
                    }
                })
                .create();
        dialog.show();
        manager(context).authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.Y();
            }
        }, null);
    }
}
