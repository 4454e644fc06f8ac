/*
 * Keeps AdMob setup and banner loading behind one private switch that nothing here changes. init
 * registers the app key, and loadAd requests an ad marked for a test device.
 */
package com.allatia.cast.utils

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.allatia.cast.R

object AdsUtils {

    private var isEnabled = true

    fun init(context: Context) {
        if (isEnabled)
            MobileAds.initialize(context, context.getString(R.string.admob_key))
    }

    fun loadAd(adView: AdView) {
        if (isEnabled)
            adView.loadAd(AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build())
    }

}
