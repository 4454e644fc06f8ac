// Stand-in for Google's AdMob AdView (com.google.android.gms.ads), an ad service that is not
// rebuilt here: a plain view that loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes no height, as an AdView with no ad loaded does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd (stand-in: no ad is loaded), " + request);
    }
}
