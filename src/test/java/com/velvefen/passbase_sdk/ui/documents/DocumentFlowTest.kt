/*
 * Drives the SDK's document steps under Robolectric. Each test starts the example host against a
 * stub server whose project has the given verification_steps and reaches a document or upload
 * screen. It then taps through the recogniser (Microbl), the manual camera screen or the upload
 * screen and checks the screen started next, apiData's documents, the stub server's records and
 * the host's events. firstScreen or uploadScreen runs first in every test and sets the driver that
 * stopServer needs. The autofocus feature flag decides between the recogniser and the manual
 * screen, and StillImageReader with installCameras supplies the manual screen's stills.
 */
package com.velvefen.passbase_sdk.ui.documents

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.velvefen.example.ExampleHostActivity
import com.velvefen.example.HostDriver
import com.velvefen.passbase_sdk.PersistentSurfaceMediaCodec
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.awaitStarted
import com.velvefen.passbase_sdk.data.APIData
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.di.ObjectGraph
import com.velvefen.passbase_sdk.installCameras
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.startHost
import com.velvefen.passbase_sdk.stubSettings
import com.velvefen.passbase_sdk.ui.additional_document_verification.AdditionalDocumentVerificationScreen
import com.velvefen.passbase_sdk.ui.animation_screen.AnimationScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.microblink.Microbl
import com.velvefen.passbase_sdk.ui.microblink_manual.MicroblinkManualActivity
import com.velvefen.passbase_sdk.ui.reusable_resource.IdentityDocumentCheckScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import com.velvefen.passbase_sdk.ui.uploading.UploadingScreen
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

/** A scanned document whose pages are the given files, each flagged as back side or not. */
internal fun scan(id: String, vararg pages: Pair<File, Boolean>) =
    APICompleteVerificationData(id, pages.map { (file, back) -> APIImageData(file.path, back, file.name) }.toMutableList())

/**
 * The document steps as the SDK joins them: the host starts the SDK (email prefilled) against the
 * stub server, the Router opens the document screens, each test taps their views and checks the
 * screen started next, apiData, the stub server's records and the host's listener.
 */
@RunWith(RobolectricTestRunner::class)
class DocumentFlowTest {

    /**
     * Robolectric's ImageReader never gets a camera still: this one keeps the JPEG reader's
     * listener in [still], and its latest image is a JPEG of [jpeg]'s bytes in one plane.
     */
    @Implements(ImageReader::class)
    class StillImageReader : ShadowImageReader() {
        companion object {
            /**
             * jpeg is set by the test before any capture. still is volatile because the camera
             * code may register its listener on another thread than the one the test reads it
             * from.
             */
            var jpeg = ByteArray(0)
            @Volatile var still: Pair<ImageReader, ImageReader.OnImageAvailableListener>? = null
        }

        @RealObject private lateinit var reader: ImageReader

        @Implementation
        protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
            // Only a JPEG reader's listener is kept; other readers and null listeners leave still
            // as it was. Nothing calls the listener until the test does.
            if (reader.imageFormat == ImageFormat.JPEG && listener != null) still = reader to listener
        }

