/*
 * Runs one stub backend per JVM, started on first use of the object, and builds clients against
 * it. client points the API base property at that port before building a client with its own
 * in-memory token session, and account registers a fresh user through such a client.
 */
package com.drarolix.core.net

import com.drarolix.core.GcSession
import com.drarolix.core.data.InMemoryTokenStore
import com.drarolix.stubs.backend.StubBackend

/** One stand-in backend per test JVM; clients are built as the app builds them, pointed at it. */
object StandIn {
    private val port = StubBackend().start()
    private var n = 0

    fun client(token: String? = null): Pair<GcApi, GcSession> {
        System.setProperty(API_BASE_PROPERTY, "http://127.0.0.1:$port")
        val session = GcSession(InMemoryTokenStore(token))
        return GcApi(buildGcClient(session), session) to session
    }

    /**
     * The counter and the nanosecond suffix keep the generated addresses distinct across calls.
     */
    fun email() = "driver${++n}-${System.nanoTime() % 100000}@example.com"

    /** A newly registered, signed-in account. */
    suspend fun account(name: String = "Test Driver"): Pair<GcApi, GcSession> =
        client().also { it.first.register(email(), "password-123", name) }
}

/**
 * Each byte prints as two lowercase hex digits, so a SHA-256 digest gives 64 characters.
 */
fun sha256(b: ByteArray): String = java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/** A real PNG of [w]×[h] pixels. */
fun png(w: Int, h: Int): ByteArray = java.io.ByteArrayOutputStream().also {
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()
