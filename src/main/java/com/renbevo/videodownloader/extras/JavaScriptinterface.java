package com.renbevo.videodownloader.extras;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.renbevo.videodownloader.MainActivity;

/**
 * JavaScript bridge object; its only exposed method posts MainActivity.MSG_AD_ONE to the handler it
 * was given.
 */
public class JavaScriptinterface {

	private MainActivity mContext;
	Handler mHandler;
	/** Instantiate the interface and set the context */
	public JavaScriptinterface(Context c, Handler mHandler) {
		// The context must be a MainActivity, or this cast throws ClassCastException.
		mContext = (MainActivity) c;
		this.mHandler = mHandler;
	}		
	
	@JavascriptInterface
	public void showAd() {

		new Thread() {
			public void run() {
				// The message carries no payload; sendToTarget delivers it on the handler's own
				// thread.
				mHandler.obtainMessage(MainActivity.MSG_AD_ONE, null).sendToTarget();
			}
		}.start();

	}

}
