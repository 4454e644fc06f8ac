package com.allatia.cast

import android.widget.TextView
import android.widget.ToggleButton
import com.allatia.cast.host.AndroidHost
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs the app with the system's part played by AndroidHost, and talks to its web server over
 * HTTP as a browser would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var host: AndroidHost
    private val browser = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    @Before
    fun startHost() {
        host = AndroidHost()
    }

    @After
    fun stopHost() {
        host.shutdown()
    }

    protected fun MainActivity.tap(toggleId: Int) = findViewById<ToggleButton>(toggleId).toggle().also { host.pump() }

    protected val MainActivity.status get() = findViewById<TextView>(R.id.txt_status).text.toString()

    protected fun MainActivity.startCast(toggleId: Int, port: Int = 8888) {
        tap(toggleId)
        host.waitUntil("serving") { status == "Serving at http://127.0.0.1:$port" }
    }

    /** A browser's request, answered on another thread while the host keeps the app running. */
    protected fun request(method: String, path: String, body: String = "", port: Int = 8888): Reply {
        val reply: Future<Reply> = browser.submit<Reply> { Reply.of(method, path, body, port) }
        host.waitUntil("$method $path") { reply.isDone }
        return reply.get()
    }

    protected fun connect(): JSONObject = JSONObject(request("POST", "/api/connect").body)

    /** Answers the offer and sends a candidate, as the viewer page does. */
    protected fun answer() {
        request("POST", "/api/setRemoteSdp", """{"type":"answer","sdp":"v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:abcd\r\na=fingerprint:sha-256 00:11\r\n"}""")
        request("POST", "/api/addIceCandidate", candidateJson)
    }

    /** A candidate as the viewer page sends it. */
    protected val candidateJson = """{"candidate":"candidate:2 1 udp 2122260223 127.0.0.1 50000 typ host","sdpMLineIndex":0,"sdpMid":"0"}"""

    class Reply(val status: Int, val head: String, val body: String) {
        fun header(name: String) = head.lines().firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.substringAfter(":")?.trim()

        companion object {
            /** HTTP/1.0 over a socket; the body ends where the output is shut, as the app reads bodies to their end. */
            fun of(method: String, path: String, body: String, port: Int): Reply = Socket("127.0.0.1", port).use { socket ->
                socket.soTimeout = 30_000
                val bytes = body.toByteArray()
                socket.getOutputStream().write("$method $path HTTP/1.0\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
                socket.shutdownOutput()
                val text = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
                val head = text.substringBefore("\r\n\r\n")
                Reply(head.split(" ")[1].toInt(), head, text.substringAfter("\r\n\r\n"))
            }
        }
    }
}
