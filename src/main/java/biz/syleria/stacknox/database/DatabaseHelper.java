/*
 * Defines the schema of stacknox.db and creates both tables the first time the file is opened.
 * Each handler builds its own instance, but all of them use the same database name and version.
 * SQLiteOpenHelper therefore runs onCreate only once for the file.
 */
package biz.syleria.stacknox.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_PROFILE = "stacknox_profile";
    public static final String TABLE_DATA = "stacknox_data";
    public static final String COLUMN_TAG="tag";
    public static final String COLUMN_VALUE="value";
    public static final String COLUMN_TYPE="type";
    public static final String COLUMN_ENCRYPTED="encrypted";

    private static final String DATABASE_NAME = "stacknox.db";
    private static final int DATABASE_VERSION = 1;

    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";

    /**
     * Yields "tag TEXT PRIMARY KEY , value TEXT", so each tag can hold only one value.
     */
    private static final String CREATE_TABLE_PROFILE = "CREATE TABLE " + TABLE_PROFILE +
            " (" + COLUMN_TAG + " TEXT PRIMARY KEY "+ COMMA_SEP + COLUMN_VALUE + TEXT_TYPE +
            ")";

    /**
     * The columns here are tag, encrypted and value; handlers read by their own projection order,
     * not this one.
     */
    private static final String CREATE_TABLE_DATA = "CREATE TABLE " + TABLE_DATA +
            " (" + COLUMN_TAG + " TEXT PRIMARY KEY "+ COMMA_SEP + COLUMN_ENCRYPTED + INT_TYPE +
            COMMA_SEP + COLUMN_VALUE + TEXT_TYPE +
            ")";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Create table
        db.execSQL(CREATE_TABLE_PROFILE);
        db.execSQL(CREATE_TABLE_DATA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
