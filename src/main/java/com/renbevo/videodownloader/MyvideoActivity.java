/*
 * Lists the video files found in the app's download folders as a grid of blocks or a one-column
 * list, and offers play, rename, share, delete and multi-select actions on them. A background
 * loadVideoTask builds the VideoInfo list through getNewFilelist and loadMore, then swaps it into
 * fileList, which DownloadedVideoAdapter reads for every row. Selection mode rests on three things
 * kept in step: the isSelected flag, each VideoInfo's isShow flag, and positionList, whose entries
 * are indexes into fileList. The chosen folder is stored through Tool.setDisplayDir and read back
 * whenever the list is rebuilt, so the filter persists between scans.
 */
package com.renbevo.videodownloader;

import android.app.Dialog;
import android.app.Service;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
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
import java.util.Locale;

import static com.renbevo.videodownloader.utils.LogUtil.LOGE;
import static com.renbevo.videodownloader.utils.LogUtil.LOGI;

public class MyvideoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private final String TAG = LogUtil.makeLogTag(MyvideoActivity.class);

    //布局显示样式
    private static final int LIST_DISPLAY_BLOCK = 0;
    private static final int LIST_DISPLAY_LIST = 1;
    /**
     * Decides both the span count applied in loadVideoTask and which item layout
     * onCreateViewHolder inflates; it is carried across rotation in OrientationInfo.flag.
     */
    private int listDisplayType = LIST_DISPLAY_BLOCK;

    /**
     * True while multi-select mode is on; onBindViewHolder reads it to show checkboxes, and item
     * clicks toggle selection instead of playing.
     */
    private boolean isSelected = false;
    private TextView tvDirectory;
    private ImageView iv_directory;
    /**
     * Indexes into fileList of the selected items, kept free of duplicates by addOrRemoveVideo;
     * they are only valid against the list that was showing when they were picked.
     */
    private ArrayList<Integer> positionList;
    private ImageView iv_share;
    private ImageView iv_delete;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progressBar;
    private RecyclerView gridview_downloadedlist;
    private GridLayoutManager gridLayoutManager;
    /**
     * The rows the adapter shows; it is replaced as a whole by loadVideoTask, getFilelist and
     * addNewVideos, so code must read the field again and not keep an old reference.
     */
    private ArrayList<VideoInfo> fileList;
    /**
     * Non-null only when the activity was recreated after a configuration change, holding the list
     * and display mode from onRetainCustomNonConfigurationInstance.
     */
    private OrientationInfo ori;
    private DownloadedVideoAdapter adapter;
    /**
     * Holds countInRow, the number of columns used in block mode, computed once in onCreate from
     * the screen width.
     */
    private ColumnInfo colInfo;

    /**
     * Wires the views and the grid, then starts the first load: after a rotation the retained list
     * is reused with code 100, otherwise the folders are scanned with code 101.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvideo);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(toolbar, getString(R.string.nav_my_video));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        progressBar = (ProgressBar) findViewById(R.id.pb_loading);

        tvDirectory = (TextView) findViewById(R.id.directory);
        iv_directory = (ImageView) findViewById(R.id.iv_directory);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);


        iv_directory.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_delete.setOnClickListener(this);


        // widthPixels divided by density gives the screen width in dp, for example 1080 px at
        // density 3.0 gives 360, and that is passed to ColumnInfo with 200 and 10.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = (int) (dm.widthPixels / dm.density);
        colInfo = new ColumnInfo().calculateColumnWidthAndCountInRow(screenWidth, 200, 10);

        gridview_downloadedlist = (RecyclerView) findViewById(R.id.gridView_downloadedlist);
        gridLayoutManager = new GridLayoutManager(this, colInfo.countInRow);
        gridview_downloadedlist.setLayoutManager(gridLayoutManager);
        // The decoration adds fixed raw-pixel gaps around every item, 20 on the sides and top and
        // 30 below, without scaling by density.
        gridview_downloadedlist.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = 20;
                outRect.bottom = 30;
                outRect.left = 20;
                outRect.right = 20;
            }
        });


        View fab = findViewById(R.id.iv_fab);
        fab.setOnClickListener(this);

        adapter = new DownloadedVideoAdapter();
        fileList = new ArrayList<>();
        positionList = new ArrayList<>();

        // An empty stored directory means no folder has been chosen yet, so the label falls back
        // to the all-videos string, the same value getNewFilelist treats as every folder.
        String displayDir = Tool.getDisplayDir(this);

        if (displayDir.isEmpty())
            displayDir = getString(R.string.all_videos);

        LOGI(TAG, "displayDir:" + displayDir);

        tvDirectory.setText(displayDir);
        // The retained mode also decides the fab icon, because the layout's default icon only
        // matches block mode.
        ori = (OrientationInfo) getLastCustomNonConfigurationInstance();
        if (ori != null) {
            listDisplayType = ori.flag;
            if (listDisplayType == LIST_DISPLAY_LIST)
                ((ImageView) fab).setImageResource(R.mipmap.icon_list02);
            new loadVideoTask().execute(100);
        } else {
            new loadVideoTask().execute(101);
        }
    }

    /**
     * Keeps the list across a rotation, so the new screen shows it without a rescan.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        OrientationInfo info = new OrientationInfo();
        info.filelist = fileList;
        info.flag = listDisplayType;
        return info;
    }

    /**
     * In selection mode Back only leaves the selection; clearSelected must run before
     * backToNoramlState, because the latter empties positionList, which clearSelected walks to
     * reset the isShow flags.
     */
    @Override
    public void onBackPressed() {
        if (isSelected) {
            clearSelected();
            backToNoramlState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any selection is dropped before the rescan, because its positions would not match the new
     * list, and the order of the two calls is the same as in onBackPressed.
     */
    @Override
    public void onRefresh() {
        if (isSelected) {
            clearSelected();
            backToNoramlState();
        }
        new loadVideoTask().execute(101);
    }

    @Override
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

            case R.id.iv_fab:
                ImageView fab = (ImageView) v;
                // The analytics action names the mode being left, and the icon is set for the new
                // mode before changeView flips listDisplayType and reloads.
                if (listDisplayType == LIST_DISPLAY_BLOCK) {
                    MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                            .setAction("switchDisplay:LIST_DISPLAY_BLOCK").build());
                    fab.setImageResource(R.mipmap.icon_list02);
                } else {
                    MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                            .setAction("switchDisplay:LIST_DISPLAY_LIST").build());
                    fab.setImageResource(R.mipmap.icon_llist01);
                }
                changeView();
                break;
        }
    }

    public void addNewVideos() {
        ArrayList<VideoInfo> newFilelist = getNewFilelist();
        int oldSize = fileList.size();
        int newSize = newFilelist.size();
        if (newSize == oldSize)
            return;
        else if (newSize > oldSize) {
            for (int i = oldSize; i <= newSize; i++) {
                newFilelist.remove(newFilelist.get(i));
                newFilelist.add(i, fileList.get(i - oldSize));
            }
            fileList = newFilelist;
        } else {
            boolean isAdded = false;
            for (int j = 0; j <= newSize && isAdded; j++) {
                if (!fileList.get(j).equals(newFilelist.get(j))) {
                    fileList.remove(j);

                    isAdded = false;
                } else
                    isAdded = true;

                LOGI("CCQ", "fileList.toString() " + fileList.toString() + "fileList.remove(j); " + j + "  IsAdded " + isAdded);
            }
        }
    }

    /**
     * A position is added only when absent and removed only when present, so repeated clicks
     * cannot leave duplicates in positionList or fail on removal.
     */
    public void addOrRemoveVideo(int pos, boolean isAdded) {
        if (isAdded) {
            boolean isexist = false;
            for (int position : positionList) {
                if (position == pos) {
                    isexist = true;
                }
            }

            if (!isexist)
                positionList.add(pos);
        } else {
            // indexOf boxes pos and finds its index, and remove(int) then removes that slot;
            // passing pos to remove directly would remove by index and take out the wrong entry.
            if (positionList.indexOf(pos) != -1)
                positionList.remove(positionList.indexOf(pos));
        }
    }

    //点击事件，添加到集合/每list的size为0时重置标题
    public void addOrRemoveList(int position, boolean isAdded) {
        // When the last item is unchecked the activity leaves selection mode, and the title is
        // then redrawn either with the new count or with the normal title.
        addOrRemoveVideo(position, isAdded);

        if (positionList.size() == 0)
            backToNoramlState();

        resetToolbarTitle();

    }

    /**
     * Each selected VideoInfo loses its isShow flag, so that the next bind does not draw it as
     * checked; the positions must still index the same fileList.
     */
    public void clearSelected() {
        for (int position : positionList) {
            fileList.get(position).setIsShow(false);
        }
    }

    /**
     * The analytics event is sent even when nothing is selected, with a count of 0; a non-empty
     * selection deletes, rebuilds fileList from disk and leaves selection mode, which also redraws
     * the adapter.
     */
    public void deleteSelected() {
        MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                .setAction("deleteSelected:" + positionList.size()).build());
        if (positionList.size() > 0) {
            // The selected positions are applied to the list the adapter showed, and the list is
            // rescanned afterwards.
            deleteSelectedVideos();
            getFilelist();
            backToNoramlState();
        } else {
            Toast.makeText(this, getString(R.string.choose_one_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like deleteSelected: an empty selection only shows a toast, otherwise the share
     * chooser is started and the list is rebuilt before selection mode ends.
     */
    public void shareSelected() {
        MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                .setAction("shareSelected:" + positionList.size()).build());
        if (positionList.size() > 0) {
            shareSelectedVideos();
            getFilelist();
            backToNoramlState();
        } else {
            Toast.makeText(this, getString(R.string.choose_one_first), Toast.LENGTH_SHORT).show();
        }
    }

    //返回重置部分视图，隐藏按钮，标题等
    private void backToNoramlState() {
        // isSelected is cleared before notifyDataSetChanged so the rebind hides every checkbox,
        // and positionList is emptied so the title falls back to the normal text.
        isSelected = false;
        positionList.clear();
        hideBottomBtn();
        adapter.notifyDataSetChanged();
        resetToolbarTitle();
    }

    /**
     * Opens the file in an external player picked by the system from the MIME type derived from
     * the file extension.
     */
    private void play(int position) {

        String videourl = fileList.get(position).getUrl();

        Intent myIntent = new Intent(Intent.ACTION_VIEW);

        File file = new File(videourl);

        // The extension is read from the file URI, for example "/sdcard/v/clip.mp4" gives "mp4",
        // and MimeTypeMap maps it to a MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        LOGI(TAG, extension + "," + mimeType);

        // For "flv" the type is always set to "video/x-flv", whatever the map returned, so flv
        // players can be matched.
        if (extension.equals("flv")) {
            mimeType = "video/x-flv";
        }

        myIntent.setDataAndType(Uri.fromFile(file), mimeType);

        // ActivityNotFoundException means no installed app handles this file and type, which is
        // reported with a long toast instead of crashing.
        try {
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.play_fail, Toast.LENGTH_LONG).show();
            LOGE(TAG, "play", e);
        }
    }

    private void share(int position) {
        //分享到其他应用
        File file = new File(fileList.get(position).getUrl());
        Uri videoUri = Uri.fromFile(file);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        sendIntent.setType("video/mp4");
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.chose_share_client)));
    }

    /**
     * The file is deleted on disk first; only if that succeeds is its MediaStore row, matched by
     * the DATA column equal to the absolute path, removed and the row dropped from fileList.
     */
    private void delete(final int position) {
        File file = new File(fileList.get(position).getUrl());
        try {
            String deleteFilePath = file.getAbsolutePath();
            if (file.delete()) {
                getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", new String[]{deleteFilePath});
                fileList.remove(position);
                adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            LOGE(TAG, "Delete video", e);
        }


    }

    /**
     * Asks for confirmation before deleting the video at the given position; Cancel just closes
     * the dialog.
     */
    private void deleteDialog(final int position) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_video)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(position);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    //删除选中视频
    private void deleteSelectedVideos() {
        // Positions are sorted ascending so every removal shifts only later items, which the
        // running count of removals corrects.
        Collections.sort(positionList);
        int count = 0;
        for (int position : positionList) {
            // count is the number of items already removed, for example selections 2 and 5 remove
            // index 2, then 5 - 1 = 4; a failed delete leaves count unchanged, since nothing
            // moved.
            int position_s = position - count;
            try {
                File file = new File(fileList.get(position_s).getUrl());
                if (file.delete()) {
                    fileList.remove(position_s);
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", new String[]{file.getAbsolutePath()});
                    count++;
                } else
                    Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LOGE(TAG, "Delete video", e);
            }
        }


    }

    private void shareSelectedVideos() {
        //分享到其他应用
        ArrayList<Uri> files = new ArrayList<>();
        for (int position : positionList) {
            File file = new File(fileList.get(position).getUrl());
            Uri videoUri = Uri.fromFile(file);
            files.add(videoUri);
        }
        int firstPositon = positionList.get(0);
        // One selection goes through share with ACTION_SEND, more than one through
        // ACTION_SEND_MULTIPLE with the URI list built above.
        if (positionList.size() == 1)
            share(firstPositon);
        else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            sendIntent.setType("video/mp4");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.chose_share_client)));
        }
    }

    /**
     * Flips between block and list mode and reloads with code 103, which keeps fileList and only
     * reapplies the span count and the adapter.
     */
    private void changeView() {

        if (listDisplayType == LIST_DISPLAY_BLOCK) {
            listDisplayType = LIST_DISPLAY_LIST;
        } else {
            listDisplayType = LIST_DISPLAY_BLOCK;
        }

        // Setting the adapter again in onPostExecute makes new view holders, and each one inflates
        // the layout for the mode that is current when it is created.
        new loadVideoTask().execute(103);
    }

    /**
     * Shows a drop-down under the folder icon listing the all-videos label followed by every
     * download path from the database; choosing an entry stores it and reloads.
     */
    private void showPopwindow() {
        final PopupWindow popupWindow = new PopupWindow(this);
        final ArrayList<String> sortList = new ArrayList<>();
        // This label is the first entry, and getNewFilelist treats a stored value equal to it as
        // all folders, so it must stay the same string resource in both places.
        sortList.add(getResources().getString(R.string.all_videos));
        sortList.addAll(MyApplication.getDownloadPathDBWritableDatabase().getAllDownloadPath());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sortList);

        ListView listViewSort = new ListView(this);
        listViewSort.setAdapter(adapter);
        listViewSort.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listViewSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String select = sortList.get(i);
                tvDirectory.setText(select);
                Tool.setDisplayDir(MyvideoActivity.this, select);
                // Like a pull to refresh: a selection made in the old list is dropped first.
                onRefresh();
                popupWindow.dismiss();
            }
        });


        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFEEEEEE")));

        popupWindow.setContentView(listViewSort);

        popupWindow.showAsDropDown(iv_directory, 0, 5);
        // The event is sent when the popup opens, so it records the directory shown before a new
        // choice is made.
        MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                .setAction("changeDirectory:" + tvDirectory.getText()).build());
    }

    //当每个item的右方按钮被点击，弹出窗口
    private void showFunctionWindow(final int position) {
        // The switch cases follow the order of R.array.dialog_downloaded_array: play, rename,
        // hide, share, delete and batch, indexes 0 to 5; reordering the array means changing these
        // cases too.
        final String[] items = getResources().getStringArray(R.array.dialog_downloaded_array);
        AlertDialog.Builder builder = new AlertDialog.Builder(MyvideoActivity.this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                        .setAction("showFunctionWindow:play video").build());
                                play(position);
                                break;
                            case 1:
                                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                        .setAction("showFunctionWindow:change video name").build());
                                changeNameDialog(position);
                                break;
                            case 2:
                                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                        .setAction("showFunctionWindow:hide video").build());

                                // Hiding is delegated to another app named by the vlocker_package
                                // resource; if it is not installed, a guide dialog is shown
                                // instead.
                                if (Tool.checkApkExist(MyvideoActivity.this, getResources().getString(R.string.vlocker_package))) {
                                    Tool.openApp(MyvideoActivity.this, getResources().getString(R.string.vlocker_package));
                                } else {
                                    new VLockerGuideDialog(MyvideoActivity.this).show();
                                }
                                LOGI(TAG, "Tool.checkApkExist:" + Tool.checkApkExist(MyvideoActivity.this, getResources().getString(R.string.vlocker_package)));
                                break;
                            case 3:
                                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                        .setAction("showFunctionWindow:share single video").build());
                                share(position);
                                break;
                            case 4:
                                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                        .setAction("showFunctionWindow:delete single video").build());
                                deleteDialog(position);
                                break;
                            case 5:
                                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                        .setAction("showFunctionWindow:batchOperation").build());
                                batchOperation(position);
                                break;
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.getListView().setDivider(ContextCompat.getDrawable(this, R.drawable.dialog_item_divider));
        dialog.show();
    }

    /**
     * Enters selection mode from the menu with this item already checked, like a long press but
     * without the vibration.
     */
    private void batchOperation(int position) {
        VideoInfo videoInfo = fileList.get(position);
        videoInfo.setIsShow(true);
        isSelected = true;
        addOrRemoveList(position, true);
        showBottomBtn();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows an edit box filled with the current title and renames the file in its folder when OK
     * is pressed.
     */
    private void changeNameDialog(final int position) {

        final VideoInfo videoInfo = fileList.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.change_video_name));
        final View view = View.inflate(this, R.layout.dialog_setvideoname, null);
        final EditText tvVideoName = (EditText) view.findViewById(R.id.videoName);
        tvVideoName.setText(videoInfo.getTitle());

        // videoName is read once, before any edit, so both listeners select up to the last dot of
        // the original name, for example "clip" in "clip.mp4"; a name with no dot gets no
        // selection.
        final String videoName = tvVideoName.getText().toString();
        tvVideoName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoName.lastIndexOf('.') > -1)
                    ((EditText) view).setSelection(0, videoName.lastIndexOf('.'));
                Tool.showKeyboard(MyvideoActivity.this);
            }
        });

        tvVideoName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (videoName.lastIndexOf('.') > -1)
                        ((EditText) view).setSelection(0, videoName.lastIndexOf('.'));
                    Tool.showKeyboard(MyvideoActivity.this);
                }
            }
        });

        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String videoNameEdit = tvVideoName.getText().toString();

                // A non-empty name without a video extension gets ".mp4". For example, "clip"
                // becomes "clip.mp4" and "clip.avi" stays as it is.
                if (!videoNameEdit.isEmpty() && CommonUtils.getExtFromString(videoNameEdit).isEmpty())
                    videoNameEdit += ".mp4";

                // After the ".mp4" rule, a name equal to the old title is a no-op and the dialog
                // just closes.
                if (videoNameEdit.equals(videoInfo.getTitle())) {
                    dialog.dismiss();
                    return;
                }
                boolean isChangeSuccess = false;
                File oldFile = new File(videoInfo.getUrl());
                // The new file stays in the video's own folder, so a name with a path separator is
                // resolved under that folder.
                File newFile = new File(videoInfo.getFolder(), videoNameEdit);
                if (oldFile.exists())
                    isChangeSuccess = oldFile.renameTo(newFile);

                LOGI(TAG, "change name" + isChangeSuccess + " from " + videoInfo.getUrl() + " to " + newFile.getAbsolutePath());

                // The MediaStore update and changeName both look up the old path through
                // videoInfo.getUrl(), so they must run before changeName replaces that URL with
                // the new path.
                if (isChangeSuccess) {
                    ContentValues cv = new ContentValues(1);
                    cv.put(MediaStore.Video.VideoColumns.TITLE, videoNameEdit);
                    cv.put(MediaStore.Video.VideoColumns.DATA, newFile.getAbsolutePath());
                    getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv,
                            MediaStore.Video.VideoColumns.DATA + " = ?", new String[]{videoInfo.getUrl()});
                    adapter.changeName(videoInfo.getUrl(), newFile.getAbsolutePath(), videoNameEdit);
                } else {
                    Toast.makeText(MyvideoActivity.this, R.string.change_failed, Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
                Tool.hideKeyboard(MyvideoActivity.this);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Tool.hideKeyboard(MyvideoActivity.this);
            }
        });

        Dialog dialog = builder.create();

        // Asks for the soft keyboard to be shown as soon as the dialog opens, so the name can be
        // edited without another tap.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    //展现批量管理的按钮
    private void showBottomBtn() {
        // The check keeps repeated calls, one per selected item, from replaying the 100 ms roll-in
        // while the buttons are already visible.
        if (iv_delete.getVisibility() == View.GONE
                || iv_share.getVisibility() == View.GONE) {

            iv_delete.setVisibility(View.VISIBLE);
            iv_share.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.RollIn).duration(100).playOn(iv_delete);
            YoYo.with(Techniques.RollIn).duration(100).playOn(iv_share);
        }
    }

    //隐藏批量管理的按钮
    private void hideBottomBtn() {
        // Runs only when at least one button is visible, so leaving selection mode twice does not
        // start the roll-out again.
        if (iv_delete.getVisibility() == View.VISIBLE
                || iv_share.getVisibility() == View.VISIBLE) {
            YoYo.with(Techniques.RollOut).duration(1000).playOn(iv_delete);
            YoYo.with(Techniques.RollOut).duration(1000).playOn(iv_share);
            iv_delete.setVisibility(View.GONE);
            iv_share.setVisibility(View.GONE);
        }
    }

    //get list of video from specific file path
    private void getFilelist() {
        fileList = getNewFilelist();
    }

    /**
     * An empty stored directory or the all-videos label scans every path from the database; any
     * other value scans only that folder. It does disk work and is also called from
     * loadVideoTask's background thread.
     */
    private ArrayList<VideoInfo> getNewFilelist() {
        ArrayList<String> folders = new ArrayList<>();
        String displaydir = Tool.getDisplayDir(this);
        if (displaydir.isEmpty() || displaydir.equals(getResources().getString(R.string.all_videos))) {
            folders = MyApplication.getDownloadPathDBWritableDatabase().getAllDownloadPath();
        } else {
            folders.add(Tool.getDisplayDir(this));
        }

        return loadMore(folders);
    }

    //更新标题
    private void resetToolbarTitle() {
        // In selection mode the select_videos format string gets the number of selected items, for
        // example 3 when three positions are in positionList.
        if (isSelected)
            setToolbarTitle(toolbar, String.format(getString(R.string.select_videos), positionList.size()));
        else
            setToolbarTitle(toolbar, getString(R.string.nav_my_video));
    }

    /**
     * Turns off both loading indicators, the pull-to-refresh spinner and the progress bar, if
     * either is still shown.
     */
    private void stopRefreshing() {
        if (swipeLayout.isRefreshing())
            swipeLayout.setRefreshing(false);

        if (progressBar.isShown())
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads fileList from the activity directly, so any swap of that field is seen on the next
     * bind; the activity must call notifyDataSetChanged or set the adapter again after a swap.
     */
    class DownloadedVideoAdapter extends RecyclerView.Adapter<DownloadedVideoAdapter.MyViewHolder> {

        /**
         * Returned by getItemViewType only while fileList is empty; any other type inflates one of
         * the two item layouts.
         */
        private static final int EMPTY_VIEW = -1;
        private boolean onBind;

        /**
         * Which views are looked up depends on listDisplayType when the holder is made: list mode
         * fills tvTime and tvSize, block mode fills linearLayout, and the other fields stay null.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            final ImageView ivPlay;
            final ImageView imageView;
            final TextView tvName;
            final TextView tvKind;
            boolean isShow;
            TextView tvTime;
            TextView tvSize;
            ImageView ivMore;
            RelativeLayout linearLayout;
            CheckBox ivSelect;

            public MyViewHolder(View view) {
                super(view);
                ivPlay = (ImageView) view.findViewById(R.id.iv_video_play);
                imageView = (ImageView) view.findViewById(R.id.iv_video_thumb);
                ivMore = (ImageView) view.findViewById(R.id.iv_video_more);
                ivSelect = (CheckBox) view.findViewById(R.id.iv_video_select);
                tvName = (TextView) view.findViewById(R.id.tv_video_name);
                tvKind = (TextView) view.findViewById(R.id.tv_video_kind);
                isShow = false;
                if (listDisplayType == LIST_DISPLAY_LIST) {
                    tvTime = (TextView) view.findViewById(R.id.tv_video_time);
                    tvSize = (TextView) view.findViewById(R.id.tv_video_size);
                } else
                    linearLayout = (RelativeLayout) view.findViewById(R.id.iv_video_more_layout);
            }
        }

        /**
         * The layout is picked from the current listDisplayType, so the holder and its layout
         * always match the mode at creation time.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = null;
            if (viewType != EMPTY_VIEW) {
                LayoutInflater layoutInflater = LayoutInflater.from(MyvideoActivity.this);
                View view;
                if (listDisplayType == LIST_DISPLAY_BLOCK) {
                    view = layoutInflater.inflate(R.layout.downloaded_list_item, parent, false);
                } else {
                    view = layoutInflater.inflate(R.layout.downloaded_list_item2, parent, false);
                }
                holder = new MyViewHolder(view);
            }
            return holder;
        }


        /**
         * Fills one row, starts a thumbnail load if none is cached, shows the checkbox state, and
         * sets the click, long-click and more-button handlers for this position.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final VideoInfo videoInfo = fileList.get(position);

            if (videoInfo != null) {
                // The folder prefix is stripped from the path, for example "/sdcard/v/clip.mp4"
                // with folder "/sdcard/v" gives "clip.mp4", shown as "clip" with kind ".mp4", dot
                // included.
                String name = videoInfo.getUrl().replace(videoInfo.getFolder() + "/", "");
                LOGI(TAG, "onBindViewHolder:" + name);
                if (name.contains(".")) {
                    holder.tvName.setText(name.substring(0, name.lastIndexOf('.')));
                    holder.tvKind.setText(name.substring(name.lastIndexOf('.'), name.length()));
                } else {
                    holder.tvName.setText(name);
                    holder.tvKind.setText("");
                }
                if (listDisplayType == LIST_DISPLAY_LIST) {
                    String videoDownloadTime = videoInfo.getTime();
                    if (videoDownloadTime != null && !videoDownloadTime.isEmpty()) {

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                        // The stored time is lastModified in milliseconds as a string, as loadMore
                        // writes it, formatted with the device locale as yyyy-MM-dd.
                        java.sql.Date dt = new java.sql.Date(Long.parseLong(videoDownloadTime));

                        holder.tvTime.setText(getResources().getString(R.string.video_list_createtime, sdf.format(dt)));

                    }
                    holder.tvSize.setText(getResources().getString(R.string.video_list_size, videoInfo.getSize()));
                }

                //异步加载缩略图

                BitmapDrawable drawable = CacheCommon.getInstance().getBitmapFromMemoryCache(videoInfo.getUrl());
                // The tag is set before any load starts, so InnerLoadThumbLengthAsync can check
                // that the ImageView still shows this URL before setting the bitmap.
                holder.imageView.setTag(videoInfo.getUrl());
                if (drawable == null)
                    new InnerLoadThumbLengthAsync(holder.imageView, holder.ivPlay).execute(videoInfo.getUrl());
                else {
                    holder.imageView.setImageDrawable(drawable);
                    holder.ivPlay.setVisibility(View.VISIBLE);
                }

                //是否显示选择框

                if (isSelected) {
                    // In selection mode only checked items keep the checkbox visible; an unchecked
                    // one is set unchecked and hidden, so the box shows only for selected videos.
                    holder.ivSelect.setVisibility(View.VISIBLE);
                    if (videoInfo.getIsShow())
                        holder.ivSelect.setChecked(true);
                    else {
                        holder.ivSelect.setChecked(false);
                        holder.ivSelect.setVisibility(View.GONE);
                    }
                } else
                    holder.ivSelect.setVisibility(View.GONE);

                //更多按钮设置事件
                if (listDisplayType == LIST_DISPLAY_LIST) {
                    // The listener keeps the position from this bind; notifyDataSetChanged rebinds
                    // every row, which keeps these positions in step with fileList.
                    holder.ivMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showFunctionWindow(position);
                        }
                    });
                } else {
                    holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFunctionWindow(position);
                        }
                    });
                }


                //item点击效果
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                .setAction("clickItem:play video").build());
                        LOGI(TAG, "addOrRemoveList onClick");
                        // Outside selection mode a tap plays the video; inside, the checkbox state
                        // decides whether the item is removed from or added to the selection, and
                        // the rebind then redraws every checkbox.
                        if (!isSelected)
                            MyvideoActivity.this.play(position);
                        else {
                            if (holder.ivSelect.isChecked()) {
                                LOGI(TAG, "addOrRemoveList false");
                                videoInfo.setIsShow(false);
                                MyvideoActivity.this.addOrRemoveList(position, false);
                            } else {
                                LOGI(TAG, "addOrRemoveList true");
                                videoInfo.setIsShow(true);
                                MyvideoActivity.this.addOrRemoveList(position, true);
                            }
                            notifyDataSetChanged();
                        }

                    }
                });
                //item长按效果
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("MyvideoActivity")
                                .setAction("long click").build());
                        // A long press vibrates for 20 ms, turns on selection mode, selects this
                        // item and shows the share and delete buttons.
                        Vibrator vibrator = (Vibrator) MyvideoActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(20);
                        isSelected = true;
                        videoInfo.setIsShow(true);
                        MyvideoActivity.this.addOrRemoveList(position, true);
                        MyvideoActivity.this.showBottomBtn();
                        notifyDataSetChanged();
                        return true;
                    }
                });


            }
        }


        /**
         * Reports EMPTY_VIEW only when the list is empty; otherwise the default view type is used
         * for every item.
         */
        @Override
        public int getItemViewType(int position) {
            return (MyvideoActivity.this.fileList.size() == 0) ? EMPTY_VIEW : super.getItemViewType(position);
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
         * Finds the first row whose URL equals the old path, sets its new path and title and
         * redraws; no match leaves the list unchanged.
         */
        public void changeName(String oldName, String newName, String title) {
            LOGI(TAG, "changeName:" + oldName + " " + newName + " " + title);
            for (int i = 0, j = MyvideoActivity.this.fileList.size(); i < j; i++) {
                if (MyvideoActivity.this.fileList.get(i).getUrl().equals(oldName)) {
                    LOGI(TAG, "changeName:[" + i + "]" + oldName + " " + newName + " " + title);
                    MyvideoActivity.this.fileList.get(i).setUrl(newName);
                    MyvideoActivity.this.fileList.get(i).setTitle(title);
                    notifyDataSetChanged();
                    break;
                }
            }

        }

    }


    /**
     * Makes a video thumbnail for one path, stores it in the shared memory cache keyed by that
     * path, and shows it only if the ImageView still has the same tag.
     */
    class InnerLoadThumbLengthAsync extends AsyncTask<String, Void, File> {
        private ImageView thumb = null;
        private ImageView playIcon = null;
        private Bitmap bitmap;

        public InnerLoadThumbLengthAsync(ImageView thumb, ImageView playIcon) {
            this.thumb = thumb;
            this.playIcon = playIcon;
        }

        @Override
        protected File doInBackground(String... params) {
            String path = params[0];
            // MINI_KIND decodes a small frame from the video; it returns null when no frame can be
            // read, and then nothing is cached, so the next bind tries again.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            return new File(path);
        }

        @Override
        protected void onPostExecute(File file) {
            // The thumbnail was decoded in doInBackground, off the UI thread.
            // The cache key is the absolute path, which is what loadMore stores as the url, so
            // onBindViewHolder finds the entry with getUrl(). A holder rebound to another video
            // since the task started keeps its own image.
            String path = file.getAbsolutePath();
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                CacheCommon.getInstance().addBitmapToMemoryCache(path, drawable);
                if (file.getPath().equals(thumb.getTag())) {
                    thumb.setImageBitmap(bitmap);
                    playIcon.setVisibility(View.VISIBLE);
                }
            }
            super.onPostExecute(file);
        }
    }

    /**
     * Applies a loaded list to the screen: it swaps fileList, sets the span count for the current
     * mode and sets the adapter again.
     */
    class loadVideoTask extends AsyncTask<Integer, Void, ArrayList<VideoInfo>> {

        @Override
        protected ArrayList<VideoInfo> doInBackground(Integer... params) {

            // Code 100 reuses the list retained across a configuration change, and 101 rescans the
            // folders. Any other code, such as 103, keeps fileList as it is and only reapplies the
            // span count and adapter. fileList is swapped for the new list in onPostExecute, on
            // the UI thread, and never modified in place.
            if (params[0] == 100)
                return ori.filelist;
            else if (params[0] == 101)
                return getNewFilelist();

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoInfo> list) {
            // Code 103 returns null, which keeps the current fileList and only rebuilds the grid
            // for the new mode.
            if (list != null)
                fileList = list;

            swipeLayout.setRefreshing(true);

            // Block mode uses the column count from ColumnInfo; list mode always uses one column.
            int spanCount;
            if (listDisplayType == LIST_DISPLAY_BLOCK)
                spanCount = colInfo.countInRow;
            else
                spanCount = 1;

            gridLayoutManager.setSpanCount(spanCount);

            gridview_downloadedlist.setAdapter(adapter);

            stopRefreshing();

            super.onPostExecute(list);
        }
    }

    /**
     * Scans each folder in the given order and builds one VideoInfo per file; the result is
     * grouped by folder, newest first within each folder, not sorted across all folders.
     */
    public ArrayList<VideoInfo> loadMore(ArrayList<String> folders) {
        ArrayList<VideoInfo> filelist = new ArrayList<>();
        int n = folders.size();
        for (int k = 0; k < n; ++k) {
            File f = new File(folders.get(k));
            // listFiles returns null when the path is not a readable directory, and that folder is
            // then skipped without an error.
            File[] files = f.listFiles();
            LOGI("Files", "Path: " + folders.get(k));
            if (files != null) {
                // The comparator puts the newer lastModified first, for example a file changed at
                // 2000 ms comes before one changed at 1000 ms.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());

                    }
                });

                LOGI("Files", "Size: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    // Any entry whose absolute path contains "temp" anywhere, folder part
                    // included, is left out of the list.
                    if (files[i].getAbsolutePath().contains("temp")) {
                        continue;
                    }
                    File item = files[i];
                    // Subdirectories are not listed and not scanned; only plain files become rows,
                    // each with its name, absolute path, lastModified in milliseconds as a string,
                    // parent folder and formatted size.
                    if (item.isFile()) {
                        VideoInfo videoInfo = new VideoInfo(item.getName(),
                                item.getAbsolutePath(), item.lastModified() + "", item.getParent(),Tool.getFileSize(item.length()));
                        LOGI(TAG, videoInfo.toString());
                        filelist.add(videoInfo);
                    }
                }
            }
        }

        return filelist;
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it also leaves selection mode first
     * instead of closing the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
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
