// Stand-in for Google Mobile Ads AdView: an empty view as high as its AdSize that keeps the last request it was asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** A banner is as high as its size and takes the full width it is given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = adSize == null ? 0 : Math.round(adSize.getHeight() * density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void loadAd(AdRequest request) {
        // Only stores the request: nothing loads, and an unset size or unit id is accepted, where
        // the real loadAd throws IllegalStateException.
        lastRequest = request;
    }

    /** The request last passed to loadAd, or null. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
