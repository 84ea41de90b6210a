/*
 * Encrypts and decrypts whole files and writes the results under the base folder from
 * MainActivity.getCustomBase(). The "standard" path uses DES with a key the caller supplies. The
 * "advanced" path uses AES/CBC/PKCS5Padding with a 256-bit key derived by PBKDF2WithHmacSHA1 from
 * a password and an 8-byte salt. For the advanced path, salt and IV live either beside each file
 * (encryptWithNewSalt writes them and decryptWithSiblingSalt reads them) or once per folder under
 * randomSecure, where generateSaltAndIv must run before encryptWithStoredSalt. Results are
 * reported through static fields instead of exceptions for wrong passwords, and source files are
 * deleted according to two SharedPreferences flags.
 */
package com.bravedor.fileencrypter.crypto;

import android.content.Context;
import android.util.Log;

import com.bravedor.fileencrypter.AdvancedEncryptionFragment;
import com.bravedor.fileencrypter.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCrypto {
    /**
     * Assigned only by ensureStandardDir(ENCRYPT_MODE), which cryptDes calls before using it, so
     * it stays null until the first DES encryption.
     */
    private static File standardEncryptedDir;
    private static File standardDecryptedDir;
    /**
     * True after a DES decryption whose final block passed the padding check, false after a
     * BadPaddingException; it is not reset at the start of a call, so any other exception leaves
     * the previous value.
     */
    public static boolean lastDesDecryptOk;
    /**
     * Output of the last successful run: a folder for cryptDes and encryptWithStoredSalt, the
     * decrypted file itself for decryptWithStoredSalt; the sibling-salt and new-salt methods never
     * touch it.
     */
    static File lastOutput;
    /**
     * Outcome of the most recent AES decryption by either decryptWithSiblingSalt or
     * decryptWithStoredSalt, read by callers after the method returns.
     */
    public static boolean lastDecryptOk;


    /**
     * DESKeySpec takes the first 8 bytes of key, and fewer than 8 throws InvalidKeyException; mode
     * must be Cipher.ENCRYPT_MODE or DECRYPT_MODE, and any other value writes nothing.
     */
    public static void cryptDes(byte key[], int mode, File pickedFile) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        FileInputStream fis = new FileInputStream(pickedFile);

        //Des Specific
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secKey = keyFactory.generateSecret(desKeySpec);

        Cipher cipher = Cipher.getInstance("DES");
        if (mode == Cipher.ENCRYPT_MODE) {
            // Must precede the FileOutputStream, because it both sets standardEncryptedDir and
            // creates the folder; otherwise the output path would begin with "null".
            ensureStandardDir(mode);

            // Encrypt It!!
            FileOutputStream fos = new FileOutputStream(standardEncryptedDir + "/" + pickedFile.getName() + ".enc");
            lastOutput = standardEncryptedDir;
            cipher.init(Cipher.ENCRYPT_MODE, secKey);
            // The file is streamed in 64-byte reads, so files of any size use little memory;
            // update may hold back bytes that do not fill a whole block and return null, hence the
            // check.
            byte[] in = new byte[64];
            int read;
            while ((read = fis.read(in)) != -1) {
                byte[] output = cipher.update(in, 0, read);
                if (output != null)
                    fos.write(output);
            }
            // doFinal emits the bytes still buffered plus the final block; closing happens only
            // after it, so the .enc file is complete before the source may be deleted.
            byte[] output = cipher.doFinal();
            if (output != null)
                fos.write(output);
            fis.close();
            fos.flush();
            fos.close();
            // The original is deleted only after the encrypted copy is flushed and closed.
            if(shouldDeleteAfterEncrypt())
                pickedFile.delete();

        } else if (mode == Cipher.DECRYPT_MODE) {

            ensureStandardDir(mode);
            // Strip the last extension from the picked file name
            String tempfile = pickedFile.getName();
            // Strips only the last extension: "photo.jpg.enc" becomes "photo.jpg", "notes" stays
            // "notes", and ".hidden" stays whole because its only dot is at index 0.
            String decryptedName = (tempfile.indexOf(".") > 0) ? tempfile.substring(0, tempfile.lastIndexOf(".")) : tempfile;


            // Decrypt It!!
            FileOutputStream fos = new FileOutputStream(standardDecryptedDir + "/" + decryptedName);
            lastOutput = standardDecryptedDir;
            cipher.init(Cipher.DECRYPT_MODE, secKey);
            byte[] in = new byte[64];
            int read;
            // In decrypt mode the cipher withholds the last block from update, so doFinal can
            // check and strip the padding.
            while ((read = fis.read(in)) != -1) {
                byte[] output = cipher.update(in, 0, read);
                if (output != null)
                    fos.write(output);
            }
            // A wrong key usually surfaces here as BadPaddingException; it is caught so callers
            // read lastDesDecryptOk, while every other exception propagates.
            try {
                byte[] output = cipher.doFinal();
                if (output != null)
                    fos.write(output);
                fis.close();
                fos.flush();
                fos.close();
                lastDesDecryptOk = true;
                if(shouldDeleteAfterDecrypt())
                    pickedFile.delete();
            } catch (BadPaddingException e) {
                // The partly written plaintext is removed so no garbage file is left, and the
                // encrypted source is kept.
                fis.close();
                fos.close();
                lastDesDecryptOk = false;
                File delFile = new File(standardDecryptedDir + "/" + decryptedName);
                if (delFile.exists())
                    delFile.delete();
                e.printStackTrace();
            }


        }


    }

    /**
     * Rebuilds the path from getCustomBase() on every call, so a changed base folder is picked up;
     * mkdirs also creates missing parent folders, and other mode values change neither field.
     */
    private static void ensureStandardDir(int mode) {
        if (mode == Cipher.ENCRYPT_MODE) {
            // ENCRYPTION
            standardEncryptedDir = new File(MainActivity.getCustomBase() + "/standard/encrypted");
            if (!standardEncryptedDir.exists() && !standardEncryptedDir.isDirectory()) {
                standardEncryptedDir.mkdirs();
            }

        } else if (mode == Cipher.DECRYPT_MODE) {
            standardDecryptedDir = new File(MainActivity.getCustomBase() + "/standard/decrypted");
            if (!standardDecryptedDir.exists() && !standardDecryptedDir.isDirectory()) {
                standardDecryptedDir.mkdirs();
            }

        }
    }


    /**
     * Expects the layout encryptWithNewSalt writes: for "doc.pdf.enc" it reads "doc.pdf.salt" and
     * "doc.pdf.iv" from the same folder and writes advanced/decrypted/doc.pdf/doc.pdf.
     */
    public static void decryptWithSiblingSalt(File pickedFile, char[] password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, NoSuchPaddingException {
        //Assume Salt and Iv in there...

        String tempfile = pickedFile.getName();
        tempfile = (tempfile.indexOf(".") > 0) ? tempfile.substring(0, tempfile.lastIndexOf(".")) : tempfile;

        //I will save without .enc extension
        File decryptedDir = new File(MainActivity.getCustomBase() + "/advanced/decrypted/" + tempfile);
        if(!decryptedDir.exists()&&!decryptedDir.isDirectory()){
            decryptedDir.mkdirs();
        }

        File salt = new File(pickedFile.getParent() + "/" + tempfile + ".salt");
        File iv = new File(pickedFile.getParent() + "/" + tempfile + ".iv");
        // Sizes match those the encrypt paths write: an 8-byte salt and a 16-byte IV, the AES
        // block size that CBC requires.
        byte[] saltBytes = new byte[8];
        FileInputStream tempIn = new FileInputStream(salt);
        tempIn.read(saltBytes);
        tempIn.close();
        byte[] ivBytes = new byte[16];
        FileInputStream tempIv = new FileInputStream(iv);
        tempIv.read(ivBytes);
        tempIv.close();


        //Creates Key
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The salt, 65536 iterations and 256-bit length must match the encrypting call exactly, or
        // the derived key differs and doFinal fails with BadPaddingException.
        KeySpec keySpec = new PBEKeySpec(password, saltBytes, 65536, 256); // AES-256
        SecretKey secretKey = factory.generateSecret(keySpec);
        // The PBKDF2 result is wrapped as raw bytes in an "AES" key, because the Cipher needs a
        // key for that algorithm.
        SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The stored IV must be the one used when encrypting; in CBC a wrong IV corrupts only the
        // first 16-byte block, so the padding check may still pass.
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(ivBytes));

        //Prepare for actual decryption...
        FileInputStream fis = new FileInputStream(pickedFile);
        FileOutputStream fos = new FileOutputStream(decryptedDir + "/" + tempfile);

        byte[] in = new byte[64];
        int read;
        // Decryption streams in 64-byte reads; update keeps the last block back for the padding
        // check in doFinal.
        while ((read = fis.read(in)) != -1) {
            byte[] output = cipher.update(in, 0, read);
            if (output != null)
                fos.write(output);
        }

        // Only a padding failure is turned into lastDecryptOk=false; other failures propagate to
        // the caller.
        try {
            byte[] output = cipher.doFinal();
            if (output != null)
                fos.write(output);

            fis.close();
            fos.flush();
            fos.close();
            lastDecryptOk = true;
            // Deletes only the .enc file; the sibling .salt and .iv files stay.
            if(shouldDeleteAfterDecrypt())
                pickedFile.delete();
        }
        catch (BadPaddingException e){
            fis.close();
            fos.close();
            lastDecryptOk = false;
            // The partial plaintext is removed, so a failed attempt leaves no output file.
            File delFile = new File(decryptedDir + "/" + tempfile);
            if(delFile.exists())
                delFile.delete();
            e.printStackTrace();
        }


    }



    /**
     * Decrypts one file of a folder encrypted with shared values; subDir is the name of
     * AdvancedEncryptionFragment.pickedFile itself, taken from the parent of its first entry, so
     * that folder must contain at least one entry.
     */
    public static void decryptWithStoredSalt(File targetFile, char[] password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, NoSuchPaddingException {
        String subDir = AdvancedEncryptionFragment.pickedFile.listFiles()[0].getParentFile().getName();
        String tempfile = targetFile.getName();
        tempfile = (tempfile.indexOf(".") > 0) ? tempfile.substring(0, tempfile.lastIndexOf(".")) : tempfile;

        //Public Our Decryption To Somewhere within "*/decrypted/*"
        File decryptedDir = new File(MainActivity.getCustomBase() + "/advanced/decrypted/" + subDir);
        if(!decryptedDir.exists()&&!decryptedDir.isDirectory()){
            decryptedDir.mkdirs();
        }




        //Now we need .salt file.
        File randFile = new File(AdvancedEncryptionFragment.pickedFile + "/randomSecure");
        File saltFile = new File(randFile + "/" + subDir + ".salt");
        File ivFile = new File(randFile + "/" + subDir + ".iv");
        FileInputStream ins = new FileInputStream(saltFile);

        //READ SALT, IV
        byte[] salt = new byte[8];
        ins.read(salt);
        ins.close();
        ins = new FileInputStream(ivFile);
        byte[] iv = new byte[16];
        ins.read(iv);
        ins.close();

        //Gen Key
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(password, salt, 65536, 256); // AES-256
        SecretKey secretKey = factory.generateSecret(keySpec);
        SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);



        FileInputStream fis = new FileInputStream(targetFile);


        FileOutputStream fos = new FileOutputStream(decryptedDir + "/" + tempfile);

        // Set before the data is written and not cleared on failure, so after a padding error it
        // names a file that has been deleted.
        lastOutput = new File(decryptedDir + "/" + tempfile);
        byte[] in = new byte[64];
        int read;
        while ((read = fis.read(in)) != -1) {
            byte[] output = cipher.update(in, 0, read);
            if (output != null)
                fos.write(output);
        }
        try {
            byte[] output = cipher.doFinal();
            if (output != null)
                fos.write(output);
            fis.close();
            fos.flush();
            fos.close();
            lastDecryptOk = true;
            if(shouldDeleteAfterDecrypt())
                targetFile.delete();
        }
        catch (BadPaddingException e){
            fis.close();
            fos.close();
            lastDecryptOk = false;
            File delFile = new File(decryptedDir + "/" + tempfile);
            if(delFile.exists())
                delFile.delete();
            // Logs the trace under the "myapp" tag in addition to printing it.
            Log.d("myapp",Log.getStackTraceString(e));
            e.printStackTrace();
        }



    }
    /**
     * Gives each file its own folder advanced/encrypted/<name>/ holding <name>.enc, <name>.salt
     * and <name>.iv, with a fresh random salt and IV on every call.
     */
    public static void encryptWithNewSalt(File targetFile, char[] password) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, IllegalBlockSizeException, NoSuchPaddingException {
        File encryptedDir = new File(MainActivity.getCustomBase() + "/advanced/encrypted/" + targetFile.getName());
        if(!encryptedDir.exists()&&!encryptedDir.isDirectory()){
            encryptedDir.mkdirs();
        }
        FileInputStream fis = new FileInputStream(targetFile);
        FileOutputStream fos = new FileOutputStream(encryptedDir + "/" + targetFile.getName() + ".enc");

        byte[] salt = new byte[8];
        SecureRandom sr = new SecureRandom();
        // A new salt per call means that encrypting the same file twice with the same password
        // yields different keys.
        sr.nextBytes(salt);

        FileOutputStream saltout = new FileOutputStream(encryptedDir + "/" + targetFile.getName() + ".salt");
        saltout.write(salt);
        saltout.close();

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(password, salt, 65536, 256); // AES-256
        SecretKey secretKey = factory.generateSecret(keySpec);
        SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // init is given no IV, so the provider picks a random one; it must be read from
        // getParameters and saved, or the file cannot be decrypted.
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        AlgorithmParameters params = cipher.getParameters();
        FileOutputStream fosiv = new FileOutputStream(encryptedDir + "/" + targetFile.getName() + ".iv");
        // The IV is written before any data is encrypted, so the .iv file exists even if the
        // streaming below throws.
        fosiv.write(params.getParameterSpec(IvParameterSpec.class).getIV());
        fosiv.close();

        byte[] in = new byte[64];
        int read;
        while ((read = fis.read(in)) != -1) {
            byte[] output = cipher.update(in, 0, read);
            if (output != null)
                fos.write(output);
        }
        try {
            byte[] output = cipher.doFinal();
            if (output != null)
                fos.write(output);
            fis.close();
            fos.flush();
            fos.close();
            // Reached only after doFinal succeeded and the output was closed, so a failed
            // encryption never deletes the original.
            if(shouldDeleteAfterEncrypt())
                targetFile.delete();
        }
        catch (BadPaddingException e){
            e.printStackTrace();
        }







    }


    /**
     * Requires generateSaltAndIv to have run for the same picked folder: it reads the shared salt
     * and IV, and relies on that call having created advanced/encrypted/<subDir>, where <name>.enc
     * is written.
     */
    public static void encryptWithStoredSalt(File targetFile, char[] password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, NoSuchPaddingException {
        // Same derivation as in decryptWithStoredSalt: the picked folder's own name, with an empty
        // folder throwing on index 0.
        String subDir = AdvancedEncryptionFragment.pickedFile.listFiles()[0].getParentFile().getName();
        File fileEnc = new File(MainActivity.getCustomBase() + "/advanced/encrypted/" + subDir);
        File savedPath = new File(MainActivity.getCustomBase() + "/advanced/encrypted/" + subDir + "/randomSecure");


        //Now we need .salt file.
        File saltFile = new File(savedPath + "/" + subDir + ".salt");
        File ivFile = new File(savedPath + "/" + subDir + ".iv");
        FileInputStream ins = new FileInputStream(saltFile);

        //READ SALT, IV
        byte[] salt = new byte[8];
        ins.read(salt);
        ins.close();
        ins = new FileInputStream(ivFile);
        byte[] iv = new byte[16];
        ins.read(iv);
        ins.close();




        //READ FROM THE FILE
        FileInputStream fis = new FileInputStream(targetFile);
        FileOutputStream fos = new FileOutputStream(fileEnc + "/" + targetFile.getName() + ".enc");
        // Records the folder, not the file, so callers can open the folder that holds every
        // output.
        lastOutput = fileEnc;
        //Gen Key
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(password, salt, 65536, 256); // AES-256
        SecretKey secretKey = factory.generateSecret(keySpec);
        SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is passed explicitly so every file of the folder uses the one stored IV and can
        // be decrypted with it.
        cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
        byte[] in = new byte[64];
        int read;
        while ((read = fis.read(in)) != -1) {
            byte[] output = cipher.update(in, 0, read);
            if (output != null)
                fos.write(output);
        }

        try {
            byte[] output = cipher.doFinal();
            if (output != null)
                fos.write(output);
            fis.close();
            fos.flush();
            fos.close();
            if(shouldDeleteAfterEncrypt())
                targetFile.delete();
        }
        catch (BadPaddingException e){
            e.printStackTrace();
        }




    }
    /**
     * Creates advanced/encrypted/<subDir>/randomSecure and writes a new salt and IV named after
     * the folder; calling it again overwrites both, so files already encrypted with the old pair
     * no longer decrypt.
     */
    public static void generateSaltAndIv() throws IOException {
        String subDir = AdvancedEncryptionFragment.pickedFile.listFiles()[0].getParentFile().getName();
        File fileEnc = new File(MainActivity.getCustomBase() + "/advanced/encrypted");
        String randomPath = subDir + "/randomSecure";
        File realFile = new File(fileEnc + "/" + randomPath);
        if (!realFile.exists() && !realFile.isDirectory()) {
            realFile.mkdirs();
        }

        FileOutputStream outSalt = new FileOutputStream(realFile + "/" + subDir + ".salt");
        byte[] salt = new byte[8];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(salt);
        outSalt.write(salt);
        outSalt.close();
        FileOutputStream outIv = new FileOutputStream(realFile + "/" + subDir + ".iv");
        byte[] iv = new byte[16];
        // One SecureRandom instance supplies both values, salt first and IV second.
        secureRandom.nextBytes(iv);
        outIv.write(iv);
        outIv.close();
    }

    /**
     * Joins the base with two path parts, e.g. ("advanced","encrypted") removes
     * <base>/advanced/encrypted and everything beneath it.
     */
    public static void deleteFolder(String what,String where){
        deleteRecursively(new File(MainActivity.getCustomBase() + "/" + what + "/" + where + "/"));
    }
    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; it returns only the
     * top-level delete result, and false if the path does not exist.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        boolean result = false;

            if (fileOrDirectory.exists()) {
                for (File child : fileOrDirectory.listFiles()) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else {
                        child.delete();
                    }
                }
                // Succeeds only if every child was removed; a child that could not be deleted
                // makes this return false.
                result = fileOrDirectory.delete();
            }

        return result;
    }

    public static boolean shouldDeleteAfterEncrypt(){
        // Read anew on each call from the private "pref" file; with no stored value it returns
        // true, so originals are deleted unless the user turned this off.
        return MainActivity.mainContext.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("DeleteEncryption",true);
    }
    public static boolean shouldDeleteAfterDecrypt(){
        // Same rule for decryption under "DeleteDecryption": it defaults to true, so encrypted
        // sources are removed after a successful decrypt.
        return MainActivity.mainContext.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("DeleteDecryption",true);
    }




}
