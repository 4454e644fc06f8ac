package com.allatia.cast.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatSeekBar
import android.text.InputType
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.allatia.cast.CastJobService
import com.allatia.cast.PermissionActivity
import com.allatia.cast.R
import com.allatia.cast.Screens
import com.allatia.cast.cast.CastServiceInterface
import com.allatia.cast.settings.thirdparty.ThirdPartySoftwareActivity
import com.allatia.cast.utils.AndroidIntents
import com.allatia.cast.utils.Analytics
import com.allatia.cast.utils.DialogUtils
import com.allatia.cast.utils.SeekBarLogic
import com.allatia.cast.utils.getStringEx
import com.allatia.cast.webrtc.formatPercentToActualBitrate
import org.codechimp.apprater.AppRater
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import kotlin.math.floor

/**
 * Settings screen that ties each row of fragment_settings_new to a key in the default
 * SharedPreferences. onViewCreated reads the stored values into the rows, and each row's listener
 * writes the new value back and reports it through Analytics. The port and bitrate rows also use
 * the cast service held by the hosting SettingsActivity.
 */
class SettingsFragmentNew : Fragment() {

    /**
     * Set while setup or updateStartOnBoot changes the switch from code, so the checked-change
     * listener ignores that change and does not relaunch the permission flow or call
     * updateStartOnBoot again.
     */
    private var disableUIEvents = false

    companion object {
        /**
         * Inclusive upper bound for the start-on-boot delay. An entry of 3600 seconds gives
         * 3,600,000 ms and is still accepted.
         */
        private const val HOUR_IN_MILLIS = DateUtils.HOUR_IN_MILLIS
        /**
         * Tags the startActivityForResult call for PermissionActivity, so onActivityResult can
         * pick out its result and pass other request codes to the superclass.
         */
        private const val START_ON_BOOT_PERMISSION_REQUEST_CODE = 7
    }

    /**
     * Kept as a field. setupStreamingBitrate assigns its value, its change callback and its seek
     * bar view.
     */
    private val mSeekBarLogic: SeekBarLogic = SeekBarLogic(5, 100)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One preferences instance from the host activity goes to every setup method, so the reads
        // here and the writes in the listeners use the same default preferences.
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        setupWebServerPort(prefs)

        // Sets the switch's checked state and whether the delay and cast-source rows are enabled.
        // The two setup calls after it only fill in their text and click listeners.
        setupWebServerStartOnBoot(prefs)
        setupWebServerStartOnBootDelay(prefs)
        setupCastSourceOnBoot(prefs)
        setupStreamingBitrate(prefs)

