/*
 * Runs a verification flow as an ordered list of step tags built from the API's MappedSteps, with
 * a cursor (currentStepIndex) into that list and one activity launched per tag. initSteps,
 * updateSteps and updateStepsByReAuth rebuild the list through buildFlow. start resets session
 * state and shows the animation screen. nextStep advances the cursor, prunes tags that no longer
 * apply, and lets startScreen open the matching screen. Screens register through addActivity so
 * later calls can close them, and finish reports the outcome to globalListener before clearing
 * apiData, photo files and counters.
 */
package com.velvefen.passbase_sdk.router

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvefen.passbase_sdk.PassbaseSDKErrorCode
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.APILog.APILogType
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalListener
import com.velvefen.passbase_sdk.data.LocalDB
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.passbaseExceptionHandler
import com.velvefen.passbase_sdk.extension.isValidEmail
import com.velvefen.passbase_sdk.extension.sendApiLog
import com.velvefen.passbase_sdk.extension.show
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.LoadingProgress
import com.velvefen.passbase_sdk.ui.additional_document_verification.AdditionalDocumentVerificationScreen
import com.velvefen.passbase_sdk.ui.animation_screen.AnimationScreen
import com.velvefen.passbase_sdk.ui.close_confirmation.CloseConfirmationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.country.CountryScreen
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email_error.ReAuthPreEmailErrorScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import com.velvefen.passbase_sdk.ui.reusable_resource.IdentityDocumentCheckScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import com.velvefen.passbase_sdk.ui.uploading.UploadingScreen
import com.velvefen.passbase_sdk.utils.FileUtils
import org.json.JSONException
import java.io.File
import java.util.LinkedHashMap

/**
 * Every screen is launched from this context. steps, currentStepIndex and apiSteps are shared
 * state that the navigation methods read and change in turn, so the order in which those methods
 * are called decides which screen opens next.
 */
class Router(val context: Context) {
    /**
     * Holds the overlay inflated by showUploadScreen so hideUploadScreen can detach it; null when
     * no overlay is attached.
     */
    private var uploadLayout: View? = null
    /**
     * Holds the screens passed to addActivity. finish closes them and then discards the list,
     * closeAllScreens closes them but keeps the list, and updateSteps closes only the
     * LivenessScreen entries.
     */
    private var activities = mutableListOf<AppCompatActivity>()
    var steps = mutableListOf<String>()
        get() = field
        private set
    /**
     * Index into steps of the screen being shown. -1 means no step has started, and nextStep
     * pre-increments it, so the first call lands on 0.
     */
    var currentStepIndex = -1
        get() = field
        private set(value) {
            field = value
        }
    /**
     * Holds the MappedSteps last given to buildFlow. Its apiStep map supplies the document types
     * for each tag, which getDocTypeArray and the terms screen read.
     */
    var apiSteps = MappedSteps()
        get() = field
        private set(value) {
            field = value
        }
    /**
     * Set by updateStepsByReAuth. When true, errorLiveness goes through the re-authentication
     * error chain instead of the plain liveness error screen.
     */
    var canBeAuthenticated: Boolean = false
    /**
     * checkReusableStep sets this to true when a reusable_resources step exists and back to null
     * when its documents fail validation; this class never assigns false.
     */
    var canSkipUploadingScreen: Boolean? = null
    /**
     * Exported to Java as getIsLivenessStepSuccess. setLivenessStatusSuccess sets it, finish
     * clears it, and getTryOnBackPressed reads it.
     */
    @get:JvmName("getIsLivenessStepSuccess")
    var isLivenessStepSuccess = false
        private set

    /**
     * Counts re-authentication liveness failures so showReAuthErrorScreen can pick the next error
     * screen; finish resets it to 0.
     */
    private var reAuthLivenessErrorCounter: Int

