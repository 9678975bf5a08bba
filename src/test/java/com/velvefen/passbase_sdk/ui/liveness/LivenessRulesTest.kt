/*
 * Tests, without a camera, the rules behind the selfie challenges: FVChallenge.transition turning
 * server parameters into challenges, FaceDetectPresenter's choice to start recording and its
 * behaviour after release, and SelfieSettings parsing. Presenters get a reflective proxy view that
 * only records call names and the settings built by settings(). They are advanced by a short real
 * sleep, then by idling Robolectric's main looper, after which the tests look for call names such
 * as startRecord, complete and drawTarget.
 */
package com.velvefen.passbase_sdk.ui.liveness

import android.os.Looper
import com.velvefen.passbase_sdk.model.ChallengeParameters
import com.velvefen.passbase_sdk.model.SelfieSettings
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVChallenge
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVDistance
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MCircle
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FaceDetectPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect
import com.velvefen.passbase_sdk.utils.res_manager.ResourceManager
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the selfie challenges rest on: challenge distances, the target tolerance and the selfie settings. */
@RunWith(RobolectricTestRunner::class)
class LivenessRulesTest {

    @Test
    fun challengeParametersBecomeDistancesWithMilliseconds() {
        // Both numbers are scaled by 1000: the integer 10 becomes 10_000 and the double 1.0
        // becomes 1_000. The id passes through unchanged.
        assertEquals(FVChallenge(FVDistance.INITIAL, 10_000L, 1_000L, "ch_1"),
            FVChallenge.transition(ChallengeParameters("initial", 10, 1.0), "ch_1"))
        // A null id becomes the empty string, and 1.5 scales to 1_500.
        assertEquals(FVChallenge(FVDistance.CLOSE, 5_000L, 1_500L, ""),
            FVChallenge.transition(ChallengeParameters("close", 5, 1.5), null))
        assertEquals(FVDistance.FAR, FVChallenge.transition(ChallengeParameters("far", 5, 1.5), "ch_3")!!.distance)
    }

    @Test
    fun unknownDistanceOrMissingParameterGivesNoChallenge() {
        // Names match case-sensitively: "Far" is rejected just like the unknown "medium". A null
        // name, a null number or a null parameters object is rejected too.
        val parameters = listOf(ChallengeParameters("Far", 5, 1.0), ChallengeParameters("medium", 5, 1.0),
            ChallengeParameters(null, 5, 1.0), ChallengeParameters("far", null, 1.0),
            ChallengeParameters("far", 5, null), null)
        for ((index, p) in parameters.withIndex()) assertNull("parameters $index", FVChallenge.transition(p, "ch_1"))
    }

    /**
     * The inside circles sit just within each bound: x 217 is 23 from 240, y 351 is 31 from 320,
     * and radius 179 is 35 above 144 while 109 is 35 below it.
     */
    @Test
    fun faceMatchesTargetWithinRelativeThresholds() {
        // Target (240, 320), radius 144; thresholds: centre 0.1 → x ±24, y ±32; radius 0.25 → ±36.
        val inside = listOf(MCircle(240f, 320f, 144f), MCircle(217f, 351f, 179f), MCircle(263f, 289f, 109f))
        // Each outside circle breaks exactly one bound: x off by 25 > 24, y off by 33 > 32, radius
        // 181 − 144 = 37 > 36 and 144 − 107 = 37 > 36. A null face never matches.
        val outside = listOf(MCircle(215f, 320f, 144f), MCircle(240f, 353f, 144f), MCircle(240f, 320f, 181f),
            MCircle(240f, 320f, 107f), null)
        // Each face gets a fresh presenter, so one case's state cannot carry into the next.
        for (face in inside) assertEquals("$face", true, startsRecording(face))
        for (face in outside) assertEquals("$face", false, startsRecording(face))
    }

    @Test
    fun nextChallengeWaitingForTheResultMessageDoesNotStartAfterRelease() {
        val calls = mutableListOf<String>()
        val presenter = FaceDetectPresenter(viewRecording(calls))
        presenter.setSelfieSettings(SelfieSettings.getSelfieSettingsFromRaw(settings().toString())!!)
        presenter.setFaceCircle(MCircle(240f, 320f, 144f))
        presenter.setChallenge(FVChallenge(FVDistance.INITIAL, 5_000L, 1_000L, "ch_1"), MCircle(240f, 320f, 144f))
        // The short real sleep runs before the looper is idled, giving anything not driven by
        // looper time a chance to post its messages.
        Thread.sleep(150)
        // The face circle equals the target, so 1 000 ms of looper time is enough to pass the
        // challenge's 1_000 value and reach complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertTrue("first challenge completed", "complete" in calls)

        // The next one waits for the 1600 ms start-success message; the screen is released meanwhile.
        calls.clear()
        // Radius 192 is the close target: half the 480 px preview width, 240, × the close portrait
        // size 0.8. The initial target is 240 × 0.6 = 144.
        presenter.setChallenge(FVChallenge(FVDistance.CLOSE, 5_000L, 1_000L, "ch_2"), MCircle(240f, 320f, 192f))
        assertFalse("drawTarget" in calls)
        presenter.release()
        // 2 000 ms is longer than the 1600 ms start-success duration, so the target would already
        // be drawn if release had left that message queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        assertFalse("next challenge drawn after release", "drawTarget" in calls)
    }

