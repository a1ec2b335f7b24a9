/*
 * Checks that launching MainActivity registers the Broadcast and Browser plugins and that a
 * getState call through the bridge succeeds with the idle state.
 */
package cz.quadenex.app

import cz.quadenex.BridgeTest
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : BridgeTest() {

    @Test
    fun launchBindsBothPluginsAndAnswersThroughTheBridge() {
        assertNotNull(bridge.getPlugin("Broadcast"))
        assertNotNull(bridge.getPlugin("Browser"))

        val answer = call("getState")

        assertTrue(answer, "\"success\":true" in answer)
        assertTrue(answer, "\"name\":\"idle\"" in answer)
    }
}
