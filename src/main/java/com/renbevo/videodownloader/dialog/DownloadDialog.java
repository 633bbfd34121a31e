/*
 * Shows a three-item menu for a video URL: download it, play it in PlayerActivity, or copy it to
 * the clipboard. Download starts at once, or, when the rename setting is on, first opens a name
 * prompt whose OK and Cancel both go on to download. downloadVideo sends the name and URL in a
 * FileInfo to DownloadService and records it in MyApplication's list of current downloads.
 * videoName is the one field that changes after construction, overwritten by the prompt.
 */
package com.renbevo.videodownloader.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.renbevo.videodownloader.MyApplication;
import com.renbevo.videodownloader.PlayerActivity;
import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.download.services.DownloadService;
import com.renbevo.videodownloader.utils.CommonUtils;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.MyClipboardManager;
import com.renbevo.videodownloader.utils.Tool;

public class DownloadDialog {
    /**
     * Extra key under which playVideo passes the URL; the receiving activity must read the same
     * key.
     */
    private static final String TAG_VIDURL = "videoUrl";
    private static final String TAG = LogUtil.makeLogTag(DownloadDialog.class);
    private final Context context;
    /**
     * Empty when the three-argument constructor is used; replaced by the rename prompt's text.
     */
    private String videoUrl = "";
    private String videoName = "";
    private String videoDesc = "";

    public DownloadDialog(Context context, String videoUrl, String videoDesc, String videoName) {
        this.context = context;
        this.videoUrl = videoUrl;
        this.videoDesc = videoDesc;
        this.videoName = videoName;
    }

    public DownloadDialog(Context context, String videoUrl, String videoDesc) {
        this(context, videoUrl, videoDesc, "");
    }

    /**
     * Item indexes follow the order of R.array.dialog_video_array: 0 downloads, 1 plays, 2 copies;
     * any other index does nothing.
     */
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(R.array.dialog_video_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    if (Tool.getSettingChangeVideoNameWhenDownload(context)) {
                        changeNameDialog();
                    } else {
                        downloadVideo();
                    }
                } else if (which == 1) {
                    playVideo(videoUrl);
                } else if (which == 2) {
                    MyClipboardManager cm = new MyClipboardManager();
                    if (cm.copyToClipboard(context, videoUrl)) {
                        Toast.makeText(context, context.getString(R.string.copy_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.copy_fail), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        // The list view exists once create() has run, so the divider is set after it.
        dialog.getListView().setDivider(ContextCompat.getDrawable(context, R.drawable.dialog_item_divider));
        return dialog;
    }

    private void changeNameDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.change_video_name));

        final View view = View.inflate(context, R.layout.dialog_setvideoname, null);
        final EditText tvVideoName = view.findViewById(R.id.videoName);
        // Prefilled with the file name the platform guesses from the URL.
        tvVideoName.setText(URLUtil.guessFileName(videoUrl, null, null));

        dialog.setView(view);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                videoName = tvVideoName.getText().toString();
                // Appends .mp4 unless the name is empty or already ends with it: clip becomes
                // clip.mp4, but clip.MP4 becomes clip.MP4.mp4, since endsWith is case-sensitive.
                if (!videoName.isEmpty() && !videoName.endsWith(".mp4")) {
                    videoName = videoName + ".mp4";
                }
                dialog.dismiss();
                downloadVideo();
            }
        });
        // Cancel still downloads, keeping whatever videoName held before the prompt.
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadVideo();
            }
        });
        dialog.create().show();
    }

    /**
     * Passes videoName and the URL-guessed name to CommonUtils.safeString for the file name,
     * starts DownloadService with ACTION_START, then adds the same object to the shared list;
     * startService returns before the service handles the intent.
     */
    public void downloadVideo() {
        FileInfo fileInfo = new FileInfo(CommonUtils.safeString(videoName, URLUtil.guessFileName(videoUrl, null, null)), 0, Tool.getFileId(), 0, videoUrl);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("ACTION_START");
        intent.putExtra("fileInfo", fileInfo);
        context.startService(intent);
        MyApplication.mCurrentDownloadFileInfos.add(fileInfo);
    }

    /**
     * A failure to start the activity is logged and shown as a toast instead of thrown; the
     * success toast only means startActivity returned.
     */
    private void playVideo(String vid_url) {
        try {
            Intent videoStreamingIntent = new Intent(context, PlayerActivity.class);
            videoStreamingIntent.putExtra(TAG_VIDURL, vid_url);
            context.startActivity(videoStreamingIntent);
            Toast.makeText(context, "Streaming Started", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "playVideo", e);
            Toast.makeText(context, "Streaming Failed", Toast.LENGTH_LONG).show();
        }
    }
}
