package com.bravedor.fileencrypter.crypto;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the app runs on a rooted Android device: a build signed with test keys, or an su
 * binary or Superuser.apk at one of Android's system paths.
 */
public class RootChecker {

    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su"
    };

    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
