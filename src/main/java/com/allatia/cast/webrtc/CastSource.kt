/*
 * Names the possible video sources for a cast: none, either camera, or the screen.
 */
package com.allatia.cast.webrtc

enum class CastSource {
    None,
    BackCamera,
    FrontCamera,
    Screen,
}
