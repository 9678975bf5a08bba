package com.velvefen.passbase_sdk.ui.documents

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.velvefen.example.ExampleHostActivity
import com.velvefen.example.HostDriver
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.awaitStarted
import com.velvefen.passbase_sdk.data.APIData
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.di.ObjectGraph
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.startHost
import com.velvefen.passbase_sdk.stubSettings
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
import java.io.File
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

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var driver: HostDriver
    private lateinit var host: ExampleHostActivity

    @After
    fun stopServer() = driver.server.shutdown()

    /** Starts the SDK from the host against a project with [steps]; opens the first step's screen. */
    private fun firstScreen(steps: String): Activity {
        apiData = APIData()
        driver = HostDriver(stubSettings { it.put("verification_steps", JSONArray(steps)) })
        host = startHost(driver)
        graph = ObjectGraph.create(host)
        host.sdk.prefillUserEmail = EMAIL
        assertTrue(driver.pumpUntil { host.button.visibility == View.VISIBLE })
        host.button.performClick()
        assertTrue(driver.nextScreen() is AnimationScreen)
        return driver.nextScreen()!!
    }

    /** The upload step with [documents] scanned, reached as a finished capture reaches it. */
    private fun uploadScreen(vararg documents: APICompleteVerificationData): UploadingScreen {
        firstScreen(DOCUMENT_STEPS) as IdentityDocumentScreen
        apiData.apiDocData.addAll(documents)
        router.nextStep()
        return driver.nextScreen() as UploadingScreen
    }

    private fun startedScreen() = driver.awaitStarted()?.component?.className

    /** A page file; not named image_<docId>_<n>.png, which the flow's start clears. */
    private fun image(name: String) = File(app.filesDir, name).apply { writeBytes(name.toByteArray()) }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Lets a second pass on the action buttons' one-tap-a-second guard. */
    private fun waitASecond() = driver.pumpUntil(1000) { false }

    /** Picks the driver's licence, the second row of the document list. */
    private fun IdentityDocumentScreen.chooseDriversLicense() =
        findViewById<LinearLayout>(R.id.passbase_select_document_dock).getChildAt(1).performClick()

    @Test
    fun chosenDocumentIsCapturedByTheRecogniserOnlyWithAnAutofocusCamera() {
        val screen = firstScreen(DOCUMENT_STEPS) as IdentityDocumentScreen
        apiData.apiDocData.addAll(listOf(APICompleteVerificationData("PASSPORT", isChosenByUser = true),
            APICompleteVerificationData("PROOF_OF_ADDRESS")))
        screen.chooseDriversLicense()
        assertEquals("DRIVERS_LICENSE", apiData.selectedDocument?.id)

        screen.click(R.id.passbase_select_document_action)
        val manual = driver.awaitStarted()!!
        assertEquals(MicroblinkManualActivity::class.java.name, manual.component?.className)
        assertEquals("DRIVERS_LICENSE", manual.getStringExtra(MicroblinkManualActivity.KEY_DOC_ID))
        // The earlier main-document scan is dropped, the additional document kept.
        assertEquals(listOf("PROOF_OF_ADDRESS"), apiData.apiDocData.map { it.id })

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true)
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
        val microbl = driver.nextScreen() as Microbl

        // Front, then (after the card flip) back: each still is confirmed in the popup.
        repeat(2) {
            microbl.click(R.id.microbl_scan_button)
            microbl.click(R.id.layout_document_popup_continue)
            waitASecond()
        }

        assertEquals(UploadingScreen::class.java.name, startedScreen())
        assertTrue(microbl.isFinishing)
        val document = apiData.apiDocData.single()
        assertEquals("DRIVERS_LICENSE", document.id)
        assertTrue(document.isChosenByUser)
        assertEquals(listOf("image_DRIVERS_LICENSE_0.png", "image_DRIVERS_LICENSE_1.png"), document.imageData.map { it.name })
        assertEquals(listOf(false, true), document.imageData.map { it.isBackSide })
        assertTrue(document.imageData.all { File(app.filesDir, it.name).path == it.path && File(it.path).length() > 0 })
    }

    @Test
    fun reusedResourcesArePermittedAndTheFlowGoesOnWithTheServersSteps() {
        val steps = javaClass.getResource("/documents/reusable_steps.json")!!.readText()
        (firstScreen(steps) as StartScreen).click(R.id.passbase_start_screen_action)
        val screen = driver.nextScreen() as IdentityDocumentCheckScreen
        val row = screen.findViewById<LinearLayout>(R.id.passbase_reusable_resource_nested_container).getChildAt(0)
        // Each resource starts selected, and its box shows it.
        assertTrue(row.findViewById<CheckBox>(R.id.passbase_item_reusable_resource_check).isChecked)

        screen.click(R.id.passbase_reusable_resource_action)

        assertEquals(LivenessScreen::class.java.name, startedScreen())
        assertEquals(listOf("res_passport_1"), driver.server.anonymousReusedResources)
        // The server holds the documents now: their steps and the upload are gone.
        assertEquals(listOf("start", "liveness_check", "finish"), router.steps)
    }

    @Test
    fun uploadSendsUserAndDocumentsThenReportsSubmittedAndFinishes() {
        val front = image("front.png")
        val screen = uploadScreen(scan("PASSPORT", front to false))

        screen.click(R.id.passbase_securely_data_transfer_action)

        val finish = driver.nextScreen() as FinishScreen
        val user = driver.server.user(EMAIL)!!
        assertEquals("PASSPORT", user.documents.single().type)
        assertArrayEquals(front.readBytes(), user.documents.single().frontImage)
        assertEquals("onSubmitted ${user.identityAccessKey}", host.events.last())
        finish.click(R.id.passbase_congrats_done_action)
        assertEquals("onFinish ${user.identityAccessKey}", host.events.last())
    }

    @Test
    fun documentsFailingValidationOpenTheErrorScreenAndAreNotSent() {
        val front = image("front.png")
        val back = image("back.png")
        val screen = uploadScreen(scan("DRIVERS_LICENSE", front to false))
        screen.click(R.id.passbase_securely_data_transfer_action)
        assertEquals(ErrorScreen::class.java.name, startedScreen())

        // Both pages on disk pass the scan check, but neither is flagged as the back side.
        apiData.apiDocData = mutableListOf(scan("DRIVERS_LICENSE", front to false, back to false))
        waitASecond()
        screen.click(R.id.passbase_securely_data_transfer_action)
        assertEquals(ErrorScreen::class.java.name, startedScreen())

        assertNull(driver.server.user(EMAIL))
        assertFalse(host.events.any { it.startsWith("onSubmitted") })
    }

    private companion object {
        const val EMAIL = "ada@example.com"
        const val DOCUMENT_STEPS = """[{"step": "identity_document_check", "resource_types": ["PASSPORT", "DRIVERS_LICENSE"]}]"""
    }
}