    /**
     * Init function use when application enter in sdk
     */
    init {
        steps = mutableListOf()
        currentStepIndex = -1
        apiSteps = MappedSteps()
        // This property has no initializer, so this assignment is what gives it a value before any
        // use.
        reAuthLivenessErrorCounter = 0
        // Each construction passes the logs stored in LocalDB through sendLocalLog.
        sendLocalLog()
    }

    /**
     * Whether the flow has no steps
     * */

    fun isStepsEmpty(): Boolean {
        return steps.isEmpty()
    }


    /**
     * Updating flows from mappedSteps, and format it then to build flow
     * @param raw data has merged from API
     */
    fun initSteps(raw: MappedSteps?) {
        // A null raw leaves steps untouched and logs nothing.
        raw?.let {
            APILog().addToFileLog("Router initSteps ${it.apiStep}")
            // An error key appends the error tag to whatever steps already holds, skips buildFlow
            // and returns before the closing log. nextStep then sees the tag and opens the error
            // screen.
            if (raw.apiStep["error"] != null) {
                steps.add("error")
                return
            } else {
                // The list is replaced before buildFlow appends to it, so repeated calls do not
                // stack flows.
                steps = mutableListOf()
                buildFlow(raw)
            }
            APILog().addToFileLog("Router end initSteps steps: $steps")
        }
    }


    /**
     * Updating flows from mappedSteps, and format it then to build flow
     * @param raw data has merged from API
     */
    fun updateSteps(raw: MappedSteps, authenticatedType: Boolean, currentStep: String) {
        APILog().addToFileLog("Router updateSteps raw: ${raw.apiStep}, currentStep: $currentStep")
        // An empty map means nothing is left. State is reset and the finish screen opens directly,
        // with authenticatedType as its finish flag.
        if (raw.apiStep == null || raw.apiStep.isEmpty()) {
            apiSteps = MappedSteps()
            steps = mutableListOf()
            apiSteps.apiStep = LinkedHashMap()
            currentStepIndex = -1
            startScreen("finish", authenticatedType)
            return
        }
        // Keeps only the steps already reached and lets buildFlow append the new API steps after
        // them. For example, [start, email, liveness_check, finish] at index 1 keeps [start,
        // email]; at index -1 the kept prefix is empty.
        steps = steps.subList(0, currentStepIndex + 1)
        // When the user is on reusable_resources and it is already in the prefix, the tag is
        // dropped from both the map and the list, so buildFlow cannot add it again.
        if (currentStep == "reusable_resources" && steps.contains("reusable_resources")) {
            raw.apiStep.remove("reusable_resources")
            steps.remove("reusable_resources")
        }
        buildFlow(raw)
        // Re-anchors the cursor on currentStep in the rebuilt list. If the tag is gone, the index
        // becomes 0 and nextStep moves it to 1, so steps[1] opens.
        currentStepIndex = steps.indexOf(currentStep)
        if (currentStepIndex == -1) currentStepIndex++
        for (activity in activities) {
            if (activity is LivenessScreen) {
                activity.finish()
            }
        }
        nextStep()
        APILog().addToFileLog("Router end updateSteps steps: $steps, currentStepIndex: $currentStepIndex")
    }


    /**
     * Rebuilds the flow for re-authentication
     * @param raw steps used when the user can't be re-authenticated
     * @param canBeAuthenticated if true, only the re-authentication liveness step is used
     */
    fun updateStepsByReAuth(raw: MappedSteps?, canBeAuthenticated: Boolean) {
        APILog().addToFileLog("Router updateStepsByReAuth raw: ${raw?.apiStep}")
        this.canBeAuthenticated = canBeAuthenticated
        steps = mutableListOf()
        // In re-authentication mode the flow is a single liveness_check_reauth step with the
        // cursor reset, so the next nextStep call opens it at index 0.
        if (this.canBeAuthenticated) {
            currentStepIndex = -1
            steps.add("liveness_check_reauth")
            return
        }
        // With a null or empty raw the list stays empty, and nextStep then shows the animation
        // screen.
        if (raw != null && raw.apiStep.isNotEmpty()) {
            buildFlow(raw)
        }
    }


