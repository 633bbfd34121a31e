/*
 * Plain holder pairing a list of VideoInfo items with an integer flag.
 */
package com.renbevo.videodownloader.model;

import java.util.ArrayList;

public class OrientationInfo {
public ArrayList<VideoInfo> filelist;
public int flag;
}
