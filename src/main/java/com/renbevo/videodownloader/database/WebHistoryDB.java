/*
 * Records visited pages in the webhistory table and reads them back, all through one writable
 * handle opened in the constructor. Inserts bind title, url, icon, time and second into a
 * six-placeholder statement and let SQLite fill _id. getWebTime lists the distinct time values,
 * and getWebHistoryByTime returns the rows under one of those values. getWebUrl offers URL
 * suggestions, and isExist is backed by the private single-url lookup.
 */
package com.renbevo.videodownloader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.renbevo.videodownloader.model.WebHistory;

import java.util.ArrayList;

public class WebHistoryDB {

	private static final String TAG = "ccq";

    private final SQLiteDatabase mDatabase;

    public WebHistoryDB(Context context) {
        MySQLiteOpenHelper mHelper = new MySQLiteOpenHelper(context);
        mDatabase = mHelper.getWritableDatabase();
    }

    /**
     * Inserts one history entry. endTransaction and the statement close sit in finally, so a
     * failed bind or execute rolls back and still frees the statement. Android's bindString and
     * bindBlob reject null, so every getter used here must return a non-null value.
     */
    public void insertWebHistory(WebHistory webHistory) {

        String sql = "INSERT INTO " +  MySQLiteOpenHelper.TABLE_NAME_HISTORY
                + " VALUES (?,?,?,?,?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);

        mDatabase.beginTransaction();
        try {

        statement.clearBindings();

        statement.bindString(2, webHistory.getTitle());
        statement.bindString(3, webHistory.getUrl());
        statement.bindBlob(4, webHistory.getIcon());
        statement.bindString(5, webHistory.getTime());
        statement.bindString(6, webHistory.getSecond());
        Log.v(TAG, "INSERT INTO MySQLiteOpenHelper.TABLE_NAME_HISTORY webHistory.getTitle() "+
        		webHistory.getTitle()+
        		" webHistory.getUrl() "+webHistory.getUrl()
        		);
        statement.execute();
        mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Inserts the whole list in one transaction so it commits at once; with an empty list the
     * commit writes nothing. When clearPrevious is set, the history table is emptied first,
     * outside that transaction.
     */
    public void insertWebHistorys(int table, ArrayList<WebHistory> webHistories, boolean clearPrevious) {

        if (clearPrevious) {
            deleteWebHistory(table);
        }

        String sql = "INSERT INTO " + MySQLiteOpenHelper.TABLE_NAME_HISTORY
                + " VALUES (?,?,?,?,?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);
        mDatabase.beginTransaction();

        for (int i = 0; i < webHistories.size(); i++) {
            WebHistory webHistory = webHistories.get(i);
            // Clears the previous row's values before binding this one; slot 1 stays NULL for the
            // auto-assigned _id.
            statement.clearBindings();
            statement.bindString(2, webHistory.getTitle());
            statement.bindString(3, webHistory.getUrl());
            statement.bindBlob(4, webHistory.getIcon());
            statement.bindString(5, webHistory.getTime());
            statement.bindString(6, webHistory.getSecond());
            Log.v(TAG, "INSERT INTO MySQLiteOpenHelper.TABLE_NAME_HISTORY webHistory.getTitle() "+
            		webHistory.getTitle()+
            		" webHistory.getUrl() "+webHistory.getUrl()
            		);
            statement.execute();
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();

    }

    /**
     * Returns the first row with this exact url, or null when there is none. Second is not read,
     * and SQLite decides the order among duplicate urls.
     */
    private WebHistory getWebHistory(String url){
        WebHistory webHistory = null;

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
    			webHistory = new WebHistory();
        	
        		webHistory.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TITLE)));
    			
        		webHistory.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL)));
                webHistory.setIcon(cursor.getBlob(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_ICON)));
                webHistory.setTime(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME)));
        	}
        	cursor.close();
        }

        return webHistory;
    }

    /**
     * Returns every entry in _id order, oldest insert first, without loading second into the
     * objects. An empty table or a null cursor gives an empty list.
     */
    public ArrayList<WebHistory> getWebHistory() {

        ArrayList<WebHistory> webHistories = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_UID,
                MySQLiteOpenHelper.COLUMN_TITLE,
                MySQLiteOpenHelper.COLUMN_URL,
                MySQLiteOpenHelper.COLUMN_ICON,
                MySQLiteOpenHelper.COLUMN_TIME
        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, null,
                null, null, null, MySQLiteOpenHelper.COLUMN_UID);

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            WebHistory webHistory = new WebHistory();
	            webHistory.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TITLE)));
	            webHistory.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL)));
	            webHistory.setIcon(cursor.getBlob(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_ICON)));
	            webHistory.setTime(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME)));
	
	            webHistories.add(webHistory);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return webHistories;
    }
    
    /**
     * Returns each distinct time value once, sorted descending as text, so the order follows
     * string comparison: "2" comes before "10". Both distinct=true and GROUP BY time collapse
     * equal values.
     */
    public ArrayList<String> getWebTime() {

        ArrayList<String> times = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_TIME
        };

        Cursor cursor = mDatabase.query(true,MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, null,
                null,MySQLiteOpenHelper.COLUMN_TIME, null, MySQLiteOpenHelper.COLUMN_TIME+" DESC", null);

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            String time = cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME));
	
	            times.add(time);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return times;
    }

    /**
     * Returns the entries whose time equals the argument, ordered by second descending as text;
     * second itself is not copied into the results. Each value from getWebTime can be passed here
     * in turn.
     */
    public ArrayList<WebHistory> getWebHistoryByTime(String time) {

        ArrayList<WebHistory> webHistories = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_UID,
                MySQLiteOpenHelper.COLUMN_TITLE,
                MySQLiteOpenHelper.COLUMN_URL,
                MySQLiteOpenHelper.COLUMN_ICON,
                MySQLiteOpenHelper.COLUMN_TIME
        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, MySQLiteOpenHelper.COLUMN_TIME+" = ?",
                new String[]{time}, null, null, MySQLiteOpenHelper.COLUMN_SECOND+" DESC");

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            WebHistory webHistory = new WebHistory();
	            webHistory.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TITLE)));
	            webHistory.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL)));
	            webHistory.setIcon(cursor.getBlob(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_ICON)));
	            webHistory.setTime(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_TIME)));
	            webHistories.add(webHistory);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return webHistories;
    }
    
    /**
     * Returns at most five URLs that contain keyword, ordered by time descending. LIKE ignores
     * ASCII case and treats any % or _ in keyword as wildcards. A url visited several times can
     * appear more than once.
     */
    public ArrayList<String> getWebUrl(String keyword) {

        ArrayList<String> urls = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_URL
        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_HISTORY, columns, MySQLiteOpenHelper.COLUMN_URL+"  LIKE ? ",
                new String[]{ "%"+keyword+"%"}, null, null, MySQLiteOpenHelper.COLUMN_TIME+" DESC", "5");

        if (cursor != null && cursor.moveToFirst()){
	        do {
	            String url =cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL));
	            urls.add(url);
	        } while (cursor.moveToNext());
	
        }
        if (cursor != null) cursor.close();
        return urls;
    }

    /**
     * True when at least one history row has exactly this url.
     */
    public boolean isExist(String url){
        WebHistory webHistory = getWebHistory(url);
        return webHistory !=null;
    }

    /**
     * Removes every history row with this exact url; when none matches, nothing is deleted.
     */
    public void deleteWebHistory(String url) {

            mDatabase.delete(MySQLiteOpenHelper.TABLE_NAME_HISTORY, MySQLiteOpenHelper.COLUMN_URL + " = ?",
                    new String[]{url});
    
    }
    
    /**
     * Empties the whole history table.
     */
    public void deleteWebHistory(int table) {
        mDatabase.delete(MySQLiteOpenHelper.TABLE_NAME_HISTORY, null, null);
    }

}
