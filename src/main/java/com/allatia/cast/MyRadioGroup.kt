/*
 * Makes a set of independent compound buttons act as a single-choice group: checking one unchecks
 * the others and fires onChecked, while unchecking a button from outside the group fires
 * onAllUnChecked.
 */
package com.allatia.cast

import android.util.Log
import android.view.View
import android.widget.CompoundButton

class MyRadioGroup(private val buttons: List<CompoundButton>) {
    /**
     * True only while uncheckAllExceptFor runs, so the listener skips the change events caused by
     * the group's own unchecking; otherwise each of them would call onAllUnChecked.
     */
    private var ignoreCheckedEvent = false

    var onChecked: (view: CompoundButton) -> Unit = { _ -> }
    var onAllUnChecked: () -> Unit = { }

    init {
        for (button in buttons) {
            button.setOnCheckedChangeListener { buttonView, isChecked ->
                Log.d(TAG, "checked change, id: ${buttonView.id}, isChecked: $isChecked, ignoreCheckedEvent: $ignoreCheckedEvent")
                if (ignoreCheckedEvent) {
                    return@setOnCheckedChangeListener
                }
                if (isChecked) {
                    uncheckAllExceptFor(buttonView)
                    onChecked(buttonView)
                } else {
                    // Unchecks made by the group are filtered out by the flag above, so this runs
                    // only when a button is unchecked from outside the group.
                    onAllUnChecked()
                }
            }
        }
    }

    private fun uncheckAllExceptFor(exceptional: View?) {
        Log.d(TAG, "uncheckAllExceptFor, ${exceptional?.id}")
        ignoreCheckedEvent = true
        buttons
            .filter { it != exceptional }
            .forEach { it.isChecked = false }
        ignoreCheckedEvent = false
    }

    companion object {
        private const val TAG = "SR.MyRadioGroup"
    }
}
