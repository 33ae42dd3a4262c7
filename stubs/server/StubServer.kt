// Stand-in for the servers that the app reaches and that can't be reached here: the Firebase
// database (db.json, read by stubs/firebase), the Quran web API (radio_arabic.json), the logos and
// the radio streams. It serves them over HTTPS on port 443 of this machine, with the certificate
// that android-build.sh makes; stubs/hosts points the app's host names here. The sample data are the
// files in stubs/data; the streams are made here of silent MPEG audio frames: stream.mp3 a plain
// stream of five minutes, live.m3u8 an HLS playlist of three ten-second segments (seg0.mp3 ...).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    /** Replies that a test sets in place of a file of stubs/data, by file name. */
    val replies = HashMap<String, String>()
    private var server: HttpsServer? = null

    // One MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz (417 bytes, 1152 samples), silent.
    private val frame = ByteArray(417).apply { this[0] = -1; this[1] = -5; this[2] = -112; this[3] = 0x64 }
    private const val FRAMES_PER_SECOND = 44100 / 1152.0

    /** Ten seconds of frames: one HLS segment. */
    private val segment by lazy {
        val frames = (10 * FRAMES_PER_SECOND).toInt()
        ByteArray(frame.size * frames).also { for (i in 0 until frames) frame.copyInto(it, i * frame.size) }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/stub.p12").use { load(it, PASSWORD) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val file = File("stubs/data", name)
        when {
            name == "stream.mp3" -> send(exchange, "audio/mpeg", 0) { out -> repeat((300 * FRAMES_PER_SECOND).toInt()) { out.write(frame) } }
            name.matches(Regex("seg\\d+\\.mp3")) -> send(exchange, "audio/mpeg", segment.size.toLong()) { it.write(segment) }
            name == "live.m3u8" -> {
                val body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                    (0..2).joinToString("") { "#EXTINF:10.0,\nseg$it.mp3\n" } + "#EXT-X-ENDLIST\n"
                send(exchange, "application/vnd.apple.mpegurl", body.length.toLong()) { it.write(body.toByteArray()) }
            }
            replies.containsKey(name) || file.isFile -> {
                val body = replies[name]?.toByteArray() ?: file.readBytes()
                send(exchange, if (name.endsWith(".png")) "image/png" else "application/json", body.size.toLong()) { it.write(body) }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, type: String, length: Long, write: (java.io.OutputStream) -> Unit) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, length)
        try {
            exchange.responseBody.use(write)
        } catch (e: java.io.IOException) {
            // The player closed the stream.
        }
    }

    private val PASSWORD = "changeit".toCharArray()
}
