/*
 * Tests folder mode: with RecursiveMode on, the encrypt and decrypt buttons open the filepicker
 * library's folder dialog. Each run picks a folder under storage, enters a password, waits for the
 * "Success!" or "Failed!" dialog and checks the files under base(). Runs work on background
 * threads, so the tests wait with awaitDialog.
 */
package com.bravedor.fileencrypter;

import static com.bravedor.fileencrypter.Driver.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** Jobs 7 and 9: recursive mode, a folder picked in the file-picker library's dialog. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    /**
     * Three files, so a folder run's progress dialog counts to 3.
     */
    private static final String[] NAMES = {"a.txt", "b.txt", "c.txt"};

    private static File folder(String name) throws Exception {
        File folder = new File(storage(), name);
        for (String file : NAMES) {
            // Each file's text names the file and its folder, so assertDecrypted catches contents
            // swapped between files or folders.
            write(new File(folder, file), "contents of " + file + " in " + name);
        }
        return folder;
    }

    private static void assertDecrypted(File dir, String folderName) throws Exception {
        for (String file : NAMES) {
            assertEquals("contents of " + file + " in " + folderName, read(new File(dir, file)));
        }
    }

    /**
     * The last shown ProgressDialog, or null if none was shown.
     */
    private static ProgressDialog progress() {
        ProgressDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                found = (ProgressDialog) dialog;
            }
        }
        return found;
    }

    @Test
    public void standardFolderRoundTripAndAWrongPasswordLeavesNoOutput() throws Exception {
        MainActivity main = launch(true);
        File album = folder("album");
        click(main, R.id.buttonEncrypt);
        pickFolder(album);
        enterPassword(PASSWORD);
        awaitDialog("Success!");
        // Both maximum and progress equal the three files once the run succeeds.
        assertEquals(3, progress().getMax());
        assertEquals(3, progress().getProgress());
        for (String file : NAMES) {
            // Standard mode writes flat into standard/encrypted, adding ".enc" to each name.
            assertTrue(new File(base(), "standard/encrypted/" + file + ".enc").isFile());
        }

        File decrypted = new File(base(), "standard/decrypted");
        click(main, R.id.buttonDecrypt);
        pickFolder(new File(base(), "standard/encrypted"));
        enterPassword(WRONG_PASSWORD);
        awaitDialog("Failed!");
        // The decrypted folder must exist and hold nothing; a missing folder gives null from list
        // and fails this check.
        assertArrayEquals(new String[0], decrypted.list());

        click(main, R.id.buttonDecrypt);
        pickFolder(new File(base(), "standard/encrypted"));
        enterPassword(PASSWORD);
        awaitDialog("Success!");
        assertDecrypted(decrypted, "album");
    }

    @Test
    public void advancedFolderRoundTripSharesOneSaltAndIv() throws Exception {
        MainActivity main = launch(true);
        File trip = folder("trip");
        click(main, R.id.buttonAesEncrypt);
        pickFolder(trip);
        enterPassword(PASSWORD);
        awaitDialog("Success!");
        // Advanced mode keeps a subfolder named after the source folder.
        File encrypted = new File(base(), "advanced/encrypted/trip");
        for (String file : NAMES) {
            assertTrue(new File(encrypted, file + ".enc").isFile());
        }
        // One iv and one salt file for the whole folder, named after it; sorted since File.list
        // has no set order.
        assertArrayEquals(new String[] {"trip.iv", "trip.salt"}, sorted(new File(encrypted, "randomSecure").list()));

        click(main, R.id.buttonAesDecrypt);
        pickFolder(encrypted);
        enterPassword(PASSWORD);
        awaitDialog("Success!");
        assertDecrypted(new File(base(), "advanced/decrypted/trip"), "trip");
    }

    /** An empty folder, and a folder with one file that is not encrypted, end in failure and not in success. */
    @Test
    public void folderRunsThatThrowEndInFailure() throws Exception {
        MainActivity main = launch(true);
        File empty = new File(storage(), "empty");
        // An empty folder gives the run no files, which must end in the failure dialog.
        empty.mkdirs();
        click(main, R.id.buttonEncrypt);
        pickFolder(empty);
        enterPassword(PASSWORD);
        assertEquals("Failed working on files.", message(awaitDialog("Failed!")));
        // The progress dialog is closed again after the failure.
        assertFalse(progress().isShowing());

        File album = folder("album");
        click(main, R.id.buttonEncrypt);
        pickFolder(album);
        enterPassword(PASSWORD);
        awaitDialog("Success!");
        File encrypted = new File(base(), "standard/encrypted");
        // One plain file among the .enc files makes the whole decryption run fail.
        write(new File(encrypted, "notes.txt"), "not encrypted\n");
        click(main, R.id.buttonDecrypt);
        pickFolder(encrypted);
        enterPassword(PASSWORD);
        assertEquals("Failed working on files.", message(awaitDialog("Failed!")));
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array.
        Arrays.sort(names);
        return names;
    }
}
