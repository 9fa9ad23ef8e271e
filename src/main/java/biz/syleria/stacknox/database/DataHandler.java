/*
 * Wraps the stacknox_data table, where each row holds a tag, a text value and an encrypted flag
 * stored as 0 or 1. Callers must call open() before any read or write and close() afterwards;
 * every method goes through the one writable database obtained in open(). Lookups map the
 * projected columns into Data objects by position through cursorToData.
 */
package biz.syleria.stacknox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DataHandler {
    // Database fields
    private SQLiteDatabase database;
    /**
     * Order matters: cursorToData reads tag, value and encrypted at indexes 0, 1 and 2, which
     * follow this projection rather than the table's own column order.
     */
    private String[] allColumns = {DatabaseHelper.COLUMN_TAG, DatabaseHelper.COLUMN_VALUE, DatabaseHelper.COLUMN_ENCRYPTED};

    private DatabaseHelper dbHelper;

    public DataHandler(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public long createRecord(String tag, String value, boolean isEncrypted) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_TAG, tag);
        values.put(DatabaseHelper.COLUMN_VALUE, value);

        if(!isEncrypted) {
            values.put(DatabaseHelper.COLUMN_ENCRYPTED, 0);
        } else {
            values.put(DatabaseHelper.COLUMN_ENCRYPTED, 1);
        }

        // Returns the new row id, or -1 when SQLite rejects the insert, such as a second row with
        // an existing tag, since tag is the primary key.
        long insertId = database.insert(DatabaseHelper.TABLE_DATA, null,
                values);

        return insertId;
    }

    public void deleteRecord(Data record) {
        String tag = record.getTag();
        // Deletes by tag alone, because tag is the primary key; the record's other fields play no
        // part.
        database.delete(DatabaseHelper.TABLE_DATA, "tag = ?", new String[]{String.valueOf(tag)});
    }

    public void deleteAllRecords() {
        database.delete(DatabaseHelper.TABLE_DATA,null,null);
    }

    /**
     * Returns null when no row matches: moveToFirst fails, the first getString in cursorToData
     * throws, and that method catches it. The NullPointerException catch also yields null if
     * open() was never called.
     */
    public Data getRecordByTag(String tag) {
        Data record = null;

        try {
            Cursor cursor = database.query(DatabaseHelper.TABLE_DATA,
                    allColumns, "tag = ?", new String[]{String.valueOf(tag)}, null, null, null);

            cursor.moveToFirst();
            record = cursorToData(cursor);

            // Make sure to close the cursor
            cursor.close();
        } catch (NullPointerException npe) {
            // No record found
        }

        return record;
    }

    public List<Data> getAllRecords() {
        List<Data> records = new ArrayList<Data>();

        Cursor cursor = database.query(DatabaseHelper.TABLE_DATA,
                allColumns, null, null, null, null, DatabaseHelper.COLUMN_TAG);

        cursor.moveToFirst();
        // An empty table puts the cursor after the last row at once, which gives an empty list;
        // rows come ordered by tag.
        while (!cursor.isAfterLast()) {
            Data record = cursorToData(cursor);
            records.add(record);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return records;
    }

    private Data cursorToData(Cursor cursor) {
        Data record = null;
        try {
            record = new Data();
            record.setTag(cursor.getString(0));
            record.setValue(cursor.getString(1));
            // Read as an int, 1 for encrypted and 0 for not, as createRecord writes it.
            record.setEncrypted(cursor.getInt(2));
        } catch (CursorIndexOutOfBoundsException ciobe) {
            // No record found
            record = null;
        }

        return record;
    }
}
