package com.renbevo.videodownloader.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps, per download, the number of bytes already written to its temp file, so a paused
 * download resumes from there. One row per download id, with the url it was fetched from.
 */
public class ThreadDAOImpl {

    private static final String TABLE = "thread_info";
    private static final String COLUMN_FILE_ID = "file_id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_FINISHED = "finished";

    private final SQLiteDatabase mDatabase;

    public ThreadDAOImpl(Context context) {
        mDatabase = new DBHelper(context).getWritableDatabase();
    }

    /** Stores the byte count reached by a download, replacing any earlier row for its id. */
    public void saveThread(int fileId, String url, long finished) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILE_ID, fileId);
        values.put(COLUMN_URL, url);
        values.put(COLUMN_FINISHED, finished);
        mDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The byte count stored for this id and url, 0 when there is none. */
    public long getFinished(int fileId, String url) {
        Cursor cursor = mDatabase.query(TABLE, new String[]{COLUMN_FINISHED},
                COLUMN_FILE_ID + " = ? AND " + COLUMN_URL + " = ?",
                new String[]{String.valueOf(fileId), url}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void deleteThread(int fileId) {
        mDatabase.delete(TABLE, COLUMN_FILE_ID + " = ?", new String[]{String.valueOf(fileId)});
    }

    public void deleteAllThreads() {
        mDatabase.delete(TABLE, null, null);
    }

    /** Owns the "download.db" file. */
    private static class DBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "download.db";
        private static final int DB_VERSION = 1;

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_FILE_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_URL + " TEXT NOT NULL, "
                    + COLUMN_FINISHED + " INTEGER NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
