package com.ad.core

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors

/** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms] milliseconds of real time. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** An HTTP server on this machine: serves the bodies put under their paths and records each request. */
class LocalServer : AutoCloseable {
    class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap(), val delayMs: Long = 0)

    val answers = Collections.synchronizedMap(mutableMapOf<String, Answer>())
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val answer = answers[exchange.requestURI.path] ?: Answer(404, ByteArray(0))
            Thread.sleep(answer.delayMs)
            answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            exchange.responseBody.use { it.write(answer.body) }
        }
        start()
    }

    val base = "http://localhost:${server.address.port}"

    fun serve(path: String, body: String, status: Int = 200, headers: Map<String, String> = emptyMap(), delayMs: Long = 0) {
        answers[path] = Answer(status, body.toByteArray(), headers, delayMs)
    }

    /** The requests whose path starts with [prefix]. */
    fun requested(prefix: String) = synchronized(requests) { requests.filter { it.startsWith(prefix) } }

    override fun close() = server.stop(0)
}
