/*
 * Main screen where the user picks a cast source (screen, back camera or front camera) from three
 * toggle buttons grouped by MyRadioGroup, and where the serving address is shown and shared. In
 * onStart the activity binds to CastService and asks it to leave the foreground. On connect it
 * registers mServiceListener, whose state callbacks redraw the toggles and status text through
 * updateServiceState. Checking a button sends a start intent for that source, and clearing all of
 * them stops the service and resets the screen. In onStop the activity asks the service to go to
 * the foreground, removes its listener and unbinds.
 */
package com.allatia.cast

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import com.google.android.gms.ads.AdView
import com.allatia.cast.cast.CastService
import com.allatia.cast.cast.CastServiceInterface
import com.allatia.cast.cast.Errors
import com.allatia.cast.settings.SettingsActivity
import com.allatia.cast.utils.AdsUtils
import com.allatia.cast.utils.Analytics
import com.allatia.cast.utils.AndroidIntents
import com.allatia.cast.webrtc.CastSource

import org.codechimp.apprater.AppRater

class MainActivity : BaseActivity() {

    private lateinit var radioGroup: MyRadioGroup
    /**
     * Set to true only while updateServiceState writes the toggle states. onRadioButtonChecked
     * ignores any selection callback that arrives while it is true, so UI refreshes driven by the
     * service never lead back into startCast or stopCast.
     */
    private var mDisableUIEvents = false

    /**
     * Registered in onServiceConnected and removed in onStop or stopCast, so it only receives
     * callbacks while the activity is bound.
     */
    private val mServiceListener = object: CastService.ServiceStateListener {
        override fun onError(error: Errors, message: String) {
            // A missing network is shown with a shortcut to Wi-Fi settings; every other error
            // shows only its message.
            val snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator),
                    message,
                    Snackbar.LENGTH_LONG)
            when (error) {
                Errors.NO_NETWORK -> {
                    snackbar.setAction(resources.getString(R.string.notification_action_wifi_settings))
                            { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
                }
                else -> {
                }
            }
            snackbar.show()
        }

