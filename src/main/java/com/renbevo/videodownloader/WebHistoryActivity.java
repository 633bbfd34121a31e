/*
 * Shows the browsing history as an expandable list with one group per time value from the history
 * database, each group holding that time's entries. onCreate wires the list and starts
 * LoadDataTask, which reads the groups and their entries off the main thread and builds the
 * adapter, then attaches it and opens the first group. Tapping an entry reopens its URL in
 * MainActivity. The adapter's per-entry popup calls back into onItemClick to delete or share one
 * entry, and the toolbar delete action clears everything after confirmation. Deletes change the
 * database first, then the in-memory header list and child map that back the adapter.
 */
package com.renbevo.videodownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.renbevo.videodownloader.adapter.BookmarkAdapter;
import com.renbevo.videodownloader.adapter.ExpandableListAdapter;
import com.renbevo.videodownloader.adapter.WebHistoryDropDownOnItemClickListener;
import com.renbevo.videodownloader.base.BaseActivity;
import com.renbevo.videodownloader.dialog.BookmarkDialog;
import com.renbevo.videodownloader.model.WebHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements WebHistoryDropDownOnItemClickListener so it can receive onItemClick with a group
 * position, a child position and a chosen option index.
 */
public class WebHistoryActivity extends BaseActivity implements WebHistoryDropDownOnItemClickListener {

    public static String ACTION_ADD_BOOKMARK = "ACTION_ADD_BOOKMARK";
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Group keys, in the order the database returns them, and each key also indexes listDataChild.
     * LoadDataTask replaces this list before any rows are shown.
     */
    private List<String> listDataHeader = new ArrayList<String>();
    /**
     * Maps each header to its entries. It is null until LoadDataTask runs, so the handlers that
     * read it depend on the load having happened.
     */
    private HashMap<String, List<WebHistory>> listDataChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_history);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(toolbar, getString(R.string.action_web_history));


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        expListView = (ExpandableListView) findViewById(R.id.lvExp);

        // Returning false leaves the default expand and collapse behavior on group taps.
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Positions map to data through the header list: groupPosition picks the time key,
                // and childPosition picks the entry inside that key's list.
                WebHistory webHistory = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                Intent intent = new Intent(WebHistoryActivity.this, MainActivity.class);
                // MainActivity receives switchMode 1 plus the url extra to open this page.
                // Returning false leaves the click unconsumed.
                intent.putExtra("switchMode",1);
                intent.putExtra("url", webHistory.getUrl());
                startActivity(intent);
                return false;
            }
        });

        // The adapter only exists after this task finishes, so the list stays empty until
        // onPostExecute.
        new LoadDataTask().execute();

    }


    @Override
    public void onItemClick(int groupPosition, int childPosition, int index) {
        // The entry is looked up before anything is removed, so its URL and title belong to the
        // row the popup was opened for.
        final WebHistory webHistory = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
        // The popup is closed for every option, including indexes that have no case below.
        listAdapter.popupWindow.dismiss();
        // Index 0 deletes and index 1 shares; any other value does nothing more.
        switch (index) {
            case 0:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("WebHistoryActivity")
                        .setAction("onItemClick:delete single history")
                        .build());
                deleteWebHistory(groupPosition, childPosition, webHistory.getUrl());
                break;
            case 1:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("WebHistoryActivity")
                        .setAction("onItemClick:share single history")
                        .build());
                share(webHistory.getUrl(), webHistory.getTitle());
                break;
        }
    }


    /**
     * Removes the entry from the database by URL, then removes only the one child at childPosition
     * from memory. The group header stays even if its list becomes empty.
     */
    void deleteWebHistory(int groupPosition, int childPosition, String url) {
        MyApplication.getWebHistoryDBWritableDatabase().deleteWebHistory(url);
        listDataChild.get(listDataHeader.get(groupPosition)).remove(childPosition);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the bookmark dialog over a fresh BookmarkAdapter, which loads the saved bookmarks from
     * the database when constructed.
     */
    void addWebHistoryToBookmark(String url, String title) {
        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(this);
        BookmarkDialog bookmarkDialog = new BookmarkDialog(this, title, url, bookmarkAdapter);
        bookmarkDialog.createDialog().show();
    }

    void share(String url, String title) {
        // The shared text is the title and the URL on separate lines, then the invite text
        // followed directly by the Play Store link built from the package name.
        String storeLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
        String shareContent = title + "\n" + url + "\n" + getString(R.string.share_to_friends_text) + storeLink;
        Intent sendIntent = new Intent();
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
        sendIntent.setType("text/plain");
        // Wrapping the intent in a chooser asks the user for the target app every time.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.chose_share_client)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This is the up arrow enabled in onCreate, and it closes the screen.
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            case R.id.action_delete: {
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("WebHistoryActivity")
                        .setAction("onOptionsItemSelected:delete all history")
                        .build());
                clearWebHistory();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    private void clearWebHistory() {

        // An empty header list means nothing is loaded, so a toast is shown instead of the
        // confirmation dialog.
        if (listDataHeader.size() > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_history)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clears the database, then empties in place the same list and map
                            // that were handed to the adapter, so notifyDataSetChanged redraws an
                            // empty list.
                            MyApplication.getWebHistoryDBWritableDatabase().deleteWebHistory(0);
                            listDataHeader.clear();
                            listDataChild.clear();
                            listAdapter.notifyDataSetChanged();

                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } else {
            Toast.makeText(this, R.string.no_web_history, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds both collections and the adapter in doInBackground, and touches views only in
     * onPostExecute, which runs on the main thread.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {


            // Fresh collections replace the old ones, so a repeated load does not append to stale
            // data.
            listDataHeader = new ArrayList<String>();
            listDataChild = new HashMap<String, List<WebHistory>>();
            listDataHeader.addAll(MyApplication.getWebHistoryDBWritableDatabase().getWebTime());
            Log.v("just for this page", "listDataHeader.size() " + listDataHeader.size());
            // Adding child data
            if (listDataHeader.size() > 0) {
                // One query per header fetches that time's entries. With no headers, the map stays
                // empty.
                for (String webtime : listDataHeader) {
                    ArrayList<WebHistory> table = MyApplication.getWebHistoryDBWritableDatabase().getWebHistoryByTime(webtime);
                    listDataChild.put(webtime, table); // Header, Child data
                }
            }
            listAdapter = new ExpandableListAdapter(WebHistoryActivity.this, listDataHeader, listDataChild);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void argVoid) {
            expListView.setAdapter(listAdapter);
            if (listDataHeader.size() > 0) {
                // Opens the first group so the entries for the first time value are visible
                // without a tap.
                expListView.expandGroup(0);
            }
            super.onPostExecute(argVoid);
        }
    }

}