    /**
     * Logic creating one flow from all types
     * @param raw is data included all type steps
     */
    private fun buildFlow(raw: MappedSteps) {
        //check needed uploading
        val isUploadingAdded = raw.apiStep["identity_document_check"] != null ||
                raw.apiStep["address_verification"] != null ||
                raw.apiStep["insurance_card_scan"] != null ||
                raw.apiStep["insurance_card_us_scan"] != null

        // apiSteps now refers to raw itself, so later removals from apiSteps.apiStep also change
        // the caller's object. The uploading flag above is computed from raw before any tags are
        // added.
        apiSteps = raw

        //populate flow
        for ((key, _) in raw.apiStep) {
            // Tags are appended in the order apiStep iterates its keys, after any prefix that
            // updateSteps kept.
            steps.add(key)
        }
        //add uploading screen if it need
        if (isUploadingAdded)
            // uploading is added only when at least one of the four document-scan keys is present,
            // and finish comes after it.
            steps.add("uploading")

        //add finish screen
        steps.add("finish")

        // if user prefill email, then skip email request step
        if (apiData.userEmail != null) {
            // A known email drops the email tag here; checkEmailAndSkipEmailScreen handles an
            // email that arrives after the flow is built.
            steps.remove("email")
        }

        // A failed check opens the error screen but buildFlow still completes. The distinct() that
        // follows keeps the first occurrence of each tag, so a tag kept in the prefix wins:
        // [start, email] plus [email, finish] gives [start, email, finish].
        checkReusableStep()

        // remove duplicate steps
        steps = steps.distinct().toMutableList()
    }


    /**
     * Start the flow if initSteps process was successful
     */
    @Throws(JSONException::class)
    fun start() {
        // Resets the static screen-timing fields on APILog before the first screen is timed.
        APILog.startScreenTime = 0
        APILog.startScreenName = ""
        APILog().addToFileLog("Router start")
        // Photos, apiData and the cursor are cleared before onStart, but steps itself is left
        // alone. nextStep therefore relies on the list that initSteps built.
        clearPhotoCache()
        clearApiData()
        APILog().logSessionStart()
        currentStepIndex = -1
        globalListener?.onStart()
        startScreen("animation")
    }


    /**
     * Moves to the next step and starts its screen
     */
    fun nextStep() {
        // The bounds check keeps the -1 starting index from throwing while the step being left is
        // logged.
        if (steps.size > currentStepIndex && currentStepIndex >= 0) {
            APILog().addToFileLog("Router nextStep currentStepIndex: $currentStepIndex, tag: ${steps[currentStepIndex]}")
        }
        // An empty list shows the animation screen without moving the cursor.
        if (isStepsEmpty()) {
            startScreen("animation")
            return
        }
        // An error tag anywhere in the list blocks progress, and every call opens the error
        // screen.
        if (steps.indexOf("error") >= 0) {
            error(true, null)
            return
        }
        // The cursor moves before the bounds check. With 3 steps at index 2, it becomes 3, nothing
        // opens and only a debug message is sent.
        if (++currentStepIndex >= steps.size) {
            APILog().sendMessage("Router can't go to currentStepIndex $currentStepIndex. Step size $steps.size", APILogType.DEBUG)
            return
        }
        // Both checks may remove the current tag. The following tag then shifts into
        // currentStepIndex, so the removal itself moves the flow forward without changing the
        // index.
        checkExistsAdditionalDocument()
        checkEmailAndSkipEmailScreen()

        startScreen(steps[currentStepIndex])
    }

