package com.ad.core

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/** Runs the main looper, its clock going with real time, until [done] holds, or fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // Wall-clock deadline. Each turn advances the looper by 10 ms, so delayed posts come due at
    // about real pace.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The sleep gives background threads time to progress between looper runs.
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms] milliseconds. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    // The timeout is 10 s beyond [ms], so it can't fire before the period ends.
    idleUntil(ms + 10_000) { System.currentTimeMillis() >= end }
}

/** [seconds] of a silent MP3 stream (MPEG-1 layer III, 128 kbit/s, 44.1 kHz): frames that ExoPlayer extracts. */
fun silentMp3(seconds: Double): ByteArray {
    // One frame is 417 bytes, since 144 × 128000 / 44100 = 417.96 rounds down. Only the header is
    // set; the rest is zero.
    val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
    // Each frame carries 1152 samples, so 1 s gives 44100 / 1152 = 38.3, truncated to 38 frames.
    return ByteArray(0).let { var out = it; repeat((seconds * 44100 / 1152).toInt()) { out += frame }; out }
}

/** An ICY stream: [audio] with a metadata block after each [interval] bytes, holding the next of [titles]. */
fun icyStream(audio: ByteArray, interval: Int, titles: List<String>): ByteArray {
    val out = ByteArrayOutputStream()
    // After each [interval] audio bytes comes one length byte counting 16-byte blocks, then the
    // padded text. Zero blocks means no metadata.
    audio.toList().chunked(interval).forEachIndexed { i, chunk ->
        out.write(chunk.toByteArray())
        val text = titles.getOrNull(i)?.let { "StreamTitle='$it';".toByteArray() } ?: ByteArray(0)
        // Rounds up: a 20-byte title takes 2 blocks, and copyOf pads it with zeros to 32 bytes.
        val blocks = (text.size + 15) / 16
        out.write(blocks)
        out.write(text.copyOf(blocks * 16))
    }
    return out.toByteArray()
}

/**
 * A one-answer ICY server, which sends its header names as written (lower case), as streaming servers do.
 * The part of [body] from [heldFrom] on waits for [resume].
 */
fun icyServer(body: ByteArray, interval: Int, heldFrom: Int = body.size, resume: CountDownLatch = CountDownLatch(0)): ServerSocket =
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            // Only the first connection is served.
            server.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                // Reads the request up to its blank line and otherwise ignores it.
                while (input.readLine().isNotEmpty()) Unit
                val output = socket.getOutputStream()
                // HTTP/1.0 with no Content-Length, so the body ends only when the socket closes.
                output.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: $interval\r\n\r\n".toByteArray() + body.copyOf(heldFrom))
                output.flush()
                // The rest of the body waits for [resume]. The default latch is already at zero,
                // so it goes on at once.
                resume.await()
                output.write(body.copyOfRange(heldFrom, body.size))
            }
        }
    }

/** An HTTP server on this machine: serves the bodies put under their paths (else an empty 200) and records each request. */
class LocalServer(port: Int = 0) : AutoCloseable {
    /**
     * [delayMs] holds the answer back, for timeout and cancel tests.
     */
    class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap(), val delayMs: Long = 0)

    /**
     * Synchronized, because handlers run on pool threads while the test reads and writes these.
     */
    val answers = Collections.synchronizedMap(mutableMapOf<String, Answer>())
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            // Answers are looked up by path alone, so any query gets the same answer.
            val answer = answers[exchange.requestURI.path] ?: Answer(200, ByteArray(0))
            Thread.sleep(answer.delayMs)
            answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            // A length of -1 tells HttpServer there is no body; otherwise the exact length is
            // sent.
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            exchange.responseBody.use { it.write(answer.body) }
        }
        start()
    }

    /**
     * Base URL under the name localhost; the port is the one bound, which is random when [port] is
     * 0.
     */
    val base = "http://localhost:${server.address.port}"

    /** The same server under its loopback address, for the stream and media URLs that must look like web URLs. */
    val loopback = "http://127.0.0.1:${server.address.port}"

    /**
     * Replaces any answer already under [path]; the body is sent as UTF-8 bytes.
     */
    fun serve(path: String, body: String, status: Int = 200, headers: Map<String, String> = emptyMap(), delayMs: Long = 0) {
        answers[path] = Answer(status, body.toByteArray(), headers, delayMs)
    }

    /** The requests whose path starts with [prefix]. */
    fun requested(prefix: String) = synchronized(requests) { requests.filter { it.startsWith(prefix) } }

    /**
     * Stops at once, without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}
