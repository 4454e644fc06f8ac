/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.allatia.cast.webrtc;

public class VideoPeerConnectionClient {
}
