// Stand-in for the Audience Network SDK's AdError (ad/tracking service not rebuilt); it loads nothing.
package com.facebook.ads;

/** An ad error; the stand-in never reports one. */
public class AdError {
}
