package com.allatia.cast.utils

/**
 * A runtime permission with the rationale shown when the user has to be told why it is needed.
 */
data class PermissionAndMessage(val permission: String, val message: String)
