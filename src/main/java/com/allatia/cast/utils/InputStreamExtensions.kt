/*
 * Reads the whole stream as one string through a buffered reader, using UTF-8 by default.
 */
package com.allatia.cast.utils

import java.io.InputStream

fun InputStream.readText() = this.bufferedReader().readText()