        override fun onStateChanged(source: CastSource, address: String?) {
            // View changes must run on the main thread, and this callback gives no guarantee about
            // which thread it is called on.
            runOnUiThread {
                updateServiceState(source, address)
            }
        }
    }

    /**
     * Non-null only between onServiceConnected and the next onStop, stopCast or disconnect.
     * onStop, startCast and stopCast test it to decide whether a bind or unbind is needed.
     */
    private var mService: CastServiceInterface? = null
    /**
     * Last address reported by the service, or null when stopped. onShareClicked reads it.
     */
    private var mAddress: String? = null
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            Log.d(TAG, "onServiceConnected")
            // Bound to CastService; cast the IBinder to get the service instance
            val binder = service as CastService.LocalBinder
            mService = binder.service
            mService?.addListener(mServiceListener)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.d(TAG, "onServiceDisconnected")
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: " + intent?.action)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        radioGroup = MyRadioGroup(
                buttons = listOf<ToggleButton>(
                        findViewById(R.id.screen_radio_button),
                        findViewById(R.id.back_camera_radio_button),
                        findViewById(R.id.front_camera_radio_button)))
        // Id 0 matches none of the three button ids, so clearing every button falls into the else
        // branch of onRadioButtonChecked and stops casting.
        radioGroup.onAllUnChecked = { Log.d(TAG, "all buttons unchecked"); onRadioButtonChecked(0) }
        radioGroup.onChecked = { it -> Log.d(TAG, "button checked : " + it.id); onRadioButtonChecked(it.id) }

        findViewById<ImageButton>(R.id.btn_share_address).setOnClickListener { onShareClicked() }

        val adView: AdView = findViewById(R.id.adView)
        AdsUtils.loadAd(adView)

        Analytics.appEnter()

        AppRater.app_launched(this)
    }

    override fun onStart() {
        super.onStart()
        // With BIND_AUTO_CREATE the bind creates the service if it is not running. The listener is
        // attached later, in onServiceConnected.
        bindService(CastService.createBindIntent(this), mConnection, Context.BIND_AUTO_CREATE)
        startService(CastService.createStopForegroundIntent(this, Screens.Main))
    }

    override fun onStop() {
        // Copied to a local val so that the null check smart-casts and the calls below cannot see
        // mService change.
        val service = mService
        if(service != null) {
            // The foreground request is sent before unbinding, while the service is still known to
            // be alive, so it can keep casting after the screen is hidden. Nothing is sent if the
            // activity was never bound or stopCast already unbound it.
            startService(CastService.createStartForegroundIntent(this, Screens.Main))
            service.removeListener(mServiceListener)
            unbindService(mConnection)
            mService = null
        }
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.cast_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {

        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_item_settings) {
            val intent = SettingsActivity.createOpenIntent(this, Screens.Main)
            ActivityCompat.startActivity(this, intent, null)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun updateServiceState(source: CastSource?, address: String?) {
        Log.d(TAG, "updateServiceState, source: ${source}")
        mDisableUIEvents = true
        mAddress = address
        val addressString = if (address != null) {
            getString(R.string.serving_at) + " " + address
        } else {
            ""
        }
        // Each source branch checks exactly one toggle, shows the share button and shows the
        // address. None clears all toggles, hides the share button and shows the stopped text. A
        // null source changes no views, although mAddress was already updated above.
        when (source) {
            CastSource.Screen -> {
                findViewById<ToggleButton>(R.id.screen_radio_button).isChecked = true
                findViewById<ToggleButton>(R.id.back_camera_radio_button).isChecked = false
                findViewById<ToggleButton>(R.id.front_camera_radio_button).isChecked = false
                findViewById<ImageButton>(R.id.btn_share_address).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txt_status).text = addressString
            }
            CastSource.BackCamera -> {
                findViewById<ToggleButton>(R.id.screen_radio_button).isChecked = false
                findViewById<ToggleButton>(R.id.back_camera_radio_button).isChecked = true
                findViewById<ToggleButton>(R.id.front_camera_radio_button).isChecked = false
                findViewById<ImageButton>(R.id.btn_share_address).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txt_status).text = addressString
            }
            CastSource.FrontCamera -> {
                findViewById<ToggleButton>(R.id.screen_radio_button).isChecked = false
                findViewById<ToggleButton>(R.id.back_camera_radio_button).isChecked = false
                findViewById<ToggleButton>(R.id.front_camera_radio_button).isChecked = true
                findViewById<ImageButton>(R.id.btn_share_address).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txt_status).text = addressString
            }
            CastSource.None -> {
                findViewById<ToggleButton>(R.id.screen_radio_button).isChecked = false
                findViewById<ToggleButton>(R.id.back_camera_radio_button).isChecked = false
                findViewById<ToggleButton>(R.id.front_camera_radio_button).isChecked = false
                findViewById<ImageButton>(R.id.btn_share_address).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.txt_status).text = getString(R.string.server_stopped)
            }
            else -> {
            }
        }
        mDisableUIEvents = false
    }

    private fun onRadioButtonChecked(buttonId: Int) {
        // Drops selections caused by updateServiceState's own isChecked writes.
        if (mDisableUIEvents) return
        when (buttonId) {
            R.id.screen_radio_button -> startCast(CastSource.Screen)
            R.id.back_camera_radio_button -> startCast(CastSource.BackCamera)
            R.id.front_camera_radio_button -> startCast(CastSource.FrontCamera)
            else -> {
                stopCast()
            }
        }
    }

    private fun onShareClicked() {
        Analytics.shareAddress(Screens.Main)
        val address = mAddress
        // A null or empty address does nothing. If no app can take the share intent, startActivity
        // throws; the error is logged as non-fatal and a toast is shown instead of crashing.
        if (address != null && address.isNotEmpty()) {
            try {
                startActivity(AndroidIntents.newShareIntent(address, getString(R.string.share_address_subject)))
            } catch (e: Exception) {
                Analytics.logNonFatal(Screens.Main, "startActivity for share address", e)
                Toast.makeText(this, getString(R.string.error_share_failed), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startCast(source: CastSource) {
        Log.d(TAG, "startCast")
        // stopCast may have unbound the service earlier. Binding again here reattaches the
        // listener once the connection completes, so this start's state changes reach the UI.
        if(mService == null) {
            bindService(CastService.createBindIntent(this), mConnection, Context.BIND_AUTO_CREATE)
        }
        Log.d(TAG, "startCast, call startService()")
        this.startService(CastService.createStartIntent(this, source, Screens.Main))
    }

    private fun stopCast() {
        Log.d(TAG, "stopCast")
        // The listener is detached and the service unbound before stopService, so the bound
        // connection does not keep the service alive after the stop request.
        if(mService != null) {
            mService?.removeListener(mServiceListener)
            unbindService(mConnection)
            mService = null
        }
        stopService(CastService.createStopIntent(this, Screens.Main))
        // The listener has already been removed and will not report the stop, so the screen is
        // reset here directly.
        updateServiceState(CastSource.None, null)
    }

    companion object {
        private const val TAG = "SR.MainActivity"
        /**
         * With CLEAR_TOP plus SINGLE_TOP, an existing instance is reused instead of a new one
         * being stacked on top.
         */
        fun createOpenIntent(context: Context): Intent {
            // An explicit intent that brings an existing instance of this activity to the front.
            return Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        }
    }
}
