/*
 * A two-button alert built entirely in its constructor: the positive button passes the
 * vlocker_package string to Tool.rateOrReview, and the negative one only closes the dialog.
 */
package com.renbevo.videodownloader.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.utils.Tool;

/**
 * Explains that hiding a video needs the VLocker app, with a button to its store page.
 */
public class VLockerGuideDialog extends AlertDialog {

    public VLockerGuideDialog(final Context context) {
        super(context);
        setTitle(R.string.vlocker_guide_title);
        setMessage(context.getString(R.string.vlocker_guide_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.vlocker_get), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tool.rateOrReview(context, context.getString(R.string.vlocker_package));
            }
        });
        // The cast selects the listener overload of setButton; with a null listener the button
        // just dismisses.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
