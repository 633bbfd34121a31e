/*
 * Builds a dialog to add or edit a bookmark, with a title field and a URL field, and saves the
 * result through BookmarkDB or through a BookmarkPageAdapter. Each constructor records the text
 * and the mode, and takes the Context as a BookmarkAddListener when it implements one.
 * createDialog then wires the buttons, whose handlers read the fields only when clicked. OK
 * validates the fields, saves, tells the listener true and may show an interstitial ad. Cancel in
 * add mode removes any stored bookmark for the original URL and tells the listener false.
 */
package com.renbevo.videodownloader.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.renbevo.videodownloader.MyApplication;
import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.adapter.BookmarkAdapter;
import com.renbevo.videodownloader.adapter.BookmarkAddListener;
import com.renbevo.videodownloader.adapter.BookmarkPageAdapter;
import com.renbevo.videodownloader.database.BookmarkDB;
import com.renbevo.videodownloader.model.Bookmark;
import com.renbevo.videodownloader.utils.LocalDisplay;
import com.renbevo.videodownloader.utils.Tool;

public class BookmarkDialog {
    private final Context context;
    private final String title;
    private final String url;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Null means adds and edits go straight to BookmarkDB instead of through a page adapter.
     */
    private BookmarkPageAdapter bookmarkPageAdapter = null;
    private InterstitialAd interstitial;
    private BookmarkAddListener bookmarkAddListener;
    /**
     * Row index used for an edit through the page adapter; the -1 default is not a valid row.
     */
    private int position = -1;
    /**
     * True is add mode with an editable URL; false is edit mode, where the URL field is disabled
     * and Cancel deletes nothing.
     */
    private boolean isAdd = true;

    public BookmarkDialog(Context context, String title, String url, BookmarkAdapter bookmarkAdapter) {
        this.bookmarkAddListener = null;
        this.context = context;
        this.title = title;
        this.url = url;
        this.bookmarkAdapter = bookmarkAdapter;
        // The listener is optional; without it the dialog still saves but reports nothing.
        if (this.context instanceof BookmarkAddListener) {
            this.bookmarkAddListener = (BookmarkAddListener) this.context;
        }
    }

    /**
     * Used from the bookmark page: adds and edits go through the adapter, and position picks the
     * row to update.
     */
    public BookmarkDialog(Context context, String title, String url, BookmarkPageAdapter bookmarkPageAdapter, boolean isAdd, int position) {
        this.bookmarkAddListener = null;
        this.context = context;
        this.title = title;
        this.url = url;
        this.isAdd = isAdd;
        this.position = position;
        this.bookmarkPageAdapter = bookmarkPageAdapter;
        if (this.context instanceof BookmarkAddListener) {
            this.bookmarkAddListener = (BookmarkAddListener) this.context;
        }
    }

