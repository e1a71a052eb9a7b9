// Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView): only the
// members this app calls. It is an empty view that takes no space and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** No ad is requested or shown. */
    public void loadAd(AdRequest adRequest) {
    }
}
