/*
 * Runs the core's jobs end to end against the stub server. These jobs are turning server settings
 * into router steps, skipping the email step for a prefilled email, downloading fonts and a
 * translation, and uploading a completed verification. Each test waits by pumping the main looper
 * through the HostDriver until its callbacks have answered or the network wait ends. Each test
 * then shuts the server down.
 */
package com.velvefen.passbase_sdk.core

import android.app.Activity
import com.velvefen.example.HostDriver
import com.velvefen.passbase_sdk.NETWORK_WAIT_MS
import com.velvefen.passbase_sdk.PassbaseSDK
import com.velvefen.passbase_sdk.awaitStarted
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.APIData
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.model.FontAsset
import com.velvefen.passbase_sdk.model.FontScope
import com.velvefen.passbase_sdk.startHost
import com.velvefen.passbase_sdk.stubSettings
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.animation_screen.AnimationScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The core's jobs as the SDK joins them, answered by the stub server. */
@RunWith(RobolectricTestRunner::class)
class CoreFlowTest {

    @Before
    fun resetData() {
        // apiData and the router are globals, so a fresh apiData keeps one test's key and session
        // out of the next.
        apiData = APIData()
    }

    @Test
    fun serverSettingsBecomeRouterSteps() {
        val driver = HostDriver()
        startHost(driver)
        // The stub settings list the steps up to liveness. uploading after the document step and
        // the closing finish are added by the router.
        val expected = listOf("start", "terms", "email", "country", "identity_document_check",
            "liveness_check", "uploading", "finish")

        // The result is asserted below rather than through pumpUntil's return value, so a timeout
        // fails showing both lists.
        driver.pumpUntil(NETWORK_WAIT_MS) { router.steps == expected }

        assertEquals(expected, router.steps)
        // A step's entry holds its resource list; for country it is the offered country codes in
        // the stub's order.
        assertEquals(listOf("de", "fr", "gb", "us"), router.apiSteps.apiStep["country"])
        driver.server.shutdown()
    }

    @Test
    fun prefilledEmailSkipsEmailStep() {
        val driver = HostDriver(stubSettings {
            // The settings carry just email and liveness, so dropping email leaves one real step.
            it.put("verification_steps", JSONArray("""[{"step": "email"}, {"step": "liveness_check"}]"""))
        })
        // A host gives the email before initializing, so the settings' steps already leave it out.
        val sdk = PassbaseSDK(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The email is set before initialize, since the steps are built when the settings arrive.
        sdk.prefillUserEmail = "ada@example.com"
        sdk.initialize(driver.server.apiKey)
        // No document step is left, so no uploading is inserted; only finish is appended.
        assertTrue(driver.pumpUntil(NETWORK_WAIT_MS) { router.steps == listOf("liveness_check", "finish") })

        sdk.startVerification()

        // The first screen is the animation, and the activity it starts next is the liveness
        // screen, the first remaining step.
        assertTrue(driver.nextScreen(NETWORK_WAIT_MS) is AnimationScreen)
        assertEquals(LivenessScreen::class.java.name, driver.awaitStarted()?.component?.className)
        driver.server.shutdown()
    }

    @Test
    fun fontsAreReadyOnceEachDownloadAnsweredAndAnUnreachableHostGivesNothing() {
        val driver = HostDriver()
        // Binding port 0 takes a free port, which use closes again at once. Nothing listens there,
        // so requests to it fail.
        val unreachable = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/assets/"
        // Three fonts: one the stub server serves, one on the unreachable host, and one without a
        // URL.
        val fonts = listOf(FontAsset(driver.server.url.resolve("/assets/DejaVuSansMono.ttf").toString(), "Mono", FontScope.TITLE),
            FontAsset(unreachable + "DejaVuSansMono.ttf", "Gone", FontScope.SUBTITLE), FontAsset(null, "None", FontScope.BUTTON))
        var typefacesWhenReady: List<Boolean>? = null
        var translationLoaded: Boolean? = null

        // The ready callback records which typefaces are set at the moment it fires, so late loads
        // would not count.
        Customizer.downloadFonts(RuntimeEnvironment.getApplication(), fonts) { typefacesWhenReady = fonts.map { it.typeface != null } }
        API().loadLocalization(unreachable + "translation_en.json", API.ResponseLambda { _, success, _ -> translationLoaded = success })

        // Both callbacks must have answered. A failed download must still report, or this wait
        // would time out.
        assertTrue(driver.pumpUntil(NETWORK_WAIT_MS) { typefacesWhenReady != null && translationLoaded != null })
        // Only the served font gets a typeface. The failed and URL-less ones stay null, yet the
        // ready callback still fires.
        assertEquals(listOf(true, false, false), typefacesWhenReady)
        // The translation request to the closed port reports failure rather than never answering.
        assertEquals(false, translationLoaded)
        driver.server.shutdown()
    }

    @Test
    fun completedVerificationReachesServer() {
        val driver = HostDriver()
        // The key is set directly, since no host initialized the SDK in this test.
        apiData.apiKey = driver.server.apiKey
        val dir = RuntimeEnvironment.getApplication().filesDir
        val front = File(dir, "front.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val back = File(dir, "back.png").apply { writeBytes(byteArrayOf(4, 5)) }
        // The second flag marks back sides, so front.png is the front and back.png the back.
        val document = APICompleteVerificationData("DRIVERS_LICENSE",
            mutableListOf(APIImageData(front.path, false, front.name), APIImageData(back.path, true, back.name)), "ocr")
        var answer: Pair<String?, Boolean>? = null

        API().completeVerification("ada@example.com", null, "de", listOf(document),
            API.ResponseLambda { response, success, _ -> answer = response to success })

        assertTrue(driver.pumpUntil(NETWORK_WAIT_MS) { answer != null })
        // The stub server files the upload under the given email; !! fails the test if no user was
        // stored.
        val user = driver.server.user("ada@example.com")!!
        val stored = user.documents.single()
        assertEquals("DRIVERS_LICENSE", stored.type)
        assertArrayEquals(front.readBytes(), stored.frontImage)
        assertArrayEquals(back.readBytes(), stored.backImage)
        assertEquals("ocr", stored.ocrData)
        assertEquals("de", user.country)
        assertEquals(true, answer!!.second)
        // The identity access key parsed from the response must be the one the server gave this
        // user.
        assertEquals(user.identityAccessKey, Parse.getIdentityAccessKey(answer!!.first))
        driver.server.shutdown()
    }
}