    /**
     * When the current tag is one of three additional-document tags and the API listed no document
     * types for it, all three tags are removed, not only the current one.
     */
    private fun checkExistsAdditionalDocument() {
        if (steps[currentStepIndex] == "insurance_card_scan"
            || steps[currentStepIndex] == "address_verification"
            || steps[currentStepIndex] == "insurance_card_us_scan"
        ) {
            if (getDocTypeArray().isEmpty()) {
                APILog().addToFileLog("Router nextStep: doc for AdditionalDocumentVerificationScreen is empty: ${getDocTypeArray()}")
                steps.remove("insurance_card_scan")
                steps.remove("insurance_card_us_scan")
                steps.remove("address_verification")
            }
        }
    }

    /**
     * A non-empty email removes the email tag from both steps and apiSteps.apiStep, so the next
     * tag opens in its place.
     */
    private fun checkEmailAndSkipEmailScreen() {
        if (steps[currentStepIndex] == "email") {
            if (!apiData.userEmail.isNullOrEmpty()) {
                APILog().addToFileLog("Router checkEmailAndSkipEmailScreen SKIP emailScreen")
                steps.remove("email")
                apiSteps.apiStep.remove("email")
            }
        }
    }

    /**
     * Reads apiSteps, which buildFlow has just set to the new raw, and runs before duplicates are
     * collapsed.
     */
    private fun checkReusableStep() {
        if (steps.contains("reusable_resources")) {
            canSkipUploadingScreen = true
            // A reusable step needs at least one document, and every document needs a non-blank id
            // and type. Otherwise the error screen opens once and canSkipUploadingScreen goes back
            // to null.
            if (apiSteps.identityDocumentCheck.isEmpty()) {
                error(true, null)
                APILog().sendMessage("Router: reusable step is exist and reusable documents is empty", APILogType.ERROR)
                canSkipUploadingScreen = null
                return
            }
            for (document in apiSteps.identityDocumentCheck) {
                if (document.id.isBlank() || document.type.isBlank()) {
                    error(true, null)
                    APILog().sendMessage("Router isReusableStepExist id=${document.id} type=${document.type}", APILogType.ERROR)
                    canSkipUploadingScreen = null
                    return
                }
            }
        }
    }


