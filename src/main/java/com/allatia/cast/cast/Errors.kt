/*
 * Error kinds the presenter and controller report to the view.
 */
package com.allatia.cast.cast

enum class Errors {
    NO_PERMISSION,
    NO_NETWORK,
    PORT_ALREADY_IN_USE,
    UNKNOWN_ERROR,
    VERY_WRONG,
}
