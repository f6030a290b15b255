/* Stand-in for Facebook Audience Network's RewardedVideoAd (an ad service, not rebuilt): the type and destroy(). */
package com.facebook.ads;

public class RewardedVideoAd {

    public void destroy() {
    }
}
