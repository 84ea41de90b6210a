/*
 * Robolectric tests that drive MainActivity through the shared Driver helpers, one file at a time:
 * a standard round trip, an advanced round trip with salt and IV files, runs that throw, a
 * too-short password and leaving the file chooser. Each test launches the activity with
 * launch(false), then clicks a button and walks the chooser; most then write a plain file under
 * storage() and enter a password. They check dialog text, the posted notification's title, the
 * files under base() and the wake lock. The advanced test also derives the key itself to see
 * whether the wrong password would pass padding.
 */
package com.bravedor.fileencrypter;

import static com.bravedor.fileencrypter.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Jobs 5, 6, 8, 10 and 17: one file at a time, recursive mode off. */
@RunWith(RobolectricTestRunner.class)
public class SingleFileTest {

    private static final String TEXT = "The meeting moves to Thursday, room 4.\n";

    /**
     * Reads the title of the notification the app posted under id 999 through the Robolectric
     * shadow of NotificationManager, so tests can check how the last run ended.
     */
    private static String notificationTitle() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(999);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void standardRoundTripWithAWrongPasswordTry() throws Exception {
        MainActivity main = launch(false);
        File original = write(new File(storage(), "notes.txt"), TEXT);
        click(main, R.id.buttonEncrypt);
        chooseFile(main, "notes.txt");
        enterPassword(PASSWORD);
        // Standard mode writes its output as the chosen name plus ".enc" under standard/encrypted
        // in base().
        File enc = new File(base(), "standard/encrypted/notes.txt.enc");
        assertEquals("File saved in:" + enc, message(awaitDialog("Success!")));
        assertEquals("Encryption Finished!", notificationTitle());
        assertTrue(enc.isFile());
        assertFalse("DeleteEncryption is on by default", original.exists());
        // The content must differ from the plain text, so the file was not merely copied.
        assertNotEquals(TEXT, read(enc));

        File decrypted = new File(base(), "standard/decrypted/notes.txt");
        click(main, R.id.buttonDecrypt);
        chooseFile(main, "EncrypterData", "standard", "encrypted", "notes.txt.enc");
        // A wrong password must fail with a mismatch message and leave no decrypted file behind.
        enterPassword(WRONG_PASSWORD);
        assertEquals("Password mismatch, try again.", message(awaitDialog("Failed!")));
        assertEquals("Failed working on files.", notificationTitle());
        assertFalse(decrypted.exists());

        // A failed try leaves the encrypted file in place, so the same file can be chosen again
        // with the right password.
        click(main, R.id.buttonDecrypt);
        chooseFile(main, "EncrypterData", "standard", "encrypted", "notes.txt.enc");
        enterPassword(PASSWORD);
        assertEquals("File saved in:" + decrypted, message(awaitDialog("Success!")));
        assertEquals("Decryption Finished!", notificationTitle());
        assertEquals(TEXT, read(decrypted));
    }

    /** Whether this password happens to give valid padding for the file (about one salt in 256). */
    private static boolean paddingAccepts(String password, File dir, String name) throws Exception {
        // Rebuilds the advanced mode's key as the app's files allow: PBKDF2 with HMAC-SHA1 over
        // the stored salt, 65536 rounds and a 256-bit key, then AES in CBC mode with the stored
        // IV.
        byte[] salt = Files.readAllBytes(new File(dir, name + ".salt").toPath());
        byte[] iv = Files.readAllBytes(new File(dir, name + ".iv").toPath());
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        try {
            // Only a padding error counts as rejection; any other exception propagates and fails
            // the test.
            cipher.doFinal(Files.readAllBytes(new File(dir, name + ".enc").toPath()));
            return true;
        } catch (BadPaddingException e) {
            return false;
        }
    }

