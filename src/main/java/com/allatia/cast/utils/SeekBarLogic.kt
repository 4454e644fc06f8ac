/*
 * Keeps an integer in the range min..max in sync with a SeekBar fixed at 0..100, converting
 * linearly in both directions. Dragging updates value, and onCurrentValueChanged fires once when
 * the touch ends.
 */
package com.allatia.cast.utils

import android.widget.SeekBar

class SeekBarLogic(var min: Int = DEFAULT_MIN_VALUE,
                   var max: Int = DEFAULT_MAX_VALUE,
                   var value: Int = DEFAULT_INIT_VALUE) {

    companion object {
        const val DEFAULT_INIT_VALUE = 85
        const val DEFAULT_MIN_VALUE = 0
        const val DEFAULT_MAX_VALUE = 100

        private fun normalizeAB(minA: Int, maxA: Int, valueA: Int, minB: Int, maxB: Int): Int {
            // Maps linearly and truncates: with min 10 and max 50, value 30 gives progress 50, and
            // progress 50 maps back to 30.
            return ((maxB - minB) * 1f / (maxA - minA) * (valueA - minA) + minB).toInt()
        }
    }


    var onCurrentValueChanged: (currentValue: Int) -> Unit = {}

    var seekBarView: SeekBar? = null
        set(value) {
            field = value
            value?.let {
                val seekMax = 100
                val seekPos = normalizeAB(min, max, this.value, 0, seekMax)
                value.max = seekMax
                value.progress = seekPos
            }

            // The listener is attached after progress is set, so positioning the bar does not
            // round-trip value through it.
            value?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    this@SeekBarLogic.value = normalizeAB(0, 100, progress, min, max)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    onCurrentValueChanged(this@SeekBarLogic.value)
                }
            })
        }
}
