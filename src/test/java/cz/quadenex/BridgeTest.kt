package cz.quadenex

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.Bridge
import cz.quadenex.app.MainActivity
import cz.quadenex.broadcast.BroadcastEngine
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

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
    private val answers = mutableListOf<String>()
    private var nextId = 0

    @Before
    fun launch() {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "140.0.0.0" },
        )
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun reset() {
        BroadcastEngine.resetForTest()
    }

    /** Sends a plugin call and returns its callback id; the answer arrives through [idle]. */
    protected fun send(method: String, options: String = "{}", plugin: String = "Broadcast"): String {
        val id = "cb-${nextId++}"
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(
            handler,
            """{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""",
        )
        // Plugin calls run on the bridge's own thread.
        val done = CountDownLatch(1)
        bridge.execute { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        return id
    }

    /** Calls [method] and returns the one answer the web layer gets for it. */
    protected fun call(method: String, options: String = "{}"): String {
        val id = send(method, options)
        return idle().single { "\"callbackId\":\"$id\"" in it }
    }

    /** Runs what is due on the main thread and returns the answers and events sent to the page meanwhile. */
    protected fun idle(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        var last = shadowOf(bridge.webView).lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(bridge.webView).lastEvaluatedJavascript
            if (js != last && js != null && js.startsWith("window.Capacitor.fromNative(")) answers += js
            last = js
        }
        return answers.toList().also { answers.clear() }
    }

    /** Robolectric has no ServiceWorkerController, which the bridge sets a client on. */
    @Implements(ServiceWorkerController::class)
    class ShadowServiceWorkerController {
        companion object {
            @JvmStatic
            @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
            }
        }
    }
}
