/*
 * Shows the saved bookmarks in a pull-to-refresh list and lets the user edit, delete or clear
 * them. onCreate and every swipe start a LoadDataTask, which reads bookmarks from the bookmark
 * database off the UI thread and, when it finishes, replaces the in-memory list and builds a fresh
 * adapter over it. Dropdown actions from the adapter arrive in onItemClick, and the toolbar delete
 * action goes through clearBookmark. Both change the database first and then the shared list, and
 * notify the current adapter so the list view stays in step.
 */
package com.renbevo.videodownloader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.renbevo.videodownloader.adapter.BookmarkDropdownOnItemClickListener;
import com.renbevo.videodownloader.adapter.BookmarkPageAdapter;
import com.renbevo.videodownloader.base.BaseActivity;
import com.renbevo.videodownloader.dialog.BookmarkDialog;
import com.renbevo.videodownloader.model.Bookmark;

import java.util.ArrayList;

public class BookmarkActivity extends BaseActivity implements BookmarkDropdownOnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeLayout;
    private ListView listView;
    private BookmarkPageAdapter bookmarkPageAdapter;
    /**
     * Backing list for the current adapter: each load swaps in a new list, and delete and clear
     * edit it in place, so it must stay the same object the adapter was built with.
     */
    private ArrayList<Bookmark> bookmarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(toolbar, getString(R.string.action_bookmark));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView) findViewById(R.id.listview);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // Starting with an empty list means that choosing delete before the first load finishes
        // reaches the toast branch of clearBookmark instead of the still-null adapter.
        bookmarks = new ArrayList<>();
        new LoadDataTask().execute();

        swipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // Each swipe reloads from the database, and the task's onPostExecute stops the spinner.
        new LoadDataTask().execute();
    }

    /**
     * Reloads bookmarks off the UI thread and drops those with an empty title before they reach
     * the adapter. The loaded list replaces the field only in onPostExecute, on the UI thread.
     */
    class LoadDataTask extends AsyncTask<Void, Void, ArrayList<Bookmark>> {
        @Override
        protected ArrayList<Bookmark> doInBackground(Void... params) {
            ArrayList<Bookmark> bookmarks = MyApplication.getBookmarkDBWritableDatabase().getBookmarks();

            int i = 0;
            // The index only advances when the element is kept, because a removal shifts the next
            // element into slot i. For titles "", "", "A" it removes at 0 twice, keeps "A" and
            // stops at i = 1.
            while (i < bookmarks.size()) {
                Bookmark bookmark = bookmarks.get(i);
                if (bookmark.getTitle().equals("") || bookmark.getTitle().isEmpty()) { // bookmark has no title
                    bookmarks.remove(i);
                } else {
                    i++;
                }
            }

            return bookmarks;
        }

        @Override
        protected void onPostExecute(ArrayList<Bookmark> result) {
            bookmarks = result;
            // The first load comes from onCreate rather than a swipe, so the spinner is only
            // turned off when a refresh is actually showing.
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            // A new adapter is built for every load, so onItemClick and clearBookmark always act
            // on the adapter over the list just assigned.
            bookmarkPageAdapter = new BookmarkPageAdapter(BookmarkActivity.this, bookmarks);
            listView.setAdapter(bookmarkPageAdapter);
            super.onPostExecute(result);
        }
    }

    @Override
    public void onItemClick(int position, int parentPosition, String url, String currentTitle) {

        // position is the chosen dropdown entry (0 edit, 1 remove) and parentPosition is the
        // bookmark's row; any other position does nothing.
        switch (position) {
            case 0: // edit
                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("BookmarkActivity").setAction("onItemClick:edit bookmark").build());
                // The dialog is given the current title, URL, adapter and row index of the
                // bookmark being edited.
                Dialog dialog = new BookmarkDialog(this, currentTitle, url, bookmarkPageAdapter, false, parentPosition).createDialog();
                // Back and outside touches cannot cancel it, so the dialog closes only through its
                // own buttons.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                bookmarkPageAdapter.popupWindow.dismiss();
                break;
            case 1: // remove
                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("BookmarkActivity").setAction("onItemClick:delete bookmark").build());
                // The database row is matched by URL while the list entry is found by row index,
                // and the adapter is notified only after the list has changed.
                MyApplication.getBookmarkDBWritableDatabase().deleteBookmark(url);
                bookmarks.remove(bookmarks.get(parentPosition));
                bookmarkPageAdapter.notifyDataSetChanged();
                bookmarkPageAdapter.popupWindow.dismiss();
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item is left to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete:
                clearBookmark();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void clearBookmark() {
        // The in-memory list, not the database, decides whether there is anything to clear.
        if (bookmarks.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
            builder.setTitle(R.string.delete)
                    .setMessage(R.string.delete)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After confirmation the database is cleared before the list, then the
                            // adapter redraws the now empty list.
                            MyApplication.getBookmarkDBWritableDatabase().deleteBookmarks(0);
                            bookmarks.clear();
                            bookmarkPageAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else
            Toast.makeText(BookmarkActivity.this, R.string.no_web_history, Toast.LENGTH_LONG).show();
    }
}
