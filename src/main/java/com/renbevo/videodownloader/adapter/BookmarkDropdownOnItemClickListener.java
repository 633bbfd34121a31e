/*
 * A callback that receives a chosen popup option index, a bookmark position, a URL and a title.
 */
package com.renbevo.videodownloader.adapter;

public interface BookmarkDropdownOnItemClickListener
{
    public void onItemClick(int index, int position, String url, String title);
}
