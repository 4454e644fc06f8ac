/*
 * Shows the bundled third-party software notice in a WebView under a toolbar with an up arrow, and
 * loads a banner ad below it. onCreate must set the layout first, because every later step looks
 * views up in it. It then installs the toolbar as the action bar, tints its back icon, loads the
 * HTML asset and requests the ad. Other screens open it through the companion's intent factory.
 */
package com.allatia.cast.settings.thirdparty

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import com.google.android.gms.ads.AdView
import com.allatia.cast.R
import com.allatia.cast.utils.AdsUtils

class ThirdPartySoftwareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_third_party_software)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        changeBackIconColor()
        loadDocument()
        AdsUtils.loadAd(findViewById<AdView>(R.id.adView))
    }

    private fun loadDocument() {
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/third_party_software.html");
    }

    private fun changeBackIconColor() {
        // The navigation icon is null-checked, so if the toolbar has no icon the white tint is
        // skipped.
        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(ResourcesCompat.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_ATOP)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves exactly like the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun createOpenIntent(context: Context) = Intent(context, ThirdPartySoftwareActivity::class.java)
    }

}
