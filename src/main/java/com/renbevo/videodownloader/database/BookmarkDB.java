/*
 * Stores and reads bookmarks in the bookmark table of the database opened through
 * MySQLiteOpenHelper. Inserts compile a statement with six placeholders, one per table column, and
 * leave unbound slots NULL so SQLite assigns the id. Reads turn cursor rows into Bookmark objects
 * or plain URL strings, and the URL suggestion queries filter with LIKE on both url and country.
 * isExist and deleteBookmark both depend on the private single-row lookup by exact url. Every
 * method works on the one writable handle opened in the constructor.
 */
package com.renbevo.videodownloader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renbevo.videodownloader.model.Bookmark;
import com.renbevo.videodownloader.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;

public class BookmarkDB {

    private static final String TAG = LogUtil.makeLogTag(BookmarkDB.class);

    /**
     * Writable handle obtained once per instance and shared by every method here, so opening the
     * database, and creating or upgrading its tables, happens when the object is built.
     */
    private final SQLiteDatabase mDatabase;

    public BookmarkDB(Context context) {
        LogUtil.LOGI(TAG, "BookmarkDB");
        MySQLiteOpenHelper mHelper = new MySQLiteOpenHelper(context);
        mDatabase = mHelper.getWritableDatabase();
    }

    /**
     * Inserts one bookmark with its title, url and country. The id, icon and time placeholders are
     * left unbound, so they are stored as NULL and AUTOINCREMENT fills in the id.
     */
    public void initInsertBookmark(Bookmark bookmark) {

        LogUtil.LOGI(TAG, "title:" + bookmark.getTitle() + " url:" + bookmark.getUrl());

        String sql = "INSERT INTO " +  MySQLiteOpenHelper.TABLE_NAME_BOOKMARK
                + " VALUES (?,?,?,?,?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);

        mDatabase.beginTransaction();

        // Clearing bindings makes every unbound placeholder NULL: slot 1 is _id, and slots 4 and 5
        // are icon and time.
        statement.clearBindings();

        //sqlite3 is one based
        statement.bindString(2, bookmark.getTitle());
        statement.bindString(3, bookmark.getUrl());
        statement.bindString(6, bookmark.getCountry());
        statement.execute();

        LogUtil.LOGI(TAG, "inserting bookmark " + bookmark.toString() + new Date(System.currentTimeMillis()));

        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    /**
     * Works like initInsertBookmark but binds only title and url, so country stays NULL. Such rows
     * never match the country LIKE filters in getBookmarksUrl, because NULL LIKE anything is not
     * true.
     */
    public void insertBookmark(Bookmark bookmark) {

        LogUtil.LOGI(TAG, "title:" + bookmark.getTitle() + " url:" + bookmark.getUrl());

        String sql = "INSERT INTO " +  MySQLiteOpenHelper.TABLE_NAME_BOOKMARK
                + " VALUES (?,?,?,?,?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);
        mDatabase.beginTransaction();

        statement.clearBindings();

        //sqlite3 is one based
        statement.bindString(2, bookmark.getTitle());
        statement.bindString(3, bookmark.getUrl());
        statement.execute();

        LogUtil.LOGI(TAG, "inserting bookmark " + bookmark.toString() + new Date(System.currentTimeMillis()));
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    /**
     * Bulk-inserts url and country for each bookmark inside one transaction, so the whole list
     * commits together; title, icon and time are stored as NULL. When clearPrevious is set, the
     * whole bookmark table is emptied first, outside that transaction.
     */
    public void insertBookmarks(int table, ArrayList<Bookmark> bookmarks, boolean clearPrevious) {

        if (clearPrevious) {
            deleteBookmarks(table);
        }

        String sql = "INSERT INTO " + MySQLiteOpenHelper.TABLE_NAME_BOOKMARK
                + " VALUES (?,?,?,?,?,?);";

        SQLiteStatement statement = mDatabase.compileStatement(sql);
        mDatabase.beginTransaction();

        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            // One compiled statement is reused for every row, so clearing bindings keeps a
            // previous row's values out of slots this row leaves unbound.
            statement.clearBindings();
            //sqlite3 is one based
            statement.bindString(3, bookmark.getUrl());
            statement.bindString(6, bookmark.getCountry());
            statement.execute();
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();

    }

    /**
     * Returns the first row whose url equals the argument exactly, or null when there is none.
     * When several rows share the url, no ORDER BY is given, so SQLite decides which one comes
     * first.
     */
    private Bookmark getBookmark(String url){
        Bookmark bookmark = null;

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_UID,
                MySQLiteOpenHelper.COLUMN_TITLE,
                MySQLiteOpenHelper.COLUMN_URL,
                MySQLiteOpenHelper.COLUMN_ICON

        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, columns,
                MySQLiteOpenHelper.COLUMN_URL+" = ?",
                new String[]{url}, null,null,null,null);

        if (cursor != null){
            try {
            	if (cursor.moveToNext()){
        			bookmark = new Bookmark();
            		bookmark.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper
                            .COLUMN_TITLE)));
        			
            		bookmark.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper
                            .COLUMN_URL)));
                    bookmark.setIcon(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper
                            .COLUMN_ICON)));

            	}
			} catch (Throwable e) {
				// Closes the cursor before rethrowing, so a failure while reading columns does not
				// leave it open.
				cursor.close();
				throw e;
			}
        }
        cursor.close();

        return bookmark;
    }

    /**
     * Returns every bookmark with its title and url, newest first, because _id grows with each
     * insert and is sorted descending; an empty table yields an empty list. Icon is queried but
     * not copied into the objects.
     */
    public ArrayList<Bookmark> getBookmarks() {

        ArrayList<Bookmark> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_UID,
                MySQLiteOpenHelper.COLUMN_TITLE,
                MySQLiteOpenHelper.COLUMN_URL,
                MySQLiteOpenHelper.COLUMN_ICON
        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, columns, null,
                null, null, null, MySQLiteOpenHelper.COLUMN_UID+"   DESC");

        // moveToFirst is false on an empty result; without this check the do-while would read a
        // row that does not exist.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return bookmarks;
        }

        do {
            Bookmark bookmark = new Bookmark();
            LogUtil.LOGI(TAG, "bookmark.getUrl()"+bookmark.getUrl() +
                    "bookmark.getTitle()" +bookmark.getTitle());
            bookmark.setTitle(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper
                            .COLUMN_TITLE)));
            bookmark.setUrl(cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper
                    .COLUMN_URL)));

            bookmarks.add(bookmark);
        } while (cursor.moveToNext());

        cursor.close();

        return bookmarks;
    }

    /**
     * Returns URLs that contain keyword anywhere and whose country contains "all". The limit
     * string becomes the SQL LIMIT text: "10" gives at most ten rows, null gives no limit. With
     * keyword "abc" the pattern is %abc%, so "xabcx" matches. LIKE ignores ASCII case, and any %
     * or _ in keyword act as wildcards.
     */
    public ArrayList<String> getBookmarksUrl(String keyword, String limit) {

        ArrayList<String> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_URL
        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, columns,  MySQLiteOpenHelper.COLUMN_URL+"  LIKE ? "+" AND " +MySQLiteOpenHelper.COLUMN_COUNTRY+" LIKE ? ",
                new String[]{  "%"+keyword+"%" ,"%all%" }, null,
                null, null, limit);

        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return bookmarks;
        }

        do {
            String bookmark = cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL
            ));

            bookmarks.add(bookmark);
        } while (cursor.moveToNext());

        cursor.close();

        return bookmarks;
    }

    /**
     * Returns up to limit URLs with no filter and no ORDER BY, so they come back in whatever order
     * SQLite returns them.
     */
    public ArrayList<String> getBookmarksUrl(String limit) {

        ArrayList<String> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_URL                 };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, columns,  null,
                null, null,
                null, null, limit);

        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return bookmarks;
        }

        do {
            String bookmark = cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL
            ));

            bookmarks.add(bookmark);
        } while (cursor.moveToNext());

        cursor.close();

        return bookmarks;
    }

    /**
     * Same as the two-argument keyword version, except the country pattern comes from the
     * argument. Country "us" becomes %us%, which also matches any country text containing those
     * letters, such as "russia".
     */
    public ArrayList<String> getBookmarksUrl(String keyword, String limit, String country) {

        ArrayList<String> bookmarks = new ArrayList<>();

        String[] columns = {
                MySQLiteOpenHelper.COLUMN_URL
        };

        Cursor cursor = mDatabase.query(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, columns,  MySQLiteOpenHelper.COLUMN_URL+"  LIKE ? "+" AND " +MySQLiteOpenHelper.COLUMN_COUNTRY+" LIKE ? ",
                new String[]{  "%"+keyword+"%" ,"%"+country+"%" }, null,
                null, null, limit);

        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return bookmarks;
        }

        do {
            String bookmark = cursor.getString(cursor.getColumnIndex(MySQLiteOpenHelper.COLUMN_URL
            ));

            bookmarks.add(bookmark);
        } while (cursor.moveToNext());

        cursor.close();

        return bookmarks;
    }

    /**
     * Sets the title of every row whose url equals url exactly. Other columns are untouched, and
     * nothing happens when no row matches.
     */
    public void updateBookmarks(String title, String url) {

        String strFilter = MySQLiteOpenHelper.COLUMN_URL + "=?";
        ContentValues args = new ContentValues();
        args.put(MySQLiteOpenHelper.COLUMN_TITLE, title);

        mDatabase.update(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, args, strFilter, new String[] { url });

    }

    public boolean isExist(String url){
        Bookmark bookmark = getBookmark(url);
        return bookmark !=null;
    }

    /**
     * Looks the url up with isExist first and deletes only if a row is found. The delete then
     * removes every row with that exact url, not just the first.
     */
    public void deleteBookmark(String url) {

        if (isExist(url)) {
            mDatabase.delete(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, "url = ?",
                    new String[]{url});
        }

    }

    /**
     * Empties the whole bookmark table in one statement.
     */
    public void deleteBookmarks(int table) {

        mDatabase.delete(MySQLiteOpenHelper.TABLE_NAME_BOOKMARK, null, null);

    }

}
