/*
 * A single-method callback that passes one boolean flag to its implementer.
 */
package com.renbevo.videodownloader.adapter;

public interface BookmarkAddListener {
    public void isAdded(boolean flag);
}
