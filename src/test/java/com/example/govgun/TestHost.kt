package com.example.govgun

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * Stand-in for the analytics server and the push server, on this machine: it keeps each JSON body
 * posted to it and answers a GET with [served]. Analytics' API_URL keeps its https address: this
 * JVM's https requests are sent here instead.
 */
object StandInServer {
    val posted = LinkedBlockingQueue<JSONObject>()
    @Volatile var served = "{}"
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") posted.add(JSONObject(exchange.requestBody.reader().readText()))
            val body = served.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://localhost:${server.address.port}/push.json"

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", "localhost", server.address.port, u.file).openConnection()
            }
        }
    }

    /** The next event that arrived, or null when none arrives within two seconds. */
    fun nextEvent(): JSONObject? = posted.poll(2, java.util.concurrent.TimeUnit.SECONDS)
}

fun launcherIntent(): Intent = RuntimeEnvironment.getApplication().let {
    it.packageManager.getLaunchIntentForPackage(it.packageName)!!
}

fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Runs the main looper until [done]: MainActivity's start-up steps run on a thread of their own. */
fun waitUntil(done: () -> Boolean) {
    repeat(100) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    fail("timed out")
}

fun lastJs(activity: MainActivity): String? = shadowOf(activity.webView).lastEvaluatedJavascript