        @Implementation
        protected fun acquireLatestImage(): Image = object : Image() {
            override fun getFormat() = ImageFormat.JPEG
            override fun getWidth() = reader.width
            override fun getHeight() = reader.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() = Unit
            override fun getPlanes() = arrayOf<Plane>(object : Plane() {
                override fun getRowStride() = 0
                override fun getPixelStride() = 0
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
            })
        }
    }

    // The application supplies the files directory, the package manager's feature flags and the
    // granted permissions.
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var driver: HostDriver
    private lateinit var host: ExampleHostActivity

    @After
    fun stopServer() = driver.server.shutdown()

    /** Starts the SDK from the host against a project with [steps]; opens the first step's screen. */
    private fun firstScreen(steps: String): Activity {
        // Resets the global documents, then serves a project whose verification_steps are replaced
        // by steps.
        apiData = APIData()
        driver = HostDriver(stubSettings { it.put("verification_steps", JSONArray(steps)) })
        host = startHost(driver)
        // The global graph is rebuilt for this host, so graph.cameraService belongs to this test.
        graph = ObjectGraph.create(host)
        // Set before the button tap, so the flow and the upload use EMAIL. The upload test looks
        // the server user up by it.
        host.sdk.prefillUserEmail = EMAIL
        assertTrue(driver.pumpUntil { host.button.visibility == View.VISIBLE })
        host.button.performClick()
        assertTrue(driver.nextScreen() is AnimationScreen)
        // Returns whatever the first step opens. Callers cast it to the screen they expect.
        return driver.nextScreen()!!
    }

    /** The upload step with [documents] scanned, reached as a finished capture reaches it. */
    private fun uploadScreen(vararg documents: APICompleteVerificationData): UploadingScreen {
        firstScreen(DOCUMENT_STEPS) as IdentityDocumentScreen
        // The documents are stored as a capture would store them. nextStep then moves from the
        // document step to the upload.
        apiData.apiDocData.addAll(documents)
        router.nextStep()
        return driver.nextScreen() as UploadingScreen
    }

    // The class of the next activity started, or null if none started.
    private fun startedScreen() = driver.awaitStarted()?.component?.className

    /** A page file; not named image_<docId>_<n>.png, which the flow's start clears. */
    private fun image(name: String) = File(app.filesDir, name).apply { writeBytes(name.toByteArray()) }

    // findViewById finds the view within the activity's layout, and performClick runs its
    // listener.
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Lets a second pass on the action buttons' one-tap-a-second guard. */
    private fun waitASecond() = driver.pumpUntil(1000) { false }

    /** Picks the driver's licence, the second row of the document list. */
    private fun IdentityDocumentScreen.chooseDriversLicense() =
        findViewById<LinearLayout>(R.id.passbase_select_document_dock).getChildAt(1).performClick()

    @Test
    fun chosenDocumentIsCapturedByTheRecogniserOnlyWithAnAutofocusCamera() {
        val screen = firstScreen(DOCUMENT_STEPS) as IdentityDocumentScreen
        // A main document chosen before, plus an additional one, to check which of them a new
        // choice keeps.
        apiData.apiDocData.addAll(listOf(APICompleteVerificationData("PASSPORT", isChosenByUser = true),
            APICompleteVerificationData("PROOF_OF_ADDRESS")))
        screen.chooseDriversLicense()
        assertEquals("DRIVERS_LICENSE", apiData.selectedDocument?.id)

        screen.click(R.id.passbase_select_document_action)
        // Without the autofocus feature, the action starts the manual capture screen and passes it
        // the chosen document's id.
        val manual = driver.awaitStarted()!!
        assertEquals(MicroblinkManualActivity::class.java.name, manual.component?.className)
        assertEquals("DRIVERS_LICENSE", manual.getStringExtra(MicroblinkManualActivity.KEY_DOC_ID))
        // The earlier main-document scan is dropped, the additional document kept.
        assertEquals(listOf("PROOF_OF_ADDRESS"), apiData.apiDocData.map { it.id })

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true)
        // Past the one-tap-a-second guard, so the second tap on the same action is taken.
        waitASecond()
        screen.click(R.id.passbase_select_document_action)
        assertEquals(Microbl::class.java.name, startedScreen())
    }

    @Test
    fun recogniserSavesFrontAndBackOfTheChosenDocumentAndMovesOn() {
        val screen = firstScreen(DOCUMENT_STEPS) as IdentityDocumentScreen
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.chooseDriversLicense()
        screen.click(R.id.passbase_select_document_action)
        // Autofocus together with the camera permission opens the recogniser.
        val microbl = driver.nextScreen() as Microbl

        // Front, then (after the card flip) back: each still is confirmed in the popup.
        repeat(2) {
            microbl.click(R.id.microbl_scan_button)
            microbl.click(R.id.layout_document_popup_continue)
            waitASecond()
        }

        assertEquals(UploadingScreen::class.java.name, startedScreen())
        assertTrue(microbl.isFinishing)
        // Both stills belong to one document with pages named image_<id>_<index>.png. Index 1 is
        // flagged as the back side.
        val document = apiData.apiDocData.single()
        assertEquals("DRIVERS_LICENSE", document.id)
        assertTrue(document.isChosenByUser)
        assertEquals(listOf("image_DRIVERS_LICENSE_0.png", "image_DRIVERS_LICENSE_1.png"), document.imageData.map { it.name })
        assertEquals(listOf(false, true), document.imageData.map { it.isBackSide })
        // Each page is a non-empty file in the app's files directory.
        assertTrue(document.imageData.all { File(app.filesDir, it.name).path == it.path && File(it.path).length() > 0 })
    }

    @Test
    fun reusedResourcesArePermittedAndTheFlowGoesOnWithTheServersSteps() {
        // Steps with reusable resources, read from a test resource.
        val steps = javaClass.getResource("/documents/reusable_steps.json")!!.readText()
        (firstScreen(steps) as StartScreen).click(R.id.passbase_start_screen_action)
        val screen = driver.nextScreen() as IdentityDocumentCheckScreen
        val row = screen.findViewById<LinearLayout>(R.id.passbase_reusable_resource_nested_container).getChildAt(0)
        // Each resource starts selected, and its box shows it.
        assertTrue(row.findViewById<CheckBox>(R.id.passbase_item_reusable_resource_check).isChecked)

        screen.click(R.id.passbase_reusable_resource_action)

        assertEquals(LivenessScreen::class.java.name, startedScreen())
        // The stub server records which resources were permitted for reuse.
        assertEquals(listOf("res_passport_1"), driver.server.anonymousReusedResources)
        // The server holds the documents now: their steps and the upload are gone.
        assertEquals(listOf("start", "liveness_check", "finish"), router.steps)
    }

    @Test
    fun uploadSendsUserAndDocumentsThenReportsSubmittedAndFinishes() {
        val front = image("front.png")
        // A one-page passport already scanned, so the upload needs no capture.
        val screen = uploadScreen(scan("PASSPORT", front to false))

        screen.click(R.id.passbase_securely_data_transfer_action)

        val finish = driver.nextScreen() as FinishScreen
        val user = driver.server.user(EMAIL)!!
        assertEquals("PASSPORT", user.documents.single().type)
        // The server got the user with the passport and the exact bytes of its front page.
        assertArrayEquals(front.readBytes(), user.documents.single().frontImage)
        // onSubmitted carries the key the server gave the user, and the done tap then reports the
        // same key to onFinish.
        assertEquals("onSubmitted ${user.identityAccessKey}", host.events.last())
        finish.click(R.id.passbase_congrats_done_action)
        assertEquals("onFinish ${user.identityAccessKey}", host.events.last())
    }

    @Test
    fun documentsFailingValidationOpenTheErrorScreenAndAreNotSent() {
        val front = image("front.png")
        val back = image("back.png")
        // A driver's licence with only a front page fails the check before anything is sent.
        val screen = uploadScreen(scan("DRIVERS_LICENSE", front to false))
        screen.click(R.id.passbase_securely_data_transfer_action)
        assertEquals(ErrorScreen::class.java.name, startedScreen())

        // Both pages on disk pass the scan check, but neither is flagged as the back side.
        apiData.apiDocData = mutableListOf(scan("DRIVERS_LICENSE", front to false, back to false))
        waitASecond()
        // The second tap is taken only because waitASecond has passed the tap guard.
        screen.click(R.id.passbase_securely_data_transfer_action)
        assertEquals(ErrorScreen::class.java.name, startedScreen())

        // Neither attempt created a server user or reported onSubmitted.
        assertNull(driver.server.user(EMAIL))
        assertFalse(host.events.any { it.startsWith("onSubmitted") })
    }

    @Test
    @Config(shadows = [PersistentSurfaceMediaCodec::class, StillImageReader::class])
    fun withoutAnAutofocusCameraFrontAndBackAreTakenByHandAndTheFlowMovesOn() {
        installCameras()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A small blank JPEG, encoded with ImageIO, serves as every still the fake reader returns.
        StillImageReader.jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val screen = firstScreen(DOCUMENT_STEPS) as IdentityDocumentScreen
        screen.chooseDriversLicense()
        screen.click(R.id.passbase_select_document_action)
        val manual = driver.nextScreen() as MicroblinkManualActivity
        val holder = shadowOf(manual.findViewById<SurfaceView>(R.id.microblink_manual_liveness_surface)).fakeSurfaceHolder
        // The fake surface holder keeps callbacks without calling them. Calling surfaceCreated
        // lets the screen open the camera.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // Waits until the screen has set up its JPEG reader and registered its listener.
        assertTrue(driver.pumpUntil { StillImageReader.still != null })
        val scan = manual.findViewById<View>(R.id.microblink_manual_scan_button)

        // Each shutter tap is answered by the camera with a still, which is confirmed in the popup.
        repeat(2) {
            // The shutter is enabled again only when the camera is ready for the next still.
            assertTrue(driver.pumpUntil { scan.isEnabled })
            scan.performClick()
            val (reader, listener) = StillImageReader.still!!
            // Stands in for the camera delivering the still the tap asked for.
            listener.onImageAvailable(reader)
            waitASecond()
            manual.click(R.id.layout_document_popup_continue)
        }

        assertEquals(UploadingScreen::class.java.name, startedScreen())
        assertTrue(manual.isFinishing)
        val document = apiData.apiDocData.single()
        assertEquals("DRIVERS_LICENSE", document.id)
        assertEquals(listOf(false, true), document.imageData.map { it.isBackSide })
        assertTrue(document.imageData.all { File(it.path).length() > 0 })
        // Releases the camera the manual screen opened, so it is not held after the test.
        graph.cameraService.release()
    }

    @Test
    fun additionalDocumentStepIsCapturedByTheRecogniserAndMovesToTheUpload() {
        val screen = firstScreen(ADDRESS_STEPS) as AdditionalDocumentVerificationScreen
        // The additional-document screen shows the proof-of-address preparation text for this
        // step.
        assertEquals(app.getString(R.string.prepareProofOfAddress),
            screen.findViewById<TextView>(R.id.passbase_scan_front_document_text1).text.toString())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        screen.click(R.id.passbase_scan_front_document_action)
        val microbl = driver.nextScreen() as Microbl
        // The recogniser is given the step's document type.
        assertEquals("PROOF_OF_ADDRESS", microbl.doc.id)
        // A one-sided document: its single still is confirmed in the popup.
        microbl.click(R.id.microbl_scan_button)
        microbl.click(R.id.layout_document_popup_continue)

        assertEquals(UploadingScreen::class.java.name, startedScreen())
        val document = apiData.apiDocData.single()
        assertEquals("PROOF_OF_ADDRESS", document.id)
        // A one-sided document has a single page, index 0, before the flow moves to the upload.
        assertEquals(listOf("image_PROOF_OF_ADDRESS_0.png"), document.imageData.map { it.name })
    }

    private companion object {
        /**
         * The prefilled email, under which the stub server stores the uploaded user.
         */
        const val EMAIL = "ada@example.com"
        /**
         * One additional-document step for proof of address.
         */
        const val ADDRESS_STEPS = """[{"step": "address_verification", "resource_types": ["PROOF_OF_ADDRESS"]}]"""
        /**
         * One identity document step accepting a passport or a driver's licence. The driver's
         * licence is the second row of the document list.
         */
        const val DOCUMENT_STEPS = """[{"step": "identity_document_check", "resource_types": ["PASSPORT", "DRIVERS_LICENSE"]}]"""
    }
}
