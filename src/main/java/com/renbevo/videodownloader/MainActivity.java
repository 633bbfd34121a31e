/*
 * Drives the app's main screen: an embedded browser whose pages are watched for video and audio
 * sources, a side drawer listing running and finished downloads, and a bookmark panel shown when
 * no page is open. Found media addresses reach videoAudioHandle from page callbacks, JavaScript
 * bridge calls and per-site page scraping; it builds a FileInfo, puts it at the top of the shared
 * MyApplication.mCurrentDownloadFileInfos list and asks DownloadService to fetch it. The service's
 * broadcasts come back to mReceiver, which turns them into progress updates, list moves and
 * notifications. Two connectivity receivers pause or restart unfinished downloads depending on the
 * network type and the Wi-Fi-only setting, and onDestroy unregisters them and tells the service to
 * drop every download.
 */
package com.renbevo.videodownloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.kochava.android.tracker.Feature;
import com.renbevo.videodownloader.adapter.BookmarkAddListener;
import com.renbevo.videodownloader.adapter.CustomAutoCompleteTextChangedListener;
import com.renbevo.videodownloader.adapter.CustomAutoCompleteView;
import com.renbevo.videodownloader.adapter.CustomAutoCompleteViewAdapter;
import com.renbevo.videodownloader.adapter.DownloadedAdapter;
import com.renbevo.videodownloader.adapter.DownloadingAdapter;
import com.renbevo.videodownloader.adapter.ListViewForScroll;
import com.renbevo.videodownloader.adapter.OptionsDropdownOnItemClickListener;
import com.renbevo.videodownloader.base.BaseActivity;
import com.renbevo.videodownloader.dialog.BookmarkDialog;
import com.renbevo.videodownloader.dialog.VLockerGuideDialog;
import com.renbevo.videodownloader.download.db.ThreadDAOImpl;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.download.services.DownloadService;
import com.renbevo.videodownloader.extras.JavaScriptinterface;
import com.renbevo.videodownloader.extras.jstool;
import com.renbevo.videodownloader.model.VideoInfo;
import com.renbevo.videodownloader.model.WebHistory;
import com.renbevo.videodownloader.threads.LoadDownloadedVideoThread;
import com.renbevo.videodownloader.utils.CommonUtils;
import com.renbevo.videodownloader.utils.DBBitmapDecode;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.MyClipboardManager;
import com.renbevo.videodownloader.utils.Tool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as the click listener for the toolbar, drawer and panel views, and receives dropdown item
 * clicks from both download adapters, the bookmark-added callback and back-view resets from
 * DownloadingAdapter.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        OptionsDropdownOnItemClickListener, BookmarkAddListener, DownloadingAdapter.ResetBackgroundViewListener {

  private static final String TAG = LogUtil.makeLogTag(MainActivity.class);

  /**
   * Codes for mHandler messages; MSG_RESTART_DOWNLOAD and REQUEST_PERMISSION_STATE_CODE share the
   * value 2 but travel on different channels (handler messages versus permission results), so they
   * cannot clash.
   */
  private static final int MSG_RESTART_DOWNLOAD = 2;
  private static final int MSG_LOAD_VIDEO_INFO = 3;
  public static final int MSG_AD_ONE = 4;
  private static final int REQUEST_PERMISSION_STATE_CODE = 2;
  private static final int REQUEST_PERMISSION_STORAGE_CODE = 1;

  /**
   * Static, so the values are shared by every MainActivity instance and outlive this one; the
   * connectivity receivers write them, and downloadVideo and onPageFinished read isUseMobile.
   */
  private static boolean isUseMobile = false;
  private static boolean isNetwork = false;

  // broadcast receiver
  private static boolean isFirstReceivedhaswifiBroadcast = true;
  /**
   * Edge flags for the connectivity receivers: each stays true until its network state has been
   * acted on once, so repeated broadcasts for the same state do nothing, and entering another
   * state sets the others back to true.
   */
  private static boolean isFirstReceivedhas3gBroadcast = true;
  private static boolean isFirstReceivedhas3gButDownBroadcast = true;

  /**
   * Address bar inside the toolbar, found in initAutoCompleteView; its text is what goSearch
   * loads.
   */
  public AutoCompleteTextView ev_address;

  /**
   * Suggestion adapter for the address bar, replaced by loadData whenever new suggestions are
   * found.
   */
  public CustomAutoCompleteViewAdapter adapter;

  /**
   * Main browser, created in code in initView rather than taken from the layout, so onDestroy can
   * detach it from mWebContainer before destroying it.
   */
  private WebView web;

  private FrameLayout mWebContainer;

  private LinearLayout errorTextView;

  private TextView more;
  private TextView tv_empty_downloading;

  private MenuItem menuItem;
  private MenuItem menuItem2;
  private ListViewForScroll mRvDownloadingList;
  private ListViewForScroll mRvDownloadedList;

  /**
   * Both adapters are created in initData; mReceiver returns early while mDownloadingAdapter is
   * still null, because the receivers are registered before initData runs.
   */
  private DownloadingAdapter mDownloadingAdapter;
  private DownloadedAdapter mDownloadedAdapter;

  // site dailymotion
  private String dailymotionVideoInfo = "";

  /**
   * Prefix for searches; goSearch appends the trimmed, URL-encoded query to it.
   */
  private static final String BASE_SEARCH_URL = "http://www.google.com/search?q=";
  private static final String HELP_URL = "file://android_asset/Guide.html";

  /**
   * Blank page that clearWebView loads on API 18 and above; onPageFinished never stores it as
   * currentWebsiteUrl.
   */
  private static final String EMPTY_URL = "about:blank";

  /**
   * Last real page address: tapping the error panel reloads it, and preDealWithUrl checks it to
   * pick per-site handling.
   */
  private String currentWebsiteUrl = EMPTY_URL;
  private String currentWebsiteTitle;
  /**
   * Set by requestError and cleared in onPageFinished only while a network is up, so the error
   * panel stays visible after the blank page from a failed load finishes.
   */
  private boolean isError = false;
  /**
   * Last media address passed to videoAudioHandle; a repeat of it is ignored, so the same media is
   * not queued twice in a row.
   */
  private String videoUrl = "";
  private String videoTitle = "";
  /**
   * Failing address kept by requestError for the reload button.
   */
  private String previousUrl = "";

  public ProgressBar progressBar;

  private WebView mWvHelp;

  private RelativeLayout rl_web;
  private RelativeLayout rl_bookmark;
  private ImageView bookmark;
  private LinearLayout ads;

  private NativeAd nativeAd;

  // Kochava
  protected static Feature kTracker;
  /**
   * Three interstitials made in initAdvertising: the first is shown on MSG_AD_ONE, the second on
   * the first back press, the third from the gift button.
   */
  private InterstitialAd interstitial;
  private InterstitialAd interstitials;
  private InterstitialAd interstitialss;

  // Comment Dialog
  private RelativeLayout mRlComment;
  private TextView mTvCommentTitle;
  private Button mBtnYes;
  private Button mBtnNo;

  private TextView no_youtube_guide;
  private Button ok_i_got;
  /**
   * Empty text written to the address bar to clear it.
   */
  private static final String EMPOTY_TEXTVIEW = "";
  public AdView mAdView;
  public AdView mAdViews;

  private Button mHintBtn;
  /**
   * When true, onResume hides the second banner; nothing in this class sets it to false.
   */
  public boolean isAd = true;

  // Comment Flag
  private StringBuilder comment = new StringBuilder();
  /**
   * States of the rating prompt: ENJOY_THE_APP moves to GIVE_FEEDBACK on No or to RATE_PLAY on
   * Yes, and CommentButtonListener reads mCommentType to decide what each button does.
   */
  private final static int ENJOY_THE_APP = 0;
  private final static int GIVE_FEEDBACK = 1;
  private final static int RATE_PLAY = 2;
  private int mCommentType = ENJOY_THE_APP;
  /**
   * Armed by the first back press on the bookmark panel and cleared 2000 ms later; a second press
   * in that window exits.
   */
  private boolean doubleBackToExitPressedOnce = false;

  /**
   * Guide page shown in place of any youtube.com address; onPageFinished, goSearch and
   * requestError redirect to it, and saveWebHistory skips it. The language parameter is taken from
   * MyApplication.lang when the activity is created.
   */
  private String youtubeurl = "http://vda.videosite.example/avd/youtube/note.html" + "?lan="
      + MyApplication.lang;

  // download count icons, index = number of running downloads (capped at 10)
  private int[] resId = {R.mipmap.icon_down_1, R.mipmap.icon_down_1s1, R.mipmap.icon_down_1s2,
      R.mipmap.icon_down_1s3, R.mipmap.icon_down_1s4, R.mipmap.icon_down_1s5, R.mipmap.icon_down_1s6,
      R.mipmap.icon_down_1s7, R.mipmap.icon_down_1s8, R.mipmap.icon_down_1s9, R.mipmap.icon_down_1s10};

  /**
   * Page opened by the recommend drawer entry in RecommendActivity.
   */
  private String addUrl = "http://vda.videosite.example/avd/recommend/index.html";

  // key 1 holds the position of the downloading item whose back view is shown
  private HashMap<Integer, Integer> backViewShowState = new HashMap<Integer, Integer>();

  /**
   * Order matters: the banners exist before any page callback or onResume touches mAdViews,
   * initView finds the views every later step uses, and initViewState may load a URL, so it runs
   * after the web view is set up. The receivers are registered before initData builds the
   * adapters, which is why mReceiver checks mDownloadingAdapter for null.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    requestPermission();
    addGoogleAd();
    initAdvertising();

    initView();
    initViewClickListener();
    initAutoCompleteView();
    initHelpWebView();
    initWebView();
    initViewState();

    registerDownloadReceiver();
    registerNoWifiReceiver();
    registerWifiSettingChangedReceiver();
    initData();

    initYoutubeGuide();
    initKochavaSDK();
  }

  private void initAdsWebView() {
  }

  /**
   * The Handler is made on the UI thread, so the database check and the icon change run there too,
   * but only after the current callback returns.
   */
  private void initBookmarkIcon(final String url) {

    new Handler().post(new Runnable() {
      @Override
      public void run() {
        isAdded(MyApplication.getBookmarkDBWritableDatabase().isExist(url));
      }
    });
  }

  /**
   * Hides the second banner when isAd is set, reloads the downloaded list 1200 ms after resuming
   * so files saved while away appear, and refreshes the bookmark star for the open page, only
   * while the browser panel is showing.
   */
  @Override
  public void onResume() {
    if (isAd)
      mAdViews.setVisibility(View.INVISIBLE);

    // Timer 1.2 second
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // loading offline data
        new LoadDownloadedVideoThread(MainActivity.this, 5, mHandler).start();
      }
    }, 1200);
    if (rl_web.getVisibility() == View.VISIBLE && web.getUrl() != null)
      initBookmarkIcon(web.getUrl());
    super.onResume();
  }

  /**
   * Every key press hides the second banner and shows the star; the base class still handles the
   * key afterwards.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Also Make sure ads Get Disappeared

    mAdViews.setVisibility(View.INVISIBLE);
    bookmark.setVisibility(View.VISIBLE);
    return super.onKeyDown(keyCode, event);

  }

  private void initView() {
    initToolbarDrawerBar("", false);
    // Opens the favicon store in a private app directory so the web view can supply favicons for
    // history entries and the address bar.
    WebIconDatabase.getInstance().open(this.getDir("icons", MODE_PRIVATE).getPath());
    ScrollView scrollView = (ScrollView) findViewById(R.id.srcollview);
    scrollView.smoothScrollTo(0, 0);
    mHintBtn = (Button) findViewById(R.id.hintBtn);

    mWebContainer = (FrameLayout) findViewById(R.id.web_container);

    web = new WebView(this);
    mWebContainer.addView(web);

    rl_web = (RelativeLayout) findViewById(R.id.rl_web);
    rl_bookmark = (RelativeLayout) findViewById(R.id.rl_bookmark);
    errorTextView = (LinearLayout) findViewById(R.id.error);
    progressBar = (ProgressBar) findViewById(R.id.pb_loading);
    more = (TextView) findViewById(R.id.more);
    mRvDownloadingList = (ListViewForScroll) findViewById(R.id.downloading_list);
    mRvDownloadedList = (ListViewForScroll) findViewById(R.id.downloaded_list);
    tv_empty_downloading = (TextView) findViewById(R.id.tv_empty_downloading);
    no_youtube_guide = (TextView) findViewById(R.id.no_youtube_guide);
    ok_i_got = (Button) findViewById(R.id.ok_i_got);
    bookmark = (ImageView) findViewById(R.id.add_bookmark);
    ads = (LinearLayout) findViewById(R.id.ads);
    // User Comment
    if (Tool.isShowComment(this)) {
      ads.setVisibility(View.GONE);
      ViewStub mVsComment = (ViewStub) findViewById(R.id.vsComment);
      mRlComment = (RelativeLayout) mVsComment.inflate();
      mTvCommentTitle = (TextView) mRlComment.findViewById(R.id.tvCommentTitle);
      mCommentType = ENJOY_THE_APP;
      mBtnNo = (Button) mRlComment.findViewById(R.id.btnCommentNo);
      mBtnYes = (Button) mRlComment.findViewById(R.id.btnCommentYes);
      mBtnNo.setOnClickListener(new CommentButtonListener());
      mBtnYes.setOnClickListener(new CommentButtonListener());
    }

  }

  /**
   * Sends every clickable view to onClick, which switches on the view id.
   */
  private void initViewClickListener() {
    errorTextView.setOnClickListener(this);
    more.setOnClickListener(this);
    ok_i_got.setOnClickListener(this);
    findViewById(R.id.reload).setOnClickListener(this);
    findViewById(R.id.bookmark).setOnClickListener(this);
    findViewById(R.id.history).setOnClickListener(this);
    findViewById(R.id.refresh).setOnClickListener(this);
    findViewById(R.id.gift).setOnClickListener(this);

    // navigation
    findViewById(R.id.nav_browser).setOnClickListener(this);
    findViewById(R.id.nav_recommend).setOnClickListener(this);
    findViewById(R.id.nav_my_video).setOnClickListener(this);
    findViewById(R.id.nav_home).setOnClickListener(this);
    findViewById(R.id.nav_share).setOnClickListener(this);
    findViewById(R.id.nav_feedback).setOnClickListener(this);
    findViewById(R.id.nav_settings).setOnClickListener(this);
    findViewById(R.id.nav_quit).setOnClickListener(this);

    bookmark.setOnClickListener(this);
  }

  /**
   * Shows the hint button once a download is listed; onOptionsItemSelected hides it again when the
   * download drawer is opened.
   */
  private void showHint() {

    if (MyApplication.mCurrentDownloadFileInfos.size() > 0
        && mHintBtn.getVisibility() == View.GONE) {
      mHintBtn.setVisibility(View.VISIBLE);
    }

  }

  // initialize auto complete suggest view with adapter

  private void initAutoCompleteView() {

    // The address bar lives in the toolbar, so it is looked up there and not in the content view.
    ev_address = (CustomAutoCompleteView) toolbar.findViewById(R.id.toolbar_title);
    ev_address.setSelectAllOnFocus(true);

    // Seeds the suggestions from getBookmarksUrl with the limit "5", the same count loadData fills
    // up to.
    ArrayList<String> initStringlist =
        MyApplication.getBookmarkDBWritableDatabase().getBookmarksUrl("5");
    adapter = new CustomAutoCompleteViewAdapter(this, R.layout.autocomplete_item, initStringlist);
    ev_address.setAdapter(adapter);
    ev_address.setDropDownBackgroundResource(R.drawable.background_search_history);
    // The keyboard search action, the Enter key and picking a suggestion all end in goSearch, with
    // the typed text or the chosen item.
    ev_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          goSearch(ev_address.getText().toString());
          handled = true;
        }
        return handled;
      }
    });
    ev_address.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only key-down is acted on, so one Enter press starts one search, not one for the press
        // and one for the release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
              goSearch(ev_address.getText().toString());
              handled = true;
              break;
          }
        }
        return handled;
      }
    });
    ev_address.addTextChangedListener(new CustomAutoCompleteTextChangedListener(this));
    ev_address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        goSearch(parent.getItemAtPosition(position).toString());
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    ev_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        goSearch(parent.getItemAtPosition(position).toString());
      }
    });

  }

  /**
   * Logs the page to analytics and opens the bookmark dialog for the current title and URL; back
   * and outside taps do not close it.
   */
  private void addBookmark() {
    MyApplication.tracker().send(
        new HitBuilders.EventBuilder().setCategory("MainActivity")
            .setAction("addBookmark:bookmark url:" + web.getUrl()).build());
    Dialog dialog = new BookmarkDialog(this, web.getTitle(), web.getUrl(), true).createDialog();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Reads the launch intent: switchMode 1 opens the browser on the url extra, 2 shows the bookmark
   * panel, and any other value, including a missing extra, leaves the layout as inflated.
   */
  private void initViewState() {
    Intent intent = this.getIntent();
    int switchMode = intent.getIntExtra("switchMode", 0);
    String url = intent.getStringExtra("url");
    switch (switchMode) {
      case 1:
        switchMode(false);
        web.loadUrl(url);
        ev_address.setText(url);
        break;
      case 2:
        switchMode(true);
        break;
      default:
        break;
    }
  }

  // Help Web View

  @SuppressLint("SetJavaScriptEnabled")
  private void initHelpWebView() {
    // Sets up the help view like the main browser, with the same fixed mobile user agent, and
    // loads the help page in the current language.
    mWvHelp = (WebView) findViewById(R.id.wvHelp);

    mWvHelp.getSettings().setJavaScriptEnabled(true);
    mWvHelp.getSettings()
        .setUserAgentString(
            "Mozilla/5.0 (Linux; Android 4.4.4; en-us; Nexus 5 Build/JOP40D)"
                + " AppleWebKit/537.36 (KHTML, like Gecko)"
                + " Chrome/42.0.2307.2 Mobile Safari/537.36");
    mWvHelp.getSettings().setPluginState(WebSettings.PluginState.ON);
    mWvHelp.getSettings().setUseWideViewPort(true);
    mWvHelp.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    mWvHelp.getSettings().setAllowFileAccess(true);
    mWvHelp.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    mWvHelp.getSettings().setSupportZoom(true);
    mWvHelp.getSettings().setBuiltInZoomControls(true);
    if (Build.VERSION.SDK_INT >= 11) {
      mWvHelp.getSettings().setDisplayZoomControls(false);
    }
    mWvHelp.getSettings().setDomStorageEnabled(true);
    mWvHelp.getSettings().setAppCacheEnabled(true);
    mWvHelp.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
    mWvHelp.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    mWvHelp.requestFocus(View.FOCUS_DOWN);
    // Before API 19 images are held back until onPageFinished turns automatic loading on, so the
    // text appears first.
    if (Build.VERSION.SDK_INT >= 19) {
      mWvHelp.getSettings().setLoadsImagesAutomatically(true);
    } else {
      mWvHelp.getSettings().setLoadsImagesAutomatically(false);
    }

    mWvHelp.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
      }

      @Override
      @SuppressLint("NewApi")
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The two onReceivedError overloads are split at API 23 so only one acts on a given
        // device; either way a failed help page is hidden instead of showing an error page.
        if (Build.VERSION.SDK_INT > 22) {
          LogUtil.LOGE(TAG, "url:" + request.getUrl().toString() + " errorCode:"
              + error.getErrorCode() + " description:" + error.getDescription().toString());
          mWvHelp.setVisibility(View.GONE);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (Build.VERSION.SDK_INT < 23) {
          LogUtil.LOGE(TAG, "url:" + failingUrl + " errorCode:" + errorCode
              + " description:" + description);
          mWvHelp.setVisibility(View.GONE);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (!mWvHelp.getSettings().getLoadsImagesAutomatically()) {
          mWvHelp.getSettings().setLoadsImagesAutomatically(true);
        }
      }
    });
    mWvHelp.loadUrl("http://vda.videosite.example/help/index.html" + "?lan=" + MyApplication.lang);

  }

  // INIT WEBVIEW

  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView() {
    // Below API 17 a page could reach every public method of a bridge object by reflection.
    if (Build.VERSION.SDK_INT >= 17)
      web.addJavascriptInterface(new JavaScriptinterface(this, mHandler), "android");
    // JavaScript must be on both for the two bridges and for what jstool.js() loads into each
    // page.
    web.getSettings().setJavaScriptEnabled(true);
    // Exposes this activity to pages as VDAJSInterface; its four @JavascriptInterface methods feed
    // found media into preDealWithUrl.
    if (Build.VERSION.SDK_INT >= 17)
      web.addJavascriptInterface(this, "VDAJSInterface");
    web.getSettings()
        .setUserAgentString(
            "Mozilla/5.0 (Linux; Android 4.4.4; en-us; Nexus 5 Build/JOP40D)"
                + " AppleWebKit/537.36 (KHTML, like Gecko)"
                + " Chrome/42.0.2307.2 Mobile Safari/537.36");
    web.getSettings().setPluginState(WebSettings.PluginState.ON);
    web.getSettings().setUseWideViewPort(true);
    web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    web.getSettings().setAllowFileAccess(true);
    web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    web.getSettings().setSupportZoom(true);
    web.getSettings().setBuiltInZoomControls(true);
    if (Build.VERSION.SDK_INT >= 11) {
      web.getSettings().setDisplayZoomControls(false);
    }
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAppCacheEnabled(true);
    web.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
    web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    web.requestFocus(View.FOCUS_DOWN);
    web.setWebViewClient(new WebViewClient() {
      // Runs for every navigation: an address on the checked host that Tool.isOpenInPlayer accepts
      // is handled as media at once, the star and second banner are set for the page, and the
      // bookmark state is looked up in the background.
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtil.LOGI(TAG, "onPageStarted:" + url);
        mAdViews.setVisibility(View.INVISIBLE);
        if (url.contains("vuclip.com")) {
          if (Tool.isOpenInPlayer(url)) {
            videoAudioHandle(url, CommonUtils.safeString(view.getTitle(), ""));
          }
        }
        if (url.contains("videosite")) {
          bookmark.setVisibility(View.INVISIBLE);
          mAdViews.setVisibility(View.VISIBLE);
        } else {

          bookmark.setVisibility(View.VISIBLE);
          mAdViews.setVisibility(View.INVISIBLE);
        }
        // Pages whose address contains "videosite" or equals the guide page show the banner and
        // hide the star, every other page does the reverse; this test covers each case of the one
        // above, so it sets the final state.
        if (url.contains("videosite") || url.equals(youtubeurl)) {
          bookmark.setVisibility(View.INVISIBLE);
          mAdViews.setVisibility(View.VISIBLE);
        } else {
          bookmark.setVisibility(View.VISIBLE);
          mAdViews.setVisibility(View.INVISIBLE);

        }

        // Checks the bookmark table off the UI thread; onPostExecute updates the star.
        new LoadBookmarkIcon().execute(url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        LogUtil.LOGI(TAG, "onPageFinished " + url);

        if (url.contains("http://www.dailymotion.com/video/")) {
          handleVideo(url);
        }
        if (url.equals(youtubeurl)) {
          bookmark.setVisibility(View.INVISIBLE);
          ev_address.setText(EMPOTY_TEXTVIEW);
        } else {
          if (url.contains("youtube.com") || url.isEmpty()) {
            web.loadUrl(youtubeurl);
            LogUtil.LOGI("lang", "lang" + MyApplication.lang);
            resetAddressTitle();
          } else {
            // On mobile data with the Wi-Fi-only setting on, isNetworkAllow shows its reminder
            // dialog after each finished page.
            if (isUseMobile) {
              isNetworkAllow(isUseMobile);
            }
            ev_address.setText(url);
            saveWebHistory(CommonUtils.safeString(view.getTitle(), ""), url, view.getFavicon());
            // Loads the string from jstool.js() after every finished page, since each navigation
            // brings a new document.
            web.loadUrl(jstool.js());

            // The blank page from clearWebView must not replace the last real page, which the
            // error panel reloads.
            if (!url.equals(EMPTY_URL)) {
              currentWebsiteUrl = url;
              currentWebsiteTitle = CommonUtils.safeString(view.getTitle(), "");
            }

            // A page that is itself an .mp4 or .3gp file is queued as media, and the error panel
            // is then left as it was.
            if (url.contains(".mp4") || url.contains(".3gp")) {
              videoAudioHandle(url, CommonUtils.safeString(view.getTitle(), ""));
            } else {
              if (isError) {
                errorTextView.setVisibility(View.VISIBLE);
              } else {
                errorTextView.setVisibility(View.GONE);
              }
            }
            // isError is cleared only while a network is up, so an error seen offline keeps the
            // panel on the next finished load.
            if (isNetwork) {
              isError = false;
            }
          }
        }

      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;

      }

      @Override
      public void onLoadResource(WebView view, String url) {
        // Only beacon requests carrying ns_st_ec=1 are read. The start index skips the nine
        // characters of "ns_st_ci=" and the id runs to the next '&'; for example
        // "ns_st_ci=12345&x=1" gives "12345", which handleVideoVimeo resolves.
        if (url.contains("https://sb.scorecardresearch.com/") && url.contains("ns_st_ec=1")) {
          LogUtil.LOGI(TAG, "onLoadResource:" + url);
          // the vimeo video id is carried in the ns_st_ci parameter
          String videoId = url.substring(url.indexOf("ns_st_ci=") + 9, url.indexOf("&", url.indexOf("ns_st_ci=")));
          handleVideoVimeo(videoId);
        }
      }

      // Both error overloads are gated by API level so each failure reaches requestError once.
      @Override
      @SuppressLint("NewApi")
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT > 22) {
          requestError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (Build.VERSION.SDK_INT < 23) {
          requestError(errorCode, description, failingUrl);
        }
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView web, int progress) {
        // The bar follows the load percentage and is reset to 0 and hidden at 100, so the next
        // load starts from an empty bar.
        progressBar.setProgress(progress);
        if (progress < 100) {
          progressBar.setVisibility(View.VISIBLE);
        } else {
          progressBar.setProgress(0);
          progressBar.setVisibility(View.GONE);
        }
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
      }

      @Override
      public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
      }

    });
  }

  /**
   * setCompoundDrawables draws with the drawable's own bounds, so the favicon is given a 40x40
   * box; with no icon the default site icon is drawn at its intrinsic size.
   */
  private void setWebIcon(Bitmap icon) {
    Drawable drawable = new BitmapDrawable(getResources(), icon);
    drawable.setBounds(0, 0, 40, 40);
    if (icon != null) {
      ev_address.setCompoundDrawables(drawable, null, null, null);
    } else {
      ev_address.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.pic_web1),
          null, null, null);
    }

  }

  /**
   * The downloading adapter is given the shared list, and other code changes that list and then
   * calls notifyDataSetChanged. The downloaded list starts empty and is filled by
   * LoadDownloadedVideoThread's MSG_LOAD_VIDEO message 1200 ms later.
   */
  private void initData() {
    mDownloadingAdapter = new DownloadingAdapter(this, MyApplication.mCurrentDownloadFileInfos);
    mRvDownloadingList.setAdapter(mDownloadingAdapter);
    mRvDownloadingList.setEmptyView(tv_empty_downloading);

    mDownloadedAdapter = new DownloadedAdapter(this, new ArrayList<VideoInfo>());
    mRvDownloadedList.setAdapter(mDownloadedAdapter);
    // Timer 1.2 second
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // loading offline data
        new LoadDownloadedVideoThread(MainActivity.this, 5, mHandler).start();
      }
    }, 1200);
  }

  /**
   * Fetches the page HTML on a worker thread and keeps the text between the "qualities" key and
   * the last "reporting" key: +11 skips the nine letters of "qualities" and two more characters,
   * and -2 drops the two characters before "reporting". The result goes through mHandler, so
   * dailymotionVideoInfo is only written on the UI thread.
   */
  private void handleVideo(final String url) {
    new Thread() {
      public void run() {
        String html = Tool.getContentFromUrl(url);
        String linkString = "";
        try {
          linkString = html.substring(html.indexOf("qualities") + 11, html.lastIndexOf("reporting") - 2);
        } catch (StringIndexOutOfBoundsException e) {
          // a page without the "qualities" object: the empty linkString is ignored
          LogUtil.LOGE(TAG, "handleVideo " + url, e);
        }
        mHandler.obtainMessage(MSG_LOAD_VIDEO_INFO, linkString).sendToTarget();
      }
    }.start();
  }

  /**
   * Downloads the player page for the id and cuts the text after "progressive" (its eleven letters
   * plus two) up to three characters before the last "ga_account". The title is the text after
   * "title" plus one character, up to the next '<'. Tool.getVimeoAddress turns the cut text into
   * an address, and videoAudioHandle runs on the UI thread.
   */
  private void handleVideoVimeo(final String videoId) {
    new Thread() {
      public void run() {
        String playerUrl = "https://player.vimeo.com/video/" + videoId + "/";
        String html = Tool.getContentFromUrl(playerUrl);

        String linkString = "";
        String title = "";
        try {
          linkString = html.substring(html.indexOf("progressive") + 13, html.lastIndexOf("ga_account") - 3);
          title = html.substring(html.indexOf("title") + 6, html.indexOf("<", (html.indexOf("title") + 6)));
        } catch (StringIndexOutOfBoundsException e) {
          // a page without the expected parts gives an empty address, which is reported
          LogUtil.LOGE(TAG, "handleVideoVimeo " + videoId, e);
        }
        final String videoTitle = title;
        final String videoAddress = Tool.getVimeoAddress(linkString);

        runOnUiThread(new Runnable() {
          public void run() {
            videoAudioHandle(videoAddress, videoTitle);
          }
        });
      }
    }.start();
  }

  /**
   * Actions are plain strings; mReceiver compares against the same literals, so a rename must
   * change both places.
   */
  private void registerDownloadReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("ACTION_START");
    intentFilter.addAction("ACTION_UPDATE");
    intentFilter.addAction("ACTION_FINISH");
    intentFilter.addAction("ACTION_REMOVE");
    intentFilter.addAction("ACTION_SAVED");

    registerReceiver(mReceiver, intentFilter);
  }

  /**
   * Builds the completion notification: tapping it opens MyVideo2Activity, and two actions play
   * the file with a viewer picked by MIME type or send it as video/mp4. Within one notification
   * the three PendingIntents share request code 0 but differ in component, action or data, so each
   * keeps its own target. The download id is the notification id, so each finished file gets its
   * own notification.
   */
  private void showNotification(VideoInfo videoInfo, int _id) {
    Intent resultIntent = new Intent(this, MyVideo2Activity.class);
    PendingIntent pResultIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
    File file = new File(videoInfo.getUrl());

    Intent showVideoIntent = new Intent(Intent.ACTION_VIEW);
    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    if (extension.equals("flv")) {
      mimeType = "video/x-flv";
    }
    showVideoIntent.setDataAndType(Uri.fromFile(file), mimeType);

    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, showVideoIntent, 0);
    Uri videoUri = Uri.fromFile(file);
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
    sendIntent.setType("video/mp4");

    PendingIntent shareIntent = PendingIntent.getActivity(this, 0, sendIntent, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

    builder.setSmallIcon(R.mipmap.logo).setTicker(getString(R.string.download_success))
        .setWhen(System.currentTimeMillis()).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
        .setContentTitle(videoInfo.getTitle()).setContentText(getString(R.string.download_success))
        .setContentIntent(pResultIntent);

    builder.addAction(android.R.drawable.ic_media_play, "Play", pendingIntent);
    builder.addAction(android.R.drawable.ic_menu_share, "Share", shareIntent);
    NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle(builder);
    // The thumbnail is made from the saved file and passed to bigPicture as returned.
    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoInfo.getUrl(), MediaStore.Images.Thumbnails.MINI_KIND);
    s.bigPicture(bitmap);
    Notification note = s.build();
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(_id, note);
  }

  private void registerNoWifiReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(noWifiReceiver, intentFilter);
  }

  /**
   * Reacts to connectivity changes. No network clears isNetwork and re-arms all three flags.
   * Mobile data with the Wi-Fi-only setting shows the reminder and pauses unfinished downloads;
   * mobile data without the setting, or Wi-Fi, restarts them. Each branch acts only on the first
   * broadcast for its state, so with the setting on, Wi-Fi, mobile, mobile, Wi-Fi gives restart,
   * pause, nothing, restart.
   */
  BroadcastReceiver noWifiReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      ConnectivityManager connectMgr =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
      if (activeInfo == null) {
        // no network
        isNetwork = false;
        isFirstReceivedhaswifiBroadcast = true;
        isFirstReceivedhas3gBroadcast = true;
        isFirstReceivedhas3gButDownBroadcast = true;
        isUseMobile = false;
        return;
      } else {
        isNetwork = true;
        if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE && Tool.getSettingWifi(MainActivity.this)) {
          if (isFirstReceivedhas3gBroadcast) {
            isFirstReceivedhas3gBroadcast = false;
            isFirstReceivedhaswifiBroadcast = true;
            isFirstReceivedhas3gButDownBroadcast = true;
            isUseMobile = true;
            isNetworkAllow(isUseMobile);
            pauseAllDownloadVideos();
          }
        } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE && !Tool.getSettingWifi(MainActivity.this)) {
          if (isFirstReceivedhas3gButDownBroadcast) {
            isFirstReceivedhas3gBroadcast = true;
            isFirstReceivedhaswifiBroadcast = true;
            isFirstReceivedhas3gButDownBroadcast = false;
            isUseMobile = true;
            restartAllDownloadVideos();
          }
        } else if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          if (isFirstReceivedhaswifiBroadcast) {
            isFirstReceivedhas3gBroadcast = true;
            isFirstReceivedhaswifiBroadcast = false;
            isFirstReceivedhas3gButDownBroadcast = true;
            isUseMobile = false;
            restartAllDownloadVideos();
          }
        }
      }
    }
  };

  /**
   * Sends ACTION_STOP for every entry whose finished value is not 100; completed entries are left
   * alone, and nothing is sent when the list is empty.
   */
  private void pauseAllDownloadVideos() {
    if (MyApplication.mCurrentDownloadFileInfos.size() > 0) {
      ArrayList<FileInfo> unFinishedEileInfos = new ArrayList<FileInfo>();
      for (FileInfo f : MyApplication.mCurrentDownloadFileInfos) {
        if (f.getFinished() != 100)
          unFinishedEileInfos.add(f);
      }
      LogUtil.LOGI(TAG, "STOP_RESTART pauseAll");
      Intent stopPopIntent = new Intent(this, DownloadService.class);
      stopPopIntent.setAction("ACTION_STOP");
      stopPopIntent.putExtra("fileInfos", unFinishedEileInfos);
      startService(stopPopIntent);
    }
  }

  /**
   * Same selection as pauseAllDownloadVideos, but sent as ACTION_START with isRestart, which also
   * starts entries that downloadVideo listed without starting.
   */
  private void restartAllDownloadVideos() {
    if (MyApplication.mCurrentDownloadFileInfos.size() > 0) {
      ArrayList<FileInfo> unFinishedEileInfos = new ArrayList<FileInfo>();
      for (FileInfo f : MyApplication.mCurrentDownloadFileInfos) {
        if (f.getFinished() != 100)
          unFinishedEileInfos.add(f);
      }
      LogUtil.LOGI(TAG, "STOP_RESTART restartAll");
      Intent restartIntent = new Intent(this, DownloadService.class);
      restartIntent.setAction("ACTION_START");
      restartIntent.putExtra("isRestart", true);
      restartIntent.putExtra("fileInfos", unFinishedEileInfos);
      startService(restartIntent);
    }
  }

  /**
   * Listens for SettingActivity's Wi-Fi-only change so toggling the setting on mobile data takes
   * effect at once.
   */
  private void registerWifiSettingChangedReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(SettingActivity.SETTING_WIFT_CHANGED);
    registerReceiver(wifichangedreceiver, intentFilter);
  }

  /**
   * Same mobile-data transitions as noWifiReceiver, driven by the setting instead of the network;
   * it leaves the Wi-Fi flag and isNetwork alone and does nothing on Wi-Fi. For example, on mobile
   * data turning Wi-Fi-only on pauses unfinished downloads and turning it off restarts them.
   */
  BroadcastReceiver wifichangedreceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (SettingActivity.SETTING_WIFT_CHANGED.equals(intent.getAction())) {
        ConnectivityManager connectMgr =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
        if (activeInfo == null) {
          // no network
          isFirstReceivedhas3gBroadcast = true;
          isFirstReceivedhas3gButDownBroadcast = true;
          isUseMobile = false;
          return;
        } else {
          if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE && Tool.getSettingWifi(MainActivity.this)) {
            if (isFirstReceivedhas3gBroadcast) {
              isFirstReceivedhas3gBroadcast = false;
              isFirstReceivedhas3gButDownBroadcast = true;
              isUseMobile = true;
              isNetworkAllow(isUseMobile);
              pauseAllDownloadVideos();
            }
          } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE
              && !Tool.getSettingWifi(MainActivity.this)) {
            if (isFirstReceivedhas3gButDownBroadcast) {
              isFirstReceivedhas3gBroadcast = true;
              isFirstReceivedhas3gButDownBroadcast = false;
              isUseMobile = true;
              restartAllDownloadVideos();
            }
          }
        }
      }
    }
  };

  /**
   * Applies download broadcasts to the drawer lists. START and UPDATE pass id, finished value and
   * length to updateProgress; FINISH passes 100 and a length of -1. REMOVE and SAVED drop the
   * matching entry from the shared list, and SAVED also puts the file at the top of the downloaded
   * list.
   */
  BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (mDownloadingAdapter == null)
        return;
      if ("ACTION_START".equals(intent.getAction())) {
        FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
        LogUtil.LOGI(TAG, "STOP_RESTART VIDEO_LENGTH " + fileInfo);
        mDownloadingAdapter.updateProgress(fileInfo.getId(), fileInfo.getFinished(), fileInfo.getLength());
      } else if ("ACTION_UPDATE".equals(intent.getAction())) {
        long finished = intent.getLongExtra("finished", 0);
        int id = intent.getIntExtra("id", 0);
        long length = intent.getLongExtra("length", 0);
        // finished is a percentage here, so the bytes done are finished * length / 100; 25 of
        // 400,000,000 bytes gives 100,000,000, which formatFileSize prints in readable units.
        String current = Formatter.formatFileSize(MainActivity.this, (finished * length) / 100);
        LogUtil.LOGI(TAG, "STOP_RESTART ACTION_UPDATE " + id + " finished:" + finished + " current:" + current
            + " length:" + Formatter.formatFileSize(MainActivity.this, length));
        mDownloadingAdapter.updateProgress(id, finished, length);
      } else if ("ACTION_FINISH".equals(intent.getAction())) {
        int id = intent.getIntExtra("id", 0);
        LogUtil.LOGI(TAG, "STOP_RESTART ACTION_FINISH " + id);
        mDownloadingAdapter.updateProgress(id, 100, -1);
      } else if ("ACTION_REMOVE".equals(intent.getAction())
          || "ACTION_SAVED".equals(intent.getAction())) {
        FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");

        LogUtil.LOGI(TAG, "delete bug: BroadcastReceiver " + fileInfo);
        // Entries are matched by id; the loop breaks right after remove, so the size cached in j
        // is never used after the list shrinks.
        for (int i = 0, j = MyApplication.mCurrentDownloadFileInfos.size(); i < j; i++) {
          LogUtil.LOGI(
              TAG,
              "STOP_RESTART ACTION_SAVED DELETE TOP "
                  + MyApplication.mCurrentDownloadFileInfos.get(i).getId() + "--------:--------"
                  + fileInfo.getId());
          if (MyApplication.mCurrentDownloadFileInfos.get(i).getId() == fileInfo.getId()) {
            LogUtil.LOGI(TAG, "STOP_RESTART ACTION_SAVED DELETE TOP REMOVE[][][]");
            MyApplication.mCurrentDownloadFileInfos.remove(i);
            // Keeps the remembered back-view position pointing at the same row after the removal.
            restBackViewState(false);
            mDownloadingAdapter.notifyDataSetChanged();
            getDownloadCount();
            showDownloadingEmptyTip();
            LogUtil.LOGI(TAG, "delete bug: BroadcastReceiver delete");
            break;
          }
        }

        if ("ACTION_SAVED".equals(intent.getAction())) {
          LogUtil.LOGI(TAG, "fileInfo.getLength()  " + fileInfo.getLength());
          // a length of -1 marks an invalid file
          if (fileInfo.getLength() == -1L) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.unvalid_file),
                Toast.LENGTH_SHORT).show();
          } else {
            // The saved file is described by its name, its full path in the download directory,
            // the current time in milliseconds as text, the folder and a readable size.
            VideoInfo videoInfo =
                new VideoInfo(fileInfo.getFileName(), Tool.getDownloadDir(MainActivity.this)
                    + File.separator + fileInfo.getFileName(), new Date().getTime() + "", Tool
                    .getDownloadDir(MainActivity.this), Tool.getFileSize(fileInfo.getLength()));
            LogUtil.LOGI(TAG, "ACTION_SAVED DELETE BOTTOM " + videoInfo);
            mDownloadedAdapter.addInTop(videoInfo);
            mDownloadingAdapter.notifyDataSetChanged();
            mDownloadedAdapter.notifyDataSetChanged();
            if (Tool.getSettingShowDownloadNotify(MainActivity.this))
              showNotification(videoInfo, fileInfo.getId());
          }
        }
        // no download running any more
        if (MyApplication.mCurrentDownloadFileInfos.size() == 0) {
          // getDownloadCount already resets the icon when an entry is removed; this also covers a
          // SAVED or REMOVE whose entry was not in the list.
          menuItem.setIcon(getResources().getDrawable(R.mipmap.icon_down_1));
        }

      } else {
        return;
      }
    }

  };

  /**
   * Runs on the UI thread and is where worker threads hand results back: the delayed restart
   * threads, handleVideo and LoadDownloadedVideoThread post here, and JavaScriptinterface is also
   * given this handler in initWebView.
   */
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // restart a single download
        case MSG_RESTART_DOWNLOAD: {
          // Restarting one file reuses the ACTION_START path with isRestart and a one-item list,
          // as restartAllDownloadVideos does for many.
          FileInfo fileInfo = (FileInfo) msg.obj;
          ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
          fileInfos.add(fileInfo);
          Intent popIntent = new Intent(MainActivity.this, DownloadService.class);
          popIntent.setAction("ACTION_START");
          popIntent.putExtra("isRestart", true);
          popIntent.putExtra("fileInfos", fileInfos);
          startService(popIntent);
          break;
        }
        case MSG_LOAD_VIDEO_INFO:
          String linkString = (String) msg.obj;
          // An empty result, as from a page without the quality list, keeps the previous value.
          if (!linkString.isEmpty())
            dailymotionVideoInfo = linkString;

          break;
        case LoadDownloadedVideoThread.MSG_LOAD_VIDEO:
          // Replaces the whole downloaded list with the loaded one, so the repeated delayed loads
          // from initData and onResume don't add duplicates.
          mDownloadedAdapter.clear();
          ArrayList<VideoInfo> infos = (ArrayList<VideoInfo>) msg.obj;
          LogUtil.LOGI(TAG, "Init:" + infos.size());
          for (VideoInfo info : infos) {
            mDownloadedAdapter.add(info);
          }
          mDownloadedAdapter.notifyDataSetChanged();
          break;
        case MSG_AD_ONE:
          // Shows the first interstitial only if an ad has finished loading; otherwise the message
          // is dropped.
          if (interstitial.isLoaded()) {
            interstitial.show();
          }
          break;

      }
    }
  };

  /**
   * Picks the toolbar icon by the number of listed downloads, capped at index 10; 3 entries give
   * resId[3] and 14 give resId[10]. Needs the menu created by onCreateOptionsMenu.
   */
  private void getDownloadCount() {
    int i = MyApplication.mCurrentDownloadFileInfos.size();
    if (i > 9) {
      i = 10;
    }
    menuItem.setIcon(getResources().getDrawable(resId[i]));
  }

  private void goSearch(String str) {
    MyApplication.tracker().send(
        new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("search content:" + str).build());
    if (isNetworkAllow(getNetworkState())) {
      InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(ev_address.getApplicationWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
      String s = str.replace(" ", "");
      if (!s.isEmpty()) {
        switchMode(false);
        if (Tool.isValidUrl(s)) {
          if (!s.startsWith("http"))
            s = "http://" + s;

          if (s.contains("youtube.com")) {
            Log.i("wyl", "3");
            web.loadUrl(youtubeurl);
            resetAddressTitle();
            return;
          }
          this.currentWebsiteUrl = s;
        } else {
          this.currentWebsiteUrl = BASE_SEARCH_URL + Uri.encode(str.trim());
        }

        LogUtil.LOGI(TAG, "goSearch:" + this.currentWebsiteUrl);
        web.loadUrl(this.currentWebsiteUrl);
        ev_address.setText(this.currentWebsiteUrl);
        // Moves focus off the address bar after the load starts.
        findViewById(R.id.framelayout).requestFocus();
      }
    }

  }

  /**
   * A youtube.com failure gets the guide page instead of the error panel. Any other failure wipes
   * the view and its history, keeps the address for the reload button and shows the panel, and
   * isError keeps the panel up when the blank page then finishes.
   */
  private void requestError(int _error, String _description, String _failingUrl) {
    if (_failingUrl != null && _failingUrl.contains("youtube.com")) {
      String lang = CommonUtils.safeString(MyApplication.lang, "");
      web.loadUrl(youtubeurl);
      Log.i("wyl", "4");
      LogUtil.LOGI("lang", "lang" + lang);
      resetAddressTitle();

    } else {
      clearWebView();
      isError = true;
      previousUrl = _failingUrl;
      LogUtil.LOGE(TAG, "onReceivedError url:" + _failingUrl + " error:" + _error + "["
          + _description + "]");
      errorTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * History is cleared first so back cannot return to the failed page. Below API 18 clearView
   * blanks the view; from 18 on, the blank page is loaded and the address bar reset.
   */
  private void clearWebView() {
    web.clearHistory();
    if (Build.VERSION.SDK_INT < 18)
      web.clearView();
    else {
      web.loadUrl(EMPTY_URL);
      resetAddressTitle();
    }
  }

  // for js calling; vimeo videos are handled through onLoadResource instead
  public void preDealWithUrl(String url, String title) {

    // On dailymotion the address built from the quality list cached by handleVideo wins over the
    // one the page reported; if none can be built, the reported address is used. Other sites,
    // except vimeo.com, pass the reported address straight on.
    if (currentWebsiteUrl.contains("dailymotion.com")) {
      String realUrl = Tool.getDailymotionAddress(dailymotionVideoInfo);
      LogUtil.LOGI(TAG, "realUrl:" + realUrl);
      if (!realUrl.equals("")) {
        videoAudioHandle(realUrl, title);
      } else {
        videoAudioHandle(url, title);
      }
    } else if (!currentWebsiteUrl.contains("vimeo.com")) {
      videoAudioHandle(url, title);
    }
  }

  @JavascriptInterface
  public void onVideoSrcItercept(String url, String title) {
    preDealWithUrl(url, title);
  }

  @JavascriptInterface
  public void onVideoSourcesItercept(String url, String title) {
    preDealWithUrl(url, title);
  }

  @JavascriptInterface
  public void onAudioSrcItercept(String url, String title) {
    preDealWithUrl(url, title);
  }

  @JavascriptInterface
  public void onAudioSourcesItercept(String url, String title) {
    preDealWithUrl(url, title);
  }

  /**
   * Entry point for every found media address. The check against the last address uses the raw
   * value, before getSafeUrl rewrites it. A non-empty safe address is queued by downloadVideo and,
   * when Tool.isOpenInPlayer accepts it, also opened in a player; an empty one shows the
   * fail_contact_us toast.
   */
  public void videoAudioHandle(String videoUrlStr, String videoTitleStr) {
    if (!videoUrl.equals(videoUrlStr)) {
      videoUrl = CommonUtils.getSafeUrl(videoUrlStr);
      videoTitle = videoTitleStr;

      LogUtil.LOGI(TAG, "videoAudioHandle:" + videoUrl + " title:" + videoTitle);

      if (!videoUrl.isEmpty()) {
        downloadVideo();
        if (Tool.isOpenInPlayer(videoUrl)) {
          play(videoUrl);
        }
      } else {
        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.fail_contact_us),
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * True when no listed download has exactly this URL, so an address still in the list is not
   * queued again; an empty list allows any URL.
   */
  private boolean downloadOrNot(String url) {
    boolean isDown = true;
    for (FileInfo fileInfo : MyApplication.mCurrentDownloadFileInfos) {
      if (url.equals(fileInfo.getUrl())) {
        isDown = false;
        break;
      }
    }
    return isDown;
  }

  /**
   * Builds the file name from the page title, with a name guessed from the URL as the safeString
   * fallback. The extension comes from that name, then from the guessed name, then defaults to
   * mp4, so a title and URL without extensions give the title plus ".mp4". It is then normalised
   * by getValidateVideoExt and passed through getFileName.
   */
  private void downloadVideo() {
    String fileName =
        CommonUtils.safeString(this.videoTitle,
            URLUtil.guessFileName(this.videoUrl, null, null));
    String extension = CommonUtils.getExtFromString(fileName);

    LogUtil.LOGI(TAG, "downloadVideo fileName:" + fileName + " extension:" + extension);
    if (extension.isEmpty()) {
      extension = CommonUtils.getExtFromString(URLUtil.guessFileName(this.videoUrl, null, null));
      LogUtil.LOGI(TAG, "downloadVideo extension:" + extension);
      if (extension.isEmpty()) {
        extension = "mp4";
      }
      fileName = fileName + "." + extension;
    }
    fileName =
        CommonUtils.getFileName(fileName.replace(
            "." + extension,
            "."
                + CommonUtils.getValidateVideoExt(extension)));
    // add date information to the file name
    Calendar calendar = Calendar.getInstance();
    // Inserts a stamp of year, month (1-based), day, hour, minute and second, joined without
    // padding or separators, in place of "." + extension, so it lands just before the extension.
    fileName =
        fileName.replace("." + extension,
            "_" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1)
                + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.HOUR_OF_DAY)
                + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) + "."
                + extension);

    final FileInfo fileInfo = new FileInfo(fileName, 0, Tool.getFileId(), 0, videoUrl);

    if (downloadOrNot(videoUrl)) {
      // The list change is posted to the UI thread because this method is reached from the
      // JavaScript bridge and worker threads, and adapter data must change there.
      runOnUiThread(new Runnable() {
        public void run() {
          MyApplication.mCurrentDownloadFileInfos.add(0, fileInfo);
          // New entries go to index 0, so the remembered back-view position moves down one row.
          restBackViewState(true);
          mDownloadingAdapter.notifyDataSetChanged();
          getDownloadCount();
          showHint();
          LogUtil.LOGI(TAG,
              "【" + MyApplication.mCurrentDownloadFileInfos.size() + "】:" + "【"
                  + mDownloadingAdapter.getCount() + "】");
        }
      });

      // On mobile data with the Wi-Fi-only setting, the entry is listed but the service is not
      // started; restartAllDownloadVideos starts it once Wi-Fi appears or the setting is turned
      // off.
      if (isUseMobile && Tool.getSettingWifi(MainActivity.this)) {
      } else {
        LogUtil.LOGI(TAG, "downloadVideo" + fileInfo);
        Intent popIntent = new Intent(this, DownloadService.class);
        popIntent.setAction("ACTION_START");
        popIntent.putExtra("fileInfo", fileInfo);
        startService(popIntent);
      }
    }
  }

  /**
   * Keeps key 1 pointing at the same row when the list shifts: +1 after an insert at the top, -1
   * after a removal, and a removal while it holds 0 forgets it. For example 2 becomes 3 after an
   * add and 1 after a delete.
   */
  private void restBackViewState(boolean isAdd) {
    if (backViewShowState != null && backViewShowState.size() > 0) {
      int pre_position = backViewShowState.get(1);
      if (isAdd) {
        backViewShowState.put(1, pre_position + 1);
      } else if (pre_position >= 1) {
        backViewShowState.put(1, pre_position - 1);
      } else {
        backViewShowState.clear();
      }
    }
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

    if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else if (drawer != null && drawer.isDrawerOpen(GravityCompat.END)) {
      drawer.closeDrawer(GravityCompat.END);
    } else if (web.canGoBack()) {
      if (Tool.isPrevUrlAvailable(web.copyBackForwardList())) {
        web.goBack();
      } else {
        web.clearHistory();
        switchMode(true);
      }
    } else if (!rl_bookmark.isShown()) {
      switchMode(true);
    } else {
      if (doubleBackToExitPressedOnce) {
        super.onBackPressed();
      } else {
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_LONG)
            .show();
        // The first press may show the second interstitial, only while Tool.getAdNumber is below 3
        // and Tool.getInterval reports at least 120000 since the last show or none was recorded;
        // the time is saved and setAdNumber called with 1 before showing.
        if (interstitials.isLoaded()) {
          if (Tool.getAdNumber(this) < 3
              && (Tool.getCurrent(this) == null || Tool.getInterval(Tool.getCurrentDate(),
                  Tool.getCurrent(this)) >= 120000L)) {
            Tool.setCurrent(this, Tool.getCurrentDate());
            Tool.setAdNumber(this, 1);
            interstitials.show();
            Log.i("FolderAddImageActivity", "363-" + Tool.getAdNumber(this));
          }
        }
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            doubleBackToExitPressedOnce = false;
          }
        }, 2000);
      }
    }
  }

  @Override
  public void onClick(View v) {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    switch (v.getId()) {
      case R.id.more:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("more").build());
        drawer.closeDrawer(GravityCompat.END);
        Intent intent = new Intent(this, MyVideo2Activity.class);
        intent.putExtra("menutype", 1);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;
      case R.id.nav_browser:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction(
                    "onNavigationItemSelected:" + this.getString(R.string.nav_browser)).build());
        drawer.closeDrawer(GravityCompat.START);
        break;
      case R.id.nav_recommend:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction(
                    "onNavigationItemSelected:" + this.getString(R.string.nav_recommend)).build());
        startActivity(new Intent(this, RecommendActivity.class).putExtra("url", addUrl));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        drawer.closeDrawer(GravityCompat.START);
        break;
      case R.id.nav_my_video:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction(
                    "onNavigationItemSelected:" + this.getString(R.string.nav_my_video)).build());
        startActivity(new Intent(this, MyVideo2Activity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        drawer.closeDrawer(GravityCompat.START);
        break;
      case R.id.nav_home:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction(
                    "onNavigationItemSelected:" + this.getString(R.string.action_home)).build());
        switchMode(true);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        drawer.closeDrawer(GravityCompat.START);
        break;
      case R.id.nav_share:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction(
                    "onNavigationItemSelected:" + this.getString(R.string.nav_share)).build());
        Tool.share(this);
        break;
      case R.id.nav_feedback:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction(
                    "onNavigationItemSelected:" + this.getString(R.string.nav_feedback)).build());
        Tool.feedback(this);
        break;

      case R.id.nav_settings:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction(
                    "onNavigationItemSelected:" + this.getString(R.string.nav_settings)).build());
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        drawer.closeDrawer(GravityCompat.START);
        break;

      case R.id.nav_quit:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity")
                .setAction("onNavigationItemSelected:" + this.getString(R.string.nav_quit)).build());
        // Quit goes to the home screen, finishes the activity and ends the whole process.
        Intent intent_s = new Intent(Intent.ACTION_MAIN);
        intent_s.addCategory(Intent.CATEGORY_HOME);
        intent_s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent_s);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        super.onDestroy();
        break;
      case R.id.bookmark:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("bookmark").build());
        startActivity(new Intent(this, BookmarkActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        break;

      case R.id.history:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("history").build());
        startActivity(new Intent(this, WebHistoryActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;

      case R.id.refresh:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("refresh").build());

        // Refresh acts only while the browser panel is visible.
        if (rl_web.getVisibility() == View.VISIBLE)
          web.reload();

        break;

      case R.id.gift: {
        interstitialss.show();

      } break;
      case R.id.add_bookmark:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity")
                .setAction("add_bookmark").build());
        addBookmark();
        break;

      case R.id.error:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("error").build());
        // Tapping the error panel retries the last real page, not the failing address that the
        // reload button uses.
        errorTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        web.loadUrl(currentWebsiteUrl);
        ev_address.setText(currentWebsiteUrl);
        break;

      case R.id.reload:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("reload").build());
        // Reload acts only while the error panel is up and loads the failing address kept by
        // requestError.
        if (errorTextView.getVisibility() == View.VISIBLE) {
          isError = false;
          errorTextView.setVisibility(View.GONE);
          ev_address.setText(previousUrl);
          web.loadUrl(previousUrl);
        }
        break;
      case R.id.ok_i_got:
        MyApplication.tracker().send(
            new HitBuilders.EventBuilder().setCategory("MainActivity")
                .setAction("ok_i_got_it").build());
        // Dismissal is stored through Tool so initYoutubeGuide keeps the guide hidden next time,
        // and the ad strip takes its place.
        Tool.setIsShowYoutubeGuide(this);
        no_youtube_guide.setVisibility(View.GONE);
        ok_i_got.setVisibility(View.GONE);
        ads.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    // Keeps the download item so getDownloadCount and mReceiver can swap its icon; both rely on
    // this having run.
    menuItem = menu.findItem(R.id.action_download);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    MyApplication.tracker().send(
        new HitBuilders.EventBuilder().setCategory("MainActivity")
            .setAction("onOptionsItemSelected:" + item.getTitle()).build());

    boolean ret = false;

    int id = item.getItemId();

    switch (id) {
      case R.id.action_download: {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
          drawer.closeDrawer(GravityCompat.START);
        }
        if (drawer != null) {
          drawer.openDrawer(GravityCompat.END);
          mHintBtn.setVisibility(View.GONE);
        }
        LogUtil.LOGI(TAG, "action_download all:" + MyApplication.mCurrentDownloadFileInfos.size()
            + "【" + mDownloadingAdapter.getCount() + "】");
        showDownloadingEmptyTip();
        ret = true;
      }
        break;

      default:
        ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  private void showDownloadingEmptyTip() {
    if (MyApplication.mCurrentDownloadFileInfos.size() > 0) {
      LogUtil.LOGI(TAG, "showDownloadingEmptyTip hide");
      tv_empty_downloading.setVisibility(View.GONE);
    } else {
      LogUtil.LOGI(TAG, "showDownloadingEmptyTip show");
      tv_empty_downloading.setVisibility(View.VISIBLE);
    }
  }

  /*
   * Clears the address bar and restores the default site icon.
   */
  private void resetAddressTitle() {

    ev_address.setText(EMPOTY_TEXTVIEW);
    Drawable drawable = null;
    // The themed getDrawable overload exists from API 21; older versions use the plain one.
    if (Build.VERSION.SDK_INT >= 21) {
      drawable = getResources().getDrawable(R.mipmap.pic_web1, getTheme());
    } else {
      drawable = getResources().getDrawable(R.mipmap.pic_web1);
    }
    ev_address.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
  }

  /**
   * true shows the bookmark panel and clears the address bar; false shows the browser; the two
   * panels are never shown together.
   */
  private void switchMode(boolean _isBookmark) {
    if (_isBookmark) {
      rl_web.setVisibility(View.GONE);
      rl_bookmark.setVisibility(View.VISIBLE);
      resetAddressTitle();
    } else {
      rl_web.setVisibility(View.VISIBLE);
      rl_bookmark.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onDestroy() {
    LogUtil.LOGI(TAG, "onDestory");
    Intent intent = new Intent(MainActivity.this, DownloadService.class);
    intent.setAction("ACTION_REMOVE_ALL");
    startService(intent);
    unregisterReceiver(mReceiver);
    unregisterReceiver(noWifiReceiver);
    unregisterReceiver(wifichangedreceiver);
    MyApplication.mCurrentDownloadFileInfos = new ArrayList<FileInfo>();
    ThreadDAOImpl tdo = new ThreadDAOImpl(this);
    tdo.deleteAllThreads();

    mWebContainer.removeAllViews();
    web.destroy();
    super.onDestroy();
  }

  /**
   * True only when there is no active network.
   */
  private boolean isNoNetwork() {
    ConnectivityManager mConnectivity =
        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = mConnectivity.getActiveNetworkInfo();
    if (ni == null)
      return true;
    return false;
  }

  /**
   * True only when the active network is mobile data; Wi-Fi, other types and no network give
   * false.
   */
  private boolean getNetworkState() {
    boolean isMobile = false;
    ConnectivityManager mConnectivity =
        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = mConnectivity.getActiveNetworkInfo();
    if (ni != null && ni.getType() != ConnectivityManager.TYPE_WIFI
        && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
      isMobile = true;
    }
    return isMobile;
  }

  /**
   * Refuses, with a reminder dialog that can open the settings screen, when on mobile data with
   * the Wi-Fi-only setting; otherwise allows. goSearch passes getNetworkState(), so searches on
   * mobile data with the setting on are blocked.
   */
  private boolean isNetworkAllow(boolean isUseMobile) {
    if (isUseMobile && Tool.getSettingWifi(this)) {
      new AlertDialog.Builder(this).setTitle(this.getString(R.string.remind))
          .setMessage(this.getString(R.string.toast_download_onlywifi))
          .setPositiveButton(MainActivity.this.getString(R.string.go_to_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
          }).setNegativeButton(MainActivity.this.getString(R.string.cancel), null).show();
      return false;
    } else {
      return true;
    }
  }

  /**
   * OptionsDropdown item click. type 1 is the downloaded list, type 2 the downloading list.
   */
  @Override
  public void onItemClick(int position, int parentPosition, int type) {
    LogUtil.LOGI(TAG, "position:" + position + " parent:" + parentPosition + " type:" + type);
    // Downloaded-list options by row: 0 play, 1 rename, 2 hand the file to the app named by
    // vlocker_package or show its install guide, 3 share, 4 delete. The popup is dismissed before
    // acting.
    if (type == DownloadedAdapter.DOWNLOADED_ADAPTER) {
      final VideoInfo videoInfo = (VideoInfo) mDownloadedAdapter.getItem(parentPosition);
      mDownloadedAdapter.popupWindow.dismiss();
      switch (position) {
        case 0:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadedAdapter:play video").build());
          play(videoInfo.getUrl());
          break;
        case 1:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadedAdapter:change video name").build());
          changeNameDialog(videoInfo);
          break;
        case 2:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadedAdapter:hide video").build());
          if (Tool.checkApkExist(this, getResources().getString(R.string.vlocker_package))) {
            Tool.share(this, videoInfo.getUrl(), "com.simpleapp.intent.action.send_video");
          } else {
            new VLockerGuideDialog(this).show();
          }
          LogUtil.LOGI(
              TAG,
              "Tool.checkApkExist:"
                  + Tool.checkApkExist(this,
                      getResources().getString(R.string.vlocker_package)));
          break;
        case 3:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadedAdapter:share video").build());
          share(videoInfo);
          break;
        case 4:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadedAdapter:delete video").build());
          deleteDialog(videoInfo);
          break;
      }
    } else if (type == DownloadingAdapter.DOWNLOADING_ADAPTER) {
      // Downloading-list options by row: 0 copy link, 1 delete, 2 stop then restart after 3000 ms,
      // 3 pause, 4 restart after 3000 ms. Restarts go through MSG_RESTART_DOWNLOAD so the service
      // is started from the UI thread.
      final FileInfo fileInfo = (FileInfo) mDownloadingAdapter.getItem(parentPosition);
      mDownloadingAdapter.popupWindow.dismiss();
      switch (position) {
        case 3:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadingAdapter:pause download").build());
          Intent stopIntent = new Intent(this, DownloadService.class);
          stopIntent.setAction("ACTION_STOP");
          ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
          fileInfos.add(fileInfo);
          stopIntent.putExtra("fileInfos", fileInfos);
          startService(stopIntent);
          break;
        case 2:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadingAdapter:refresh download").build());
          LogUtil.LOGI(TAG, "refresh:" + fileInfo);
          Intent stopPopIntent = new Intent(this, DownloadService.class);
          stopPopIntent.setAction("ACTION_STOP");
          ArrayList<FileInfo> stopFileInfos = new ArrayList<FileInfo>();
          stopFileInfos.add(fileInfo);
          stopPopIntent.putExtra("fileInfos", stopFileInfos);
          startService(stopPopIntent);

          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(3000);
                mHandler.obtainMessage(MSG_RESTART_DOWNLOAD, fileInfo).sendToTarget();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }).start();

          break;
        case 1:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadingAdapter:delete video").build());
          LogUtil.LOGI(TAG, "delete bug:" + fileInfo);
          // The entry is taken out of the shared list and the back-view position adjusted first;
          // then ACTION_REMOVE tells the service.
          for (int i = 0, j = MyApplication.mCurrentDownloadFileInfos.size(); i < j; i++) {
            if (MyApplication.mCurrentDownloadFileInfos.get(i).getId() == fileInfo.getId()) {
              LogUtil.LOGI(TAG, "delete bug:" + fileInfo.getId());
              MyApplication.mCurrentDownloadFileInfos.remove(i);
              restBackViewState(false);
              mDownloadingAdapter.notifyDataSetChanged();
              getDownloadCount();
              showDownloadingEmptyTip();
              break;
            }
          }
          Intent intent = new Intent(this, DownloadService.class);
          intent.setAction("ACTION_REMOVE");
          intent.putExtra("fileInfo", fileInfo);
          startService(intent);
          break;
        case 0:
          MyApplication.tracker().send(
              new HitBuilders.EventBuilder().setCategory("MainActivity")
                  .setAction("mDownloadingAdapter:copy link").build());
          if (new MyClipboardManager().copyToClipboard(this, fileInfo.getUrl())) {
            Toast.makeText(this, this.getString(R.string.copy_success), Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(this, this.getString(R.string.copy_fail), Toast.LENGTH_LONG).show();
          }
          break;
        case 4:
          // restart the download after a short delay
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(3000);
                mHandler.obtainMessage(MSG_RESTART_DOWNLOAD, fileInfo).sendToTarget();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }).start();
          break;
      }
    }
  }

  /**
   * Addresses starting with http are parsed as they are, anything else is treated as a local path.
   * The MIME type comes from the extension, with flv and webm set by hand and video/mp4 when
   * MimeTypeMap has no type; with no player installed a toast is shown.
   */
  private void play(String playUrl) {
    Intent myIntent = new Intent(Intent.ACTION_VIEW);
    Uri uri;
    if (playUrl.startsWith("http"))
      uri = Uri.parse(playUrl);
    else {
      File file = new File(playUrl);
      uri = Uri.fromFile(file);
    }

    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

    LogUtil.LOGI(TAG, "mimeType after:" + extension + "," + mimeType);

    if (extension.equals("flv")) {
      mimeType = "video/x-flv";
    } else if (extension.equals("webm")) {
      mimeType = "video/webm";
    } else if (mimeType == null || mimeType.isEmpty()) {
      mimeType = "video/mp4";
    }
    LogUtil.LOGI(TAG, "mimeType before:" + extension + "," + mimeType);

    myIntent.setDataAndType(uri, mimeType);
    try {
      startActivity(myIntent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.play_fail, Toast.LENGTH_LONG).show();
      LogUtil.LOGE(TAG, "play", e);
    }
  }

  /**
   * Offers the file through the system chooser to any app that accepts video/mp4.
   */
  private void share(VideoInfo videoInfo) {
    File file = new File(videoInfo.getUrl());
    Uri videoUri = Uri.fromFile(file);
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
    sendIntent.setType("video/mp4");
    startActivity(Intent.createChooser(sendIntent,
        getResources().getString(R.string.chose_share_client)));
  }

  /**
   * After confirmation the file is deleted, and only on success is it removed from the list by its
   * path; a failed delete shows a toast and an exception is logged.
   */
  private void deleteDialog(final VideoInfo videoInfo) {
    new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.delete_video)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            File file = new File(videoInfo.getUrl());
            try {
              file.getAbsolutePath();
              if (file.delete()) {
                mDownloadedAdapter.remove(videoInfo.getUrl());
                mDownloadedAdapter.notifyDataSetChanged();
              } else {
                Toast.makeText(MainActivity.this, R.string.delete_fail, Toast.LENGTH_LONG)
                    .show();
              }
            } catch (Exception e) {
              LogUtil.LOGE(TAG, "Delete video", e);
            }
          }
        }).setNegativeButton(R.string.cancel, null).show();
  }

  /**
   * Prefills the current name and, on click or focus, selects the part before the last dot so
   * typing replaces the name but keeps the extension; the selection bounds come from the initial
   * name, not the edited text.
   */
  private void changeNameDialog(final VideoInfo videoInfo) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(this.getString(R.string.change_video_name));
    View view = View.inflate(MainActivity.this, R.layout.dialog_setvideoname, null);
    final EditText tvVideoName = (EditText) view.findViewById(R.id.videoName);
    tvVideoName.setText(videoInfo.getTitle());
    final String videoName = tvVideoName.getText().toString();
    tvVideoName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (videoName.lastIndexOf('.') > -1)
          ((EditText) v).setSelection(0, videoName.lastIndexOf('.'));
        Tool.showKeyboard(MainActivity.this);
      }
    });

    tvVideoName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          if (videoName.lastIndexOf('.') > -1)
            ((EditText) v).setSelection(0, videoName.lastIndexOf('.'));
          Tool.showKeyboard(MainActivity.this);
        }
      }
    });

    builder.setView(view);

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String videoName = tvVideoName.getText().toString();
        // A non-empty name without an extension gets ".mp4", so "holiday" becomes "holiday.mp4";
        // an unchanged name just closes the dialog.
        if (!videoName.isEmpty() && CommonUtils.getExtFromString(videoName).isEmpty())
          videoName += ".mp4";

        if (videoName.equals(videoInfo.getTitle())) {
          dialog.dismiss();
        } else {
          File oldFile = new File(videoInfo.getUrl());
          File newFile = new File(videoInfo.getFolder(), videoName);
          boolean isChangeSuccess = false;
          // Renames only if the old file exists; on success the MediaStore row with the old path
          // gets the new title and path, and the adapter entry is updated to match.
          if (oldFile.exists()) {
            isChangeSuccess = oldFile.renameTo(newFile);
          }
          LogUtil.LOGI(TAG, "change name" + isChangeSuccess + " from " + videoInfo.getUrl()
              + " to " + newFile.getAbsolutePath());
          if (isChangeSuccess) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Video.Media.TITLE, videoName);
            values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());
            getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Video.Media.DATA + " = ?", new String[] {videoInfo.getUrl()});
            mDownloadedAdapter.changeName(videoInfo.getUrl(), newFile.getAbsolutePath(), videoName);
          } else {
            Toast.makeText(MainActivity.this, R.string.change_failed, Toast.LENGTH_LONG).show();
          }
          dialog.dismiss();
          Tool.hideKeyboard(MainActivity.this);
        }
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        Tool.hideKeyboard(MainActivity.this);
      }
    });

    Dialog dialog = builder.create();
    // Asks for the keyboard to be visible as soon as the dialog opens.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    dialog.show();
  }

  /**
   * Builds suggestions for the typed text: matching history URLs first, and when there are fewer
   * than five, bookmarks fill up to five, so 3 history hits leave room for 2 bookmarks. The
   * adapter is replaced and the threshold set to 1 only when something was found, so an empty
   * result keeps the old suggestions.
   */
  private void loadData(String url) {
    ArrayList<String> initStringlist =
        MyApplication.getWebHistoryDBWritableDatabase().getWebUrl(url);
    if (initStringlist.size() < 5) {
      int remain = 5 - initStringlist.size();
      initStringlist.addAll(MyApplication.getBookmarkDBWritableDatabase().getBookmarksUrl(url,
          remain + ""));
    }

    if (initStringlist.size() > 0) {
      adapter = new CustomAutoCompleteViewAdapter(this, R.layout.autocomplete_item, initStringlist);
      ev_address.setThreshold(1);
      ev_address.setAdapter(adapter);
    }
  }

  /**
   * Looks up the URL in the bookmark table on a background thread and updates the star on the UI
   * thread.
   */
  private class LoadBookmarkIcon extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
      return MyApplication.getBookmarkDBWritableDatabase().isExist(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      isAdded(result);
      super.onPostExecute(result);
    }

  }

  /**
   * Called when a downloading row shows its back view. The first call just records the position;
   * later calls turn off the back view of the recorded row, record the new one and refresh the
   * list.
   */
  @Override
  public void resetBackground(int position) {
    if (backViewShowState.size() < 1) {
      backViewShowState.put(1, position);
    } else {
      int pre_position = backViewShowState.get(1);
      MyApplication.mCurrentDownloadFileInfos.get(pre_position).setIsShowBackView(false);
      backViewShowState.put(1, position);
      mDownloadingAdapter.notifyDataSetChanged();
    }

  }

  /**
   * Saves the current back-forward entry unless it is the first entry or a youtube or blank page,
   * dated as yyyy/MM/dd with the time in milliseconds; a missing favicon becomes the default site
   * icon.
   */
  private void saveWebHistory() {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    WebBackForwardList mWebBackForwardList = web.copyBackForwardList();
    Date dt = new Date(System.currentTimeMillis());
    if (mWebBackForwardList.getCurrentIndex() > 0) {
      WebHistoryItem webHistoryItem =
          mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex());
      if (!webHistoryItem.getUrl().contains("youtube.com")
          && !webHistoryItem.getUrl().contains("about:blank")) {
        Bitmap bitmap = webHistoryItem.getFavicon();
        if (bitmap == null) {
          bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.pic_web1);
        }
        new SaveHistoryTask(webHistoryItem.getTitle(), webHistoryItem.getUrl(), bitmap, sdf
            .format(dt), System.currentTimeMillis() + "").execute();
      }
    }
  }

  /**
   * Variant fed by onPageFinished with the page's own title, URL and favicon; youtube, blank and
   * guide-page addresses are skipped.
   */
  private void saveWebHistory(String title, String url, Bitmap icon) {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    Date dt = new Date(System.currentTimeMillis());
    if (icon == null) {
      icon = BitmapFactory.decodeResource(getResources(), R.mipmap.pic_web1);
    }
    if (!url.contains("youtube") && !url.contains("about:blank") && !title.contains("about:blank")
        && !url.contains(youtubeurl)) {
      new SaveHistoryTask(title, url, icon, sdf.format(dt), System.currentTimeMillis() + "").execute();
    }

  }

  /**
   * URLs saved during this activity's life; SaveHistoryTask writes a URL to the database only the
   * first time it appears here.
   */
  private HashMap<String, WebHistory> webHistoryHashmap = new HashMap<String, WebHistory>();

  class SaveHistoryTask extends AsyncTask<Void, Void, Void> {

    String _title;
    String _url;
    String _time;
    String _second;
    Bitmap _icon;

    /**
     * The title goes through safeString with the URL as fallback.
     */
    public SaveHistoryTask(String title, String url, Bitmap icon, String time, String second) {
      _title = CommonUtils.safeString(title, url);
      _url = url;
      _icon = icon;
      _time = time;
      _second = second;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // All four strings must be non-empty, otherwise the task only logs; a null url, for example,
      // reaches the error branch.
      if (_title != null && !_title.isEmpty() && _url != null && !_url.isEmpty() && _time != null
          && !_time.isEmpty() && _second != null && !_second.isEmpty()) {
        if (!webHistoryHashmap.containsKey(_url)) {
          WebHistory webHistory = new WebHistory();
          webHistory.setTitle(_title);
          webHistory.setUrl(_url);
          if (_icon != null) {
            // The icon is stored as the bytes from DBBitmapDecode.getBytes.
            webHistory.setIcon(DBBitmapDecode.getBytes(_icon));
          } else {
            webHistory.setIcon(null);
          }
          webHistory.setTime(_time);
          webHistory.setSecond(_second);
          webHistoryHashmap.put(_url, webHistory);
          MyApplication.getWebHistoryDBWritableDatabase().insertWebHistory(webHistory);
        }
      } else {
        LogUtil.LOGE(TAG, "SaveHistoryTask Null. title:" + _title + " url:" + _url + " time:"
            + _time + " second:" + _second);
      }
      return null;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    InputMethodManager imm = (InputMethodManager) this
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    return true;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    View v = getCurrentFocus();

    boolean ret = super.dispatchTouchEvent(event);

    if (v instanceof EditText) {
      View w = getCurrentFocus();
      int scrcoords[] = new int[2];
      w.getLocationOnScreen(scrcoords);
      float x = event.getRawX() + w.getLeft() - scrcoords[0];
      float y = event.getRawY() + w.getTop() - scrcoords[1];

      // touch released outside the focused text field: drop focus and hide the keyboard
      if (event.getAction() == MotionEvent.ACTION_UP
          && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
              .getBottom())) {

        v.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
      }
    }
    return ret;
  }

  /********************************************************************************
   *
   * User Comment Relative Methods
   *
   ********************************************************************************/

  /**
   * Comment Process
   */
  private class CommentButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btnCommentNo:
          switch (mCommentType) {
            case ENJOY_THE_APP:
              comment.append("not enjoy;");
              giveUsFeedback();
              break;
            case RATE_PLAY:
            case GIVE_FEEDBACK:
              comment.append("not give feedback;");
              hideComment();
              MyApplication.tracker().send(
                  new HitBuilders.EventBuilder().setCategory("MainActivity")
                      .setAction("userReview:" + String.valueOf(comment)).build());
              break;
          }
          break;
        case R.id.btnCommentYes:
          switch (mCommentType) {
            case ENJOY_THE_APP:
              comment.append("enjoy;");
              commentInPlayStore();
              break;
            case GIVE_FEEDBACK:
              comment.append("give feedback;");
              MyApplication.tracker().send(
                  new HitBuilders.EventBuilder().setCategory("MainActivity")
                      .setAction("userReview:" + String.valueOf(comment)).build());
              Tool.feedback(MainActivity.this);
              hideComment();
              break;
            case RATE_PLAY:
              comment.append("rate with five stars;");
              MyApplication.tracker().send(
                  new HitBuilders.EventBuilder().setCategory("MainActivity")
                      .setAction("userReview:" + String.valueOf(comment)).build());
              Tool.rateOrReview(MainActivity.this, MainActivity.this.getPackageName());
              hideComment();
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Hide Comment Dialogue
   */
  private void hideComment() {
    // Does nothing if the prompt was never inflated or is not showing; otherwise it is hidden and
    // the ad strip returns.
    if (mRlComment != null && mRlComment.isShown()) {
      mRlComment.setVisibility(View.GONE);
      ads.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Comment feedback
   */
  private void giveUsFeedback() {
    mTvCommentTitle.setText(R.string.give_us_feedback);
    mCommentType = GIVE_FEEDBACK;
    mBtnNo.setText(R.string.no_thinks);
    mBtnYes.setText(R.string.of_course);
  }

  /**
   * Comment in Play Store
   */
  private void commentInPlayStore() {
    // Also reveals the star image for the rating question.
    mTvCommentTitle.setText(R.string.rate_play);
    mCommentType = RATE_PLAY;
    findViewById(R.id.star).setVisibility(View.VISIBLE);
    mBtnNo.setText(R.string.no_thinks);
    mBtnYes.setText(R.string.of_course);
  }

  @Override
  public void isAdded(boolean isadd) {
    if (isadd) {
      bookmark.setImageResource(R.mipmap.icon_to_bookmark_hover);
    } else {
      bookmark.setImageResource(R.mipmap.icon_to_bookmark);
    }
  }

  /**
   * The ad strip is made visible here only when the guide is not due; otherwise ok_i_got shows it
   * once the guide is dismissed.
   */
  private void initYoutubeGuide() {
    if (Tool.isShowYoutubeGuide(this)) {
      no_youtube_guide.setVisibility(View.VISIBLE);
      ok_i_got.setVisibility(View.VISIBLE);

    } else {
      no_youtube_guide.setVisibility(View.GONE);
      ok_i_got.setVisibility(View.GONE);
      ads.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Turns on the SDK's debug and error output and keeps the tracker in the static kTracker, shared
   * by every instance.
   */
  private void initKochavaSDK() {
    Feature.enableDebug(true);
    Feature.setErrorDebug(true);
    HashMap<String, Object> datamap = new HashMap<String, Object>();
    datamap.put("kochava_app_id", "YOUR_KOCHAVA_APP_ID");
    kTracker = new Feature(this, datamap);
  }

  /**
   * Creates three interstitials on the same ad unit; each requests a new ad when closed, so the
   * next show can find one loaded.
   */
  public void initAdvertising() {
    String adUnitId = "YOUR_AD_UNIT_ID";
    // Create the interstitial.
    interstitial = new InterstitialAd(this);
    interstitial.setAdUnitId(adUnitId);
    // Begin loading your interstitial.
    requestNewInterstitial();
    interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        super.onAdClosed();
        requestNewInterstitial();
      }
    });
    interstitials = new InterstitialAd(this);
    interstitials.setAdUnitId(adUnitId);
    requestNewInterstitials();
    interstitials.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        super.onAdClosed();
        requestNewInterstitials();
      }
    });

    interstitialss = new InterstitialAd(this);
    interstitialss.setAdUnitId(adUnitId);
    requestNewInterstitialss();
    interstitialss.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        super.onAdClosed();
        requestNewInterstitialss();
      }
    });
  }

  // Request interstitial 1
  private void requestNewInterstitial() {
    AdRequest adRequest =
        new AdRequest.Builder().addTestDevice("YOUR_DEVICE_HASH").build();
    interstitial.loadAd(adRequest);
  }

  // Request interstitial 2
  private void requestNewInterstitials() {
    AdRequest adRequest =
        new AdRequest.Builder().addTestDevice("YOUR_DEVICE_HASH").build();
    interstitials.loadAd(adRequest);
  }

  private void requestNewInterstitialss() {
    AdRequest adRequest =
        new AdRequest.Builder().addTestDevice("YOUR_DEVICE_HASH").build();
    interstitialss.loadAd(adRequest);
  }

  /**
   * Loads both banners at startup; mAdViews is then shown or hidden per page in onPageStarted and
   * by onKeyDown and onResume, while mAdView keeps its layout visibility.
   */
  public void addGoogleAd() {
    mAdView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest =
        new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);
    mAdView.setAdListener(new AdListener() {
      @Override
      public void onAdOpened() {
        super.onAdOpened();
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
      }
    });

    mAdViews = (AdView) findViewById(R.id.adViews);
    AdRequest adRequests =
        new AdRequest.Builder().build();
    mAdViews.loadAd(adRequests);
    mAdViews.setAdListener(new AdListener() {
      @Override
      public void onAdOpened() {
        super.onAdOpened();
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
      }
    });
  }

  /**
   * From API 23, asks for storage reading and phone state together when storage reading is not yet
   * granted; if only phone state is missing, nothing is asked here.
   */
  public void requestPermission() {
    if (Build.VERSION.SDK_INT >= 23) {
      if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(
            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
            REQUEST_PERMISSION_STORAGE_CODE);
      }
    }
  }

  /**
   * Asks for phone state alone under its own request code, which onRequestPermissionsResult does
   * not act on.
   */
  public void requestAnalysisPermission() {
    if (Build.VERSION.SDK_INT >= 23) {
      if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_STATE_CODE);
      }
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_PERMISSION_STORAGE_CODE) {
      boolean isPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (!isPermission) {
        MainActivity.this.finish();
      }

    }

  }


}
