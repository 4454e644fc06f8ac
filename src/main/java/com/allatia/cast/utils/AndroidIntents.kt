package com.allatia.cast.utils

import android.content.Intent
import android.net.Uri

object AndroidIntents {

    /**
     * A chooser for sharing the text as plain text, with the subject for apps that use one.
     */
    fun newShareIntent(text: String, subject: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        return Intent.createChooser(intent, subject)
    }

    /**
     * Only e-mail apps answer a mailto: ACTION_SENDTO.
     */
    fun newEmailIntent(addresses: Array<String>, subject: String, body: String): Intent {
        return Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, addresses)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
    }
}
