/*
 * Holds one bookmark: title, url, icon, save time, suggested country and a selection flag. The two
 * constructors and the setters fill it, and it has no behaviour of its own. time can be set only
 * through the four-argument constructor, and only toString reads it.
 */
package com.renbevo.videodownloader.model;

/**
 * One bookmark row. icon is "" for none, "#colour" for a letter tile or a mipmap name; country
 * marks the suggested bookmarks ("all" for every country).
 */
public class Bookmark {

    private String title;
    private String url;
    /**
     * Because of this "" default, the no-argument constructor gives a bookmark with no icon rather
     * than null; the four-argument constructor stores whatever it is passed, null included.
     */
    private String icon = "";
    /**
     * This is a boxed Long with no getter or setter, so it stays null unless the four-argument
     * constructor was used.
     */
    private Long time;
    private String country;
    /**
     * The flag starts false and toString leaves it out.
     */
    private boolean isShow = false;

    public Bookmark() {
    }

    public Bookmark(String title, String url, String icon, Long time) {
        this.title = title;
        this.url = url;
        this.icon = icon;
        this.time = time;
    }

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    @Override
    public String toString() {
        return "Bookmark{title=" + title + ", url=" + url + ", icon=" + icon + ", time=" + time
                + ", country=" + country + "}";
    }
}
