// Stand-in for Google Mobile Ads: nothing to initialize, no ads are served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
