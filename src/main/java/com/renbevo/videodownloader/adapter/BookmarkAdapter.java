/*
 * Feeds a RecyclerView of bookmark tiles loaded from the bookmark database, with an Add tile kept
 * as the last item. Each tile shows either a mipmap icon or a generated colored square with the
 * title's first letter, and taps go to the BookmarkItemClickListener that the context implements.
 * A long press turns on edit mode, which shows delete buttons on every real bookmark and ignores
 * tile taps until hideDelete is called. Deleting removes the row from both the database and the
 * list, and reports when only the Add tile is left. addBookmark inserts new rows just before that
 * tile.
 */
package com.renbevo.videodownloader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevo.videodownloader.MyApplication;
import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.database.BookmarkDB;
import com.renbevo.videodownloader.model.Bookmark;
import com.renbevo.videodownloader.utils.LocalDisplay;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.Tool;

import java.util.ArrayList;
import java.util.Random;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.MyViewHolder> {


    private static final String TAG = LogUtil.makeLogTag(BookmarkAdapter.class);
    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Holds the loaded bookmarks followed by one sentinel whose URL is "Add". Code that scans this
     * list skips or detects the sentinel by that URL.
     */
    private ArrayList<Bookmark> bookmarkArrayList = new ArrayList<Bookmark>();
    private BookmarkItemClickListener bookmarkItemClickListener;
    /**
     * Picks the generated tile colors. The fixed seed set in the constructor makes every new
     * adapter draw the same color sequence.
     */
    private final Random random;
    /**
     * While this is true, icon and title taps are ignored. A long press sets it and hideDelete
     * clears it.
     */
    private boolean isInEditMode = false;
    private boolean isAdd = false;

    public BookmarkAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.bookmarkArrayList = MyApplication.getBookmarkDBWritableDatabase().getBookmarks();
        // The Add tile goes last. Its icon name is neither empty nor starts with '#', so it is
        // drawn from a mipmap resource.
        this.bookmarkArrayList.add(new Bookmark("Add", "Add", "add", -1L));
        // If the context does not implement the interface, the listener stays null, and taps and
        // delete-all reports are then skipped.
        if (context instanceof BookmarkItemClickListener)
            bookmarkItemClickListener = (BookmarkItemClickListener) context;
        else
            LogUtil.LOGE(TAG, "context should implements BookmarkItemClickListener interface");

        random = new Random();
        random.setSeed(123456789);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(layoutInflater.inflate(R.layout.item_bookmark, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Bookmark bookmark = bookmarkArrayList.get(position);
        holder.tvUrl.setText(bookmark.getTitle());
        int iconSize = LocalDisplay.dp2px(72);
        // There are three icon forms: empty means no icon yet, a leading '#' holds a stored color,
        // and anything else names a mipmap resource.
        if (bookmark.getIcon().isEmpty()) {
            LogUtil.LOGI(TAG, "onBindViewHolder createIcon:" + bookmark.getUrl());
            LocalDisplay.init(context);
            Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.RGB_565);
            int colors[] = {Color.rgb(66, 133, 244), Color.rgb(234, 67, 53), Color.rgb(251, 188, 5), Color.rgb(52, 168, 83)};
            int color = colors[random.nextInt(colors.length)];
            bitmap.eraseColor(color);
            // The title's first character, upper-cased, is drawn on the tile, so the title needs
            // at least one character.
            bitmap = Tool.getRoundedCornerTextBitmap(bitmap,
                    0, bookmark.getTitle().substring(0, 1).toUpperCase(), 80);
            // The color is stored in decimal, so Color.rgb(66, 133, 244) becomes "#-12417548".
            // Recording it on the bookmark makes later binds of this object take the branch below
            // and keep the same color.
            bookmark.setIcon("#" + color);
            LogUtil.LOGI(TAG, "#" + color);
            holder.ivIcon.setImageBitmap(bitmap);
        } else if (bookmark.getIcon().startsWith("#")) {
            Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.RGB_565);
            // Parses the decimal color back, so "#-12417548" gives the int for rgb(66, 133, 244)
            // with full alpha.
            bitmap.eraseColor(Integer.parseInt(bookmark.getIcon().substring(1)));
            bitmap = Tool.getRoundedCornerTextBitmap(bitmap, 0, bookmark.getTitle().substring(0, 1).toUpperCase(), 80);
            holder.ivIcon.setImageBitmap(bitmap);
        } else {
            // Looks up the mipmap using the icon string as its name. A name with no match yields
            // 0.
            int resID = context.getResources().getIdentifier(context.getPackageName()+":mipmap/"+bookmark.getIcon(), null,null);
            holder.ivIcon.setImageResource(resID);
        }
        // Only the icon listener carries the icon and title. The title and delete listeners get
        // the URL alone, so a title tap reports a null icon and title.
        holder.ivIcon.setOnClickListener(new ItemClickListener(bookmark.getIcon(), bookmark.getUrl(), bookmark.getTitle()));
        holder.ivIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The check stops a second long press in edit mode from notifying the listener
                // again. Returning true keeps a click from following the long press.
                if (!holder.ivDelete.isShown()) {
                    isInEditMode = true;
                    for (Bookmark bookmark1 : bookmarkArrayList) {
                        if (!bookmark1.getUrl().equals("Add")) {
                            bookmark1.setIsShow(true);
                        } else isAdd = true;
                    }
                    bookmarkItemClickListener.BookmarkItemLongClick();
                    notifyDataSetChanged();
                }
                return true;
            }
        });
        holder.tvUrl.setOnClickListener(new ItemClickListener(bookmark.getUrl()));
        holder.ivDelete.setOnClickListener(new ItemClickListener(bookmark.getUrl()));

        // Rebinding applies each bookmark's show flag, so the delete icon follows edit mode after
        // notifyDataSetChanged.
        if (bookmark.isShow()) {
            holder.ivDelete.setVisibility(View.VISIBLE);
        } else {
            holder.ivDelete.setVisibility(View.GONE);
        }

    }

    /**
     * Leaves the Add tile's flag alone and redraws every tile without its delete icon, which lets
     * taps navigate again.
     */
    public void hideDelete() {
        isInEditMode = false;
        for (Bookmark bookmark : bookmarkArrayList) {
            if (!bookmark.getUrl().equals("Add"))
                bookmark.setIsShow(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return bookmarkArrayList.size();
    }


    /**
     * Refuses a URL already in the database. Otherwise it saves the bookmark with an empty icon,
     * so its tile gets a generated color on first bind.
     */
    public void addBookmark(String title, String url) {
        BookmarkDB bookmarkDB = MyApplication.getBookmarkDBWritableDatabase();
        if (!bookmarkDB.isExist(url)) {
            Long date = System.currentTimeMillis();
            bookmarkDB.insertBookmark(new Bookmark(title, url, "", date));
            LogUtil.LOGI(TAG, "Add title:" + title + "url:" + url);
            // Inserting at size minus one keeps Add last: [A, Add] becomes [A, B, Add], and the
            // new row's index is the new size minus two, 3 - 2 = 1.
            bookmarkArrayList.add(bookmarkArrayList.size() - 1, new Bookmark(title, url, "", date));
            notifyItemInserted(bookmarkArrayList.size() - 2);
            Toast.makeText(context, context.getString(R.string.add_success), Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(context, context.getString(R.string.add_repeat), Toast.LENGTH_LONG).show();
    }


    /**
     * The hosting context implements this to receive tile taps, entry into edit mode, and removal
     * of the last real bookmark.
     */
    public interface BookmarkItemClickListener {
        void BookmarkItemClick(String icon, String url, String title);

        void BookmarkItemLongClick();

        void BookmarkItemDeleteAll();
    }


    /**
     * One click handler serves the icon, title and delete views, and it dispatches on the clicked
     * view's id.
     */
    class ItemClickListener implements View.OnClickListener {
        final String url;
        String icon;
        String title;

        public ItemClickListener(String url) {
            this.url = url;
        }


        public ItemClickListener(String icon, String url, String title) {
            this.url = url;
            this.icon = icon;
            this.title = title;
        }


        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_icon:
                case R.id.tv_url:
                    if (!isInEditMode && bookmarkItemClickListener != null) {
                        bookmarkItemClickListener.BookmarkItemClick(icon, url, title);
                    }
                    break;
                case R.id.task_delete:
                    MyApplication.getBookmarkDBWritableDatabase().deleteBookmark(url);
                    // Finds the first row with this URL. If none matches, only the database delete
                    // happens.
                    int removeIndex = -1;
                    int size = bookmarkArrayList.size();
                    for (int i = 0; i < size; i++) {
                        if (bookmarkArrayList.get(i).getUrl().equals(url)) {
                            removeIndex = i;
                            break;
                        }
                    }
                    if (removeIndex != -1) {
                        bookmarkArrayList.remove(removeIndex);
                        notifyItemRemoved(removeIndex);
                        // When only the Add tile remains, the listener is told that every bookmark
                        // is gone.
                        if (bookmarkArrayList.size() == 1 && bookmarkArrayList.get(0).getUrl().equals("Add") && bookmarkItemClickListener != null) {
                            bookmarkItemClickListener.BookmarkItemDeleteAll();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        final ImageView ivIcon;
        final TextView tvUrl;
        final ImageView ivDelete;

        public MyViewHolder(View itemView) {
            super(itemView);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tvUrl = (TextView) itemView.findViewById(R.id.tv_url);
            ivDelete = (ImageView) itemView.findViewById(R.id.task_delete);
        }
    }

}
