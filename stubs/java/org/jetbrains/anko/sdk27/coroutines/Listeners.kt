// Stand-in for the Anko library (org.jetbrains.anko.sdk27.coroutines), which no registry serves
// here: only the member the app calls, with a plain handler in place of a coroutine.
package org.jetbrains.anko.sdk27.coroutines

import android.widget.CompoundButton

fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }
}
