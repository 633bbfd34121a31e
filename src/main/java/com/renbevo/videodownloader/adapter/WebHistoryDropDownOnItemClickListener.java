/*
 * Same callback shape as OptionsDropdownOnItemClickListener, as its own type.
 */
package com.renbevo.videodownloader.adapter;

public interface WebHistoryDropDownOnItemClickListener {
    public void onItemClick(int position, int currentPosition, int whichAdapter);
}
