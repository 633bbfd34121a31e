/*
 * Backs the list of downloaded videos. Each row shows title, date, size and thumbnail; tapping the
 * row opens the file in another app through ACTION_VIEW, and the option icon opens one shared
 * popup menu. Tapping that icon stores the row position in currentIndex, and a chosen option is
 * passed with that index and DOWNLOADED_ADAPTER to the context when it implements
 * OptionsDropdownOnItemClickListener. Thumbnails come from CacheCommon's memory cache keyed by
 * file path, or are made by LoadThumbAsync, which fills the cache and refreshes the list. The edit
 * methods change the very ArrayList given to the constructor and then notify the view.
 */
package com.renbevo.videodownloader.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.base.CacheCommon;
import com.renbevo.videodownloader.model.VideoInfo;
import com.renbevo.videodownloader.utils.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DownloadedAdapter extends BaseAdapter {
    private static final String TAG = LogUtil.makeLogTag(DownloadedAdapter.class);
    public static final int DOWNLOADED_ADAPTER = 1;
    private final Context mContext;
    public PopupWindow popupWindow;
    /**
     * The constructor replaces this empty list with the caller's list.
     */
    private ArrayList<VideoInfo> mVideoInfo = new ArrayList<VideoInfo>();
    /**
     * Holds the row whose option icon was tapped last; the popup listeners read it when an option
     * is picked.
     */
    private int currentIndex;
    /**
     * Stays null when the context does not implement the interface, and then option picks do
     * nothing.
     */
    private OptionsDropdownOnItemClickListener optionsDropdownOnItemClickListener;

    public DownloadedAdapter(Context context, ArrayList<VideoInfo> videoInfo) {
        mContext = context;
        this.mVideoInfo = videoInfo;
        // The popup listeners read the callback field only at click time, so building the popup
        // before that field is set is fine.
        popupWindow = popupWindowOptions();
        if (context instanceof OptionsDropdownOnItemClickListener) {
            optionsDropdownOnItemClickListener = (OptionsDropdownOnItemClickListener) context;
        }
    }

    public void addInTop(VideoInfo videoInfo) {
        // Duplicates are found by title, not URL: a second item titled "clip" is dropped even if
        // its file path differs.
        for (VideoInfo info : mVideoInfo) {
            if (info.getTitle().equals(videoInfo.getTitle())) {
                return;
            }
        }
        // Index 0 puts the newest download first.
        mVideoInfo.add(0, videoInfo);
        notifyDataSetChanged();
    }

    public void add(VideoInfo videoInfo) {
        mVideoInfo.add(videoInfo);
        notifyDataSetChanged();
    }

    public void clear() {
        mVideoInfo.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mVideoInfo.size();
    }

    @Override
    public Object getItem(int position) {
        // Empty list gives null; otherwise an out-of-range position throws from ArrayList.get.
        return mVideoInfo.size() == 0 ? null : mVideoInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VideoInfo videoInfo = mVideoInfo.get(position);
        if (videoInfo == null) {
            return null;
        }
        MyViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.side_downloaded_list_item, null);
            holder = new MyViewHolder();
            holder.rlContainer = (RelativeLayout) convertView.findViewById(R.id.rlContainer);
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
            holder.iv_option = (ImageView) convertView.findViewById(R.id.iv_option);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        // Rows are recycled, so the listener is set again on every bind to capture this row's
        // video.
        holder.rlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(videoInfo.getUrl());
            }
        });

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // getTime must hold a decimal millisecond timestamp; anything else makes Long.parseLong
        // throw.
        java.util.Date dt = new java.sql.Date(Long.parseLong(videoInfo.getTime()));
        holder.tv_time.setText(sdf.format(dt));
        holder.tv_size.setText(videoInfo.getSize());

        BitmapDrawable bitmap = CacheCommon.getInstance().getBitmapFromMemoryCache(videoInfo.getUrl());
        // The tag lets LoadThumbAsync check that this icon still belongs to the same video when
        // its thumbnail arrives.
        holder.iv_icon.setTag(videoInfo.getUrl());
        if (bitmap == null) {
            // A new task starts on every bind of a row whose thumbnail is not cached yet.
            LoadThumbAsync loadBitmapTask = new LoadThumbAsync(mContext, holder.iv_icon);
            loadBitmapTask.execute(videoInfo.getUrl());
        } else {
            holder.iv_icon.setImageDrawable(bitmap);
        }
        holder.tv_title.setText(videoInfo.getTitle());

        holder.iv_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is stored before the popup opens, so a picked option refers to this
                // row.
                currentIndex = position;
                // The popup is shifted 250 pixels left and 10 down from the icon.
                popupWindow.showAsDropDown(v, -250, 10);
            }
        });

        return convertView;
    }

    private void play(String path) {
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
        File file = new File(path);
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        LogUtil.LOGI(TAG, extension + "," + mimetype);
        // MimeTypeMap may not map this extension, so its MIME type is set here.
        if (extension.equals("flv"))
            mimetype = "video/x-flv";
        myIntent.setDataAndType(Uri.fromFile(file), mimetype);
        try {
            mContext.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext,
                    R.string.play_fail,
                    Toast.LENGTH_LONG).show();
            LogUtil.LOGE(TAG, "play", e);
        }
    }

    private PopupWindow popupWindowOptions() {
        // The order of this string array sets the position passed to onItemClick.
        String[] optionsArray = mContext.getResources().getStringArray(R.array.popwindow_downloaded_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item, optionsArray);
        PopupWindow popupWindow = new PopupWindow(mContext);

        ListView listViewOptions = new ListView(mContext);
        listViewOptions.setAdapter(adapter);
        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (optionsDropdownOnItemClickListener != null) {
                    optionsDropdownOnItemClickListener.onItemClick(position, currentIndex, DOWNLOADED_ADAPTER);
                }
            }
        });
        // A long press reports the same option as a tap. Returning true consumes the event, so
        // no tap follows.
        listViewOptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (optionsDropdownOnItemClickListener != null) {
                    optionsDropdownOnItemClickListener.onItemClick(position, currentIndex, DOWNLOADED_ADAPTER);
                }
                return true;
            }
        });
        popupWindow.setFocusable(true);
        // The width is a fixed 400 pixels; the height fits the option list.
        popupWindow.setWidth(400);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listViewOptions);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.rgb(52,52,52)));

        return popupWindow;
    }

    class LoadThumbAsync extends AsyncTask<String, Void, File> {
        private ImageView mIcon;
        Context mContext;
        private Bitmap mThumb;

        public LoadThumbAsync(Context context, ImageView icon) {
            mContext = context;
            mIcon = icon;
        }

        @Override
        protected File doInBackground(String... params) {
            // The thumbnail is created here, off the UI thread.
            String path = params[0];
            // createVideoThumbnail returns null for files it cannot decode; onPostExecute handles
            // that.
            mThumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            // The File carries the path to onPostExecute, which uses its absolute path as the
            // cache key, matching getUrl when that is an absolute path.
            return new File(path);
        }

        protected void onPostExecute(File file) {
            String path = file.getAbsolutePath();
            // With no thumbnail, nothing is cached, so the next bind of the row tries again.
            if (mThumb != null) {
                BitmapDrawable tempDrawable = new BitmapDrawable(mContext.getResources(), mThumb);
                CacheCommon.getInstance().addBitmapToMemoryCache(path, tempDrawable);
                // A row rebound to another video since the task started keeps its own icon.
                if (tempDrawable != null && file.getPath().equals(mIcon.getTag())) {
                    mIcon.setImageDrawable(tempDrawable);
                }
                // Rebinding the visible rows lets any other row for this path pick up the cached
                // bitmap.
                notifyDataSetChanged();
            }
            super.onPostExecute(file);
        }
    }

    public void remove(String url) {
        int size = mVideoInfo.size();
        for (int i = 0; i < size; i++) {
            // Only the first item with a matching URL is removed; the break also stops the loop
            // before the shrunken list is read past its end.
            if (mVideoInfo.get(i).getUrl().equals(url)) {
                mVideoInfo.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Finds the first item whose getUrl equals oldUrl, then sets its URL to filename and its
     * title to title.
     */
    public void changeName(String oldUrl, String filename, String title) {
        LogUtil.LOGI(TAG, "changeName:" + oldUrl + " " + filename + " " + title);
        int size = mVideoInfo.size();
        for (int i = 0; i < size; i++) {
            if (mVideoInfo.get(i).getUrl().equals(oldUrl)) {
                LogUtil.LOGI(TAG, "changeName:[" + i + "]" + oldUrl + " " + filename + " " + title);
                // The new URL no longer matches the cache key of the old thumbnail, so the row
                // makes a fresh one on its next bind.
                mVideoInfo.get(i).setUrl(filename);
                mVideoInfo.get(i).setTitle(title);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Stored in each row's tag so a recycled row skips its findViewById lookups.
     */
    static class MyViewHolder {
        RelativeLayout rlContainer;
        ImageView iv_icon;
        ImageView iv_option;
        TextView tv_title;
        TextView tv_time;
        TextView tv_size;
    }
}
