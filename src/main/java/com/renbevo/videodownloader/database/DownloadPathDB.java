/*
 * Keeps a list of download folder paths in the downloadpath table, one row per distinct path.
 * addDownloadPath uses the private lookup to check for an equal path before inserting, and the
 * public getAllDownloadPath lists every stored path in the order it was added. Both share the
 * writable handle opened in the constructor.
 */
package com.renbevo.videodownloader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renbevo.videodownloader.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;

public class DownloadPathDB {

	private static final String TAG = LogUtil.makeLogTag(DownloadPathDB.class);

    private final SQLiteDatabase mDatabase;


    public DownloadPathDB(Context context) {
        MySQLiteOpenHelper mHelper = new MySQLiteOpenHelper(context);
        mDatabase = mHelper.getWritableDatabase();
    }

    /**
     * Adds path unless a row with exactly the same text already exists, so repeated calls store it
     * once. "/a" and "/a/" count as different paths.
     */
    public void addDownloadPath(String path) {

        LogUtil.LOGI(TAG, "path:" + path);
        if (getAllDownloadPath(path).size() > 0) {
        	return;
        }
        String sql = "INSERT INTO " + MySQLiteOpenHelper.TABLE_NAME_DOWNLOADPATH
                + " VALUES (?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);

        mDatabase.beginTransaction();
        statement.clearBindings();
        // Only the folder slot is bound; slot 1 stays NULL, so SQLite assigns the next _id.
        statement.bindString(2, path);
        statement.execute();
        LogUtil.LOGI(TAG, "inserting entrie " + path + " " + new Date(System.currentTimeMillis()));
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
        statement.close();
    }
    
    /**
     * Returns the stored paths equal to path and serves addDownloadPath as an existence test; an
     * empty list means the path is new.
     */
    private ArrayList<String> getAllDownloadPath(String path) {
    	ArrayList<String> paths = new ArrayList<>();
    	String[] columns = {MySQLiteOpenHelper.COLUMN_UID, MySQLiteOpenHelper.COLUMN_FOLDER};
        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_DOWNLOADPATH,
                columns, MySQLiteOpenHelper.COLUMN_FOLDER+" = ?", new String[]{path}, null, null,
                MySQLiteOpenHelper.COLUMN_UID);
        if (cursor ==null || !cursor.moveToFirst()){
        	if (cursor != null) cursor.close();
        	return paths;
        }
        do {
            String p = (cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_FOLDER)));
            paths.add(p);

        } while (cursor.moveToNext());

        cursor.close();
        return paths;
    }

    /**
     * Returns all stored paths ordered by _id, which is the order they were inserted, or an empty
     * list when the table has no rows.
     */
    public ArrayList<String> getAllDownloadPath() {
        ArrayList<String> paths = new ArrayList<>();
        String[] columns = {MySQLiteOpenHelper.COLUMN_UID, MySQLiteOpenHelper.COLUMN_FOLDER};

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_DOWNLOADPATH, columns, null,
                null, null, null, MySQLiteOpenHelper.COLUMN_UID);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return paths;
        }

        do {
            String path = (cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_FOLDER)));
            paths.add(path);

        } while (cursor.moveToNext());

        cursor.close();
        return paths;
    }

}