        setupSendUsFeedback()
        setupRateUsOnGooglePlay()
        setupThirdPartySoftware()
        setupVersion()
    }

    private fun setupThirdPartySoftware() {
        view!!.findViewById<ConstraintLayout>(R.id.layout_third_party_software).setOnClickListener {
            // If the fragment is detached when the row is tapped, context is null and nothing is
            // launched.
            context?.let { context ->
                startActivity(ThirdPartySoftwareActivity.createOpenIntent(context))
            }
        }
    }

    private fun setupRateUsOnGooglePlay() {
        view!!.findViewById<ConstraintLayout>(R.id.layout_rate_us_on_google_play).setOnClickListener {
            AppRater.rateNow(context)
        }
    }

    private fun setupSendUsFeedback() {
        view!!.findViewById<ConstraintLayout>(R.id.layout_send_a_feedback).setOnClickListener {
            try {
                val bodyTemplate = getString(R.string.feedback_email_template)
                // Each placeholder in the template is replaced with device data. SUPPORTED_ABIS is
                // joined with joinToString's default ", " separator, for example "arm64-v8a,
                // armeabi-v7a".
                val body = bodyTemplate.replace("%version%", version)
                    .replace("%sdk%", Build.VERSION.SDK_INT.toString())
                    .replace("%model%", Build.MODEL)
                    .replace("%manufacturer%", Build.MANUFACTURER)
                    .replace("%abis%", Build.SUPPORTED_ABIS.joinToString())
                val email: String = getString(R.string.feedback_email)
                val subject: String = getString(R.string.feedback_subject)
                val intent = AndroidIntents.newEmailIntent(arrayOf(email), subject, body)
                // The chooser lets the user pick which mail app sends the message.
                startActivity(Intent.createChooser(intent, getString(R.string.send_email_using)))
            } catch (ex: Exception) {
                // Any failure while building or launching the email intent is logged as non-fatal
                // and shown as a long toast, so the screen does not crash.
                Analytics.logNonFatal(Screens.Settings, "startActivity for sending feedback", ex)
                Toast.makeText(requireActivity(), getString(R.string.error_send_feedback_failed), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupVersion() {
        view!!.findViewById<TextView>(R.id.txt_version).text = getString(R.string.pref_version_title, version)
    }

    private fun setupStreamingBitrate(prefs: SharedPreferences) {
        // The bitrate is stored as a percentage. formatPercentToActualBitrate converts it only for
        // display.
        val maxBitrateInPercentage = prefs.getInt(getString(R.string.pref_streaming_max_bitrate), CastSettingsDefaults.defaultMaxBitratePercentage())
        view!!.findViewById<TextView>(R.id.txt_streaming_max_bitrate_value).text = maxBitrateInPercentage.formatPercentToActualBitrate()
        mSeekBarLogic.value = maxBitrateInPercentage
        // On each change the label is redrawn and the percentage is saved. The bound cast service,
        // if there is one, is told the new bitrate, and the value is reported to Analytics.
        mSeekBarLogic.onCurrentValueChanged = {
            view!!.findViewById<TextView>(R.id.txt_streaming_max_bitrate_value).text = it.formatPercentToActualBitrate()
            prefs.edit().putInt(getString(R.string.pref_streaming_max_bitrate), it).apply()
            mCastService?.changeBitrate(it)
            Analytics.setStreamingBitrate(it)
        }
        mSeekBarLogic.seekBarView = view!!.findViewById<AppCompatSeekBar>(R.id.seekbar_streaming_max_bitrate)
    }

    private fun setupCastSourceOnBoot(prefs: SharedPreferences) {
        val sourceOnBootPrefKey = getString(R.string.pref_cast_source_on_boot)
        // "Screen" is passed as the default for when nothing is stored.
        val sourceOnBoot = prefs.getStringEx(sourceOnBootPrefKey, "Screen")
        val sourcesEntryValues = resources.getTextArray(R.array.cast_sources_values)
        val sourcesEntries = resources.getTextArray(R.array.cast_sources)
        // The preference holds an entry value, while the row shows the label at the same index in
        // cast_sources. If the stored value is not found, the label falls back to "Screen".
        val currentEntry = getEntryByEntryValue(sourceOnBoot, sourcesEntryValues, sourcesEntries)
        view!!.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_value).text = currentEntry ?: "Screen"

        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_cast_source_on_boot).setOnClickListener {
            context?.let { context ->
                DialogUtils.showList(context, "Cast Source on Boot",
                    sourcesEntries, { index ->
                        view!!.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_value).text = sourcesEntries[index]
                        // One list index picks both the label shown and the value stored. Because
                        // of this, cast_sources and cast_sources_values must keep the same length
                        // and order.
                        prefs.edit().putString(getString(R.string.pref_cast_source_on_boot), sourcesEntryValues[index].toString()).apply()
                        Analytics.setStartOnBootCastSource(sourcesEntryValues[index].toString())
                    })
            }
        }
    }


    /**
     * Null when the fragment has no activity; otherwise it is whatever service the
     * SettingsActivity holds. A host of any other type makes the nullable cast throw
     * ClassCastException.
     */
    val mCastService: CastServiceInterface?
        get() {
            val sa = activity as SettingsActivity?
            return sa?.mService
        }

    private fun setupWebServerStartOnBootDelay(prefs: SharedPreferences) {
        // The delay is stored in milliseconds, but the row shows whole seconds: 30000 becomes "30
        // sec.".
        val startOnBootDelayText = millisToSecondsText(prefs.getLong(getString(R.string.pref_start_on_boot_delay), CastJobService.DEFAULT_DELAY_START_MILLIS))
        view!!.findViewById<TextView>(R.id.txt_webserver_start_on_boot_delay_value).text = startOnBootDelayText

        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_start_on_boot_delay).setOnClickListener {
            // Read again on every tap, so the dialog starts from the latest saved delay rather
            // than the value shown at setup.
            var startOnBootDelay = prefs.getLong(getString(R.string.pref_start_on_boot_delay), CastJobService.DEFAULT_DELAY_START_MILLIS)
            context?.let { context ->
                DialogUtils.showInput(context, "Start on boot delay in seconds", millisToSecondsString(startOnBootDelay), InputType.TYPE_CLASS_NUMBER, { newValue ->
                    var seconds = newValue.toIntOrNull()
                    // Blank or non-numeric input, or a number beyond Int range, parses to null,
                    // and nothing is changed.
                    if (seconds != null)
                    {
                        // An Int multiplied by the Long SECOND_IN_MILLIS gives a Long. For
                        // example, 45 becomes 45000 ms and is saved if it lies between the minimum
                        // delay and one hour, both ends included.
                        val delayInMillis = seconds * DateUtils.SECOND_IN_MILLIS;
                        if (delayInMillis >= CastJobService.MINIMUM_DELAY_START_MILLIS && delayInMillis <= HOUR_IN_MILLIS)
                        {
                            prefs.edit().putLong(getString(R.string.pref_start_on_boot_delay), delayInMillis).apply()
                            view!!.findViewById<TextView>(R.id.txt_webserver_start_on_boot_delay_value).text = millisToSecondsText(delayInMillis)
                            // Analytics gets the seconds as entered, not the saved millisecond
                            // value.
                            Analytics.setStartOnBootDelay(seconds);
                        }
                        else
                        {
                            // out-of-range input falls back to the minimum delay
                            prefs.edit().putLong(getString(R.string.pref_start_on_boot_delay), CastJobService.MINIMUM_DELAY_START_MILLIS).apply();
                            val delayInMillis = CastJobService.MINIMUM_DELAY_START_MILLIS
                            view!!.findViewById<TextView>(R.id.txt_webserver_start_on_boot_delay_value).text = millisToSecondsText(delayInMillis)
                            showInvalidDelayMessage();
                        }
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_ON_BOOT_PERMISSION_REQUEST_CODE) {
            // Only RESULT_PERMITTED turns start-on-boot on. Any other code, including a cancelled
            // activity, stores false and unchecks the switch.
            updateStartOnBoot(resultCode == PermissionActivity.RESULT_PERMITTED)
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called for the permission result and when the switch is turned off. The delay and
     * cast-source rows are enabled or disabled together with the switch, and disabled rows do not
     * respond to taps.
     */
    private fun updateStartOnBoot(isEnabled: Boolean) {
        disableUIEvents = true
        view!!.findViewById<Switch>(R.id.switch_webserver_start_on_boot).isChecked = isEnabled
        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_start_on_boot_delay).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_start_on_boot_delay_title).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_start_on_boot_delay_value).isEnabled = isEnabled
        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_cast_source_on_boot).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_title).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_value).isEnabled = isEnabled
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // This is the only place in this fragment that writes the start-on-boot preference. It is
        // set to true only from onActivityResult after RESULT_PERMITTED.
        prefs.edit().putBoolean(getString(R.string.pref_start_on_boot), isEnabled).apply()
        disableUIEvents = false
    }

    private fun setupWebServerStartOnBoot(prefs: SharedPreferences) {
        // Checking the switch starts PermissionActivity and leaves the preference unchanged until
        // onActivityResult; unchecking saves false at once. In both cases Analytics records the
        // requested state before any permission result arrives.
        view!!.findViewById<Switch>(R.id.switch_webserver_start_on_boot).onCheckedChange { _, isChecked ->
            if (disableUIEvents)
                return@onCheckedChange

            context?.let { context ->
                if (isChecked)
                    startActivityForResult(PermissionActivity.createIntent(context), START_ON_BOOT_PERMISSION_REQUEST_CODE)
                else
                    updateStartOnBoot(false)

                Analytics.setStartOnBoot(isChecked)
            }
        }

        // Defaults to false, so with no saved value the switch is off and the delay and
        // cast-source rows start disabled.
        val isEnabled = prefs.getBoolean(getString(R.string.pref_start_on_boot), false)
        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_start_on_boot_delay).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_start_on_boot_delay_title).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_start_on_boot_delay_value).isEnabled = isEnabled
        disableUIEvents = true
        view!!.findViewById<Switch>(R.id.switch_webserver_start_on_boot).isChecked = isEnabled
        disableUIEvents = false
        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_cast_source_on_boot).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_title).isEnabled = isEnabled
        view!!.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_value).isEnabled = isEnabled

        // performClick toggles the switch, so a tap anywhere on the row reaches the same
        // checked-change listener as a tap on the switch itself.
        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_start_on_boot).setOnClickListener {
            view!!.findViewById<Switch>(R.id.switch_webserver_start_on_boot).performClick()
        }
    }

    private fun setupWebServerPort(prefs: SharedPreferences) {
        // The port is kept as a String preference, so the default port is turned into text before
        // display.
        view!!.findViewById<TextView>(R.id.txt_webserver_port_value).text = prefs.getString(getString(R.string.pref_server_port), CastSettingsDefaults.defaultPort().toString())
        view!!.findViewById<ConstraintLayout>(R.id.layout_webserver_port).setOnClickListener {
            context?.let { context ->
                DialogUtils.showInput(context, "Port", view!!.findViewById<TextView>(R.id.txt_webserver_port_value).text.toString(), InputType.TYPE_CLASS_NUMBER, { newPortStr ->
                    val portInt = newPortStr.toIntOrNull()
                    // Unparsable input is ignored. A number outside portRange shows a toast and
                    // nothing is saved.
                    if (portInt != null) {
                        if (!CastSettingsDefaults.portRange().contains(portInt)) {
                            showInvalidPortMessage()
                        } else {
                            val service = mCastService
                            // If the service is casting on a different port, the host activity
                            // shows its changes-will-take-effect message. The new port is saved in
                            // either case.
                            if (service != null && service.isCasting && service.port != portInt) {
                                val sa = activity as SettingsActivity?
                                sa?.showChangesWillTakeEffectMessage()
                            }
                            view!!.findViewById<TextView>(R.id.txt_webserver_port_value).text = newPortStr
                            // The text is saved as typed, while Analytics gets the parsed number:
                            // "08080" is stored as "08080" and reported as 8080.
                            prefs.edit().putString(getString(R.string.pref_server_port), newPortStr).apply()
                            Analytics.setWebServerPort(portInt)
                        }
                    }
                })
            }
        }
    }

    /**
     * Maps a stored entry value to its label using the two parallel arrays. Returns null when the
     * value is absent.
     */
    private fun getEntryByEntryValue(entryValue: String, entryValues: Array<CharSequence>, entries: Array<CharSequence>): CharSequence? {
        val index = findIndexOfValue(entryValue, entryValues)
        return if (index != -1) entries[index] else null
    }

    private fun findIndexOfValue(entryValue: String, entryValues: Array<CharSequence>): Int {
        // Searches from the last index down, so if a value appears twice the higher index wins.
        // Returns -1 for an empty array or no match.
        for (i in entryValues.indices.reversed()) {
            if (entryValues[i] == entryValue) {
                return i
            }
        }
        return -1
    }

    fun showInvalidPortMessage() {
        // runOnUiThread lets this be called from any thread. When the fragment has no activity,
        // nothing is shown.
        activity?.runOnUiThread { Toast.makeText(requireActivity(), "port must be in the range of 1024 to 65535", Toast.LENGTH_SHORT).show() }
    }

    fun showInvalidDelayMessage() {
        activity?.runOnUiThread { Toast.makeText(requireActivity(), "delay must be in the range of 10 to 3600 seconds", Toast.LENGTH_SHORT).show() }
    }

    fun millisToSecondsText(millis: Long): String {
        // The division is done in Double and floored, so partial seconds are dropped: 1500 ms
        // gives "1 sec.".
        val seconds = floor(millis * 1.0 / DateUtils.SECOND_IN_MILLIS).toInt();
        return "$seconds sec."
    }

    fun millisToSecondsString(millis: Long): String {
        // Floors the same way without the unit, for example 30000 gives "30". This becomes the
        // editable starting text of the delay dialog.
        val seconds = floor(millis * 1.0 / DateUtils.SECOND_IN_MILLIS).toInt();
        return "$seconds"
    }

    /**
     * Returns a fixed string used in the version label and for the feedback email's %version%
     * placeholder.
     */
    private val version: String
        get() {
            return "1.1.0.18"
        }
}
