@file:JvmName("WebRTCVideoStream2Kt")

package com.allatia.cast.webrtc

/**
 * For example, 25 gives (25 * 10000) / 100 = 2500, truncated toward zero.
 */
fun Int.formatPercentToActualBitrate(): String {
    return "${((this * WebRTCVideoStream2.MAX_BITRATE_KBPS) / 100f).toInt()} kbps"
}
