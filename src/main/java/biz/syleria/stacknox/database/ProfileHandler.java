/*
 * Reads and writes the stacknox_profile table of tag-value pairs, used here for the stored login
 * credential. open() must come before any call, because each method uses the database it sets, and
 * close() releases it. getRecordByTag and getAllRecords turn query rows into Profile objects
 * through cursorToProfile.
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

public class ProfileHandler {
    // Database fields
    private SQLiteDatabase database;
    /**
     * cursorToProfile reads tag at index 0 and value at index 1, matching this order.
     */
    private String[] allColumns = {DatabaseHelper.COLUMN_TAG, DatabaseHelper.COLUMN_VALUE};

    private DatabaseHelper dbHelper;

    public ProfileHandler(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void createRecord(String tag, String value) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_TAG, tag);
        values.put(DatabaseHelper.COLUMN_VALUE, value);
        // The insert result is dropped, so the caller never learns when the primary key rejects a
        // duplicate tag.
        database.insert(DatabaseHelper.TABLE_PROFILE, null,
                values);
    }

    public void deleteRecord(Profile record) {
        String tag = record.getTag();
        database.delete(DatabaseHelper.TABLE_PROFILE, "tag = ?", new String[]{String.valueOf(tag)});
    }

    public void deleteAllRecords() {
        database.delete(DatabaseHelper.TABLE_PROFILE,null,null);
    }

    /**
     * Gives null when no row matches, because the first getString on an empty cursor throws and
     * cursorToProfile catches it. A null database, left by a missing open(), also ends in null
     * through the NullPointerException catch.
     */
    public Profile getRecordByTag(String tag) {
        Profile record = null;

        try {
            Cursor cursor = database.query(DatabaseHelper.TABLE_PROFILE,
                    allColumns, "tag = ?", new String[]{String.valueOf(tag)}, null, null, null);

            cursor.moveToFirst();
            record = cursorToProfile(cursor);

            // Make sure to close the cursor
            cursor.close();
        } catch (NullPointerException npe) {
            // No record found
        }

        return record;
    }

    public List<Profile> getAllRecords() {
        List<Profile> records = new ArrayList<Profile>();

        Cursor cursor = database.query(DatabaseHelper.TABLE_PROFILE,
                allColumns, null, null, null, null, DatabaseHelper.COLUMN_TAG);

        cursor.moveToFirst();
        // An empty table gives an empty list; rows are sorted by tag.
        while (!cursor.isAfterLast()) {
            Profile record = cursorToProfile(cursor);
            records.add(record);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return records;
    }

    private Profile cursorToProfile(Cursor cursor) {
        Profile record = null;
        try {
            record = new Profile();
            record.setTag(cursor.getString(0));
            record.setValue(cursor.getString(1));
        } catch (CursorIndexOutOfBoundsException ciobe) {
            // No record found
            record = null;
        }

        return record;
    }
}