    /**
     * Logic for choose which activity should start
     * @param tag is String holder for get activity
     * @param finishFlag passed to the finish screen
     */
    private fun startScreen(tag: String, finishFlag: Boolean = false) {
        // Each call logs the tag and starts that screen's timer before dispatching.
        val apiLog = APILog()
        apiLog.addToFileLog("Router startScreen tag: $tag")
        apiLog.startTimeForActivity(tag)
        // Document tags hand their screen the types listed for steps[currentStepIndex], so the
        // cursor must already point at the tag being opened. Flow screens such as animation and
        // finish do not read it.
        when (tag) {
            // document screens
            "identity_document_check" -> {
                IdentityDocumentScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            "passport_scan" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            "national_id_card_scan" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            "drivers_license_scan" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            "insurance_card_scan" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            "insurance_card_us_scan" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            "address_verification" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            "covid_vaccination_card" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray())
                "screen_document".sendApiLog()
            }
            // face screen
            "liveness_check" -> {
                LivenessScreen.start(context)
                "screen_selfie".sendApiLog()
            }
            "liveness_check_reauth" -> {
                LivenessScreen.start(context, true)
                "screen_selfie".sendApiLog()
            }
            // email screen
            "email" -> {
                EmailScreen.start(context)
                "screen_email".sendApiLog()
            }
            // flow screen
            "start" -> {
                StartScreen.start(context)
                "screen_start".sendApiLog()
            }
            "reusable_resources" -> {
                // Passes the documents that checkReusableStep validated.
                IdentityDocumentCheckScreen.start(context, apiSteps.identityDocumentCheck.toTypedArray())
                "screen_reusable_resource".sendApiLog()
            }
            "terms" -> {
                // terms receives the types listed under identity_document_check, or an empty array
                // when that key is absent.
                val list = apiSteps.apiStep?.get("identity_document_check")
                ConsentScreen.start(context, list?.toList()?.toTypedArray() ?: arrayOf())
                "screen_consent".sendApiLog()
            }
            "country" -> {
                CountryScreen.start(context, getDocTypeArray())
                "screen_country".sendApiLog()
            }
            "animation" -> {
                AnimationScreen.start(context)
                "screen_animation".sendApiLog()
            }
            "finish" -> {
                // finishFlag is used only here. updateSteps passes authenticatedType, and every
                // other caller leaves it false.
                FinishScreen.start(context, finishFlag)
                "screen_finish isExtraFinish:${finishFlag}".sendApiLog()
                "screen_finish".sendApiLog()
            }
            "uploading" -> {
                UploadingScreen.start(context)
                "screen_uploading".sendApiLog()
            }
            "close_confirmation" -> {
                CloseConfirmationScreen.start(context)
                "screen_close_confirm".sendApiLog()
            }
            else -> {
                APILog().addToFileLog("Router can't start unknown tag: $tag")
                // An unknown tag is removed and the cursor stepped back, so nextStep's
                // pre-increment lands on the same index, which now holds the following tag. For
                // example, [start, foo, finish] at index 1 becomes [start, finish] at index 0, and
                // nextStep opens finish at index 1.
                steps.remove(tag)
                currentStepIndex--
                nextStep()
            }
        }
    }

    /**
     * Logic show if are successful forward data for Callback function
     */
    fun onSubmitted(identityAccessKey: String) {
        // Only forwards the key to globalListener; the router's state does not change.
        globalListener?.onSubmitted(identityAccessKey)
    }

    /**
     * Logic for show error screen if obtain errors
     * @param finishFlag is flag passed to the error screen
     * @param msg optional error message
     */
    fun error(finishFlag: Boolean?, msg: String? = null) {
        // Neither steps nor the cursor changes here; only the error screen opens.
        APILog().sendMessage("screen_error", APILogType.DEBUG)
        ErrorScreen.showDefaultError(context, finishFlag, msg)
    }

    /**
     * In re-authentication mode the failure goes to showReAuthErrorScreen on the given activity.
     * Otherwise the liveness error screen opens on the router's context.
     */
    fun errorLiveness(activity: Activity, finishFlag: Boolean?) {
        APILog().sendMessage("screen_error", APILogType.DEBUG)
        if (canBeAuthenticated) {
            showReAuthErrorScreen(activity)
        } else {
            ErrorScreen.showLivenessError(context, finishFlag)
        }
    }

    /**
     * Return on previous screen click Back button
     */
    fun backStep() {
        // Only moves the cursor and starts no screen. From index 0 it can drop to -1, where both
        // progress values read 0.
        if (currentStepIndex > -1) {
            currentStepIndex--
            if (steps.size > currentStepIndex && currentStepIndex >= 0) {
                APILog().sendMessage("back_to_${steps[currentStepIndex]}", APILogType.DEBUG)
            }
        }
    }

    /**
     * Unlike finish, this keeps the activities in the list after closing them.
     */
    fun closeAllScreens() {
        for (activity in activities)
            activity.finish()
    }

    /**
     * Main finish logic, after all operations
     * has done this function should complete process
     * @param byUser true if cancelled by the user, false if re-authentication failed, null if the flow is completed
     */
    fun finish(byUser: Boolean? = true) {
        sendLocalLog()
        APILog().addToFileLog("Router finish")
        clearPhotoCache()
        // Each outcome calls one listener callback. The exception is a completed flow with no
        // identityAccessKey, which opens the error screen instead of calling onFinish; the
        // completed-session log is sent either way.
        if (byUser == true) {
            APILog().logSessionCancelled()
            globalListener?.onError(PassbaseSDKErrorCode().CANCELLED_BY_USER)
        } else if (byUser == false) {
            APILog().sendMessage("finish_sdk_reauthentication_failed", APILogType.WARNING)
            globalListener?.onError(PassbaseSDKErrorCode().BIOMETRIC_AUTHENTICATION_FAILED)
        } else if (byUser == null) {
            if (apiData.identityAccessKey.isNullOrEmpty()) {
                APILog().sendMessage("identityAccessKey is empty before onFinish", APILogType.ERROR)
                error(true, null)
            } else {
                globalListener?.onFinish(apiData.identityAccessKey!!)
            }
            APILog().logSessionCompleted()
        }

        // This reset must stay after the callbacks, because onFinish reads identityAccessKey
        // before clearApiData sets it to null.
        steps = mutableListOf()
        currentStepIndex = -1
        isLivenessStepSuccess = false
        reAuthLivenessErrorCounter = 0
        clearApiData()
        passbaseExceptionHandler.release()

        // Each finish is wrapped so that one failing activity does not stop the rest from closing.
        // The close-confirmation and finish screens leave with the slide_down animation.
        for (activity in activities) {
            try {
                activity.finish()
                if (activity is CloseConfirmationScreen || activity is FinishScreen) {
                    activity.overridePendingTransition(0, R.anim.slide_down)
                }
            } catch (ex: Exception) {
                APILog().addToFileLog("Router finish all screens ${ex.message}")
            }
        }
        // A fresh list means activities registered after this call form a new set.
        activities = mutableListOf()
        FileUtils.clearFiles(context)
    }

    fun closeConfirmation() {
        APILog().addToFileLog("Router start CloseConfirmation screen")
        // Opens the close screen through startScreen's dispatch without adding it to steps or
        // moving the cursor.
        startScreen("close_confirmation")
    }

    /**
     * Resets apiData's session fields, then restores userEmail from prefillUserEmail only when
     * isValidEmail accepts it. A valid prefilled email therefore survives every reset and leads
     * buildFlow to drop the email step.
     */
    private fun clearApiData() {
        APILog().addToFileLog("Router clearApiData")
        apiData.userEmail = null
        apiData.identityAccessKey = null
        apiData.country = ""
        apiData.apiDocData = mutableListOf()
        if (apiData.prefillUserEmail?.isValidEmail() == true) {
            apiData.userEmail = apiData.prefillUserEmail
        } else {
            apiData.userEmail = null
        }
    }


    /**
     * Logic for uploading animation on screen
     * @param context is instance screen where need add animation
     * @param showText - shows the progress text in the animation
     */
    fun showUploadScreen(context: AppCompatActivity, showText: Boolean = false) {
        APILog().addToFileLog("Router showUploadScreen")
        // The previous overlay is removed first, so at most one overlay is attached through this
        // router.
        hideUploadScreen()
        // The overlay goes on the root view of the window content, so it covers the whole
        // activity.
        val rootView = (context.findViewById<View>(android.R.id.content) as ViewGroup).rootView
        if (rootView != null) {
            uploadLayout = LayoutInflater.from(context)
                .inflate(R.layout.include_upload_animation, null)
            uploadLayout?.show(true)
            val uploadProgress = (uploadLayout as ViewGroup).findViewById<TextView>(R.id.passbase_fragment_upload_text)
            uploadProgress.show(showText)
            if (showText) {
                // Each progress value is written through runOnUiThread, so the text view is only
                // touched on the UI thread.
                LoadingProgress().init { progress ->
                    context.runOnUiThread {
                        uploadProgress.text = progress.toString()
                    }
                }
            }
            (rootView as ViewGroup).addView(uploadLayout)
        }
    }

    fun hideUploadScreen() {
        APILog().addToFileLog("Router hideUploadScreen")
        // When no overlay exists, both calls do nothing and the reference stays null.
        uploadLayout?.show(false)
        uploadLayout?.let {
            it.show(false)
            (it.parent as ViewGroup).removeView(it)
        }
        uploadLayout = null
    }


    /**
     * The Java getter is renamed to currentProgressValue because getCurrentProgress is already a
     * method with the same JVM signature.
     */
    @get:JvmName("currentProgressValue") val currentProgress: Int? get() = getCurrentProgress()
    fun getCurrentProgress(): Int? {
        return try {
            when {
                currentStepIndex <= -1 -> 0
                steps.isNotEmpty() -> {
                    // The step width 100 / steps.size is truncated before multiplying, and the
                    // result is capped at 100. For example, 7 steps at index 2 give 14 * 3 = 42.
                    // Index -1 gives 0, and an empty list with a started index gives null.
                    val value = (100 / steps.size).times(currentStepIndex + 1)
                    if (value < 100) value else 100
                }
                else -> null
            }
        } catch (e: Exception) {
            APILog().sendMessage("Router method getCurrentProgress ${e.message}", APILogType.ERROR)
            null
        }
    }

    /**
     * Renamed for the same signature clash with getPreviousProgress.
     */
    @get:JvmName("previousProgressValue") val previousProgress: Int? get() = getPreviousProgress()
    fun getPreviousProgress(): Int? {
        return try {
            when {
                currentStepIndex <= -1 -> 0
                steps.isNotEmpty() -> {
                    // Uses the same step width one step behind: 7 steps at index 2 give 14 * 2 =
                    // 28.
                    val value = (100 / steps.size).times(currentStepIndex)
                    if (value < 100) value else 100
                }
                else -> null
            }
        } catch (e: Exception) {
            APILog().sendMessage("Router method getPreviousProgress ${e.message}", APILogType.ERROR)
            null
        }
    }

    fun setLivenessStatusSuccess() {
        isLivenessStepSuccess = true
    }

    /**
     * Renamed for the same signature clash with getTryOnBackPressed.
     */
    @get:JvmName("tryOnBackPressedValue") val tryOnBackPressed: Boolean get() = getTryOnBackPressed()
    fun getTryOnBackPressed(): Boolean {
        return try {
            // Back is refused only when liveness has succeeded and the previous tag is
            // liveness_check. With success at index 0, the lookup at -1 throws, is caught, and
            // back is allowed.
            if (isLivenessStepSuccess && steps[currentStepIndex - 1] == "liveness_check") {
                false
            } else true
        } catch (e: Exception) {
            APILog().sendMessage("Router method tryOnBackPressed ${e.message}", APILogType.WARNING)
            true
        }
    }

    fun backButtonRequired(): Boolean {
        // True from the second step on, meaning index 1 or more.
        return currentStepIndex >= 1
    }

    fun showAnimationAfterStartAnimation(activity: AppCompatActivity, res: Int) {
        // Applies only before or at the first step. The enter transition is disabled, and a
        // full-size view copying the container's background is added on top and then passed to
        // show(false, 1000L, 0L). Any failure, such as res not naming a ViewGroup, is caught and
        // logged.
        if (currentStepIndex <= 0) {
            try {
                activity.overridePendingTransition(0, 0)
                val viewGroup: ViewGroup = activity.findViewById(res)
                val view = View(activity)
                view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                view.background = viewGroup.background
                viewGroup.addView(view)
                view.show(false, 1000L, 0L)
            } catch (e: Exception) {
                APILog().addToFileLog("Router showAnimationAfterStartAnimation error ${e.message}")
            }
        }
    }

    private fun getDocTypeArray(): Array<String> {
        return try {
            // A missing key gives an empty array. An out-of-range index such as -1 throws, is
            // caught and also gives an empty array.
            apiSteps.apiStep?.get(steps[currentStepIndex])?.toTypedArray() ?: arrayOf()
        } catch (e: Exception) {
            APILog().sendMessage("Router method getDocTypeArray ${e.message}", APILogType.ERROR)
            arrayOf()
        }
    }

    fun clearPhotoCache(resourceId: String? = null) {
        APILog().addToFileLog("Router clearPhotoCache")
        // Missing files are skipped rather than treated as errors.
        val removePhoto = { path: String ->
            val file = File(path)
            if (file.exists()) file.delete()
        }
        // photo names carry an index 0..20
        //example: image_0.png or image_<documentId>_2.png
        for (index in 0..20) {
            // The matching documents are gathered again on each of the 21 index passes. A null
            // resourceId matches every document, and the un-prefixed image_<index>.png files are
            // deleted whatever resourceId is.
            val filesToRemove = mutableListOf<Document>()
            documents.forEach {
                if (resourceId == null || it.id == resourceId) {
                    filesToRemove.add(it)
                }
            }
            filesToRemove.forEach { it ->
                removePhoto.invoke("image_${it.id}_$index.png".let {
                    File(context.filesDir, it).path
                })
            }
            removePhoto.invoke("image_$index.png".let {
                File(context.filesDir, it).path
            })
        }
    }

    /**
     * Passes the id of each entry from LocalDB.readOldLog to a RemoveLogCallback; runs at
     * construction and at the start of finish.
     */
    private fun sendLocalLog() {
        val db = LocalDB(context)
        db.readOldLog { logs ->
            for (log in logs) {
                RemoveLogCallback(db).invoke(log.id)
            }
        }
    }

    fun addActivity(activity: AppCompatActivity) {
        // Screens must register here to be closed by finish, closeAllScreens or updateSteps;
        // duplicates are not filtered.
        activities.add(activity)
    }

    /**
     * Each check reports whether its tags are still in steps. Both liveness tags count for the
     * selfie and both insurance tags for the insurance card, while tags already pruned by nextStep
     * no longer count.
     */
    fun checkVideoSelfieForUploadScreen(): Boolean = steps.contains("liveness_check") || steps.contains("liveness_check_reauth")
    fun checkMainDocumentForUploadScreen(): Boolean = steps.contains("identity_document_check")
    fun checkPassportForUploadScreen(): Boolean = steps.contains("passport_scan")
    fun checkNationalIDForUploadScreen(): Boolean = steps.contains("national_id_card_scan")
    fun checkDriverLicenseForUploadScreen(): Boolean = steps.contains("drivers_license_scan")
    fun checkInsuranceCardForUploadScreen(): Boolean = steps.contains("insurance_card_scan") || steps.contains("insurance_card_us_scan")
    fun checkProofOfAddressForUploadScreen(): Boolean = steps.contains("address_verification")
    fun checkCovidCardForUploadScreen(): Boolean = steps.contains("covid_vaccination_card")

    /**
     * Unlike closeConfirmation, this starts from the given activity with an optional request code
     * and bypasses startScreen, so no screen timer or file log entry is made.
     */
    fun startCloseConfirmationScreen(activity: Activity, requestCode: Int? = null) {
        CloseConfirmationScreen.start(activity, requestCode)
    }

    fun showReAuthErrorScreen(activity: Activity) {
        // Cycles by failure count: the first failure opens ReAuthErrorScreen, the second
        // ReAuthPreEmailErrorScreen, and the third the authentication error, which also resets the
        // counter. A fourth failure therefore starts the cycle again, and any other value shows
        // ReAuthErrorScreen and resets to 0.
        when (reAuthLivenessErrorCounter) {
            0 -> {
                ReAuthErrorScreen.start(activity)
                reAuthLivenessErrorCounter++
            }
            1 -> {
                ReAuthPreEmailErrorScreen.start(activity)
                reAuthLivenessErrorCounter++
            }
            2 -> {
                ErrorScreen.showAuthenticationError(activity, true)
                reAuthLivenessErrorCounter = 0
            }
            else -> {
                ReAuthErrorScreen.start(activity)
                reAuthLivenessErrorCounter = 0
            }
        }
    }
}
