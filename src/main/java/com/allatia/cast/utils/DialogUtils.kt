/*
 * Shows themed AlertDialogs with OK and Cancel buttons, a text input, or a pickable list, wrapping
 * the caller's context in a ContextThemeWrapper with an app style. Callers pass lambdas, which the
 * helpers adapt to DialogInterface listeners and call with the entered text or the chosen index.
 * Each dialog is built and shown in one call, and no dialog is handed back for later dismissal.
 */
package com.allatia.cast.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.EditText
import com.allatia.cast.R

object DialogUtils {
    /**
     * Wraps each lambda in a listener that ignores the dialog and button arguments; with the
     * defaults, both buttons just close the dialog.
     */
    fun showOkCancel(context: Context, message: String, okAction: () -> Unit = {}, cancelAction: () -> Unit = {}) = showOkCancel(context, message, DialogInterface.OnClickListener { _, _ -> okAction() }, DialogInterface.OnClickListener { _, _ -> cancelAction() })

    /**
     * A null cancelListener still shows the Cancel button, which then only dismisses the dialog.
     */
    fun showOkCancel(context: Context, message: String, okListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener? = null) = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_Light))
            .setMessage(message)
            .setPositiveButton(R.string.ok, okListener)
            .setNegativeButton(R.string.cancel, cancelListener)
            .create()
            .show()

    fun showInput(context: Context, message: String, defaultValue: String, inputType: Int, okAction: (String) -> Unit, cancelAction: () -> Unit = {}) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_input, null)

        val txtInput: EditText = dialogLayout.findViewById(R.id.txt_input)
        txtInput.setText(defaultValue)
        txtInput.inputType = inputType

        AlertDialog.Builder(ContextThemeWrapper(context, R.style.alert_dialog_style))
                .setView(dialogLayout)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { _, _ -> okAction(txtInput.text.toString()) }
                .setNegativeButton(R.string.cancel) { _, _ -> cancelAction() }
                .create()
                .show()
    }

    fun showList(context: Context, title: String, entries: Array<CharSequence>, okAction: (Int) -> Unit, cancelAction: () -> Unit = {}) {
        AlertDialog.Builder(ContextThemeWrapper(context, R.style.alert_dialog_style))
                .setTitle(title)
                .setNegativeButton(R.string.cancel) { _, _ -> cancelAction() }
                .setItems(entries) { _, i -> okAction(i) }
                .show()
    }
}
