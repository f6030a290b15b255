/* Stand-in for Facebook Audience Network's InterstitialAd (an ad service, not rebuilt): the type and destroy(). */
package com.facebook.ads;

public class InterstitialAd {

    public void destroy() {
    }
}
