// Stand-in for Google's AdMob MobileAds (com.google.android.gms.ads), an ad service that is not
// rebuilt here: initialising only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.d("MobileAds", "initialize (stand-in: no ads), app: " + applicationCode);
    }
}
