/*
 * Makes a mini thumbnail for one video path on AsyncTask's background thread. Back on the UI
 * thread, it caches the result as a drawable under the file's absolute path and shows it in the
 * given ImageView. The bitmap passes between the two steps through the mThumb field.
 */
package com.renbevo.videodownloader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.renbevo.videodownloader.base.CacheCommon;

import java.io.File;

public class LoadThumbAsync  extends AsyncTask<String, Void, File>{

private ImageView mIcon;
Context mContext;
private Bitmap mThumb;
public LoadThumbAsync(Context context, ImageView icon){
	mContext=context;
	mIcon=icon;
}
	/**
	 * Decodes the video for its thumbnail here, off the UI thread.
	 */
	protected File doInBackground(String... params) {
		String imageUrl = params[0];

		File file=new File(imageUrl);
		mThumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
		 
		return file;

	}

	protected void onPostExecute(File result) {
		String imagePath =result.getAbsolutePath();
		BitmapDrawable d;
		// createVideoThumbnail yields null when the file can't be decoded; then nothing is cached
		// and the view keeps its current image.
		if (mThumb!=null){
			
			d= new BitmapDrawable(mContext.getResources(), mThumb);
			CacheCommon.getInstance().addBitmapToMemoryCache(imagePath, d);
			/**Cоздать кеш превью и кешировать загруженные картинки*/
					if (d!=null){
					this.mIcon.setImageDrawable(d);
					}
		}
		
		super.onPostExecute(result);
	}

}
