/*
 * Base for Robolectric tests that reach the app through its Capacitor bridge. @Before launches
 * MainActivity, and @After resets BroadcastEngine, a process-wide object, so broadcast state never
 * leaks between tests. send posts a raw bridge message and waits for the bridge thread; idle then
 * runs the main looper and records each fromNative script in page; call joins the two and picks
 * out the answer for one callback id. eventually and awaitState poll against real time for work
 * done on other threads, and IngestListener gives a stream a local TCP peer.
 */
package cz.quadenex

import android.Manifest
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.Bridge
import cz.quadenex.app.MainActivity
import cz.quadenex.broadcast.BroadcastEngine
import cz.quadenex.broadcast.BroadcastService
import cz.quadenex.broadcast.BroadcastState
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Launches MainActivity as Android does and talks to the plugins the way Capacitor's JavaScript
 * side does: messages into the bridge's handler, answers read from the JavaScript it evaluates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeTest.ShadowServiceWorkerController::class])
abstract class BridgeTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var activity: ActivityController<MainActivity>
    protected val bridge: Bridge get() = activity.get().bridge
    /**
     * Every fromNative script evaluated during the test, in order. It only grows, so lookups match
     * on the callback id.
     */
    protected val page = mutableListOf<String>()
    private var nextId = 0

    @Before
    fun launch() {
        // Set before the activity is built, so the launch already sees a WebView package and
        // version.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "140.0.0.0" },
        )
        // Binding to a Custom Tabs service fails, as on a device without one.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        // setup() takes the activity through create, start and resume, so the bridge exists in
        // each test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun reset() {
        BroadcastEngine.resetForTest()
    }

    /**
     * POST_NOTIFICATIONS is left ungranted.
     */
    protected fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /** Sends a plugin call and returns its callback id; the answer arrives through [idle]. */
    protected fun send(method: String, options: String = "{}"): String {
        val id = "cb-${nextId++}"
        // postMessage is invoked by reflection on the object the WebView exposes as androidBridge,
        // as page JavaScript would call it.
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(
            handler,
            """{"type":"message","callbackId":"$id","pluginId":"Broadcast","methodName":"$method","options":$options}""",
        )
        // Plugin calls run on the bridge's own thread.
        val done = CountDownLatch(1)
        // A runnable queued behind the plugin call on the bridge thread; once it has run, so has
        // the call.
        bridge.execute { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        return id
    }

    /** Calls [method] and returns the one answer the web layer gets for it. */
    protected fun call(method: String, options: String = "{}"): String {
        // Matches the full "callbackId":"cb-1" text, so cb-1 does not also match cb-10.
        val id = "\"callbackId\":\"${send(method, options)}\""
        idle()
        // single fails the test when there is no answer or more than one.
        return page.single { id in it }
    }

    /** Runs what is due on the main thread, keeping in [page] each answer and event sent to the web layer. */
    protected fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        // Starting from the script already evaluated keeps an earlier answer from being recorded
        // again.
        var last = shadowOf(bridge.webView).lastEvaluatedJavascript
        while (!looper.isIdle) {
            // Runs one task at a time, so each script is seen before a later one replaces it.
            looper.runOneTask()
            val js = shadowOf(bridge.webView).lastEvaluatedJavascript
            if (js != last && js != null && js.startsWith("window.Capacitor.fromNative(")) page += js
            last = js
        }
    }

    /** The object a fromNative answer or event carries. */
    protected fun json(answer: String) = JSONObject(answer.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))

    /** Runs the main thread until [done] holds, waiting for the stream's own thread. */
    protected fun eventually(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Waits ten seconds of real time at most, and the failure names the engine state.
            check(System.currentTimeMillis() < until) { "still not done; state ${BroadcastEngine.state.value}" }
            idle()
            // Gives other threads time to post their work to the main looper.
            Thread.sleep(5)
        }
    }

    protected fun awaitState(done: (BroadcastState) -> Boolean): BroadcastState {
        eventually { done(BroadcastEngine.state.value) }
        return BroadcastEngine.state.value
    }

    /**
     * Brings up the service that the engine asked for, as Android would. onStartCommand is called
     * directly: the controller's startCommand runs the main thread itself, and events sent then would
     * miss [page].
     */
    protected fun startRequestedService(): ServiceController<BroadcastService> {
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(BroadcastService::class.java, intent).create().also { it.get().onStartCommand(intent, 0, 1) }
    }

    /** A private field of the engine, for what only the stand-in devices show. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> engine(field: String): T =
        BroadcastEngine::class.java.getDeclaredField(field).apply { isAccessible = true }.get(BroadcastEngine) as T

    /** An ingest server on this machine: accepts one connection and reads what comes. */
    protected class IngestListener : AutoCloseable {
        /**
         * Port 0 lets the system pick a free port; the socket is bound to loopback with a backlog
         * of one.
         */
        private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        @Volatile var received = 0L
        @Volatile private var peer: Socket? = null
        val url = "rtmp://${server.inetAddress.hostAddress}:${server.localPort}/live"

        init {
            thread(isDaemon = true) {
                runCatching {
                    // Kept so that close() can also close the accepted socket and so end the read
                    // loop.
                    val socket = server.accept().also { peer = it }
                    // close() may have come between accept and the line above.
                    if (server.isClosed) socket.close()
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val n = socket.getInputStream().read(buffer)
                        // -1 means the client closed its end; a read that throws after close()
                        // ends the thread through runCatching.
                        if (n < 0) break
                        received += n
                    }
                }
            }
        }

        override fun close() {
            server.close()
            peer?.close()
        }
    }

    /** Robolectric has no ServiceWorkerController, which the bridge sets a client on. */
    @Implements(ServiceWorkerController::class)
    class ShadowServiceWorkerController {
        companion object {
            @JvmStatic
            @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                // Only setting a client is supported; asking for settings throws.
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
            }
        }
    }
}
