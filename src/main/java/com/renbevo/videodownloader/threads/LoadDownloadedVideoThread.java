/*
 * Scans the app's download directory on its own thread and reports the newest files to a handler.
 * Entries are sorted newest first, and only the first mCount are examined. Each regular file among
 * them becomes a VideoInfo, and the whole list is posted once as MSG_LOAD_VIDEO.
 */
package com.renbevo.videodownloader.threads;

import android.content.Context;
import android.os.Handler;

import com.renbevo.videodownloader.model.VideoInfo;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LoadDownloadedVideoThread extends Thread{

	public static final int MSG_LOAD_VIDEO = 1;
	private static final String TAG = LogUtil
			.makeLogTag(LoadDownloadedVideoThread.class);
	Handler mHandler; 
	Context mContext;
	int mCount;
 public LoadDownloadedVideoThread(Context ctx, int count,  Handler h){
	 this.mContext=ctx;
	 this.mCount=count;
	 this.mHandler=h;
 }
 
 public void run(){
	String path=  Tool.getDownloadDir(mContext);
	File f= new File(path);  
	    
	File[] files=f.listFiles();  
	
	 ArrayList<VideoInfo> videoInfoList = new ArrayList<VideoInfo>();	
	 
	 // listFiles returns null when the path is not a readable directory; the handler then still
	 // gets a message, with an empty list.
	 if (files != null){
		 Arrays.sort(files, new Comparator<File>() {
			    public int compare(File f1, File f2) {
			        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			    }
			});
			  
	 
		 // The limit counts directories too, so fewer than mCount videos come back when subfolders
		 // are among the newest entries.
		 for (int i = 0; i < files.length && i < mCount; i++) {
			File file = files[i];			 
			if(file.isFile()){		    		
				VideoInfo vi= new VideoInfo(file.getName(), file.getAbsolutePath(), ""+file.lastModified(), file.getParent(), Tool.getFileSize(file.length()));		    		
				videoInfoList.add(vi);
			} 	 
		}
	 }
	 mHandler.obtainMessage(MSG_LOAD_VIDEO, videoInfoList).sendToTarget();
 }

}
