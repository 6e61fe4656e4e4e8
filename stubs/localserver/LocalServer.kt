// Stand-in for the app's HTTP servers (model files, the knowledge pack, the update's version.json
// and APK, the log endpoint): serves a folder on 127.0.0.1 and takes POSTs. Every POST body is
// kept in [received] and appended as one line to <folder>/received.jsonl.
// Start for a run: java -cp <classes>:<kotlin-stdlib.jar> localserver.LocalServerKt <folder> [port]
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class LocalServer(val root: File, port: Int = 0) : AutoCloseable {
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod == "POST") {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received.add(body)
            synchronized(this) { File(root, "received.jsonl").appendText(body.replace("\n", " ") + "\n") }
            exchange.sendResponseHeaders(200, -1)
            return
        }
        val file = File(root, exchange.requestURI.path.removePrefix("/")).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.canonicalPath + File.separator)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val type = if (file.extension == "json") "application/json" else "application/octet-stream"
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = LocalServer(File(args.getOrElse(0) { "." }).absoluteFile, args.getOrNull(1)?.toInt() ?: 8080)
    println("serving ${server.root} at ${server.url}")
}
