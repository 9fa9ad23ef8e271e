/*
 * Checks Utility's cipher round trip, its lookup of a file path through a content provider, and
 * the import's refusal of malformed text.
 */
package biz.syleria.stacknox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.syleria.stacknox.database.DataHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void decryptGivesValueBackWithItsKeyOnly() {
        String encrypted = Utility.encrypt("value", "key");
        // The same value and key give the same text, the property that credential checks rely on.
        assertEquals(encrypted, Utility.encrypt("value", "key"));
        assertNotEquals(encrypted, Utility.encrypt("value", "other"));
        assertEquals("value", Utility.decrypt(encrypted, "key"));
        // A wrong key gives null or some other text, so only inequality is asserted.
        assertNotEquals("value", Utility.decrypt(encrypted, "other"));
    }

    /** A document provider that keeps a file path, as the media store does. */
    public static class PathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard" + uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pathOfChosenDocument() {
        // Registers the provider under the authority documents, the host of the Uri below.
        Robolectric.setupContentProvider(PathProvider.class, "documents");
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("/sdcard/backup.txt", Utility.getPath(context, Uri.parse("content://documents/backup.txt")));
    }

    @Test
    public void importRefusesTextThatIsNoExport() {
        DataHandler database = new DataHandler(RuntimeEnvironment.getApplication());
        database.open();
        String credential = Utility.encrypt("pw", "pw");
        // A line without tabs splits into one field, so the text is no export and 0 comes back.
        assertEquals(0, Utility.setImportData(credential + "\nnot a record", "pw", database));
        // Three fields with a flag other than 0 or 1 also give 0. The credential matches pw, so
        // the refusal comes from the format check alone.
        assertEquals(0, Utility.setImportData(credential + "\n7\tvalue\ttag", "pw", database));
        // All lines are checked before any is stored, so neither call wrote a record.
        assertTrue(database.getAllRecords().isEmpty());
        database.close();
    }
}
