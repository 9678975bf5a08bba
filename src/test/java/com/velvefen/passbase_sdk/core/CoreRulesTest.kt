/*
 * Checks the rules the core's jobs rest on, without a server. These rules cover parsing the
 * settings and steps JSON, the Router's step list, progress and opened screens, and when scanned
 * documents count as valid. They also cover GIF playback in GifImageView and the customization
 * cache in LocalDB. apiData is reset before each test. Router tests read the screens started on
 * the application's shadow.
 */
package com.velvefen.passbase_sdk.core

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import com.velvefen.passbase_sdk.data.APICustomization
import com.velvefen.passbase_sdk.data.APIData
import com.velvefen.passbase_sdk.data.LocalDB
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.model.FontScope
import com.velvefen.passbase_sdk.router.MappedSteps
import com.velvefen.passbase_sdk.router.Router
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import com.velvefen.passbase_sdk.utils.gif.GifImageView
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the core's jobs rest on: settings parsing, step building, scanned documents, storage. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    // Screens are started without FLAG_ACTIVITY_NEW_TASK, so the Router needs an Activity.
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    @Before
    fun resetData() {
        apiData = APIData()
    }

    /**
     * Builds MappedSteps with the tags in the given order, each with an empty resource list.
     */
    private fun mapped(vararg tags: String) = MappedSteps().apply { tags.forEach { apiStep[it] = mutableListOf() } }

    /**
     * Pops the next started activity, so each call sees only screens started since the last one;
     * null if none.
     */
    private fun startedScreen() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun settingsFallBackOnMissingOrBadValues() {
        // A null body and customizations that are not an object both fall back to the default
        // APICustomization.
        assertEquals(APICustomization(), Parse.getMainSettings(null))
        assertEquals(APICustomization(), Parse.getMainSettings("""{"customizations": []}"""))
        // An empty customizations object leaves both colours null and white labelling off.
        val bare = Parse.getMainSettings("""{"customizations": {}}""")
        assertNull(bare.buttonColor)
        assertNull(bare.mainColor)
        assertFalse(bare.whiteLabeling)

        fun button(value: String) = Parse.getMainSettings("""{"customizations": {"button_color": "$value"}}""").buttonColor
        // Named colours map to fixed values, and six hex digits are read as RGB with or without a
        // leading #.
        assertEquals(Color.WHITE, button("white"))
        assertEquals(Color.rgb(28, 83, 127), button("dark-blue"))
        assertEquals(Color.rgb(33, 196, 190), button("mint"))
        assertEquals(Color.rgb(0x2B, 0x59, 0xC3), button("2B59C3"))
        // Eight hex digits are read as RRGGBBAA, so #00FF0080 gives alpha 0x80, red 0, green 255,
        // blue 0.
        assertEquals("alpha comes last in the hex", Color.argb(0x80, 0, 255, 0), button("#00FF0080"))
        // An unknown name gives null, not a fallback colour.
        assertNull(button("purple"))

        val fonts = Parse.getMainSettings("""{"customizations": {"assets": {"fonts": [
            {"file_url": "u", "font_family": "F", "scopes": ["title", "BUTTON", "body"]},
            {"font_family": "G", "scopes": ["title"]}]}}}""").fontAssets
        // The first font yields one entry per known scope, matched in any case, with "body"
        // dropped. The second has no file_url and yields nothing, so both entries carry "u".
        assertEquals(listOf(FontScope.TITLE, FontScope.BUTTON), fonts.map { it.scope })
        assertEquals(listOf("u", "u"), fonts.map { it.url })
    }

    @Test
    fun stepsParsedInOrderWithTypesAndReusableDocuments() {
        // A null body, a missing key and a null list all give null, not empty steps.
        assertNull(Parse.getSteps(null))
        assertNull(Parse.getSteps("{}"))
        assertNull(Parse.getSteps("""{"verification_steps": null}"""))

        val steps = Parse.getSteps("""{"verification_steps": [
            {"step": "start", "resource_types": null},
            {"step": "country", "resource_types": ["de", ""]},
            {"step": "reusable_resources", "available_resources": {"PASSPORT": [
                {"id": "r1", "type": "PASSPORT"}, {"id": "", "type": "PASSPORT"}]}}]}""")!!

        // Steps keep the JSON order.
        assertEquals(listOf("start", "country", "reusable_resources"), steps.apiStep.keys.toList())
        // A null resource_types becomes an empty list.
        assertEquals(listOf<String>(), steps.apiStep["start"])
        // Empty strings are dropped from resource lists.
        assertEquals(listOf("de"), steps.apiStep["country"])
        // Reusable resources with an empty id are dropped, and the rest land in
        // identityDocumentCheck.
        assertEquals(listOf("r1"), steps.identityDocumentCheck.map { it.id })
    }

    @Test
    fun flowGetsUploadingForDocumentStepsAndEachStepOnce() {
        val router = Router(activity)
        router.initSteps(mapped("liveness_check"))
        // finish is always appended at the end.
        assertEquals(listOf("liveness_check", "finish"), router.steps)

        for (tag in listOf("identity_document_check", "address_verification", "insurance_card_scan", "insurance_card_us_scan")) {
            router.initSteps(mapped("email", tag))
            // Each of these document steps gets uploading inserted right after it, before finish.
            assertEquals(listOf("email", tag, "uploading", "finish"), router.steps)
        }

        router.initSteps(mapped("identity_document_check", "uploading"))
        // An uploading step already in the list is not added again.
        assertEquals(listOf("identity_document_check", "uploading", "finish"), router.steps)
    }

    @Test
    fun unknownStepIsDroppedAndErrorStepOpensErrorScreen() {
        val router = Router(activity)
        // The unknown tag is dropped, leaving start and the appended finish.
        router.initSteps(mapped("no_such_step", "start"))
        router.nextStep()
        // The first nextStep opens the screen at index 0.
        assertEquals(StartScreen::class.java.name, startedScreen())
        assertEquals(listOf("start", "finish"), router.steps)
        assertEquals(0, router.currentStepIndex)

        // A second initSteps on the same router appends the error step after the existing steps.
        router.initSteps(mapped("error"))
        router.nextStep()
        // nextStep opens the error screen while currentStepIndex stays at 0.
        assertEquals(ErrorScreen::class.java.name, startedScreen())
        assertEquals(listOf("start", "finish", "error"), router.steps)
        assertEquals(0, router.currentStepIndex)
    }

    @Test
    fun progressFollowsStepIndex() {
        val router = Router(activity)
        // Six tags give eight steps once uploading and finish are added.
        router.initSteps(mapped("start", "terms", "email", "country", "identity_document_check", "liveness_check"))
        // Before any nextStep, both progress values are 0.
        assertEquals(0, router.currentProgress)
        assertEquals(0, router.previousProgress)

        // The first call opens index 0, so three calls reach index 2.
        repeat(3) { router.nextStep() }

        // 8 steps, third one: 100 / 8 = 12 per step
        assertEquals(2, router.currentStepIndex)
        // Current progress is 12 times (index + 1), 12 × 3 = 36, and previous progress is 12 ×
        // index, 12 × 2 = 24.
        assertEquals(36, router.currentProgress)
        assertEquals(24, router.previousProgress)
    }

    @Test
    fun scannedDocumentsNeedEachOfTheirSidesOnDisk() {
        val front = File(app.filesDir, "front.png").apply { writeText("f") }
        val back = File(app.filesDir, "back.png").apply { writeText("b") }
        // Never written, so this path has no file on disk.
        val missing = File(app.filesDir, "missing.png")
        // Every image after the first is marked as a back side.
        fun doc(id: String, vararg files: File) =
            APICompleteVerificationData(id, files.mapIndexed { i, f -> APIImageData(f.path, i > 0, f.name) }.toMutableList())
        fun valid(id: String?, vararg files: File) = APIData(apiDocData = (if (id == null) mutableListOf() else
            mutableListOf(doc(id, *files)))).isScannedDocsValid()
        fun allValid(vararg docs: APICompleteVerificationData) = APIData(apiDocData = docs.toMutableList()).isScannedDocsValid()

        // A list with no documents is not valid.
        assertFalse(valid(null))
        // A document with no images is not valid either.
        assertFalse(valid("PASSPORT"))
        assertTrue(valid("PASSPORT", front))
        assertFalse(valid("PASSPORT", missing))
        // A passport takes exactly one side, so a second image makes it invalid.
        assertFalse(valid("PASSPORT", front, back))
        assertTrue("one-sided", valid("COVID_VACCINATION_CARD", front))
        // A driver's licence needs both sides.
        assertFalse(valid("DRIVERS_LICENSE", front))
        assertTrue(valid("DRIVERS_LICENSE", front, back))
        // Both sides must exist on disk.
        assertFalse(valid("NATIONAL_ID_CARD", front, missing))

        // Every document counts, whichever comes last.
        assertTrue(allValid(doc("PASSPORT", front), doc("DRIVERS_LICENSE", front, back)))
        // One bad document makes the whole list invalid, even when another document is valid.
        assertFalse(allValid(doc("PASSPORT", missing), doc("DRIVERS_LICENSE", front, back)))
        assertFalse(allValid(doc("PASSPORT", front), doc("DRIVERS_LICENSE", front)))
    }

    @Test
    fun gifLogoLoopsUntilStoppedAndANewGifEndsThePlaybackOfTheOldOne() {
        // GifImageView runs playback on its own thread, and frames are posted to the main looper.
        val view = GifImageView(app, Robolectric.buildAttributeSet().build())
        val gif = MediaType.parse("image/gif")
        // Counts live threads whose stack passes through GifImageView or its nested classes, which
        // is the number of running playbacks.
        val playbacks = { Thread.getAllStackTraces().keys.count { t -> t.stackTrace.any { it.className.startsWith(GifImageView::class.java.name) } } }
        // Sleeps in real time so the playback thread advances, then idles the main looper so its
        // posted frames are applied.
        val frames = { ms: Long ->
            Thread.sleep(ms)
            shadowOf(Looper.getMainLooper()).idle()
        }

        view.setImageElement(Pair(gif, gif(Color.RED, Color.BLUE)))
        frames(300)
        // Clearing the drawable mid-playback does not stop it: 300 ms later, the next frame has
        // set a drawable again.
        view.setImageDrawable(null)
        frames(300)
        assertNotNull("still playing after its first pass", view.drawable)

        view.setImageElement(Pair(gif, gif(Color.GREEN, Color.GREEN)))
        frames(300)
        // Starting a second GIF leaves a single playback thread, so the first one has ended.
        assertEquals(1, playbacks())
        // Stopping here keeps the playback thread from outliving the test.
        view.stopRendering()
    }

    /** A 1×1 GIF that loops forever, one 20 ms frame of each of its two colours. */
    private fun gif(vararg colors: Int) = ByteArrayOutputStream().apply {
        write("GIF89a".toByteArray())
        write(byteArrayOf(1, 0, 1, 0, 0x80.toByte(), 0, 0))
        colors.forEach { write(byteArrayOf(Color.red(it).toByte(), Color.green(it).toByte(), Color.blue(it).toByte())) }
        write(byteArrayOf(0x21, 0xFF.toByte(), 11) + "NETSCAPE2.0".toByteArray() + byteArrayOf(3, 1, 0, 0, 0))
        colors.indices.forEach { index ->
            write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0, 2, 0, 0, 0))
            write(byteArrayOf(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0))
            // LZW with 2-bit codes: clear, the colour's index, end.
            write(byteArrayOf(2, 2, if (index == 0) 0x44 else 0x4C, 1, 0))
        }
        write(0x3B)
    }.toByteArray()

    @Test
    fun settingsCacheRoundTrip() {
        val db = LocalDB(app)
        // A non-null start value tells a callback that never ran apart from one that delivered
        // null.
        var read: String? = "unread"
        db.readFileForCustomization { read = it }
        // Before anything is saved, the read delivers null.
        assertNull(read)

        db.saveFileForCustomization("{\"id\":\n\"p1\"}")
        // Saving null keeps the earlier value instead of clearing it.
        db.saveFileForCustomization(null)
        // Reading through a new LocalDB shows the value is stored beyond the instance that saved
        // it.
        LocalDB(app).readFileForCustomization { read = it }

        // The saved text comes back without its line break.
        assertEquals("{\"id\":\"p1\"}", read)
    }
}
