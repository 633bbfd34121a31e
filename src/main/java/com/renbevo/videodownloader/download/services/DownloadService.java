package com.renbevo.videodownloader.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renbevo.videodownloader.MyApplication;
import com.renbevo.videodownloader.download.db.ThreadDAOImpl;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.Tool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads videos over HTTP, one worker thread per download, into
 * Tool.getDownloadDir()/temp/&lt;id&gt;.tmp. The byte reached is kept in ThreadDAOImpl, so a stopped
 * download resumes there with a Range request. Progress goes out as broadcasts: ACTION_START,
 * ACTION_UPDATE, ACTION_FINISH, ACTION_REMOVE and ACTION_SAVED.
 */
public class DownloadService extends Service {

    private static final String TAG = LogUtil.makeLogTag(DownloadService.class);

    private static final String TEMP_FOLDER = "temp";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final long UPDATE_INTERVAL_MS = 500;
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    /** The latest worker of each download id. Used on the main thread only. */
    private final Map<Integer, DownloadTask> mTasks = new HashMap<>();
    /** Ids whose ACTION_SAVED was already answered. */
    private final Set<Integer> mSavedIds = new HashSet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ThreadDAOImpl mDao;

    @Override
    public void onCreate() {
        super.onCreate();
        mDao = new ThreadDAOImpl(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        LogUtil.LOGI(TAG, "onStartCommand " + action);
        if ("ACTION_START".equals(action)) {
            if (intent.getBooleanExtra("isRestart", false)) {
                for (FileInfo fileInfo : getFileInfos(intent)) {
                    start(fileInfo, true);
                }
            } else if (intent.getSerializableExtra("fileInfo") != null) {
                start((FileInfo) intent.getSerializableExtra("fileInfo"), false);
            }
        } else if ("ACTION_STOP".equals(action)) {
            for (FileInfo fileInfo : getFileInfos(intent)) {
                DownloadTask task = mTasks.get(fileInfo.getId());
                if (task != null) {
                    task.cancel(false);
                }
            }
        } else if ("ACTION_REMOVE".equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            if (fileInfo != null) {
                forget(fileInfo.getId());
                broadcast(new Intent("ACTION_REMOVE").putExtra("fileInfo", fileInfo));
            }
        } else if ("ACTION_SAVED".equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            if (fileInfo != null) {
                save(fileInfo);
            }
        } else if ("ACTION_REMOVE_ALL".equals(action)) {
            // The app drops its download list and the stored byte counts, so the partial files
            // of the downloads this service knows go too.
            for (Integer id : new ArrayList<>(mTasks.keySet())) {
                forget(id);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (DownloadTask task : mTasks.values()) {
            task.cancel(false);
        }
        mTasks.clear();
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<FileInfo> getFileInfos(Intent intent) {
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) intent.getSerializableExtra("fileInfos");
        return fileInfos == null ? new ArrayList<FileInfo>() : fileInfos;
    }

    private File getTempFile(int id) {
        return new File(new File(Tool.getDownloadDir(this), TEMP_FOLDER), id + ".tmp");
    }

    /** Starts a worker, unless one for this id is still running. */
    private void start(FileInfo fileInfo, boolean resume) {
        DownloadTask previous = mTasks.get(fileInfo.getId());
        if (previous != null && previous.isActive()) {
            LogUtil.LOGI(TAG, "already downloading " + fileInfo.getId());
            return;
        }
        DownloadTask task = new DownloadTask(fileInfo, resume, previous);
        mTasks.put(fileInfo.getId(), task);
        task.start();
    }

    /** Stops a download for good and deletes its partial file and its stored byte count. */
    private void forget(int id) {
        DownloadTask task = mTasks.remove(id);
        // A worker still running deletes them itself once it has closed the file.
        if (task == null || !task.cancel(true)) {
            if (!getTempFile(id).delete()) {
                LogUtil.LOGI(TAG, "no temp file for " + id);
            }
            mDao.deleteThread(id);
        }
    }

    /** Moves the finished temp file into the download folder, once per id. */
    private void save(FileInfo fileInfo) {
        int id = fileInfo.getId();
        DownloadTask task = mTasks.get(id);
        if (task != null && task.isActive()) {
            LogUtil.LOGI(TAG, "not finished yet " + id);
            return;
        }
        if (!mSavedIds.add(id)) {
            LogUtil.LOGI(TAG, "already saved " + id);
            return;
        }
        mTasks.remove(id);
        String folder = Tool.getDownloadDir(this);
        File temp = getTempFile(id);
        String name = fileInfo.getFileName();
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        File saved = new File(folder, name);
        for (int n = 1; saved.exists(); n++) { // never replaces a saved video
            saved = new File(folder, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        long length = -1;
        if (temp.length() > 0 && temp.renameTo(saved)) {
            length = saved.length();
            MyApplication.getDownloadPathDBWritableDatabase().addDownloadPath(folder);
        } else {
            LogUtil.LOGE(TAG, "can't save " + temp + " as " + saved);
            temp.delete();
        }
        mDao.deleteThread(id);
        FileInfo result = new FileInfo(saved.getName(), length, id,
                fileInfo.getFinished(), fileInfo.getUrl());
        broadcast(new Intent("ACTION_SAVED").putExtra("fileInfo", result));
    }

    /** Sends the broadcast from the main thread, in the order the calls were made. */
    private void broadcast(final Intent intent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendBroadcast(intent);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(intent);
                }
            });
        }
    }

    /** Percent reached, kept below 100 until the download has ended. */
    private static int percent(long bytes, long total) {
        return total > 0 ? (int) Math.min(99, bytes * 100 / total) : 0;
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Downloads one file. cancel() asks it to stop; it then keeps or deletes what it wrote. */
    private class DownloadTask extends Thread {
        private final int mId;
        private final String mUrl;
        private final String mFileName;
        private final File mFile;
        private final boolean mResume;
        /** An earlier worker of the same id, which must end before this one touches the file. */
        private final DownloadTask mPrevious;
        /** Bytes in the temp file. Worker thread only. */
        private long mBytes;

        // Guarded by this.
        private boolean mCancelled;
        private boolean mDiscard;
        private boolean mDone;
        private HttpURLConnection mConnection;

        DownloadTask(FileInfo fileInfo, boolean resume, DownloadTask previous) {
            super("download-" + fileInfo.getId());
            mId = fileInfo.getId();
            mUrl = fileInfo.getUrl();
            mFileName = fileInfo.getFileName();
            mFile = getTempFile(mId);
            mResume = resume;
            mPrevious = previous;
        }

        synchronized boolean isActive() {
            return !mDone && !mCancelled;
        }

        private synchronized boolean isCancelled() {
            return mCancelled;
        }

        /**
         * Asks the worker to stop; with discard it also deletes its file and byte count. Returns
         * false when the worker had already ended.
         */
        boolean cancel(boolean discard) {
            final HttpURLConnection connection;
            synchronized (this) {
                if (mDone) {
                    return false;
                }
                mCancelled = true;
                mDiscard |= discard;
                connection = mConnection;
            }
            if (connection != null) {
                // Ends a read that is waiting on the network. Off the caller's (main) thread:
                // some HttpURLConnections close only once that read has returned.
                new Thread("disconnect-" + mId) {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }.start();
            }
            return true;
        }

        @Override
        public void run() {
            boolean complete = false;
            try {
                if (mPrevious != null) {
                    mPrevious.join();
                }
                complete = download();
            } catch (InterruptedException e) {
                LogUtil.LOGE(TAG, "interrupted " + mId, e);
            } catch (IOException e) {
                if (isCancelled()) {
                    LogUtil.LOGI(TAG, "stopped " + mId + " at " + mBytes);
                } else {
                    LogUtil.LOGE(TAG, "download " + mId + " failed at " + mBytes, e);
                }
            }
            boolean discard;
            synchronized (this) {
                mDone = true;
                discard = mDiscard;
            }
            if (discard) {
                mFile.delete();
                mDao.deleteThread(mId);
                LogUtil.LOGI(TAG, "removed " + mId);
                return;
            }
            mDao.saveThread(mId, mUrl, mBytes);
            if (complete) {
                LogUtil.LOGI(TAG, "finished " + mId + ", " + mBytes + " bytes");
                broadcast(new Intent("ACTION_UPDATE").putExtra("id", mId)
                        .putExtra("finished", 100L).putExtra("length", mBytes));
                broadcast(new Intent("ACTION_FINISH").putExtra("id", mId));
            }
        }

        /** Returns true when the whole file is in mFile. */
        private boolean download() throws IOException {
            mBytes = mResume ? Math.min(mDao.getFinished(mId, mUrl), mFile.length()) : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Byte counts must match the file on the server for Range requests to line up.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (mBytes > 0) {
                connection.setRequestProperty("Range", "bytes=" + mBytes + "-");
            }
            synchronized (this) {
                if (mCancelled) {
                    return false;
                }
                mConnection = connection;
            }
            RandomAccessFile out = null;
            try {
                int code = connection.getResponseCode();
                long total;
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    long rest = contentLength(connection);
                    total = rest < 0 ? -1 : mBytes + rest;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // The server ignored the range: start over.
                    mBytes = 0;
                    total = contentLength(connection);
                } else if (code == HTTP_RANGE_NOT_SATISFIABLE && mBytes > 0) {
                    // Nothing is left after the byte reached: the file is already whole.
                    return true;
                } else {
                    LogUtil.LOGE(TAG, "download " + mId + ": HTTP " + code);
                    return false;
                }
                LogUtil.LOGI(TAG, "download " + mId + " from " + mBytes + " of " + total);
                if (total > 0) {
                    broadcast(new Intent("ACTION_START").putExtra("fileInfo",
                            new FileInfo(mFileName, total, mId, percent(mBytes, total), mUrl)));
                }

                File folder = mFile.getParentFile();
                if (!folder.mkdirs() && !folder.isDirectory()) {
                    throw new IOException("can't create " + folder);
                }
                out = new RandomAccessFile(mFile, "rw");
                out.setLength(mBytes);
                out.seek(mBytes);

                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                long lastTime = System.currentTimeMillis();
                int lastPercent = percent(mBytes, total);
                int read = 0;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    mBytes += read;
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= UPDATE_INTERVAL_MS) {
                        lastTime = now;
                        mDao.saveThread(mId, mUrl, mBytes);
                        int percent = percent(mBytes, total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            broadcast(new Intent("ACTION_UPDATE").putExtra("id", mId)
                                    .putExtra("finished", (long) percent).putExtra("length", total));
                        }
                    }
                }
                if (read == -1 && total > 0 && mBytes < total) {
                    throw new IOException("connection closed at " + mBytes + " of " + total);
                }
                return read == -1;
            } finally {
                if (out != null) {
                    out.close();
                }
                connection.disconnect();
            }
        }
    }
}
