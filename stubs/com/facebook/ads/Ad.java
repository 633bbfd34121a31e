// Stand-in for the Audience Network SDK's Ad (ad/tracking service not rebuilt); it loads nothing.
package com.facebook.ads;

/** Any ad, as listeners receive it. */
public interface Ad {
}
