package cz.quadenex.app

import android.os.Bundle
import com.capacitorjs.plugins.browser.BrowserPlugin
import com.getcapacitor.BridgeActivity
import cz.quadenex.plugin.BroadcastPlugin

/**
 * Host activity for the embedded site.
 *
 * The only non-default thing here is the plugin registration.
 * `registerPlugin` has to run before `super.onCreate`, because that is where
 * the bridge builds itself and binds its plugins.
 */
class MainActivity : BridgeActivity() {

    /**
     * The order of these two lines does not matter. Both must stay above super.onCreate, or
     * neither plugin is bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(BroadcastPlugin::class.java)
        registerPlugin(BrowserPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