    @Test
    fun selfieSettingsReadEachValueFromItsKey() {
        val s = SelfieSettings.getSelfieSettingsFromRaw(settings().toString())!!
        // Each duration comes from its own key: error-message 2100, start-success-message 1600,
        // total-timeout 31000.
        assertEquals(listOf(2100L, 1600L, 31000L), listOf(s.errorMessageDuration, s.startSuccessMessageDuration, s.totalTimeout))
        // "success-message" is read but the fixed 500 ms is kept.
        assertEquals(500L, s.successMessageDuration)
        assertEquals("2.1", s.version)
        // init reads the "initial" entry; the three portrait sizes differ, so a swapped key would
        // show here.
        assertEquals(listOf(0.6, 0.8, 0.4), listOf(s.init, s.close, s.far).map { it.sizePortrait })
        with(s.far) {
            // far is the only entry whose position differs from the others on both axes, so
            // reading another entry's values would fail here.
            assertEquals(listOf(0.45, 0.52, 0.9, 0.4, 0.1, 0.25),
                listOf(positionX, positionY, sizeLandscape, sizePortrait, thresholdCenter, thresholdRadius))
        }
        // The settings bundled with the app must also parse to a non-null value.
        assertNotNull(ResourceManager.create(RuntimeEnvironment.getApplication()).getSelfieSettings())
    }

    @Test
    fun selfieSettingsMissingAnyValueAreNull() {
        val distances = { json: JSONObject -> json.getJSONObject("factors").getJSONObject("face-distance") }
        // Each lambda removes one required key from a fresh copy, at a different depth: top level,
        // durations, a whole distance, a distance's thresholds, and one size field.
        val breaks = listOf<(JSONObject) -> Any?>(
            { it.remove("version") },
            { it.getJSONObject("durations").remove("total-timeout") },
            { distances(it).remove("far") },
            { distances(it).getJSONObject("close").remove("validation_thresholds") },
            { distances(it).getJSONObject("initial").getJSONObject("size").remove("portrait") })
        for ((index, change) in breaks.withIndex()) {
            assertNull("break $index", SelfieSettings.getSelfieSettingsFromRaw(settings().also { change(it) }.toString()))
        }
        // Truncated JSON gives null, like a missing key.
        assertNull(SelfieSettings.getSelfieSettingsFromRaw("{\"version\": "))
        // Removing success-message still parses, unlike every removal above.
        assertNotNull(SelfieSettings.getSelfieSettingsFromRaw(settings().also { it.getJSONObject("durations").remove("success-message") }.toString()))
    }

    /** A view that only records the names of the calls it gets into [calls]. */
    private fun viewRecording(calls: MutableList<String>) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IFaceDetect.FaceDetectViewManager::class.java)) { _, method, _ ->
            calls.add(method.name)
            // Every call, whatever its name, answers null once recorded.
            null
        } as IFaceDetect.FaceDetectViewManager

    /** Whether a first-challenge presenter takes [face] as inside the target: its first tick then starts recording. */
    private fun startsRecording(face: MCircle?): Boolean {
        val calls = mutableListOf<String>()
        val presenter = FaceDetectPresenter(viewRecording(calls))
        presenter.setSelfieSettings(SelfieSettings.getSelfieSettingsFromRaw(settings().toString())!!)
        presenter.setFaceCircle(face)
        presenter.setChallenge(FVChallenge(FVDistance.INITIAL, 5_000L, 1_000L, "ch_1"), MCircle(240f, 320f, 144f))
        Thread.sleep(150)
        // idle runs only the messages already due, so just the first tick is seen, not a completed
        // challenge.
        shadowOf(Looper.getMainLooper()).idle()
        // The presenter is released before returning, so none of its later ticks run during the
        // next case.
        presenter.release()
        return "startRecord" in calls
    }

    /**
     * Builds one face-distance entry; only position and portrait size vary, while landscape 0.9
     * and thresholds centre 0.1 and radius 0.25 are shared.
     */
    private fun distance(x: Double, y: Double, portrait: Double) = JSONObject()
        .put("position", JSONObject().put("x", x).put("y", y))
        .put("size", JSONObject().put("landscape", 0.9).put("portrait", portrait))
        .put("validation_thresholds", JSONObject().put("center", 0.1).put("radius", 0.25))

    /**
     * A new object is built on each call, so a key removed in one case does not carry over.
     * success-message is given as 900, yet the parsed value stays 500.
     */
    private fun settings() = JSONObject().put("version", "2.1")
        .put("durations", JSONObject().put("error-message", 2100).put("start-success-message", 1600)
            .put("total-timeout", 31000).put("success-message", 900))
        .put("factors", JSONObject().put("face-distance", JSONObject().put("initial", distance(0.5, 0.5, 0.6))
            .put("close", distance(0.55, 0.5, 0.8)).put("far", distance(0.45, 0.52, 0.4))))
}
