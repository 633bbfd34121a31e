/*
 * Supplies rows for a ListView of bookmarks from a list the caller passes in. Each row has a title
 * that opens its URL in MainActivity and an options icon. All rows share one popup menu built in
 * the constructor, and tapping a row's icon stores that row's position, title and URL in fields,
 * then shows the popup under the icon. Picking or long-pressing a popup option passes the option
 * index and those stored values to the context, if it implements
 * BookmarkDropdownOnItemClickListener. addBookmark and updateBookmark change the database first,
 * then the shown list.
 */
package com.renbevo.videodownloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevo.videodownloader.MainActivity;
import com.renbevo.videodownloader.MyApplication;
import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.database.BookmarkDB;
import com.renbevo.videodownloader.model.Bookmark;
import com.renbevo.videodownloader.utils.LogUtil;

import java.util.ArrayList;

public class BookmarkPageAdapter extends BaseAdapter {

    private static final String TAG = LogUtil.makeLogTag(BookmarkPageAdapter.class);
    public static final int DOWNLOADED_ADAPTER = 1;
    /**
     * The constructor keeps the caller's list itself, so adds and title edits made here show in
     * the caller's list too.
     */
    private ArrayList<Bookmark> mBookmark = new ArrayList<Bookmark>();
    private final Context mContext;
    /**
     * A single popup, built once and reused for every row.
     */
    public PopupWindow popupWindow;
    private BookmarkDropdownOnItemClickListener bookmarkDropdownOnItemClickListener;
    /**
     * Position, title and URL of the row whose options icon was tapped last. The popup listeners
     * read these when an option is picked.
     */
    private int currentIndex;
    private String title;
    private String url;

    public BookmarkPageAdapter(Context context, ArrayList<Bookmark> Bookmarks) {
        mContext = context;
        mBookmark = Bookmarks;
        popupWindow = popupWindowOptions();
        if (context instanceof BookmarkDropdownOnItemClickListener)
            bookmarkDropdownOnItemClickListener = (BookmarkDropdownOnItemClickListener) context;
    }

    @Override
    public int getCount() {
        return mBookmark.size();
    }

    @Override
    public Object getItem(int position) {
        return mBookmark.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when a bookmark is added at the top.
        return position;
    }

    static class MyViewHolder {
        ImageView iv_icon;
        TextView tv_title;
        ImageView iv_option;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyViewHolder mViewHolder;
        final Bookmark bookmark = mBookmark.get(position);
        // A null entry yields no view.
        if (bookmark == null) {
            return null;
        }
        // A view is inflated only when there is none to recycle. A recycled view reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bookmark_list_item, null);
            mViewHolder = new MyViewHolder();
            mViewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.expand_icon);
            mViewHolder.tv_title = (TextView) convertView.findViewById(R.id.lblListItem);
            mViewHolder.iv_option = (ImageView) convertView.findViewById(R.id.expand_more);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (MyViewHolder) convertView.getTag();
        }

        mViewHolder.tv_title.setText(bookmark.getTitle());
        mViewHolder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("switchMode",1);
                intent.putExtra("url", bookmark.getUrl());
                mContext.startActivity(intent);
            }
        });
        mViewHolder.iv_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves this row's data before showing the popup, because the shared popup has no
                // other way to know which row opened it.
                currentIndex = position;
                title = bookmark.getTitle();
                url = bookmark.getUrl();
                // Shifts the 500-pixel-wide popup 250 pixels left and 10 pixels down from the
                // icon's lower-left corner.
                popupWindow.showAsDropDown(view, -250,10);
            }
        });

        return convertView;
    }


    public void addBookmark(String title, String url) {
        BookmarkDB bookmarkDB = MyApplication.getBookmarkDBWritableDatabase();
        // A URL that is already saved gets the repeat toast and changes nothing.
        if (!bookmarkDB.isExist(url)) {
            Long date = System.currentTimeMillis();
            bookmarkDB.insertBookmark(new Bookmark(title, url, "", date));
            LogUtil.LOGI(TAG, "Add title:" + title + "url:" + url);
            // Inserts at the top, where the newest-first list from BookmarkDB puts it too.
            mBookmark.add(0, new Bookmark(title, url, "", date));
            notifyDataSetChanged();
            Toast.makeText(mContext, mContext.getString(R.string.add_success), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.add_repeat), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Updates only the title. The database row is matched by URL while the in-memory row is picked
     * by index, so the caller must pass the index of the row with that URL.
     */
    public void updateBookmark(String title, String url, int index) {
        BookmarkDB bookmarkDB = MyApplication.getBookmarkDBWritableDatabase();
        if (bookmarkDB.isExist(url)) {
            MyApplication.getBookmarkDBWritableDatabase().updateBookmarks(title, url);
            mBookmark.get(index).setTitle(title);
            notifyDataSetChanged();

            Toast.makeText(mContext, mContext.getString(R.string.edit_success), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.edit_fail), Toast.LENGTH_LONG).show();
        }
    }

    private PopupWindow popupWindowOptions() {

        // The options come from a string array resource, and the position picked in this list is
        // passed on as the option index.
        String[] options = mContext.getResources().getStringArray(R.array.popwindow_bookmark_array);

        ArrayAdapter<String> adapterOptions = new ArrayAdapter<String>(mContext, R.layout.simple_list_item, options);

        PopupWindow popupWindow = new PopupWindow(mContext);

        ListView listViewOptions = new ListView(mContext);
        listViewOptions.setAdapter(adapterOptions);
        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (bookmarkDropdownOnItemClickListener != null) {
                    bookmarkDropdownOnItemClickListener.onItemClick(position, currentIndex, url, title);
                }
            }
        });
        // A long press on an option reports the same option as a click, and consumes the press
        // so no click follows.
        listViewOptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (bookmarkDropdownOnItemClickListener != null) {
                    bookmarkDropdownOnItemClickListener.onItemClick(position, currentIndex, url, title);
                }
                return true;
            }
        });
        // Being focusable, together with the background set below, lets the popup take focus and
        // close on an outside tap.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(500);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listViewOptions);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.rgb(52, 52, 52)));


        return popupWindow;
    }

}
