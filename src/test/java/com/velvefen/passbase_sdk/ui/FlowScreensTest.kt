/*
 * Drives the SDK's screen flow end to end under Robolectric. Each test opens the example host
 * against a stub API server and walks through the screens by tapping their views. It then checks
 * which screen the driver sees started next, what the global apiData holds and which events the
 * host recorded. The private helpers build on one another (startScreen, consentScreen,
 * emailScreen, countryScreen), so each reaches its screen by replaying the taps of every earlier
 * step. Every test reaches startScreen, which resets apiData, the driver and the router, and
 * stopServer relies on the driver it sets.
 */
package com.velvefen.passbase_sdk.ui

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velvefen.example.ExampleHostActivity
import com.velvefen.example.HostDriver
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APIData
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.router.MappedSteps
import com.velvefen.passbase_sdk.router.Router
import com.velvefen.passbase_sdk.startHost
import com.velvefen.passbase_sdk.stubSettings
import com.velvefen.passbase_sdk.ui.animation_screen.AnimationScreen
import com.velvefen.passbase_sdk.ui.close_confirmation.CloseConfirmationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.country.CountryScreen
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email.ReAuthEmailScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email_error.ReAuthPreEmailErrorScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import com.velvefen.passbase_sdk.ui.uploading.UploadingScreen
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import stubs.server.StubApiServer

/**
 * The flow screens as the SDK joins them: the host starts the SDK against the stub server (steps
 * start, terms, email, country, identity_document_check, liveness_check), each test taps the
 * screens' views and checks the screen the Router opens next, apiData and the host's listener.
 */
@RunWith(RobolectricTestRunner::class)
class FlowScreensTest {

    /** Keeps the result code each activity had when it finished: the one Android hands its caller. */
    @Implements(Activity::class)
    class ResultAtFinish : ShadowActivity() {
        /**
         * One map shared by all shadow instances, keyed by the activity object, so a test can read
         * an activity's code through the class after that activity has finished.
         */
        companion object {
            val codes = mutableMapOf<Activity, Int>()
        }

        /**
         * Robolectric injects the shadowed Activity here, so finish can record the code under the
         * very instance the test holds.
         */
        @RealObject private lateinit var activity: Activity

        @Implementation
        public override fun finish() {
            // Stores the result set by setResult up to this call. A setResult made after finish
            // leaves the stored entry unchanged.
            codes[activity] = resultCode
            super.finish()
        }
    }

    /**
     * Both are assigned in startScreen. stopServer reads driver, so every test must reach
     * startScreen before it ends.
     */
    private lateinit var driver: HostDriver
    private lateinit var host: ExampleHostActivity

    @After
    fun stopServer() {
        // Customizer.isTestMode is read through the class rather than a test instance, so it
        // outlives the test. Turning it off keeps the test-mode run from carrying into later
        // tests.
        Customizer.isTestMode = false
        driver.server.shutdown()
    }

    /**
     * Opens the host against a server with [settings], with fresh SDK state and a Router bound to
     * the host, taps its button once it shows and [ready] holds, opens screens up to the start
     * screen. The SDK's first graph stays, as its Customizer keeps that graph's parts.
     */
    private fun startScreen(settings: File = StubApiServer.DEFAULT_SETTINGS, ready: () -> Boolean = { true }): StartScreen {
        // apiData is global SDK state. A fresh APIData drops the consent time, email, country and
        // documents an earlier test may have stored.
        apiData = APIData()
        driver = HostDriver(settings)
        host = startHost(driver)
        // router is also global. Rebinding it to this test's host keeps the Router from an earlier
        // test's host out of this one.
        router = Router(host)
        // pumpUntil returns whether the condition held before its wait ended, so a host that never
        // shows its button fails the test here rather than at the click.
        assertTrue(driver.pumpUntil { host.button.visibility == View.VISIBLE && ready() })
        host.button.performClick()
        // The tap first starts the animation screen. Only the screen started after it is the start
        // screen.
        assertTrue(driver.nextScreen() is AnimationScreen)
        return driver.nextScreen() as StartScreen
    }

