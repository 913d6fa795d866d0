/*
 * Stand-in for Facebook Audience Network's AdView (an ad service, not rebuilt here): an empty
 * View; loadAd shows no ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}
