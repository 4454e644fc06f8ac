// Stand-in for the Anko library (org.jetbrains.anko), which no registry serves here: only the
// member the app calls.
package org.jetbrains.anko

import android.app.NotificationManager
import android.content.Context

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
