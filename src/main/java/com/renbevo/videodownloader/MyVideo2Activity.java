/*
 * Lists the video files found in the download folders as a grid, and lets the user play, rename,
 * share, delete or hand off one video from a popup menu, or select several for a batch share or
 * delete. Loading runs getNewFilelist and loadMore on a background AsyncTask; onPostExecute then
 * swaps in fileList and reattaches the adapter, which binds rows directly from that field.
 * Selection state lives in three places: isSelected, the isShow flag on each chosen VideoInfo, and
 * positionList, which holds indexes into fileList. Those indexes only mean something against the
 * list they were taken from, so selection is cleared before a pull-to-refresh or a folder change,
 * and the list is rescanned after a batch action. Thumbnails are made off the UI thread and kept
 * in the CacheCommon memory cache, keyed by file path.
 */
package com.renbevo.videodownloader;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.renbevo.videodownloader.base.BaseActivity;
import com.renbevo.videodownloader.base.CacheCommon;
import com.renbevo.videodownloader.dialog.VLockerGuideDialog;
import com.renbevo.videodownloader.model.OrientationInfo;
import com.renbevo.videodownloader.model.VideoInfo;
import com.renbevo.videodownloader.utils.ColumnInfo;
import com.renbevo.videodownloader.utils.CommonUtils;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.Tool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the pull-to-refresh listener and as the click listener for the folder, share and
 * delete icons, which onClick tells apart by view id.
 */
