/*
 * Exposes the server port as a readable and writable setting.
 */
package com.allatia.cast.settings

interface CastSettings {
    var port: Int
}
