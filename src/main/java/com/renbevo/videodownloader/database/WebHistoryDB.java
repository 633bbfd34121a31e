package com.renbevo.videodownloader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.renbevo.videodownloader.model.WebHistory;

import java.util.ArrayList;

/**
 * Reads and writes webhistory rows. Entries are grouped by the time value, and second orders
 * entries within a group.
 */
public class WebHistoryDB {

    @SuppressWarnings("unused")
	private static final String TAG = "ccq";

    private final SQLiteDatabase mDatabase;

    public WebHistoryDB(Context context) {
        MySQLiteOpenHelper mHelper = new MySQLiteOpenHelper(context);
        mDatabase = mHelper.getWritableDatabase();
    }

    public void insertWebHistory(WebHistory bookmark) {

        // This is a positional insert: _id, title, url, icon, time, second. Position 1 stays NULL
        // so _id is assigned.
        String sql = "INSERT INTO " +  MySQLiteOpenHelper.TABLE_NAME_HISTORY
                + " VALUES (?,?,?,?,?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);

        mDatabase.beginTransaction();
        try {

        statement.clearBindings();

        statement.bindString(2, bookmark.getTitle());
        statement.bindString(3, bookmark.getUrl());
        // The icon is bound as a blob even though the column is declared TEXT. SQLite keeps blob
        // values as blobs, and the readers use getBlob.
        statement.bindBlob(4, bookmark.getIcon());
        // time and second are stored as text, so ordering by them is lexical. In DESC order "9"
        // sorts above "10".
        statement.bindString(5, bookmark.getTime());
        statement.bindString(6, bookmark.getSecond());
        Log.v("ccq", "INSERT INTO MySQLiteOpenHelper.TABLE_NAME_HISTORY bookmark.getTitle() "+
        		bookmark.getTitle()+
        		" bookmark.getUrl() "+bookmark.getUrl()
        		);
        statement.execute();
        mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * The table argument is ignored. With clearPrevious, all history rows are deleted before the
     * single insert transaction begins.
     */
    public void insertWebHistorys(int table, ArrayList<WebHistory> bookmarks, boolean clearPrevious) {

        if (clearPrevious) {
            deleteWebHistory(table);
        }

        String sql = "INSERT INTO " + MySQLiteOpenHelper.TABLE_NAME_HISTORY
                + " VALUES (?,?,?,?,?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);
        mDatabase.beginTransaction();

        for (int i = 0; i < bookmarks.size(); i++) {
            WebHistory currentVideo = bookmarks.get(i);
            statement.clearBindings();
            statement.bindString(2, currentVideo.getTitle());
            statement.bindString(3, currentVideo.getUrl());
            statement.bindBlob(4, currentVideo.getIcon());
            statement.bindString(5, currentVideo.getTime());
            statement.bindString(6, currentVideo.getSecond());
            Log.v("ccq", "INSERT INTO MySQLiteOpenHelper.TABLE_NAME_HISTORY bookmark.getTitle() "+
            		currentVideo.getTitle()+
            		" bookmark.getUrl() "+currentVideo.getUrl()
            		);
            statement.execute();
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();

    }

    /**
     * Returns the first row whose url is exactly equal to the argument, or null. Second is not
     * read back.
     */
    private WebHistory getWebHistory(String url){
        WebHistory bookmark = null;

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_UID,
                MySQLiteOpenHelper.COLUMN_TITLE,
                MySQLiteOpenHelper.COLUMN_URL,
                MySQLiteOpenHelper.COLUMN_ICON,
                MySQLiteOpenHelper.COLUMN_TIME

        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns,
                MySQLiteOpenHelper.COLUMN_URL+" = ?",
                new String[]{url}, null,null,null,null);

        if (cursor !=null){
        	if (cursor.moveToNext()){
    			bookmark = new WebHistory();
        	
        		bookmark.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TITLE)));
    			
        		bookmark.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL)));
                bookmark.setIcon(cursor.getBlob(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_ICON)));
                bookmark.setTime(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME)));
        	}
        	cursor.close();
        }

        return bookmark;
    }

    public ArrayList<WebHistory> getWebHistory() {

        ArrayList<WebHistory> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_UID,
                MySQLiteOpenHelper.COLUMN_TITLE,
                MySQLiteOpenHelper.COLUMN_URL,
                MySQLiteOpenHelper.COLUMN_ICON,
                MySQLiteOpenHelper.COLUMN_TIME
        };

        // Returns all entries oldest first, ordered by _id.
        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, null,
                null, null, null, MySQLiteOpenHelper.COLUMN_UID);

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            WebHistory bookmark = new WebHistory();
	            bookmark.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TITLE)));
	            bookmark.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL)));
	            bookmark.setIcon(cursor.getBlob(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_ICON)));
	            bookmark.setTime(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME)));
	
	            bookmarks.add(bookmark);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return bookmarks;
    }
    
    public ArrayList<String> getWebTime() {

        ArrayList<String> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_TIME
        };

        // distinct together with GROUP BY time returns each time value once, with the greatest
        // value first in lexical order.
        Cursor cursor = mDatabase.query(true,MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, null,
                null,MySQLiteOpenHelper.COLUMN_TIME, null, MySQLiteOpenHelper.COLUMN_TIME+" DESC", null);

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            String bookmark = cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME));
	
	            bookmarks.add(bookmark);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return bookmarks;
    }

    public ArrayList<WebHistory> getWebHistoryByTime(String time) {

        ArrayList<WebHistory> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_UID,
                MySQLiteOpenHelper.COLUMN_TITLE,
                MySQLiteOpenHelper.COLUMN_URL,
                MySQLiteOpenHelper.COLUMN_ICON,
                MySQLiteOpenHelper.COLUMN_TIME
        };

        // Returns the entries of one time value, ordered by second descending. Second is used only
        // for ordering and is not copied into the objects.
        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, MySQLiteOpenHelper.COLUMN_TIME+" = ?",
                new String[]{time}, null, null, MySQLiteOpenHelper.COLUMN_SECOND+" DESC");

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            WebHistory bookmark = new WebHistory();
	            bookmark.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TITLE)));
	            bookmark.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL)));
	            bookmark.setIcon(cursor.getBlob(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_ICON)));
	            bookmark.setTime(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME)));
	            bookmarks.add(bookmark);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return bookmarks;
    }
    
    public ArrayList<String> getWebUrl(String keyword) {

        ArrayList<String> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_URL
        };

        // Returns at most five urls containing keyword, ordered by greatest time first. A % or _
        // in keyword acts as a wildcard.
        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, MySQLiteOpenHelper.COLUMN_URL+"  LIKE ? ",
                new String[]{ "%"+keyword+"%"}, null, null, MySQLiteOpenHelper.COLUMN_TIME+" DESC", "5");

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            String bookmark =cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL));
	            bookmarks.add(bookmark);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return bookmarks;
    }

    public boolean isExist(String url){
        WebHistory bookmark = getWebHistory(url);
        return bookmark !=null;
    }

    /**
     * Deletes every row with this exact url. When nothing matches, nothing changes.
     */
    public void deleteWebHistory(String url) {

            mDatabase.delete(MySQLiteOpenHelper.TABLE_NAME_HISTORY, MySQLiteOpenHelper.COLUMN_URL + " = ?",
                    new String[]{url});
    
    }
    
    /**
     * The table argument is ignored. All history rows are removed.
     */
    public void deleteWebHistory(int table) {
        mDatabase.delete(MySQLiteOpenHelper.TABLE_NAME_HISTORY, null, null);
    }

}
