package com.allatia.cast

/**
 * Implement this interface to listen for background/foreground state changes.
 */
interface ApplicationBackgroundState {
    /**
     * When the app has gone to the background.
     */
    fun appInBackground()

    /**
     * When an Activity in the app has started.
     */
    fun appInForeground()
}
