package com.velvefen.passbase_sdk.ui.liveness

import android.Manifest
import android.app.Activity
import android.graphics.PointF
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.view.View
import android.widget.TextView
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import com.velvefen.example.ExampleHostActivity
import com.velvefen.example.HostDriver
import com.velvefen.passbase_sdk.PassbaseSDKErrorCode
import com.velvefen.passbase_sdk.PersistentSurfaceMediaCodec
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APIData
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.installCameras
import com.velvefen.passbase_sdk.startHost
import com.velvefen.passbase_sdk.di.ObjectGraph
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualActivity
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect
import com.velvefen.passbase_sdk.ui.reauth.reauth_email_error.ReAuthPreEmailErrorScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import stubs.server.StubApiServer

/**
 * The selfie-video step as the SDK joins it: router → liveness intro → camera screen → challenges
 * from the stub server → upload → next screen, with two cameras on the device and faces handed to
 * the view as the detector would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PersistentSurfaceMediaCodec::class, LivenessFlowTest.FilmingMediaRecorder::class])
class LivenessFlowTest {

    /**
     * Robolectric's MediaRecorder writes nothing; this one writes [video] into its output file on
     * stop, or with [failStop] fails to stop, as after a take with no data, and is kept in [failed].
     */
    @Implements(MediaRecorder::class)
    class FilmingMediaRecorder : ShadowMediaRecorder() {
        companion object {
            var video = ByteArray(0)
            var latest: FilmingMediaRecorder? = null
            var failStop = false
            var failed: FilmingMediaRecorder? = null
        }

        @Implementation
        public override fun prepare() {
            super.prepare()
            latest = this
        }

        @Implementation
        public override fun stop() {
            if (failStop) {
                failed = this
                throw RuntimeException("stop failed")
            }
            super.stop()
            File(outputPath).writeBytes(video)
        }
    }

    private val email = "selfie@example.com"
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var driver: HostDriver
    private lateinit var host: ExampleHostActivity
    private var camera: ActivityController<LivenessManualActivity>? = null

    /** The stub server's challenge distances, in the order it hands them out. */
    private val distances = JSONObject(StubApiServer.DEFAULT_SETTINGS.readText()).getJSONArray("challenges")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it).getJSONObject("parameters").getString("distance") } }

    /** Target ring radii in preview pixels: half the 480 px wide portrait preview × selfie_settings size.portrait. */
    private val targetRadius = mapOf("initial" to 144f, "close" to 192f, "far" to 96f)

    @Before
    fun setUp() {
        FilmingMediaRecorder.video = ByteArray(0)
        FilmingMediaRecorder.latest = null
        FilmingMediaRecorder.failStop = false
        installCameras()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        driver = HostDriver()
        apiData = APIData()
        Customizer.initialized = null
        host = startHost(driver)
        graph = ObjectGraph.create(host)
        // The project's settings from the server set the Router's steps: the tests set their own after.
        assertTrue(driver.pumpUntil { Customizer.initialized != null })
        apiData.userEmail = email
        apiData.sessionId = UUID.randomUUID().toString()
    }

    @After
    fun tearDown() {
        camera?.get()?.let { (it.findViewById<View>(R.id.passbase_manual_liveness_face_detect_view) as IFaceDetect.IFaceDetectView).release() }
        graph.cameraService.release()
        driver.server.shutdown()
    }

    @Test
    fun challengeFromServerIsCompletedByFaceHeldInTarget() {
        startLivenessStep()
        openCameraScreen()
        val hint = camera!!.get().findViewById<TextView>(R.id.hint_text)

        // A face found without its eyes counts as none.
        graph.livenessManualView.drawDetectedFace(listOf(Face(listOf(FaceLandmark(FaceLandmark.NOSE_BASE, PointF(240f, 320f))))))
        // Too far from the camera for the first target: nothing is recorded or completed.
        showFace(targetRadius.getValue("far"))
        driver.pumpUntil(1500) { false }
        assertEquals(camera!!.get().getString(R.string.challengeInitializer), hint.text.toString())
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, FilmingMediaRecorder.latest!!.state)
        assertEquals(0, APILog.videoTimestampJson.length())

        showFace(targetRadius.getValue(distances[0]))
        assertTrue(driver.pumpUntil { APILog.videoTimestampJson.length() == 1 })
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, FilmingMediaRecorder.latest!!.state)
        val marker = APILog.videoTimestampJson.getJSONObject(0)
        assertTrue(marker.getString("challenge_id").isNotBlank())
        assertTrue(marker.getLong("ts_end") >= marker.getLong("ts_start"))
        // The server answers the completed challenge's id with the next one: the close target.
        assertTrue(driver.pumpUntil { hint.text.toString() == camera!!.get().getString(R.string.challengeStartPromt) })
    }

    @Test
    fun recordedVideoIsUploadedWithItsMarkersAndStepsUpdated() {
        FilmingMediaRecorder.video = "h264 frames of a face".toByteArray()
        startLivenessStep()
        val intro = openCameraScreen()
        holdFaceThroughChallenges()

        assertTrue(driver.pumpUntil { router.isLivenessStepSuccess })
        val user = driver.server.user(email)!!
        assertArrayEquals(FilmingMediaRecorder.video, user.videos.single())
        val markers = APILog.videoTimestampJson
        assertEquals(distances.size, (0 until markers.length()).map { markers.getJSONObject(it).getString("challenge_id") }.distinct().size)
        assertEquals(user.identityAccessKey, apiData.identityAccessKey)
        // The server's remaining steps follow the liveness step; the intro closes and the next step opens.
        assertEquals(listOf("liveness_check", "start", "terms", "country", "identity_document_check", "uploading", "finish"), router.steps)
        assertTrue(intro.isFinishing)
        assertEquals(StartScreen::class.java, driver.nextScreen()!!.javaClass)
        assertTrue(driver.pumpUntil(3000) { camera!!.get().isFinishing })
    }

    @Test
    fun takeWhoseRecorderFailsToStopIsNotUploadedButOfferedAgain() {
        FilmingMediaRecorder.video = "h264 frames of a face".toByteArray()
        FilmingMediaRecorder.failStop = true
        startLivenessStep()
        openCameraScreen()
        holdFaceThroughChallenges()

        assertEquals(ReAuthErrorScreen::class.java, driver.nextScreen()!!.javaClass)
        assertNull(driver.server.user(email))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FilmingMediaRecorder.failed!!.state)
    }

    @Test
    fun cameraReopenedOnANewSurfaceReleasesTheRecorderItReplaces() {
        startLivenessStep()
        openCameraScreen()
        val first = FilmingMediaRecorder.latest!!
        // The app goes to the background and comes back: the preview surface is made anew.
        val holder = shadowOf(camera!!.get().findViewById<AutoFitSurfaceView>(R.id.passbase_manual_liveness_surface)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }

        assertTrue(driver.pumpUntil { FilmingMediaRecorder.latest !== first })
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.state)
    }

    @Test
    fun deviceWithOnlyAFrontCameraFilmsWithIt() {
        shadowOf(context.getSystemService(CameraManager::class.java)).removeCamera("0")
        startLivenessStep()
        openCameraScreen()
        showFace(targetRadius.getValue(distances[0]))
        assertTrue(driver.pumpUntil { FilmingMediaRecorder.latest!!.state == ShadowMediaRecorder.STATE_RECORDING })
    }

    @Test
    fun rejectedUploadShowsLivenessFailedScreen() {
        startLivenessStep()
        openCameraScreen()
        holdFaceThroughChallenges()

        val failed = driver.nextScreen()!!
        assertEquals(ErrorScreen::class.java, failed.javaClass)
        assertEquals(failed.getString(R.string.livenessFailedTitle),
            failed.findViewById<TextView>(R.id.passbase_something_wrong_text1).text.toString())
        assertNull(driver.server.user(email))
    }

    @Test
    fun reAuthenticationFailuresGoThroughTheRouterErrorCycle() {
        router.updateStepsByReAuth(null, true)
        router.nextStep()
        openCameraScreen()
        val retries = mapOf(ReAuthErrorScreen::class.java to R.id.passbase_reauth_error_action,
            ReAuthPreEmailErrorScreen::class.java to R.id.passbase_reauth_preemail_error_action)
        for ((screen, action) in retries) {
            holdFaceThroughChallenges()
            val error = driver.nextScreen()!!
            assertEquals(screen, error.javaClass)
            camera!!.pause().stop()
            error.findViewById<ActionButton>(action).performClick()
            assertTrue(error.isFinishing)
            camera!!.restart().resume()
        }
        holdFaceThroughChallenges()
        val last = driver.nextScreen()!!
        assertEquals(ErrorScreen::class.java, last.javaClass)
        assertEquals(last.getString(R.string.faceChallengeRetryFailedTitle),
            last.findViewById<TextView>(R.id.passbase_something_wrong_text1).text.toString())
        assertTrue(driver.pumpUntil(4000) { host.events.isNotEmpty() })
        assertEquals(listOf("onError ${PassbaseSDKErrorCode().BIOMETRIC_AUTHENTICATION_FAILED}"), host.events)
    }

    /** The router's own entry into the selfie step, as after the preceding steps. */
    private fun startLivenessStep() {
        router.initSteps(Parse.getSteps("""{"verification_steps": [{"step": "liveness_check"}]}"""))
        router.nextStep()
    }

    /** Opens the intro the router started, taps its action and opens the camera screen until the camera records. */
    private fun openCameraScreen(): Activity {
        val intro = driver.nextScreen()!!
        assertEquals(LivenessScreen::class.java, intro.javaClass)
        intro.findViewById<ActionButton>(R.id.passbase_take_selfie_video_action).performClick()
        val intent = shadowOf(context).nextStartedActivity
        camera = Robolectric.buildActivity(LivenessManualActivity::class.java, intent).setup()
        val surface = camera!!.get().findViewById<AutoFitSurfaceView>(R.id.passbase_manual_liveness_surface)
        val holder = shadowOf(surface).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        assertTrue(driver.pumpUntil { FilmingMediaRecorder.latest != null })
        return intro
    }

    /** Holds a face sized to each challenge's target until that challenge's marker is logged. */
    private fun holdFaceThroughChallenges() {
        distances.forEachIndexed { index, distance ->
            showFace(targetRadius.getValue(distance))
            assertTrue("challenge $index", driver.pumpUntil { APILog.videoTimestampJson.length() > index })
        }
    }

    /**
     * A face as the detector hands it, in preview pixels: nose at the centre of the 480×640 image,
     * eyes placed so the view's face radius (mean eye–nose distance + 0.8 × eye distance) is [radius].
     */
    private fun showFace(radius: Float) {
        val eye = radius / 2.85f
        graph.livenessManualView.drawDetectedFace(listOf(Face(listOf(
            FaceLandmark(FaceLandmark.NOSE_BASE, PointF(240f, 320f)),
            FaceLandmark(FaceLandmark.LEFT_EYE, PointF(240f - eye, 320f - 0.75f * eye)),
            FaceLandmark(FaceLandmark.RIGHT_EYE, PointF(240f + eye, 320f - 0.75f * eye))))))
    }
}
