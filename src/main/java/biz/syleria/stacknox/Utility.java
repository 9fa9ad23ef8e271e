/*
 * Static helpers behind the vault's encryption, export and import. encrypt and decrypt share
 * getCipher, which turns any text key into an AES key. The stored master credential is the
 * password encrypted with itself, and setImportData checks an export's first line against that
 * same form. getExportStringBuilder yields the record lines that follow the credential in an
 * export file, and createExportFile writes that text. readImportFile and setImportData read it
 * back and store the records, after getPath has turned a chosen Uri into a file path.
 */
package biz.syleria.stacknox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import biz.syleria.stacknox.database.Data;
import biz.syleria.stacknox.database.DataHandler;
import biz.syleria.stacknox.database.Profile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utility {
    /**
     * ECB with no IV gives the same output for the same value and key, and the credential
     * comparison in setImportData and the tests depend on this.
     */
    private static final String CIPHER = "AES/ECB/PKCS5Padding";
    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%&*-_=+?";
    private static final int RANDOM_LENGTH = 16;

    // Export file: the credential, then a line per record: encrypted flag, value, tag
    private static final String LINE_SEPARATOR = "\n";
    private static final String FIELD_SEPARATOR = "\t";

    private static Cipher getCipher(int mode, String key) throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, so a key of any length becomes a valid 256-bit AES key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }

    public static String encrypt(String value, String key) {
        try {
            // The output is padded to whole 16-byte blocks: a 5-byte value such as "value" becomes
            // one 16-byte block, which is 24 Base64 characters. NO_WRAP keeps it on one line of an
            // export file.
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException gse) {
            throw new IllegalStateException(gse);
        }
    }

    public static String decrypt(String value, String key) {
        try {
            // A wrong key usually fails the padding check here, so callers must expect null.
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Wrong key, or no encrypted text
            return null;
        }
    }

    public static boolean isCredentialExist(Profile credential) {
        // Only null or a zero-length value counts as missing; a value of only spaces counts as
        // set.
        return credential != null && credential.getValue() != null && !credential.getValue().equals("");
    }

    public static String getRandomString() {
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();

        for (int count = 0; count < RANDOM_LENGTH; count++) {
            // nextInt returns 0 up to length-1, so every character of the pool can be drawn, and
            // repeats are allowed.
            stringBuilder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return stringBuilder.toString();
    }

    public static String getStringByIdName(Context context, String idName) {
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException rather than returning null.
        return context.getString(context.getResources().getIdentifier(idName, "string", context.getPackageName()));
    }

    public static StringBuilder getExportStringBuilder(DataHandler database) {
        StringBuilder stringBuilder = new StringBuilder();

        for (Data record : database.getAllRecords()) {
            stringBuilder.append(LINE_SEPARATOR).append(record.isEncrypted() ? 1 : 0)
                    .append(FIELD_SEPARATOR).append(record.getValue())
                    .append(FIELD_SEPARATOR).append(record.getTag());
        }
        return stringBuilder;
    }

    public static boolean createExportFile(String content, String path) {
        // Creates or truncates the file; a path that is a directory or can't be written makes the
        // stream fail and yields false.
        try (OutputStream output = new FileOutputStream(path)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    public static String readImportFile(String path) {
        try (InputStream input = new FileInputStream(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters intact even where a
            // 4096-byte read splits them.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Stores the records of an export file.
     * @return 1 when stored, 2 when the old password is not the file's, 0 when the text is no export
     */
    public static int setImportData(String data, String oldPassword, DataHandler database) {
        // The optional \r lets files with Windows line endings parse. split drops trailing empty
        // strings, so a final line break adds no record.
        String[] lines = data.split("\r?" + LINE_SEPARATOR);
        List<String[]> records = new ArrayList<String[]>();

        for (int count = 1; count < lines.length; count++) {
            // The limit of 3 keeps any further tabs inside the tag: "1\tabc\tmy\ttag" gives flag
            // 1, value abc and tag "my\ttag".
            String[] fields = lines[count].split(FIELD_SEPARATOR, 3);

            // Every line is checked before anything is stored, so one bad line makes the whole
            // import return 0 with nothing written.
            if (fields.length != 3 || !(fields[0].equals("0") || fields[0].equals("1"))) {
                return 0;
            }
            records.add(fields);
        }

        // This works because encryption is deterministic: the first line is the old password
        // encrypted with itself. The format check comes first, so text that is no export returns 0
        // even with a wrong password.
        if (!encrypt(oldPassword, oldPassword).equals(lines[0])) {
            return 2;
        }

        for (String[] fields : records) {
            // The fields arrive as flag, value, tag, but createRecord takes tag, value, flag. The
            // value is stored as read from the file.
            database.createRecord(fields[2], fields[1], fields[0].equals("1"));
        }
        return 1;
    }

    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path, as one built by Uri.fromFile does.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};

            // Asks the provider for its DATA column; try-with-resources closes the cursor on every
            // path.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (IllegalArgumentException iae) {
                // The provider keeps no file path
            }
        }
        // Other schemes, a null or empty cursor and providers without the column all end here with
        // null.
        return null;
    }
}