    public BookmarkDialog(Context context, String title, String url, boolean isAdd) {
        this.bookmarkAddListener = null;
        this.context = context;
        this.title = title;
        this.url = url;
        this.isAdd = isAdd;
        if (this.context instanceof BookmarkAddListener) {
            this.bookmarkAddListener = (BookmarkAddListener) this.context;
        }

        interstitial = new InterstitialAd(context);

        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

        // Bắt đầu request quảng cáo
        requestNewInterstitial();
        // After each close a new ad is requested, so one instance can be shown again later; loadAd
        // is asynchronous, so isLoaded may still be false when OK is pressed.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestNewInterstitial();
            }
        });
    }

    /**
     * Marks the given device as a test device and starts loading into the shared interstitial, so
     * it must run only after interstitial is assigned.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();

        interstitial.loadAd(adRequest);
    }

    /**
     * Builds a new dialog on each call; the EditTexts are local, and their text is read only
     * inside the button handlers.
     */
    public Dialog createDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (isAdd) {
            alertDialogBuilder.setTitle(R.string.dialog_bookmark_title);
        } else {
            alertDialogBuilder.setTitle("Edit Bookmark");
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // init runs before dp2px, whose result pads the left and right sides; top and bottom stay
        // 0.
        LocalDisplay.init(context);
        int padding = LocalDisplay.dp2px(16);
        layout.setPadding(padding, 0, padding, 0);

        final EditText urlTitle = new EditText(context);
        urlTitle.setHint(R.string.dialog_addbookmark_title_hint);
        // A null or empty title leaves the field blank so its hint shows.
        if (title != null && !title.isEmpty())
            urlTitle.setText(title);

        final EditText urlUrl = new EditText(context);
        urlUrl.setHint(R.string.dialog_addbookmark_url_hint);
        if (url != null && !url.isEmpty())
            urlUrl.setText(url);
        // In edit mode the URL can't be changed, so the saved URL is the one passed in.
        if (!isAdd)
            urlUrl.setEnabled(false);

        layout.addView(urlTitle);
        layout.addView(urlUrl);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Title is checked before URL, so with both empty only the title message appears;
                // nothing is saved and dismiss isn't called on this path.
                String sTitle = urlTitle.getText().toString();
                String sUrl = urlUrl.getText().toString();
                if (sTitle.isEmpty()) {
                    Toast.makeText(context, R.string.title_cannot_empty, Toast.LENGTH_LONG).show();
                } else if (sUrl.isEmpty()) {
                    Toast.makeText(context, R.string.url_cannot_empty, Toast.LENGTH_LONG).show();
                } else {
                    if (isAdd) {
                        // addBookmark below refuses a URL that is already stored.
                        if (bookmarkPageAdapter == null)
                            addBookmark(sTitle, sUrl);
                        else
                            bookmarkPageAdapter.addBookmark(sTitle, sUrl);
                    } else {
                        // Without a page adapter, an edit sets the title in BookmarkDB directly. A
                        // negative position skips the update, yet the listener below still
                        // receives true.
                        if (bookmarkPageAdapter == null) {
                            MyApplication.getBookmarkDBWritableDatabase().updateBookmarks(sTitle, sUrl);
                            Toast.makeText(context, context.getString(R.string.edit_success), Toast.LENGTH_LONG).show();
                        } else if (position >= 0) {
                            bookmarkPageAdapter.updateBookmark(sTitle, sUrl, position);
                        }
                    }
                    // Called with true after any OK that passes validation, including a repeated
                    // URL that addBookmark refused.
                    if (bookmarkAddListener != null)
                        bookmarkAddListener.isAdded(true);
                    // Only the constructor without an adapter sets up the interstitial
                    if (interstitial != null && interstitial.isLoaded()) {
                        // An ad shows only when fewer than 3 are counted and either no time is
                        // stored or at least 2*60*1000 = 120000 ms, two minutes, have passed since
                        // it; the time and count are written before show().
                        if(Tool.getAdNumber(context) < 3 && (Tool.getCurrent(context) == null || Tool.getInterval(Tool.getCurrentDate(), Tool.getCurrent(context)) >= 2*60*1000)) {
                            Tool.setCurrent(context, Tool.getCurrentDate());
                            Tool.setAdNumber(context, 1);
                            interstitial.show();
                        }
                    }
                    dialogInterface.dismiss();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes by the url given to the constructor, not by the text in the field; edit
                // mode never deletes.
                if(isAdd) {
                    if(MyApplication.getBookmarkDBWritableDatabase().isExist(url)) {
                        MyApplication.getBookmarkDBWritableDatabase().deleteBookmark(url);
                        Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                    }
                }
                if (bookmarkAddListener != null)
                    bookmarkAddListener.isAdded(false);
                dialogInterface.dismiss();
            }
        });

        alertDialogBuilder.setView(layout);
        Dialog dialog = alertDialogBuilder.create();
        // A tap outside dismisses the dialog without running either button handler, so then
        // nothing is saved or deleted and the listener gets no call.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Inserts only when no bookmark has this URL, stamping it with the current time in
     * milliseconds, and shows a toast in both cases.
     */
    public void addBookmark(String sTitle, String sUrl) {
        BookmarkDB bookmarkDB = MyApplication.getBookmarkDBWritableDatabase();
        if (!bookmarkDB.isExist(sUrl)) { // Url khong ton tai, cho phep add vao database
            Long tsLong = System.currentTimeMillis();
            bookmarkDB.insertBookmark(new Bookmark(sTitle, sUrl, "", tsLong));
            Toast.makeText(context, context.getString(R.string.add_success), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getString(R.string.add_repeat), Toast.LENGTH_LONG).show();
        }
    }
}
