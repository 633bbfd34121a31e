/*
 * Receives the adapters' action codes with the row they apply to.
 */
package com.renbevo.videodownloader.adapter;

public interface OptionsDropdownOnItemClickListener {
    public void onItemClick(int position, int currentPosition, int whichAdapter);
}
