/*
 * Pairs a request's path with the NanoHTTPD session that carries it.
 */
package com.allatia.cast.server

import fi.iki.elonen.NanoHTTPD

class Call(val path: String, val session: NanoHTTPD.IHTTPSession)