    private fun consentScreen(): ConsentScreen {
        // The start action opens the consent step, as the first test checks.
        startScreen().click(R.id.passbase_start_screen_action)
        return driver.nextScreen() as ConsentScreen
    }

    private fun emailScreen(): EmailScreen {
        val consent = consentScreen()
        // The action moves on only after the box is ticked, so the box is tapped first.
        consent.click(R.id.passbase_prepare_verification_check)
        consent.click(R.id.passbase_prepare_verification_action)
        return driver.nextScreen() as EmailScreen
    }

    private fun countryScreen(): CountryScreen {
        val email = emailScreen()
        // A full address. The email test shows that a domain without a dot, "user@example", leaves
        // the action disabled.
        email.findViewById<EditText>(R.id.passbase_enter_email_email).setText("user@example.com")
        email.click(R.id.passbase_enter_email_action)
        return driver.nextScreen() as CountryScreen
    }

    /** No screen is started within a second of device time. */
    private fun staysOnScreen() = assertNull(driver.nextScreen(1000))

    /**
     * findViewById finds the view within the activity's layout, and performClick runs its
     * listener. The Boolean result is not used.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun startScreenActionOpensTheConsentStepWithTheDocumentTypes() {
        startScreen().click(R.id.passbase_start_screen_action)
        val consent = driver.nextScreen() as ConsentScreen
        // The consent screen gets the document types as a string array extra, in the order
        // asserted here.
        assertEquals(
            listOf("PASSPORT", "DRIVERS_LICENSE", "NATIONAL_ID_CARD"),
            consent.intent.getStringArrayExtra(ConsentScreen.INTENT_KEY_CONSENT_DOCS)!!.toList()
        )
    }

    @Test
    fun consentMovesOnOnlyOnceAcceptedAndStoresTheAcceptTime() {
        val consent = consentScreen()
        // The action is tapped before the box is ticked: no screen may start within a second, and
        // no accept time may be stored.
        consent.click(R.id.passbase_prepare_verification_action)
        staysOnScreen()
        assertNull(apiData.consentTimestamp)

        consent.click(R.id.passbase_prepare_verification_check)
        assertTrue(consent.findViewById<View>(R.id.passbase_prepare_verification_action).isEnabled)
        // The time is stored when the box is ticked, before the action is tapped. The pattern
        // checks only for four, two and two digits joined by dashes, followed by a T.
        assertTrue(apiData.consentTimestamp!!.matches(Regex("\\d{4}-\\d{2}-\\d{2}T.+")))
        consent.click(R.id.passbase_prepare_verification_action)
        assertTrue(driver.nextScreen() is EmailScreen)
    }

    @Test
    fun tappingTheConsentTextAcceptsLikeTheBoxWithTheAcceptTime() {
        val consent = consentScreen()
        // Tapping the label ticks the box itself and stores the same accept time.
        consent.click(R.id.passbase_prepare_verification_check_text)
        assertTrue(consent.findViewById<CheckBox>(R.id.passbase_prepare_verification_check).isChecked)
        assertTrue(apiData.consentTimestamp!!.matches(Regex("\\d{4}-\\d{2}-\\d{2}T.+")))
        consent.click(R.id.passbase_prepare_verification_action)
        assertTrue(driver.nextScreen() is EmailScreen)
    }

    @Test
    fun backFromAStepLetsThePreviousActionOpenThatStepAgain() {
        val consent = consentScreen()
        // The toolbar back button finishes the consent screen. driver.screens still holds the
        // start screen, whose action must then reach consent again.
        consent.click(R.id.passbase_toolbar_back_button)
        assertTrue(consent.isFinishing)
        (driver.screens.first { it is StartScreen }).click(R.id.passbase_start_screen_action)
        assertTrue(driver.nextScreen() is ConsentScreen)
    }

    @Test
    fun emailScreenStoresOnlyAValidEmailAndMovesOnOnce() {
        val screen = emailScreen()
        val field = screen.findViewById<EditText>(R.id.passbase_enter_email_email)
        val action = screen.findViewById<ActionButton>(R.id.passbase_enter_email_action)
        // An address without a dotted domain is refused.
        field.setText("user@example")
        assertFalse(action.isEnabled)
        // Even a tap on the disabled action must neither start a screen nor store the email.
        action.performClick()
        staysOnScreen()
        assertNull(apiData.userEmail)

        field.setText("user@example.com")
        assertTrue(action.isEnabled)
        // A second tap within a second must not advance the Router again (it would skip the country step).
        action.performClick()
        // Two quick taps store the email and start the country screen once. staysOnScreen then
        // checks that no second screen follows.
        action.performClick()
        assertEquals("user@example.com", apiData.userEmail)
        assertTrue(driver.nextScreen() is CountryScreen)
        staysOnScreen()
    }

    @Test
    fun countryScreenAcceptsOnlyCountriesOfTheStepsList() {
        val screen = countryScreen()
        val list = screen.findViewById<LinearLayout>(R.id.passbase_country_list)
        val search = screen.findViewById<EditText>(R.id.passbase_country_search)
        // Only children holding the item text view count as country rows, so other children of the
        // list are skipped.
        val rows = { (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.passbase_country_item_text) != null } }
        val name = { row: View -> row.findViewById<TextView>(R.id.passbase_country_item_text).text.toString() }
        // The list is filled after the screen opens, so the test waits up to a second for its
        // first child.
        assertTrue(driver.pumpUntil(1000) { list.childCount > 0 })
        // The likely countries head the list, kept to the accepted ones; the language's country is preselected.
        assertEquals(listOf("United Kingdom", "Germany", "United States", "France"), rows().take(4).map(name))
        // Robolectric's default locale is en-US, so United States is the country preselected.
        assertEquals("United States", screen.findViewById<TextView>(R.id.passbase_country_selected_text).text.toString())

        // Spain is listed but not in the step's accepted codes (de, fr, gb, us).
        search.setText("Spa")
        assertEquals(listOf("Spain"), rows().map(name))
        // Spain can be picked and shown as selected, but the action must not advance. The country
        // keeps its empty initial value.
        rows()[0].performClick()
        assertEquals("Spain", screen.findViewById<TextView>(R.id.passbase_country_selected_text).text.toString())
        screen.click(R.id.passbase_country_action)
        staysOnScreen()
        assertEquals("", apiData.country)

        // France is also the last of the header copies (gb, de, us, fr): search results list it once.
        search.setText("Fra")
        assertEquals(listOf("France"), rows().map(name))
        rows()[0].performClick()
        screen.click(R.id.passbase_country_action)
        // The country is stored as its lowercase two-letter code.
        assertEquals("fr", apiData.country)
        assertTrue(driver.nextScreen() is IdentityDocumentScreen)
    }

    @Test
    fun finishActionGivesTheAccessKeyToTheHostAndWithoutAKeyShowsTheError() {
        // The start screen stays open under the finish screen and must be finished along with it.
        val start = startScreen()
        // As a liveness upload ends the flow: the key is stored, then the steps come back empty.
        apiData.identityAccessKey = "iak_1234"
        // Empty steps after a liveness_check upload make the Router open the finish screen. The
        // false marks a flow that is not a re-authentication.
        router.updateSteps(MappedSteps(), false, "liveness_check")
        val finish = driver.nextScreen() as FinishScreen
        finish.click(R.id.passbase_congrats_done_action)
        // The done action hands the stored access key to the host's onFinish.
        assertEquals("onFinish iak_1234", host.events.last())
        assertTrue(finish.isFinishing && start.isFinishing)

        // The first finish has already handed over the key. The second done tap must open the
        // error screen rather than report a second onFinish, and the error action then reports
        // onError and closes.
        router.updateSteps(MappedSteps(), false, "liveness_check")
        (driver.nextScreen() as FinishScreen).click(R.id.passbase_congrats_done_action)
        val error = driver.nextScreen() as ErrorScreen
        assertEquals(1, host.events.count { it.startsWith("onFinish") })
        error.click(R.id.passbase_something_wrong_action)
        assertTrue(host.events.last().startsWith("onError") && error.isFinishing)
    }

    @Test
    fun reAuthenticatedFinishHidesItsActionAndEndsTheFlowByItself() {
        startScreen()
        apiData.identityAccessKey = "iak_5678"
        // The true marks a re-authentication. Its finish screen hides the done action and calls
        // onFinish by itself within four seconds.
        router.updateSteps(MappedSteps(), true, "liveness_check_reauth")
        val finish = driver.nextScreen() as FinishScreen
        assertEquals(View.INVISIBLE, finish.findViewById<View>(R.id.passbase_congrats_done_action).visibility)
        assertTrue(driver.pumpUntil(4000) { host.events.last() == "onFinish iak_5678" })
        assertTrue(finish.isFinishing)
    }

    @Test
    @Config(shadows = [ResultAtFinish::class])
    fun closeConfirmationCancelsTheFlowOnlyOnYes() {
        // Opening the close confirmation from the start screen. A no, by button or by the back
        // key, must finish only the dialog with RESULT_OK.
        val start = startScreen()
        start.click(R.id.passbase_toolbar_close_button)
        val keep = driver.nextScreen() as CloseConfirmationScreen
        keep.click(R.id.passbase_close_confirmation_no)
        assertTrue(keep.isFinishing)
        // Read from ResultAtFinish, which holds the code the dialog had when it finished.
        assertEquals(Activity.RESULT_OK, ResultAtFinish.codes[keep])
        assertFalse(start.isFinishing)
        // The only host event so far is onStart, so declining reported nothing.
        assertEquals(listOf("onStart"), host.events)

        // The system back key answers no as well.
        start.click(R.id.passbase_toolbar_close_button)
        val back = driver.nextScreen() as CloseConfirmationScreen
        back.onBackPressed()
        assertEquals(Activity.RESULT_OK, ResultAtFinish.codes[back])
        assertFalse(start.isFinishing)

        start.click(R.id.passbase_toolbar_close_button)
        (driver.nextScreen() as CloseConfirmationScreen).click(R.id.passbase_close_confirmation_action)
        assertEquals("onError CANCELLED_BY_USER", host.events.last())
        assertTrue(start.isFinishing)
    }

    @Test
    fun reAuthErrorsCycleFromRetryToEmailToAuthenticationError() {
        // A flow screen stands in for the liveness screen that reports the failed re-authentications.
        val liveness = startScreen()
        // Each call counts one more failed re-authentication. The first failure opens the retry
        // screen, whose action finishes it with RESULT_OK.
        router.showReAuthErrorScreen(liveness)
        val retry = driver.nextScreen() as ReAuthErrorScreen
        retry.click(R.id.passbase_reauth_error_action)
        assertTrue(retry.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(retry).resultCode)

        router.showReAuthErrorScreen(liveness)
        // The second failure opens the pre-email screen. A no opens the email screen, whose action
        // stores the new address and finishes with RESULT_OK.
        val preEmail = driver.nextScreen() as ReAuthPreEmailErrorScreen
        preEmail.click(R.id.passbase_reauth_preemail_error_no)
        val email = driver.nextScreen() as ReAuthEmailScreen
        email.findViewById<EditText>(R.id.passbase_include_email_email).setText("other@example.com")
        email.click(R.id.passbase_include_email_action)
        assertEquals("other@example.com", apiData.userEmail)
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        // Hands the email screen's result to the pre-email screen, as Android would on its return,
        // which makes it finish.
        shadowOf(preEmail).receiveResult(email.intent, Activity.RESULT_OK, null)
        assertTrue(preEmail.isFinishing)

        router.showReAuthErrorScreen(liveness)
        // The third failure opens the error screen with its action hidden.
        val error = driver.nextScreen() as ErrorScreen
        assertEquals(View.GONE, error.findViewById<View>(R.id.passbase_something_wrong_action).visibility)
        // The third failure starts the cycle over.
        router.showReAuthErrorScreen(liveness)
        assertTrue(driver.nextScreen() is ReAuthErrorScreen)
        // After the fourth call, the host gets onError with BIOMETRIC_AUTHENTICATION_FAILED within
        // four seconds and the reporting screen is finished.
        assertTrue(driver.pumpUntil(4000) { host.events.last() == "onError BIOMETRIC_AUTHENTICATION_FAILED" })
        assertTrue(liveness.isFinishing)
    }

    @Test
    fun languageChosenOnTheStartScreenRestartsItWithThatLanguagesRemoteTexts() {
        // The stub's en file, which a screen of an earlier test may have loaded already, and a de file beside it.
        val settings = stubSettings { project ->
            project.getJSONObject("customizations").getJSONObject("assets").getJSONArray("translations")
                .put(JSONObject().put("language", "de").put("file_url", "{base}/assets/translation_de.json"))
        }
        // The English title comes from the stub's own translation file, so the check holds
        // whatever that file says.
        val titles = mapOf("en" to JSONObject(File(settings.parentFile, "translation_en.json").readText()).getString("startInfoExplanationTitle"),
            "de" to "Zeigen Sie uns, dass Sie es sind")
        File(settings.parentFile, "translation_de.json").writeText(JSONObject().put("startInfoExplanationTitle", titles["de"]).toString())
        val title = { screen: Activity -> screen.findViewById<TextView>(R.id.passbase_start_screen_text1).text.toString() }
        // Waits until the English remote texts are loaded, so the start screen shows the remote
        // title rather than a built-in one.
        val start = startScreen(settings) { graph.remoteLocalizationManager.getText("startInfoExplanationTitle", "en") != null }
        assertEquals(titles["en"], title(start))

        // Opens the language list. Its rows reuse the country item's text view, and the Deutsch
        // row is tapped.
        start.click(R.id.passbase_item_select_lang_parent)
        val list = start.findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.passbase_country_item_text).text == "Deutsch" }.performClick()

        // The chosen language starts a new start screen showing the German remote title. The old
        // screen finishes within two seconds.
        val restarted = driver.nextScreen() as StartScreen
        assertEquals(titles["de"], title(restarted))
        assertTrue(driver.pumpUntil(2000) { start.isFinishing })
    }

    @Test
    fun inTestModeTheCaptureAndUploadActionsOnlyAdvanceAndTheFinishGivesTheDemoKey() {
        val country = countryScreen()
        // Test mode is turned on only after the country screen is reached, so the steps before it
        // ran normally.
        host.sdk.isTestMode = true
        country.findViewById<EditText>(R.id.passbase_country_search).setText("Fra")
        val list = country.findViewById<LinearLayout>(R.id.passbase_country_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(R.id.passbase_country_item_text) != null }.performClick()
        country.click(R.id.passbase_country_action)

        (driver.nextScreen() as IdentityDocumentScreen).click(R.id.passbase_select_document_action)
        (driver.nextScreen() as LivenessScreen).click(R.id.passbase_take_selfie_video_action)
        (driver.nextScreen() as UploadingScreen).click(R.id.passbase_securely_data_transfer_action)
        (driver.nextScreen() as FinishScreen).click(R.id.passbase_congrats_done_action)

        // In test mode the finish gives the demo key, no document is kept, the server has no user
        // for the email and the host gets no onSubmitted.
        assertEquals("onFinish demo_ui_key", host.events.last())
        assertTrue(apiData.apiDocData.isEmpty())
        assertNull(driver.server.user("user@example.com"))
        assertFalse(host.events.any { it.startsWith("onSubmitted") })
    }
}
