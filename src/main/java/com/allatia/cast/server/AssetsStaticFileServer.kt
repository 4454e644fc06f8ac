/*
 * Serves files bundled in the app's assets under a folder, "web" by default. The MIME type comes
 * from the URI's file extension. Text types are decoded into a string and binary types are sent as
 * a byte stream of known length. Before any asset is opened, the URI is normalised so it stays
 * inside the folder.
 */
package com.allatia.cast.server

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.MIME_HTML
import fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

class AssetsStaticFileServer(private val mContext: Context, private val assetsFolder: String = "web") : WebServerHandler {

    /**
     * The extension is lower-cased, so "/app.JS" is served as JavaScript; any extension not listed
     * here gets not-found.
     */
    override fun serve(uri: String, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response = when(File(uri).extension.toLowerCase()) {
            "htm", "html" -> serveStaticTextFile(uri)
            "js" -> serveStaticTextFile(uri, "application/javascript")
            "css" -> serveStaticTextFile(uri, "text/css")
            "txt" -> serveStaticTextFile(uri, MIME_PLAINTEXT)
            "jpeg", "jpg" -> serveStaticBinaryFile(uri, "image/jpeg")
            "ico" -> serveStaticBinaryFile(uri, "image/x-icon")
            "png" -> serveStaticBinaryFile(uri, "image/png")
            else -> Response.notFoundResponse()
        }

    /**
     * When no type is given the file is sent as HTML and decoded as UTF-8.
     */
    private fun serveStaticTextFile(uri: String, mimeType: String = MIME_HTML, encoding: String = "UTF-8"): NanoHTTPD.Response {
        val assetPath = resolveAssetPath(uri) ?: return Response.notFoundResponse()
        val content = InputStreamReader(mContext.assets.open(assetPath), encoding).use { it.readText() }
        return newFixedLengthResponse(Status.OK, mimeType, content)
    }

    /**
     * Resolves the URI against a stack of segments, for example "/css/../index.html" pushes "css",
     * pops it, then pushes "index.html", giving "web/index.html".
     */
    private fun resolveAssetPath(uri: String): String? {
        val segments = ArrayList<String>()
        for (segment in uri.split('/', '\\')) {
            when (segment) {
                "", "." -> {}
                ".." -> if (segments.isEmpty()) return null else segments.removeAt(segments.size - 1)
                else -> segments.add(segment)
            }
        }
        val separator = if (uri.startsWith("/")) "/" else ""
        return assetsFolder + separator + segments.joinToString("/")
    }

    private fun serveStaticBinaryFile(uri: String, mimeType: String): NanoHTTPD.Response {
        val assetPath = resolveAssetPath(uri) ?: return Response.notFoundResponse()
        val inputStream: InputStream = mContext.assets.open(assetPath)
        // The whole file is loaded into memory so its exact size can be given as the fixed
        // response length.
        val fileData = inputStream.use { it.readBytes() }
        return newFixedLengthResponse(Status.OK, mimeType, ByteArrayInputStream(fileData), fileData.size.toLong())
    }
}
