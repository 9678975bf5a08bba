/*
 * Checks from the host's side that a tap on the host activity's button starts a verification, and
 * that server settings restyle that button. Each test builds a HostDriver with its stub server and
 * opens the example host. It then pumps the main looper until its condition holds or the network
 * wait ends, and finally shuts the server down.
 */
package com.velvefen.passbase_sdk

import android.graphics.Color
import android.view.View
import androidx.core.view.ViewCompat
import com.velvefen.example.HostDriver
import com.velvefen.passbase_sdk.data.APIData
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.ui.animation_screen.AnimationScreen
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's side: starting a verification through PassbaseSDK and the host's PassbaseButton. */
@RunWith(RobolectricTestRunner::class)
class HostStartTest {

    @Before
    fun resetData() {
        // apiData is global, so each test starts from a fresh one instead of the last test's
        // session or key.
        apiData = APIData()
    }

    @Test
    fun buttonTapStartsVerificationWithSession() {
        val driver = HostDriver()
        val host = startHost(driver)
        // The tap waits until the button shows, which happens only after the stub server has
        // answered within the wait.
        assertTrue(driver.pumpUntil(NETWORK_WAIT_MS) { host.button.visibility == View.VISIBLE })

        host.button.performClick()

        assertEquals(listOf("onStart"), host.events)
        assertTrue(driver.nextScreen(NETWORK_WAIT_MS) is AnimationScreen)
        // Parsing the id as a UUID and printing it back only matches when the id is a canonical
        // lowercase UUID string.
        assertEquals(apiData.sessionId, UUID.fromString(apiData.sessionId).toString())
        driver.server.shutdown()
    }

    @Test
    fun settingsRestyleHostButton() {
        // The stub's "dark-blue" equals the button's default colour, so this copy names another one.
        val driver = HostDriver(stubSettings {
            it.getJSONObject("customizations").put("button_color", "mint").put("white_label", true)
        })
        val host = startHost(driver)
        // The colour Parse gives for "mint", as CoreRulesTest also checks.
        val mint = Color.rgb(33, 196, 190)

        assertTrue(driver.pumpUntil(NETWORK_WAIT_MS) { ViewCompat.getBackgroundTintList(host.button)?.defaultColor == mint })
        assertEquals(View.VISIBLE, host.button.visibility)
        assertEquals(Color.WHITE, host.button.currentTextColor)
        // Index 0 is the start (left) compound drawable, where the logo would be.
        assertNull("white label hides the logo", host.button.compoundDrawables[0])
        driver.server.shutdown()
    }
}
