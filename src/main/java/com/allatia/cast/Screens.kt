package com.allatia.cast

/**
 * The screens that start commands, passed by name in intents and reported to analytics.
 */
enum class Screens {
    None,
    Main,
    Settings,
    Notification,
    AutoStart,
}