    /** The wrong password has the right one's length: it must not decrypt. */
    @Test
    public void advancedRoundTripWithASameLengthWrongPassword() throws Exception {
        MainActivity main = launch(false);
        // Turned off so the original survives the repeated encryptions in the loop below.
        prefs().edit().putBoolean("DeleteEncryption", false).commit();
        File original = write(new File(storage(), "report.txt"), TEXT);
        // Advanced mode puts the .enc, .salt and .iv files in a folder named after the source
        // file.
        File dir = new File(base(), "advanced/encrypted/report.txt");
        // Encrypts again while the wrong password would still pass the padding check on the
        // written files, so the wrong-password try below does not hinge on chance.
        do {
            click(main, R.id.buttonAesEncrypt);
            chooseFile(main, "report.txt");
            enterPassword(PASSWORD);
            assertEquals("File saved in:" + new File(dir, "report.txt.enc"), message(awaitDialog("Success!")));
        } while (paddingAccepts(WRONG_PASSWORD, dir, "report.txt"));
        assertTrue(new File(dir, "report.txt.salt").isFile());
        assertTrue(new File(dir, "report.txt.iv").isFile());
        assertTrue("DeleteEncryption is off", original.exists());

        // The decrypted file also lands in a folder named after the file, under
        // advanced/decrypted.
        File decrypted = new File(base(), "advanced/decrypted/report.txt/report.txt");
        click(main, R.id.buttonAesDecrypt);
        chooseFile(main, "EncrypterData", "advanced", "encrypted", "report.txt", "report.txt.enc");
        enterPassword(WRONG_PASSWORD);
        assertEquals("Password mismatch, try again.", message(awaitDialog("Failed!")));
        assertFalse(decrypted.exists());

        click(main, R.id.buttonAesDecrypt);
        chooseFile(main, "EncrypterData", "advanced", "encrypted", "report.txt", "report.txt.enc");
        enterPassword(PASSWORD);
        awaitDialog("Success!");
        assertEquals(TEXT, read(decrypted));
    }

    /** A run that throws ends its progress, says so and lets the wake lock go. */
    @Test
    public void aRunThatThrowsEndsInFailure() throws Exception {
        MainActivity main = launch(false);
        write(new File(storage(), "notes.txt"), TEXT); // not encrypted: no whole number of DES blocks
        click(main, R.id.buttonDecrypt);
        chooseFile(main, "notes.txt");
        enterPassword(PASSWORD);
        assertEquals("Failed working on files.", message(awaitDialog("Failed!")));
        assertEquals("Failed working on files.", notificationTitle());
        // Even after a thrown error, the run must have released its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Points the output base at a path whose parent is the plain file notes.txt, so creating
        // the base must fail.
        prefs().edit().putString("CustomBase", new File(storage(), "notes.txt/EncrypterData").getPath()).commit();
        click(main, R.id.buttonAesEncrypt); // the base can't be made under a file
        chooseFile(main, "notes.txt");
        enterPassword(PASSWORD);
        assertEquals("Failed working on files.", message(awaitDialog("Failed!")));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void shortPasswordIsRefusedAndStartsNothing() throws Exception {
        MainActivity main = launch(false);
        write(new File(storage(), "notes.txt"), TEXT);
        write(new File(storage(), "docs/old.txt"), TEXT);
        click(main, R.id.buttonEncrypt);
        chooseFile(main, "docs", "..", "notes.txt"); // Back from a folder goes up
        // Seven characters are rejected before any work starts.
        enterPassword("1234567");
        AlertDialog error = latestDialog();
        assertEquals("Error!", title(error));
        assertEquals("Password should be more than 8 characters!", message(error));
        // No standard folder under base() shows that no run began.
        assertFalse(new File(base(), "standard").exists());
    }

    @Test
    public void leavingFileChooserWithoutAChoiceSaysNothingWasSelected() {
        MainActivity main = launch(false);
        click(main, R.id.buttonAesDecrypt);
        // Going up from the chooser's first folder leaves it with no file chosen.
        chooseFile(main, "..");
        assertEquals(main.getString(R.string.file_not_selected_warning), message(latestDialog()));
    }
}
