/*
 * Stand-in for Facebook Audience Network's AudienceNetworkAds (an ad service, not rebuilt here):
 * initialize does nothing.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
