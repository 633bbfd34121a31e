/*
 * Shows each FileInfo of a shared list as a RecyclerView row with name, progress bar and a
 * megabyte summary, and notifies only the affected row on add, removal and progress changes. A
 * delete tap does not touch the list; it sends ACTION_REMOVE with the FileInfo to DownloadService,
 * and the list changes only when remove(id) is called with the matching id.
 */
package com.renbevo.videodownloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.download.services.DownloadService;
import com.renbevo.videodownloader.utils.LogUtil;

import java.util.ArrayList;

public class DownloadtaskAdapter extends RecyclerView.Adapter<DownloadtaskAdapter.MyViewHolder> {

    private static final String TAG = LogUtil.makeLogTag(DownloadtaskAdapter.class);

    private final Context context;
    private final LayoutInflater layoutInflater;
    private ArrayList<FileInfo> mFileList = new ArrayList<>();

    public DownloadtaskAdapter(Context c, ArrayList<FileInfo> fileList) {
        context = c;
        mFileList = fileList;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(layoutInflater.inflate(R.layout.item_download_manager, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final FileInfo fileInfo = mFileList.get(position);
        holder.task_name.setText(fileInfo.getFileName());
        holder.task_progress.setProgress(fileInfo.getFinished());
        LogUtil.LOGI(TAG, "fileInfo.getFinished()" + fileInfo.getFinished());
        // Converts the byte length to megabytes and scales it by the percent; 10485760 bytes at 30
        // percent gives total 10.00 and current 3.00.
        double total = fileInfo.getLength() / 1024.0 / 1024;
        double current = fileInfo.getFinished() * total / 100;

        LogUtil.LOGI(TAG, "total byte:" + fileInfo.getLength() + " total:" + total + " curr:" + current);
        holder.task_info.setText(context.getString(R.string.download_manager_progress_info, String.format("%.2f", current), String.format("%.2f", total), fileInfo.getFinished()));

        holder.task_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction("ACTION_REMOVE");
                intent.putExtra("fileInfo", fileInfo);
                // The row stays in the list until remove(id) is called.
                context.startService(intent);
            }
        });
    }

    /**
     * Removes only the first entry with this id and notifies its index; an id that matches nothing
     * changes nothing, and an empty list triggers a full refresh.
     */
    public void remove(int id) {
        LogUtil.LOGI(TAG, "size:" + mFileList.size() + " " + id);
        if (mFileList.size() != 0) {
            for (int i = 0, j = mFileList.size(); i < j; i++) {
                FileInfo fileInfo = mFileList.get(i);
                LogUtil.LOGI(TAG, fileInfo.getId() + " " + id);
                if (fileInfo.getId() == id) {
                    mFileList.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Stores finished as a percent and takes length only while the stored one is 0, then rebinds
     * just that row.
     */
    public void updateProgress(int id, long finished, long length) {
        int index = 0;
        int size = mFileList.size();
        FileInfo fileInfo;
        while (index < size) {
            fileInfo = mFileList.get(index);
            if (fileInfo.getId() == id) {
                LogUtil.LOGI(TAG, "updateProgress " + fileInfo.getFinished() + " " + finished);
                fileInfo.setFinished((int) finished);
                if (fileInfo.getLength() == 0 && length > 0) {
                    fileInfo.setLength(length);
                }
                notifyItemChanged(index);
                break;
            }
            index++;
        }
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    public void add(FileInfo fileInfo) {
        mFileList.add(fileInfo);
        // The new entry is always appended, so the inserted index is the last one.
        notifyItemInserted(mFileList.size() - 1);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView task_name;
        final TextView task_info;
        final ProgressBar task_progress;
        final ImageView task_delete;

        public MyViewHolder(View itemView) {
            super(itemView);
            task_name = (TextView) itemView.findViewById(R.id.task_name);
            task_progress = (ProgressBar) itemView.findViewById(R.id.task_icon);
            task_info = (TextView) itemView.findViewById(R.id.task_info);
            task_delete = (ImageView) itemView.findViewById(R.id.task_delete);
        }
    }
}