public class MyVideo2Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    /**
     * The tag is built from MyvideoActivity rather than this class, so this screen's log lines
     * appear under that tag.
     */
    private final String TAG = LogUtil.makeLogTag(MyvideoActivity.class);

    private RecyclerView gridview_downloadedlist;
    /**
     * The one list that the adapter, play, share, delete and the selection indexes all read.
     * loadVideoTask and getFilelist replace it outright, while delete, deleteSelectedVideos and
     * changeName change it in place.
     */
    private ArrayList<VideoInfo> fileList;

    /**
     * Computed once in onCreate. loadVideoTask applies its countInRow to the layout manager again
     * after every load.
     */
    private ColumnInfo colInfo;

    private GridLayoutManager gridLayoutManager;

    private DownloadedVideoAdapter adapter;

    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progressBar;

    private ImageView iv_directory;
    private ImageView iv_share;
    private ImageView iv_delete;

    /**
     * Non-null only when the activity was recreated after a configuration change. loadVideoTask
     * reads its filelist when started with 100.
     */
    private OrientationInfo ori;
    private boolean isSelected = false;  //true - 选择状态；false --- 普通状态
    /**
     * Holds unique fileList indexes in the order they were picked. addOrRemoveVideo prevents
     * duplicates, deleteSelectedVideos sorts the list in place, and backToNoramlState empties it.
     */
    private ArrayList<Integer> positionList;  //被选中视频集合的position

    /**
     * The per-item action menu. It is built once in onCreate and reused by every row, and
     * currentPosition tells it which row opened it.
     */
    PopupWindow popupWindow;

    /**
     * Set when a row's three-dot area is tapped, and read by dropDownListener to pick the video
     * that menu actions apply to.
     */
    private int currentPosition = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video2);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setToolbarTitle(toolbar, getString(R.string.nav_my_video));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        iv_directory = (ImageView) findViewById(R.id.iv_directory);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_directory.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_delete.setOnClickListener(this);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the width to dp: for example, 1080 px at density 3.0 gives 360.
        int screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

        // Only countInRow from the result is used, as the grid's span count.
        colInfo = new ColumnInfo().calculateColumnWidthAndCountInRow(screenWidth,
                240, 5);

        gridview_downloadedlist = (RecyclerView) findViewById(R.id.gridView_downloadedlist);

        gridLayoutManager = new GridLayoutManager(this, colInfo.countInRow);

        gridview_downloadedlist.setLayoutManager(gridLayoutManager);

        // Every grid cell gets 10 px of space on the top, left and right, and 15 px below. These
        // values are raw pixels, not dp.
        gridview_downloadedlist.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                outRect.top = 10;
                outRect.bottom = 15;
                outRect.left = 10;
                outRect.right = 10;
            }
        });

        // The adapter reads the fileList field on every call, so replacing the field takes effect
        // on the next notify or setAdapter.
        adapter = new DownloadedVideoAdapter();


        fileList = new ArrayList<VideoInfo>();
        positionList = new ArrayList<Integer>();

        // Used here only for logging. getNewFilelist reads the setting again and treats an empty
        // value the same as the all-videos label.
        String displayDir = Tool.getDisplayDir(this);
        if (displayDir.isEmpty()) {
            displayDir = getString(R.string.all_videos);
        }

        LogUtil.LOGI(TAG, "displayDir:" + displayDir);

        // Returns the object built by onRetainCustomNonConfigurationInstance before the
        // recreation, or null on a fresh start.
        ori = (OrientationInfo) getLastCustomNonConfigurationInstance();
        if (ori != null) {
            new loadVideoTask().execute(100);
        } else {
            new loadVideoTask().execute(101);
        }

        // Built once here, instead of on each tap, because every row's three-dot listener shows
        // this same window.
        popupWindow = showFunctionWindow();

    }

    /**
     * Keeps the list across a rotation, so the new screen shows it without a rescan.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        OrientationInfo info = new OrientationInfo();
        info.filelist = fileList;
        return info;
    }

    /**
     * While selecting, the first back press only clears the selection and leaves the screen open.
     */
    @Override public void onBackPressed() {
        if (isSelected) {
            clearSelected();
            backToNoramlState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The parameter selects the source. 100 reuses the list kept in the OrientationInfo retained
     * across a configuration change, and 101 rescans the folders on disk. The list replaces
     * fileList only in onPostExecute, on the UI thread the adapter reads it from.
     */
    class loadVideoTask extends AsyncTask<Integer, Void, ArrayList<VideoInfo>> {
        @Override
        protected ArrayList<VideoInfo> doInBackground(Integer... params) {

            if (params[0] == 100) {
                return ori.filelist;
            } else if (params[0] == 101) {
                return getNewFilelist();
            }
            // Any other argument yields null, and onPostExecute then keeps the current fileList.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoInfo> list) {
            if (list != null)
                fileList = list;
            // Turning the spinner on just before stopRefreshing means stopRefreshing always finds
            // it running and turns it off. The same call also hides pb_loading once the first load
            // ends.
            swipeLayout.setRefreshing(true);

            gridLayoutManager.setSpanCount(colInfo.countInRow);
            // Setting the adapter again makes the RecyclerView rebind every row against the newly
            // assigned fileList.
            gridview_downloadedlist.setAdapter(adapter);
            stopRefreshing();

            super.onPostExecute(list);
        }
    }

    /**
     * Runs on a swipe and when a folder is picked. Any selection is dropped first, because its
     * indexes point into the list that the rescan replaces.
     */
    public void onRefresh() {
        if (isSelected) {
            clearSelected();
            backToNoramlState();
        }
        new loadVideoTask().execute(101);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                shareSelected();
                break;
            case R.id.iv_delete:
                deleteSelected();
                break;
            case R.id.iv_directory:
                showPopwindow();
                break;
            default:
                break;
        }
    }

    public void addNewVideos() {

        ArrayList<VideoInfo> newFilelist = getNewFilelist();
        int oldSize = fileList.size();
        int newSize = newFilelist.size();

        if (newSize != oldSize) {
            //有新数据

            if (newSize > oldSize) {
                //有新添加的视频

                for (int i = oldSize; i <= newSize; i++) {
                    newFilelist.remove(newFilelist.get(i));
                    newFilelist.add(i, fileList.get(i - oldSize));
                }

                fileList = newFilelist;
            } else {
                //有视频被删除了
                boolean isAdded = false;
                for (int j = 0; j <= newSize && isAdded; j++) {
                    if (!fileList.get(j).equals(newFilelist.get(j))) {
                        fileList.remove(j);
                        isAdded = false;
                    } else {
                        isAdded = true;
                    }
                }
            }

        }

    }

    /**
     * Adds posi only if it is not already present. The cast makes removal match the value rather
     * than the index: with [5, 2], remove((Integer) 2) leaves [5], while remove(2) would throw.
     */
    public void addOrRemoveVideo(int posi, boolean isAdded) {
        if (isAdded) {
            for (int position : positionList) {
                if (position == posi) {
                    return;
                }
            }
            positionList.add(posi);
        } else {

            if (positionList.indexOf(posi) != -1) positionList.remove((Integer) posi);
        }

    }

    /**
     * Removing the last selected item ends selection mode. In both cases the toolbar title is
     * refreshed so that it shows the current count.
     */
    public void addOrRemoveList(int posi, boolean isAdded) {
        addOrRemoveVideo(posi, isAdded);
        if (positionList.size() == 0) {
            backToNoramlState();
        }
        resetToolbarTitle();
    }

    //取消所有视频的选中状态
    public void clearSelected() {
        // Resets only the isShow flags and leaves positionList untouched. Callers must call it
        // before backToNoramlState, which empties the list this loop needs.
        for (int position : positionList) {
            VideoInfo videoInfo = fileList.get(position);
            videoInfo.setIsShow(false);
        }
    }


    /**
     * With nothing selected, only a toast is shown. Both branches send the analytics event with
     * the selection count.
     */
    public void deleteSelected() {
        MyApplication.tracker().send(new HitBuilders.EventBuilder()
                .setCategory("MyvideoActivity")
                .setAction("deleteSelected:" + positionList.size())
                .build());
        if (positionList.size() > 0) {
            // The selected positions are applied to the list the adapter showed, and the list is
            // rebuilt from disk afterwards.
            deleteSelectedVideos();
            // Rescans the folders synchronously on the UI thread. backToNoramlState then notifies
            // the adapter so that it shows the new list.
            getFilelist();
            backToNoramlState();
        } else {
            Toast.makeText(this, getString(R.string.choose_one_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 分享所有选择的视频
     */
    public void shareSelected() {

        MyApplication.tracker().send(new HitBuilders.EventBuilder()
                .setCategory("MyvideoActivity")
                .setAction("shareSelected:" + positionList.size())
                .build());

        if (positionList.size() > 0) {
            // The selected positions index into the list the adapter showed, and the list is
            // rescanned afterwards.
            shareSelectedVideos();
            getFilelist();
            backToNoramlState();
        } else {
            Toast.makeText(this, getString(R.string.choose_one_first), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Leaves selection mode: it clears the indexes, hides the share and delete icons, redraws the
     * rows so the checkboxes disappear, and restores the default title.
     */
    private void backToNoramlState() {
        isSelected = false;
        positionList.clear();
        hideBottomBtn();
        adapter.notifyDataSetChanged();
        resetToolbarTitle();
    }

    /**
     * Binds each row from fileList, showing a checkbox from isSelected and the row's isShow flag,
     * and sends taps, long presses and three-dot taps back to the activity.
     */
    class DownloadedVideoAdapter extends RecyclerView.Adapter<DownloadedVideoAdapter.MyViewHolder> {

        private static final int EMPTY_VIEW = -1;

        private boolean onBind;

        class MyViewHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;  //视频缩略图
            ImageView ivMore;  //更多
            CheckBox ivSelect;  //被选择的视频
            final TextView tvName;  //名字
            final TextView tvKind;  //后缀
            RelativeLayout linearLayout;   //三个点按钮区域
            boolean isShow;       //图层是否被选中
            TextView tvTime;     //视频日期
            TextView tvSize;    //视频大小

            public MyViewHolder(View itemView) {
                super(itemView);

                imageView = (ImageView) itemView.findViewById(R.id.iv_video_thumb);
                ivMore = (ImageView) itemView.findViewById(R.id.iv_video_more);
                ivSelect = (CheckBox) itemView.findViewById(R.id.iv_video_select);
                tvName = (TextView) itemView.findViewById(R.id.tv_video_name);
                tvKind = (TextView) itemView.findViewById(R.id.tv_video_kind);
                linearLayout = (RelativeLayout) itemView.findViewById(R.id.iv_video_more_layout);
                isShow = false;
                tvTime = (TextView) itemView.findViewById(R.id.tv_video_length);
                tvSize = (TextView) itemView.findViewById(R.id.tv_video_size);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view;
            MyViewHolder holder = null;
            if (i == EMPTY_VIEW) {

            } else {
                view = LayoutInflater.from(MyVideo2Activity.this)
                        .inflate(R.layout.downloaded_list_item, viewGroup, false);
                holder = new MyViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder,final int position) {
            final VideoInfo videoInfo = fileList.get(position);
            if (videoInfo == null) {

                return;
            }

            // Strips the folder prefix to get the file name: url "/sdcard/Videos/clip.mp4" with
            // folder "/sdcard/Videos" gives "clip.mp4".
            String name = videoInfo.getUrl().replace(videoInfo.getFolder() + "/", "");
            LogUtil.LOGI(TAG, "onBindViewHolder:" + name);

            // Splits at the last dot, so "my.clip.mp4" shows the name "my.clip" and the kind
            // ".mp4". A name without a dot shows an empty kind.
            if (name.contains(".")) {
                holder.tvName.setText(name.substring(0, name.lastIndexOf('.')));
                holder.tvKind.setText(name.substring(name.lastIndexOf('.'), name.length()));
            } else {
                holder.tvName.setText(name);
                holder.tvKind.setText("");
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The time string holds lastModified milliseconds, as written by loadMore, and is
            // shown as yyyy-MM-dd in the default locale. A non-numeric value makes parseLong
            // throw.
            Date dt = new java.sql.Date(Long.parseLong(videoInfo.getTime()));
            holder.tvTime.setText(getResources().getString(R.string.video_list_length,
                    sdf.format(dt)));

            holder.tvSize.setText(getResources().getString(R.string.video_list_size2,
                    videoInfo.getSize()));

            // The cache key and the tag are both the url. loadMore stores absolute paths as urls,
            // which is the same key the thumbnail task uses when it caches.
            BitmapDrawable drawable = CacheCommon.getInstance().getBitmapFromMemoryCache(videoInfo.getUrl());
            holder.imageView.setTag(videoInfo.getUrl());

            if (drawable == null) {
                new InnerLoadThumbLengthAsync(holder.imageView).execute(videoInfo.getUrl());

            } else {
                holder.imageView.setImageDrawable(drawable);
            }

            // A checkbox shows only in selection mode and only on rows whose VideoInfo has isShow
            // set; unchecked rows keep it hidden.
            if (isSelected) {

                holder.ivSelect.setVisibility(View.VISIBLE);
                if (videoInfo.getIsShow()) {
                    holder.ivSelect.setChecked(true);

                } else {
                    //处于多选模式但未选中时，隐藏勾号
                    holder.ivSelect.setChecked(false);
                    holder.ivSelect.setVisibility(View.GONE);
                }

            } else {
                holder.ivSelect.setVisibility(View.GONE);
            }

            // Remembers this row's position, then shows the shared menu at the three-dot area's
            // left edge and just below it. If Tool.locateView returns null, the menu falls back to
            // the screen origin.
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPosition = position;
                    Rect location = Tool.locateView(v);
                    if (location == null) location = new Rect(0, 0, 0, 0);
                    popupWindow.showAtLocation(v, Gravity.TOP | Gravity.START, location.left,
                            location.bottom);
                }
            });

            // Outside selection mode a tap plays the video. Inside it, the tap toggles the row
            // based on the checkbox state that the last bind set from isShow, then redraws every
            // row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    MyApplication.tracker().send(new HitBuilders.EventBuilder()
                            .setCategory("MyvideoActivity")
                            .setAction("clickItem:play video")
                            .build());
                    LogUtil.LOGI(TAG, "addOrRemoveList onClick");
                    if (!isSelected) {
                        play(position);
                    } else {


                        // The flag and positionList are updated together so that clearSelected can
                        // later find and reset every flagged item.
                        if (holder.ivSelect.isChecked()) {
                            LogUtil.LOGI(TAG, "addOrRemoveList false");
                            videoInfo.setIsShow(false);

                            addOrRemoveList(position, false);
                        } else {
                            LogUtil.LOGI(TAG, "addOrRemoveList true");
                            videoInfo.setIsShow(true);

                            addOrRemoveList(position, true);
                        }

                        DownloadedVideoAdapter.this.notifyDataSetChanged();
                    }

                }
            });

            // A long press enters selection mode with this row chosen, after a 20 ms vibration.
            // Returning true consumes the press, so the tap listener does not also fire.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MyApplication.tracker().send(new HitBuilders.EventBuilder()
                            .setCategory("MyvideoActivity")
                            .setAction("long click")
                            .build());

                    Vibrator vibrator = (Vibrator) MyVideo2Activity.this
                            .getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(20L);
                    isSelected = true;
                    videoInfo.setIsShow(true);
                    addOrRemoveList(position, true);
                    showBottomBtn();
                    notifyDataSetChanged();
                    return true;
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return fileList.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return fileList.size();
        }

        /**
         * Finds the first entry whose url matches the old path and sets its new absolute path and
         * title. If nothing matches, nothing changes and no redraw happens.
         */
        public void changeName(String url, String newName, String title) {
            LogUtil.LOGI(TAG, "changeName:" + url + " " + newName + " " + title);
            int i = 0, j = fileList.size();

            while (i < j) {

                if ((fileList.get(i).getUrl()).equals(url)) {

                    LogUtil.LOGI(TAG, "changeName:[" + i + "]" + url + " " + newName + " " + title);
                    fileList.get(i).setUrl(newName);
                    fileList.get(i).setTitle(title);
                    notifyDataSetChanged();
                    break;
                }
                i++;
            }
        }

    }

    /**
     * 播放本地视频
     */
    private void play(int position) {
        // The MIME type comes from the file's extension through MimeTypeMap. For an extension with
        // no mapping, the intent carries a null type.
        String videourl = fileList.get(position).getUrl();
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        File file = new File(videourl);

        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        LogUtil.LOGI(TAG, extension + "," + mimeType);

        // Files with the flv extension get a fixed MIME type, replacing whatever the map returned.
        if (extension.equals("flv")) {
            mimeType = "video/x-flv";
        }
        myIntent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.play_fail, Toast.LENGTH_LONG).show();
            LogUtil.LOGE(TAG, "play", e);
        }
    }

    /**
     * 分享本地视频
     */
    private void share(int position) {
        // Shares a single file through a chooser. The type is always video/mp4, whatever the
        // file's real extension.
        File file = new File(fileList.get(position).getUrl());
        Uri videoUri = Uri.fromFile(file);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        sendIntent.setType("video/mp4");
        startActivity(Intent
                .createChooser(sendIntent, getResources().getString(R.string.chose_share_client)));

    }

    /**
     * 删除本地视频
     */
    private void delete(int position) {

        // The list entry is removed only after the file is actually deleted, so a failed delete
        // leaves the row in place. Every later index shifts down by one.
        File file = new File(fileList.get(position).getUrl());
        try {
            String deleteFilePath = file.getAbsolutePath();
            if (file.delete()) {
                // 在mediastore中删除缓存
                getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Media.DATA + " = ?", new String[]{deleteFilePath});

                // The MediaStore row is matched by its DATA column equal to the absolute path, so
                // the media index stops listing the deleted file.
                fileList.remove(position);
                adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "Delete video", e);
        }
    }

    /**
     * delete runs only after the user confirms with OK. Cancel simply closes the dialog.
     */
    private void deleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete).setMessage(R.string.delete_video)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(position);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Sorting ascending lets count, the number of files deleted so far, shift the later indexes.
     * With [2, 5, 7] all deleted, it removes index 2, then 4, then 5. If the file at 5 fails, 7
     * maps to 6. The adapter is not notified here; deleteSelected does that afterwards.
     */
    private void deleteSelectedVideos() {
        int count = 0;
        Collections.sort(positionList);
        for (int position : positionList) {

            int position_s = position - count;

            try {
                File file = new File(fileList.get(position_s).getUrl());

                if (file.delete()) {

                    fileList.remove(position_s);
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + " = ?", new String[]{file.getAbsolutePath()});
                    count++;
                } else {
                    Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "Delete video", e);
            }

        }
    }

    /**
     * Collects a file Uri for every selected index, in the order they were selected. Callers must
     * ensure the selection is not empty, because get(0) below needs at least one entry.
     */
    private void shareSelectedVideos() {

        ArrayList<Uri> files = new ArrayList<Uri>();

        for (int position : positionList) {
            File file = new File(fileList.get(position).getUrl());
            Uri videoUri = Uri.fromFile(file);
            files.add(videoUri);

        }

        int firstPositon = positionList.get(0);

        // A single selection goes through share with ACTION_SEND. Two or more go out as
        // ACTION_SEND_MULTIPLE with the Uri list in EXTRA_STREAM.
        if (positionList.size() == 1) {
            share(firstPositon);
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            sendIntent.setType("video/mp4");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.chose_share_client)));
        }

    }

    /**
     * Builds VideoInfo entries folder by folder, in the given folder order. Only files directly
     * inside each folder are read; subfolders are neither listed nor entered.
     */
    public ArrayList<VideoInfo> loadMore(ArrayList<String> folders) {

        ArrayList<VideoInfo> filelist = new ArrayList<VideoInfo>();

        for (int k = 0, n = folders.size(); k < n; k++) {
            File f = new File(folders.get(k));
            File[] files = f.listFiles();
            LogUtil.LOGI("Files", "Path: " + folders.get(k));
            if (files != null) {
                // Orders newest first within one folder only: f2 is compared to f1, so a later
                // lastModified sorts earlier. The combined list is not re-sorted across folders.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });
                LogUtil.LOGI("Files", "Size: " + files.length);
                for (int i = 0; i < files.length; i++) {

                    // Matches "temp" anywhere in the absolute path, so a file like clip_temp.mp4
                    // is skipped, and so is every file in a folder whose path contains "temp".
                    if (!files[i].getAbsolutePath().contains("temp")) {
                        File item = files[i];
                        // A null from listFiles, for a missing or unreadable folder, has already
                        // been skipped above; directories are skipped here.
                        if (item.isFile()) {

                            VideoInfo videoInfo = new VideoInfo(item.getName(),
                                    item.getAbsolutePath()
                                    , String.valueOf(item.lastModified()),
                                    item.getParent(), Tool.getFileSize(item.length()));
                            LogUtil.LOGI(TAG, videoInfo.toString());
                            filelist.add(videoInfo);
                        }
                    }
                }
            }
        }
        return filelist;
    }

    /**
     * Builds a new folder picker each time, separate from the popupWindow field, which this local
     * variable hides.
     */
    private void showPopwindow() {
        final PopupWindow popupWindow = new PopupWindow(this);
        final ArrayList<String> sortList = new ArrayList<String>();
        sortList.add(getResources().getString(R.string.all_videos));
        // The all-videos label comes first. Picking it stores that label, which getNewFilelist
        // treats as a request to read every download path.
        sortList.addAll(MyApplication.getDownloadPathDBWritableDatabase().getAllDownloadPath());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.simple_list_item, sortList);

        ListView listViewSort = new ListView(this);
        listViewSort.setAdapter(adapter);
        listViewSort.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listViewSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String select = sortList.get(position);
                Tool.setDisplayDir(MyVideo2Activity.this, select);
                // Like a pull to refresh: a selection made in the old list is dropped first.
                onRefresh();
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.rgb(52, 52, 52)));
        popupWindow.setContentView(listViewSort);
        popupWindow.showAsDropDown(iv_directory, 0, 5);

        MyApplication.tracker().send(new HitBuilders.EventBuilder()
                .setCategory("MyvideoActivity")
                .setAction("changeDirectory:")
                .build());
    }

    /**
     * The index follows the order of R.array.popwindow_downloaded_array: 0 plays, 1 renames, 2
     * hands off, 3 shares, 4 deletes and 5 starts batch selection. Any other index does nothing.
     */
    private void dropDownListener(int which) {

        switch (which) {
            case 0:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("MyvideoActivity")
                        .setAction("showFunctionWindow:play video")
                        .build());

                play(currentPosition);
                break;
            case 1:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("MyvideoActivity")
                        .setAction("showFunctionWindow:change video name")
                        .build());

                changeNameDialog(currentPosition);
                break;
            case 2:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("MyvideoActivity")
                        .setAction("showFunctionWindow:hide video")
                        .build());

                // If the package named by R.string.vlocker_package is installed, the video path
                // goes to it through Tool.share with a custom intent action; otherwise a guide
                // dialog opens.
                if (Tool.checkApkExist(this, getResources()
                        .getString(R.string.vlocker_package))) {
                    Tool.share(this,fileList.get(currentPosition).getUrl(), "com.simpleapp.intent.action.send_video");
                } else {
                    VLockerGuideDialog guideDialog = new VLockerGuideDialog(this);
                    guideDialog.show();
                }

                LogUtil.LOGI(TAG, "Tool.checkApkExist:" + Tool.checkApkExist(this, getResources()
                        .getString(R.string.vlocker_package)));
                break;
            case 3:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("MyvideoActivity")
                        .setAction("showFunctionWindow:share single video")
                        .build());

                share(currentPosition);
                break;
            case 4:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("MyvideoActivity")
                        .setAction("showFunctionWindow:delete single video")
                        .build());

                deleteDialog(currentPosition);
                break;
            case 5:
                MyApplication.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("MyvideoActivity")
                        .setAction("showFunctionWindow:batchOperation")
                        .build());

                batchOperation(currentPosition);
                break;

            default:

                break;
        }
    }

    /**
     * Builds the row menu once from the string array. A tap or a long press on an option runs
     * dropDownListener with its index and then closes the menu.
     */
    private PopupWindow showFunctionWindow() {

        String[] options = getResources().getStringArray(R.array.popwindow_downloaded_array);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.simple_list_item, options);

        final PopupWindow popupWindow = new PopupWindow(this);

        ListView listViewOptions = new ListView(this);
        listViewOptions.setAdapter(adapter);
        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int which, long id) {
                dropDownListener(which);
                popupWindow.dismiss();
            }
        });

        listViewOptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int which, long id) {
                dropDownListener(which);
                popupWindow.dismiss();
                return false;
            }
        });

        popupWindow.setFocusable(true);
        // The width is a fixed 400 px, while the height wraps the option list.
        popupWindow.setWidth(400);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listViewOptions);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.rgb(52, 52, 52)));

        return popupWindow;
    }

    /**
     * 批量操作视频
     */
    private void batchOperation(int position) {
        // Does what a long press does, without the vibration: it enters selection mode with the
        // chosen row already selected.
        VideoInfo videoInfo = fileList.get(position);
        videoInfo.setIsShow(true);
        isSelected = true;
        addOrRemoveList(position, true);
        showBottomBtn();
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示修改视频名对话框
     */
    private void changeNameDialog(int position) {
        // The dialog starts with the video's title as the name to edit.
        final VideoInfo videoInfo = fileList.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_video_name));
        View view = View.inflate(this, R.layout.dialog_setvideoname, null);
        final EditText tvVideoName = (EditText) view.findViewById(R.id.videoName);
        tvVideoName.setText(videoInfo.getTitle());
        // Captured when the dialog is built, so the highlight below always uses the dot in the
        // original title. For "my.clip.mp4" it selects "my.clip" and leaves ".mp4" outside the
        // selection.
        final String videoName = tvVideoName.getText().toString();
        tvVideoName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoName.lastIndexOf('.') > -1)
                    ((EditText) view).setSelection(0, videoName.lastIndexOf('.'));
                Tool.showKeyboard(MyVideo2Activity.this);
            }
        });
        tvVideoName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (videoName.lastIndexOf('.') > -1)
                        ((EditText) view).setSelection(0, videoName.lastIndexOf('.'));
                    Tool.showKeyboard(MyVideo2Activity.this);
                }
            }
        });
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String videoName = tvVideoName.getText().toString();


                // A non-empty name without a video extension gets ".mp4", so "holiday" becomes
                // "holiday.mp4" and "clip.webm" stays as it is.
                if (!videoName.isEmpty() && CommonUtils.getExtFromString(videoName).isEmpty()) {
                    videoName = videoName + ".mp4";
                }



                // The comparison is with the title, after any ".mp4" was added, so an unchanged
                // name closes the dialog without touching the file.
                if (videoName.equals(videoInfo.getTitle())) {
                    dialog.dismiss();
                } else {
                    boolean isChangeSuccess = false;

                    File oldFile = new File(videoInfo.getUrl());
                    // The renamed file stays in the same folder. A missing source file or a failed
                    // renameTo shows the failure toast.
                    File newFile = new File(videoInfo.getFolder(), videoName);
                    if (oldFile.exists()) {
                        isChangeSuccess = oldFile.renameTo(newFile);
                    }
                    LogUtil.LOGI(TAG, "change name" + isChangeSuccess + " from " + videoInfo.getUrl() + " to " + newFile
                            .getAbsolutePath());
                    //修改成功后，更新界面
                    if (isChangeSuccess) {
                        ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Video.Media.TITLE, videoName);
                        values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());
                        // The MediaStore update runs before changeName because it needs the old
                        // path, which changeName then replaces in fileList.
                        getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                                MediaStore.Video.Media.DATA + " = ?", new String[]{videoInfo.getUrl()});
                        adapter.changeName(videoInfo.getUrl(), newFile.getAbsolutePath(), videoName);
                    } else {
                        Toast.makeText(MyVideo2Activity.this, R.string.change_failed, Toast.LENGTH_LONG)
                                .show();
                    }
                    dialog.dismiss();
                    Tool.hideKeyboard(MyVideo2Activity.this);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Tool.hideKeyboard(MyVideo2Activity.this);
            }
        });

        Dialog dialog = builder.create();
        // Opens the keyboard as soon as the dialog appears, so the user can type without tapping
        // the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Animates only when at least one of the two icons is hidden, so repeated calls while
     * selecting do not replay the 100 ms roll-in.
     */
    private void showBottomBtn() {

        if ((iv_delete.getVisibility() == View.GONE) || (iv_share.getVisibility() == View.GONE)) {
            iv_delete.setVisibility(View.VISIBLE);
            iv_share.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.RollIn).duration(100).playOn(iv_delete);
            YoYo.with(Techniques.RollIn).duration(100).playOn(iv_share);

        }

    }

    /**
     * Acts only when an icon is visible; a second call in normal mode does nothing.
     */
    private void hideBottomBtn() {
        if ((iv_delete.getVisibility() == View.VISIBLE) || (iv_share.getVisibility()
                == View.VISIBLE)) {
            YoYo.with(Techniques.RollOut).duration(1000).playOn(iv_delete);
            YoYo.with(Techniques.RollOut).duration(1000).playOn(iv_share);
            iv_delete.setVisibility(View.GONE);
            iv_share.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces fileList on the calling thread without notifying the adapter, so callers must
     * redraw afterwards.
     */
    private void getFilelist() {

        fileList = getNewFilelist();

    }

    /**
     * Chooses which folders to scan from the stored display folder, then hands them to loadMore.
     */
    private ArrayList<VideoInfo> getNewFilelist() {

        ArrayList<String> folders = new ArrayList<String>();

        String displaydir = Tool.getDisplayDir(this);

        // An empty setting or the all-videos label reads every download path from the database;
        // any other value scans only that one folder.
        if (displaydir.isEmpty() || displaydir.equals(getResources().getString(R.string.all_videos))) {
            folders = MyApplication.getDownloadPathDBWritableDatabase().getAllDownloadPath();
        } else {
            folders.add(Tool.getDisplayDir(this));
        }

        return loadMore(folders);
    }

    /**
     * In selection mode the title shows the count formatted into R.string.select_videos, for
     * example 3 when three videos are picked.
     */
    private void resetToolbarTitle() {
        if (isSelected) {
            setToolbarTitle(toolbar,
                    String.format(
                            getString(R.string.select_videos),
                            positionList.size()));

        } else {
            setToolbarTitle(toolbar, getString(R.string.nav_my_video));
        }
    }

    /**
     * 异步线程加载缩略图
     */
    class InnerLoadThumbLengthAsync extends AsyncTask<String, Void, File> {

        /**
         * The ImageView of the row that started the task. Its tag is checked on completion,
         * because the row may have been reused for another video by then.
         */
        private ImageView thumb = null;
        private Bitmap bitmap;

        public InnerLoadThumbLengthAsync(ImageView imageView) {
            this.thumb = imageView;
        }

        /**
         * The thumbnail is created here, off the UI thread. onPostExecute caches it under the
         * file's absolute path.
         */
        @Override
        protected File doInBackground(String... params) {

            String path = params[0];
            bitmap = ThumbnailUtils
                    .createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            // Returns the File so that onPostExecute has the path both as the cache key and for
            // matching against the tag.
            return new File(path);
        }

        @Override
        protected void onPostExecute(File file) {
            String path = file.getAbsolutePath();

            // If no thumbnail can be made, the ImageView and the cache are left as they were. A
            // holder rebound to another video since the task started keeps its own image.
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                CacheCommon.getInstance().addBitmapToMemoryCache(path, drawable);
                // getPath returns the same string that onBindViewHolder stored as the tag, so the
                // image is set only if the row still shows this video.
                if (file.getPath().equals(thumb.getTag()))
                    thumb.setImageBitmap(bitmap);
            }

            super.onPostExecute(file);

        }
    }

    /**
     * Clears the swipe spinner and hides the first-load progress bar. Both checks make repeated
     * calls do nothing.
     */
    private void stopRefreshing() {

        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if (progressBar.isShown()) {

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it also clears a selection before it
     * leaves the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            //返回图标点击事件
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
