/*
 * Loads one Facebook native ad and shows it in this screen's layout. onCreate binds the title,
 * body, social-context and image views, then showNativeAd creates the NativeAd, attaches a
 * listener and requests the ad. When the load completes, the listener fills the bound views,
 * appends labels for the title and call-to-action to MainContainer and downloads the cover and
 * icon into the image views. It then registers the container so that taps on it count as ad
 * interaction. Error and click callbacks are received but do nothing.
 */
package com.renbevo.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;

public class FacebookAdActivity extends Activity {
    /**
     * Kept in a field so the listener can compare the loaded ad against it and read its content.
     */
    private NativeAd nativeAd;
    private ImageView nativecoverImage;
    private ImageView nativeIconImage;
    private TextView nativeAdTitle;
    private TextView nativeAdBody;
    private TextView nativeAdSocialContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_ad);

        nativecoverImage = (ImageView) findViewById(R.id.coverImage);
        nativeIconImage = (ImageView) findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView) findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView) findViewById(R.id.nativeAdBody);
        nativeAdSocialContext = (TextView) findViewById(R.id.nativeAdSocialContext);

        showNativeAd();
    }

    private void showNativeAd() {
        AdSettings.addTestDevice("ddd");

        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        // The listener must be set before loadAd so that the load result reaches it.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only the ad requested here is rendered; a callback for any other Ad instance is
                // ignored.
                if (ad == nativeAd) {
                    String titleForAd = nativeAd.getAdTitle();
                    NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                    NativeAd.Image iconForAd = nativeAd.getAdIcon();
                    String socialContextForAd = nativeAd.getAdSocialContext();
                    String titleForAdButton = nativeAd.getAdCallToAction();
                    String textForAdBody = nativeAd.getAdBody();


                    // Logs the title, social context, call-to-action and body, each followed by >,
                    // so an empty part shows as two adjacent separators.
                    Log.i("MainActivity", titleForAd + ">" + socialContextForAd + ">" + titleForAdButton + ">" + textForAdBody + ">");


                    LinearLayout nativeAdContainer = new LinearLayout(getApplicationContext());
                    LinearLayout mainContainer = (LinearLayout) findViewById(R.id.MainContainer);
                    TextView titleLabel = new TextView(getApplicationContext());
                    titleLabel.setText(titleForAd);

                    // Setting text for the Ad elements
                    nativeAdTitle.setText(titleForAd);
                    nativeAdBody.setText(textForAdBody);
                    nativeAdSocialContext.setText(socialContextForAd);
                    TextView AdButtonLabel = new TextView(getApplicationContext());
                    AdButtonLabel.setText(titleForAdButton);

                    // These labels are created at runtime and appended after the views already
                    // inside MainContainer.
                    mainContainer.addView(AdButtonLabel);


                    mainContainer.addView(titleLabel);

                    LinearLayout imagelLayout = new LinearLayout(getApplicationContext());
                    LinearLayout.LayoutParams imagelLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    imagelLayout.setLayoutParams(imagelLayoutParam);
                    // The SDK fetches the cover and icon images and places them into the
                    // ImageViews bound in onCreate.
                    NativeAd.downloadAndDisplayImage(coverImage, nativecoverImage);
                    NativeAd.downloadAndDisplayImage(iconForAd, nativeIconImage);
                    mainContainer.addView(nativeAdContainer);
                    // Registering the whole container makes taps anywhere in it, including the
                    // added labels, go to the ad.
                    nativeAd.registerViewForInteraction(mainContainer);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        // Request an ad
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

        // Returning false leaves the touch unconsumed, so the event is still handled normally.
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
    }

}
