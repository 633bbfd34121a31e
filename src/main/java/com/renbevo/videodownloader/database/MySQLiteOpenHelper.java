/*
 * Opens the app's SQLite database and defines the table and column names shared by the bookmark,
 * download path and web history classes. A fresh install creates all three tables at version 2. A
 * database at version 1 is upgraded by adding the country column to bookmarks.
 */
package com.renbevo.videodownloader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.renbevo.videodownloader.utils.LogUtil;

public class MySQLiteOpenHelper extends SQLiteOpenHelper{

    private static final String TAG = LogUtil.makeLogTag(MySQLiteOpenHelper.class);

    private static final String DB_NAME = "avd_db";

    /**
     * Raising this makes Android call onUpgrade with the stored version as oldVersion, so each new
     * version needs a matching case there.
     */
    private static final int DB_VERSION = 2;

    public static final String COLUMN_UID= "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_SECOND = "second";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_COUNTRY = "country";


    public static final String TABLE_NAME_BOOKMARK = "bookmark";
    public static final String TABLE_NAME_DOWNLOADPATH = "downloadpath";
    public static final String TABLE_NAME_HISTORY = "webhistory";


    /**
     * Adds the country column that the bookmark inserts bind as their sixth value. This is the
     * only change handled between versions 1 and 2.
     */
    private static final String ADD_COLUMN_COUNTRY ="ALTER TABLE "+ TABLE_NAME_BOOKMARK+" ADD " +
            "COLUMN " + COLUMN_COUNTRY + " TEXT;";

    private static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME_BOOKMARK + " ("+
            COLUMN_UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            COLUMN_TITLE + " TEXT,"+
            COLUMN_URL + " TEXT,"+
            COLUMN_ICON + " TEXT,"+
            COLUMN_TIME + " TEXT);"
            ;
    private static final String CREATE_TABLE2 = "CREATE TABLE "+TABLE_NAME_BOOKMARK + " ("+
            COLUMN_UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            COLUMN_TITLE + " TEXT,"+
            COLUMN_URL + " TEXT,"+
            COLUMN_ICON + " BLOB,"+
            COLUMN_TIME + " TEXT);"
            ;
    /**
     * Bookmark schema for new databases: six columns in the order that the six-placeholder inserts
     * in BookmarkDB fill them, namely _id, title, url, icon, time, country.
     */
    private static final String CREATE_TABLE3 = "CREATE TABLE "+TABLE_NAME_BOOKMARK+" ("+
            COLUMN_UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            COLUMN_TITLE + " TEXT,"+
            COLUMN_URL + " TEXT,"+
            COLUMN_ICON + " BLOB,"+
            COLUMN_TIME + " TEXT,"+
            COLUMN_COUNTRY + " TEXT);"
            ;
    private static final String CREATE_DOWNLOADPATH_TABLE= "CREATE TABLE "+ TABLE_NAME_DOWNLOADPATH+" ("+
            COLUMN_UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            COLUMN_FOLDER + " TEXT);"
            ;
    /**
     * History columns in the order WebHistoryDB binds them. Icon is declared TEXT but receives
     * BLOB bindings, which SQLite accepts because declared column types are only affinities.
     */
    private static final String CREATE_HISTORY_TABLE= "CREATE TABLE "+ TABLE_NAME_HISTORY+" ("+
            COLUMN_UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            COLUMN_TITLE + " TEXT,"+
	        COLUMN_URL + " TEXT,"+
	        COLUMN_ICON + " TEXT,"+
	        COLUMN_TIME + " TEXT,"+
	        COLUMN_SECOND + " TEXT);"
	        ;
	        
    public MySQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three creates run in sequence inside one try, so if one throws, the tables after it
        // are not created. The exception is logged rather than rethrown, and the log names the
        // bookmark table whichever create failed.
        try {
            db.execSQL(CREATE_TABLE3);
            db.execSQL(CREATE_DOWNLOADPATH_TABLE);
            db.execSQL(CREATE_HISTORY_TABLE);
            LogUtil.LOGI(TAG, "create table : " + TABLE_NAME_BOOKMARK + " executed");
            LogUtil.LOGI(TAG, "create table : " + TABLE_NAME_DOWNLOADPATH + " executed");
            LogUtil.LOGI(TAG, "create table : " + TABLE_NAME_HISTORY + " executed");
        
        } catch (SQLiteException sqLiteException) {
            LogUtil.LOGE(TAG, "create table : " + TABLE_NAME_BOOKMARK, sqLiteException);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only oldVersion 1 has work to do: the ALTER adds country, giving the table its version 2
        // layout. Any other old version leaves the schema unchanged.
        switch (oldVersion) {
            case 1:
                db.execSQL(ADD_COLUMN_COUNTRY);
                break;
            default:
                break;
        }
    }
}
