/*
 * Binds each FileInfo in a shared list to a row of the downloading list, showing its name,
 * extension, size text, a percentage and a progress bar, and turns row taps into numbered action
 * codes sent to the host context. The host supplies the behaviour by implementing
 * OptionsDropdownOnItemClickListener and ResetBackgroundViewListener; the adapter itself only
 * changes FileInfo flags and view visibility. Progress arrives through updateProgress, which
 * changes the matching FileInfo and redraws, and getView then rebuilds every row from those flags,
 * because recycled views keep whatever the previous row left in them. A save tap may show an
 * interstitial ad, and rows that reach 100 while marked for saving are handed to DownloadService.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.download.services.DownloadService;
import com.renbevo.videodownloader.utils.CommonUtils;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.Tool;

import java.util.ArrayList;

public class DownloadingAdapter extends BaseAdapter {
    /**
     * Loaded in the constructor and loaded again after each close, so a later save tap can find an
     * ad that is ready.
     */
    private InterstitialAd interstitials;

    /**
     * Called with the tapped row's position just before that row opens its back view, so the host
     * can act on the other rows first.
     */
    public interface ResetBackgroundViewListener {
        public void resetBackground(int currentPosition);
    }

    /**
     * Passed as whichAdapter on every action callback, so a host that serves several adapters can
     * tell which one sent it.
     */
    public static final int DOWNLOADING_ADAPTER = 2;
    private static final String TAG = LogUtil.makeLogTag(DownloadingAdapter.class);

    private final Context mContext;
    private ArrayList<FileInfo> mFileList = new ArrayList<>();
    private OptionsDropdownOnItemClickListener optionsDropdownOnItemClickListener;
    /**
     * Stays null unless the context implements the interface; a row tap then opens its back view
     * without notifying anyone.
     */
    private ResetBackgroundViewListener resetBackgroundViewListener = null;

    public PopupWindow popupWindow;

    /**
     * The row whose container was tapped last. The copy, delete, refresh and pause codes and the
     * popup report this index rather than their own row, so these actions apply to that row.
     */
    private int currentIndex;

    public DownloadingAdapter(Context context, ArrayList<FileInfo> fileList) {
        mContext = context;
        mFileList = fileList;
        popupWindow = popupWindowOptions();
        // Both listeners come only from the context; nothing else sets them, so a context that
        // implements neither gets visibility changes and no callbacks.
        if (context instanceof OptionsDropdownOnItemClickListener) {
            optionsDropdownOnItemClickListener = (OptionsDropdownOnItemClickListener) context;
        }
        if (context instanceof ResetBackgroundViewListener) {
            resetBackgroundViewListener = (ResetBackgroundViewListener) context;
        }

        // GET AD ---------
        interstitials = new InterstitialAd(context);
        interstitials.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        requestNewInterstitials();
        // Reloading in onAdClosed keeps an ad queued, because isLoaded on the save tap decides
        // whether one can be shown.
        interstitials.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestNewInterstitials();
            }
        });
    }

    private void requestNewInterstitials() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();

        interstitials.loadAd(adRequest);
    }

    /**
     * Finds the first entry with this id and stores finished as the percent used for the bar and
     * the ratio text. A length is kept only while the stored one is 0, so the first positive
     * length wins. An unknown id changes nothing and triggers no redraw.
     */
    public void updateProgress(int id, long finished, long length) {
        int index = 0;
        int size = mFileList.size();
        FileInfo fileInfo;
        while (index < size) {
            fileInfo = mFileList.get(index);
            if (fileInfo.getId() == id) {
                fileInfo.setFinished((int) finished);
                if (fileInfo.getLength() == 0 && length > 0) {
                    fileInfo.setLength(length);
                }
                // Redraws the whole list, which also reruns the auto-save check in getView for
                // every visible row.
                notifyDataSetChanged();
                break;
            }
            index++;
        }
    }

    public void add(FileInfo fileInfo) {
        mFileList.add(fileInfo);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list; otherwise position must be a valid index.
        return mFileList.size() == 0 ? null : mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Built once per adapter. Each option tap forwards the option's list position together with
     * currentIndex, so it acts on the row tapped last, not on any row passed to the popup.
     */
    private PopupWindow popupWindowOptions() {
        String[] options = mContext.getResources().getStringArray(R.array.dialog_video_array);
        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, options);
        PopupWindow popup = new PopupWindow(mContext);
        ListView listView = new ListView(mContext);
        listView.setAdapter(optionsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (optionsDropdownOnItemClickListener != null) {
                    optionsDropdownOnItemClickListener.onItemClick(position, currentIndex, DOWNLOADING_ADAPTER);
                }
            }
        });

        popup.setFocusable(true);
        // A fixed width of 400 pixels; the height follows the number of options.
        popup.setWidth(400);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(listView);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return popup;
    }

    /**
     * Listeners are attached again on every bind, so each closure captures this row's FileInfo and
     * position instead of the one a recycled view showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        final FileInfo fileInfo = mFileList.get(position);

        // Inflates only when no recycled view is offered; the holder stored as the tag saves the
        // findViewById lookups on later binds.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.side_downloading_list_item, null);
            holder = new MyViewHolder();
            holder.rlContainer = (RelativeLayout) convertView.findViewById(R.id.rlContainer);

            holder.task_name = (TextView) convertView.findViewById(R.id.task_name);
            holder.task_progress = (ProgressBar) convertView.findViewById(R.id.task_icon);
            holder.task_info = (TextView) convertView.findViewById(R.id.task_info);
            holder.task_download = (ImageView) convertView.findViewById(R.id.task_download);
            holder.task_format = (TextView) convertView.findViewById(R.id.task_format);
            holder.task_ratio = (TextView) convertView.findViewById(R.id.task_ratio);

            // back view
            holder.backView = (LinearLayout) convertView.findViewById(R.id.backView);
            holder.task_refresh = (ImageView) convertView.findViewById(R.id.task_refresh);
            holder.task_pause = (ImageView) convertView.findViewById(R.id.task_pause);
            holder.task_copy = (ImageView) convertView.findViewById(R.id.task_copy);
            holder.task_delete = (ImageView) convertView.findViewById(R.id.task_delete);
            holder.task_play = (ImageView) convertView.findViewById(R.id.task_replay);
            holder.refresh_rel = (RelativeLayout) convertView.findViewById(R.id.refresh_rel);
            holder.pause_rel = (RelativeLayout) convertView.findViewById(R.id.pause_rel);

            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }

        holder.task_name.setText(fileInfo.getFileName());
        // The format label is derived from the file name, not from any stored type.
        holder.task_format.setText(CommonUtils.getExtFromString(fileInfo.getFileName()));

        // Container Click
        final MyViewHolder finalHolder = holder;
        holder.rlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records this row for the back-view actions and the popup that follow.
                currentIndex = position;
                if (finalHolder.backView.getVisibility() == View.GONE) {
                    // hien backview, an cac backview cua item khac
                    if (resetBackgroundViewListener != null) {
                        // Notified before this row's flag is set, so any reset the host does to
                        // other rows cannot undo this row's back view.
                        resetBackgroundViewListener.resetBackground(position);
                    }
                    fileInfo.setIsShowBackView(true);

                    // Refresh and pause appear only once isShow is false, which a save tap sets
                    // for a download below 100.
                    if (!fileInfo.getIsShow()) {
                        finalHolder.refresh_rel.setVisibility(View.VISIBLE);
                        finalHolder.pause_rel.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.refresh_rel.setVisibility(View.GONE);
                        finalHolder.pause_rel.setVisibility(View.GONE);
                    }
                    finalHolder.backView.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInRight)
                            .duration(100)
                            .playOn(finalHolder.backView);
                } else {
                    fileInfo.setIsShowBackView(false);
                    finalHolder.backView.setVisibility(View.GONE);
                }
            }
        });

        // Click BackView
        holder.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // an backview
                fileInfo.setIsShowBackView(false);
                // Hides the back view at once and then plays the slide-out, which runs on a view
                // that is already gone.
                finalHolder.backView.setVisibility(View.GONE);
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(100)
                        .playOn(finalHolder.backView);
            }
        });

        // COPY
        holder.task_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileInfo.setIsShowBackView(false);
                finalHolder.backView.setVisibility(View.GONE);
                if (optionsDropdownOnItemClickListener != null) {
                    // Codes sent by the back-view buttons are 0 copy, 1 delete, 2 refresh, 3
                    // pause, and 4 for play further down, each paired with currentIndex.
                    optionsDropdownOnItemClickListener.onItemClick(0, currentIndex, DOWNLOADING_ADAPTER);
                }
            }
        });
        // DELETE
        holder.task_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileInfo.setIsShowBackView(false);
                finalHolder.backView.setVisibility(View.GONE);
                if (optionsDropdownOnItemClickListener != null) {
                    optionsDropdownOnItemClickListener.onItemClick(1, currentIndex, DOWNLOADING_ADAPTER);
                }
            }
        });
        // REFRESH
        holder.task_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileInfo.setIsShowBackView(false);
                finalHolder.backView.setVisibility(View.GONE);
                if (optionsDropdownOnItemClickListener != null) {
                    optionsDropdownOnItemClickListener.onItemClick(2, currentIndex, DOWNLOADING_ADAPTER);
                }
            }
        });

        // PAUSE
        holder.task_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileInfo.setIsShowBackView(false);
                finalHolder.backView.setVisibility(View.GONE);
                // The pause flag is what makes getView show the play icon in place of the
                // percentage on later binds.
                fileInfo.setIsPause(true);
                finalHolder.task_ratio.setVisibility(View.GONE);
                finalHolder.task_play.setVisibility(View.VISIBLE);
                if (optionsDropdownOnItemClickListener != null) {
                    optionsDropdownOnItemClickListener.onItemClick(3, currentIndex, DOWNLOADING_ADAPTER);
                }
            }
        });

        // PLAY
        holder.task_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Khoi dong lai play
                fileInfo.setIsPause(false);
                finalHolder.task_ratio.setVisibility(View.VISIBLE);
                finalHolder.task_play.setVisibility(View.GONE);
                // Play is the only action that reports its own position; it also clears the pause
                // flag so the percentage returns.
                if (optionsDropdownOnItemClickListener != null) {
                    // This row's own position: the play button is on the row, not in the back view.
                    optionsDropdownOnItemClickListener.onItemClick(4, position, DOWNLOADING_ADAPTER);
                }
            }
        });

        // SAVE
        holder.task_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ad is shown only when one is loaded, the stored ad count is below 3, and
                // either no time is stored yet or the interval from the stored time reaches 1000 *
                // 60 * 2 = 120000.
                if (interstitials.isLoaded() && Tool.getAdNumber(mContext) < 3) {
                    if (Tool.getCurrent(mContext) == null || Tool.getInterval(Tool.getCurrentDate(), Tool.getCurrent(mContext)) >= 1000 * 60 * 2) {
                        // cho xem quang cao
                        Tool.setCurrent(mContext, Tool.getCurrentDate());
                        // Stores the time and sets the count to 1 before showing, so the interval
                        // check restarts from this tap.
                        Tool.setAdNumber(mContext, 1);
                        interstitials.show();
                    }
                }

                // Marks the row as downloading, which makes the progress bar and the two-value
                // size text appear on the next bind.
                fileInfo.setIsDownload(true);
                // Below 100, for example at 40, the row only drops its save icon by clearing
                // isShow, and the save itself waits for the auto-save check in getView to see 100.
                if (fileInfo.getFinished() < 100) {
                    // chua start download
                    LogUtil.LOGI(TAG, "SAVE 1 " + fileInfo);
                    fileInfo.setIsShow(false);
                } else {
                    // cho no save
                    LogUtil.LOGI(TAG, "SAVE 2 " + fileInfo);
                    // A row already at 100 goes straight to the service with the whole FileInfo as
                    // an extra.
                    Intent intent = new Intent(mContext, DownloadService.class);
                    intent.setAction("ACTION_SAVED");
                    intent.putExtra("fileInfo", fileInfo);
                    mContext.startService(intent);
                }
                // Rebinds every row so the flags set above take effect.
                notifyDataSetChanged();
            }
        });

        // Back-view state and the refresh/pause choice come from the FileInfo flags, because the
        // view may still show the state of another row.
        if (fileInfo.isShowBackView()) {
            if (!fileInfo.getIsShow()) {
                holder.refresh_rel.setVisibility(View.VISIBLE);
                holder.pause_rel.setVisibility(View.VISIBLE);
            } else {
                holder.refresh_rel.setVisibility(View.GONE);
                holder.pause_rel.setVisibility(View.GONE);
            }
            holder.backView.setVisibility(View.VISIBLE);
        } else {
            holder.backView.setVisibility(View.GONE);
        }
        if (fileInfo.getIsDownload()) {
            holder.task_progress.setVisibility(View.VISIBLE);
        } else {
            holder.task_progress.setVisibility(View.GONE);
        }

        // isShow true means the save icon is still offered; it becomes false only through a save
        // tap.
        if (fileInfo.getIsShow()) {
            holder.task_download.setVisibility(View.VISIBLE);
        } else {
            holder.task_download.setVisibility(View.GONE);
        }

        holder.task_progress.setProgress(fileInfo.getFinished());
        if (fileInfo.getIsDownload()) {
            // Downloaded bytes are length * finished / 100; a length of 2000000 at 25 percent
            // gives 500000 and shows it against 2000000.
            holder.task_info.setText(mContext.getString(R.string.download_manager_info, Tool.getFileSize(fileInfo.getLength() * fileInfo.getFinished() / 100), Tool.getFileSize(fileInfo.getLength())));
        } else {
            holder.task_info.setText(mContext.getString(R.string.download_manager_info_un, Tool.getFileSize(fileInfo.getLength())));
        }
        holder.task_ratio.setText(fileInfo.getFinished() + "%");
        // Percentage and play icon are exclusive: a paused row shows play, any other row shows the
        // percentage.
        holder.task_ratio.setVisibility(fileInfo.getIsPause() ? View.GONE : View.VISIBLE);
        holder.task_play.setVisibility(fileInfo.getIsPause() ? View.VISIBLE : View.GONE);

        // Runs during binding, so it fires on each bind of a row that is at 100 with isShow false,
        // including binds caused by updateProgress.
        if (!fileInfo.getIsShow() && fileInfo.getFinished() == 100) {
            // tu dong save 100%
            LogUtil.LOGI(TAG, "SAVE 3 " + fileInfo);
            Intent intent = new Intent(mContext, DownloadService.class);
            intent.setAction("ACTION_SAVED");
            intent.putExtra("fileInfo", fileInfo);
            mContext.startService(intent);
        }

        return convertView;
    }

    /**
     * Holds one row's views; it is kept as the row's tag and reused with the view.
     */
    static class MyViewHolder {
        RelativeLayout rlContainer;
        TextView task_name;
        TextView task_info;
        TextView task_format;
        TextView task_ratio;
        ProgressBar task_progress;
        ImageView task_download;
        LinearLayout backView;

        ImageView task_refresh;
        ImageView task_pause;
        ImageView task_copy;
        ImageView task_delete;
        ImageView task_play;
        RelativeLayout refresh_rel;
        RelativeLayout pause_rel;
    }
}
