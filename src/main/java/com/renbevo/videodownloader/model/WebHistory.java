package com.renbevo.videodownloader.model;

/**
 * One visited page: time is the day (yyyy/MM/dd) it groups under, second the visit in
 * milliseconds, icon the favicon as PNG bytes.
 */
public class WebHistory {

    private String title;
    private String url;
    private byte[] icon;
    private String time;
    private String second;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
