package com.renbevo.videodownloader.download.entities;

import java.io.Serializable;

/**
 * One download as the lists and DownloadService see it. It travels in intents as the "fileInfo"
 * extra (and in the ArrayList "fileInfos"), so it is Serializable.
 */
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fileName;
    /** Total size in bytes, 0 while unknown. */
    private long length;
    private final int id;
    /** Progress in percent, 0 to 100. */
    private int finished;
    private final String url;

    /** The row's back view of action buttons is open. */
    private boolean isShowBackView = false;
    /** The row's save button shows, until it is tapped. */
    private boolean isShow = true;
    /** Save was tapped, so the row shows its progress. */
    private boolean isDownload = false;
    /** The row's pause button was tapped, so it shows its play button until that is tapped. */
    private boolean isPause = false;

    public FileInfo(String fileName, long length, int id, int finished, String url) {
        this.fileName = fileName;
        this.length = length;
        this.id = id;
        this.finished = finished;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public boolean isShowBackView() {
        return isShowBackView;
    }

    public void setIsShowBackView(boolean isShowBackView) {
        this.isShowBackView = isShowBackView;
    }

    public boolean getIsShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean getIsDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public boolean getIsPause() {
        return isPause;
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
    }

    @Override
    public String toString() {
        return "FileInfo{id=" + id + ", fileName=" + fileName + ", length=" + length
                + ", finished=" + finished + ", url=" + url + ", isShow=" + isShow
                + ", isDownload=" + isDownload + ", isShowBackView=" + isShowBackView + "}";
    }
}
