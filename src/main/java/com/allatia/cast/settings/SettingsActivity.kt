/*
 * Hosts the settings screen. On first creation it adds the preferences fragment, loads an ad and
 * reports which screen opened it, taking the name from an intent extra. While the activity is
 * started it binds to the cast service and asks it to leave foreground mode. On stop, if a service
 * was delivered, it asks the service to return to foreground and then unbinds. A snackbar can send
 * a restart intent so that changed settings take effect.
 */
package com.allatia.cast.settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.Snackbar
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import com.allatia.cast.BaseActivity
import com.allatia.cast.R
import com.allatia.cast.Screens
import com.allatia.cast.cast.CastService
import com.allatia.cast.cast.CastServiceInterface
import com.allatia.cast.utils.AdsUtils
import com.allatia.cast.utils.Analytics

class SettingsActivity : BaseActivity() {
    var mService: CastServiceInterface? = null

    companion object {
        private const val TAG = "SR.SettingsActivity"
        private const val EXTRA_SCREEN_NAME = "screen.name"

        /**
         * Stores the screen as its enum name so that onCreate can rebuild it with valueOf.
         */
        fun createOpenIntent(context: Context, screen: Screens) =
                Intent(context, SettingsActivity::class.java).putExtra(EXTRA_SCREEN_NAME, screen.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.pref_container, SettingsFragmentNew())
                    .commit()
        }
        AdsUtils.loadAd(findViewById(R.id.adView))

        // A missing extra yields "None" from the default, while a missing extras bundle yields
        // null, which orElse then covers.
        val screenName = intent?.extras?.getString(EXTRA_SCREEN_NAME, Screens.None.name)
        // valueOf throws IllegalArgumentException for any name that is not a Screens constant.
        val screen = Screens.valueOf(screenName.orElse(Screens.None.name))

        Analytics.enterSettings(screen)

        changeBackIconColor()
    }

    private fun changeBackIconColor() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val upArrow = toolbar.navigationIcon
        // SRC_ATOP paints white only over the icon's opaque pixels, which keeps its shape.
        upArrow?.setColorFilter(ResourcesCompat.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_ATOP)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        bindService(CastService.createBindIntent(this), mConnection, Context.BIND_AUTO_CREATE)
        startService(CastService.createStopForegroundIntent(this, Screens.Settings))
    }

    override fun onStop() {
        // This block runs only after onServiceConnected has set mService; until then, no
        // foreground intent is sent and no unbind happens.
        mService?.let {
            startService(CastService.createStartForegroundIntent(this, Screens.Settings))
            unbindService(mConnection)
            mService = null
        }
        super.onStop()
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the service runs in the same process and returns its LocalBinder.
            val binder = service as CastService.LocalBinder
            mService = binder.service
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
        }
    }

    fun showChangesWillTakeEffectMessage() {
        Snackbar.make(
                findViewById(R.id.coordinator),
                R.string.settings_msg_server_restart_required,
                Snackbar.LENGTH_LONG)
                .setAction(R.string.settings_action_server_restart) {
                    Log.d(TAG, "showChangesWillTakeEffectMessage, call startService()")
                    restartService()
                }
                .show()
    }

    private fun restartService() {
        Log.d(TAG, "restartService, call startService()")
        startService(CastService.createRestartIntent(this, Screens.Settings))
    }
}

/**
 * Returns the receiver, or defaultValue when the receiver is null.
 */
internal fun String?.orElse(defaultValue: String): String = this ?: defaultValue
