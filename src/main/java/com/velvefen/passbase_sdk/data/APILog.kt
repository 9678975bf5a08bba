/*
 * Formats SDK events as Logcat lines through a single path. Each typed log method builds a
 * JSONObject of details and passes it to sendMessage, which maps the level to a Logcat priority
 * and appends the details. Screen timing and session details live in companion fields shared by
 * all instances, so a fresh APILog() anywhere sees the same last screen, step and project data
 * that the setters stored. Requests are logged with the API key header masked.
 */
package com.velvefen.passbase_sdk.data

import android.os.Build
import android.util.Log
import com.velvefen.passbase_sdk.model.GetChallengeResponse
import java.util.Locale
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session, screen and request logging. There is no log endpoint, so everything goes to Logcat.
 */
class APILog {

    enum class APILogType { DEBUG, WARNING, ERROR }

    companion object {
        private const val TAG = "APILog"

        // Sent as a header, so it must stay ASCII.
        var clientInformationValue: Any = JSONObject()
            .put("model", ascii("${Build.MANUFACTURER} ${Build.MODEL}"))
            .put("os_version", ascii(Build.VERSION.RELEASE ?: ""))
            .put("sdk_version", SDK_VERSION_NAME)
            .put("language", ascii(Locale.getDefault().language))
        var videoTimestampJson = JSONArray()
        var startScreenTime: Long = 0
        /**
         * Written only by logStartScreen. While it is empty no screen has been logged yet, so no
         * shown-duration line is printed.
         */
        var startScreenName: String = ""

        private var features: JSONObject? = null
        private var projectId: String? = null
        private var slug: String? = null
        private var environment: String? = null
        private var activityTag: String? = null
        private var activityStartTime: Long = 0

        fun setFeatures(features: JSONObject?) { this.features = features }
        fun setProjectId(projectId: String?) { this.projectId = projectId }
        fun setSlug(slug: String?) { this.slug = slug }
        fun setEnvironment(environment: String?) { this.environment = environment }

        /**
         * Keeps only printable ASCII, codes 32 through 126, so a tab or an accented letter is
         * dropped: "Café" becomes "Caf".
         */
        private fun ascii(s: String) = s.filter { it.code in 32..126 }
    }

    fun addToFileLog(message: String) {
        Log.d(TAG, message)
    }

    fun sendMessage(message: String, type: APILogType, extra: JSONObject? = null) {
        val priority = when (type) {
            APILogType.DEBUG -> Log.DEBUG
            APILogType.WARNING -> Log.WARN
            APILogType.ERROR -> Log.ERROR
        }
        // The details are appended through JSONObject.toString, e.g. session_start {"slug":"x"}. A
        // null extra prints the message alone.
        Log.println(priority, TAG, if (extra == null) message else "$message $extra")
    }

    fun sendRequest(request: Request, body: Map<String, String>?, type: APILogType) {
        // Only the value of X-API-KEY, matched ignoring case, is hidden. A request with Accept and
        // X-Api-Key logs "Accept=..., X-Api-Key=***".
        val headers = request.headers().names().joinToString { name ->
            if (name.equals("X-API-KEY", true)) "$name=***" else "$name=${request.header(name)}"
        }
        sendMessage("request ${request.method()} ${request.url()} headers[$headers] body $body", type)
    }

    fun sendResponse(response: String, code: Int?) {
        // Codes 200 to 299 log at DEBUG. Anything else, including a null code, logs at WARNING.
        sendMessage("response $code $response", if (APIRequest.isHttpCodeOk(code)) APILogType.DEBUG else APILogType.WARNING)
    }

    fun startTimeForActivity(tag: String) {
        activityTag = tag
        activityStartTime = System.currentTimeMillis()
    }

    /**
     * Logs how long the previous screen was shown, then stores the new screen's name and time.
     */
    fun logStartScreen(name: String, extra: String? = null) {
        val now = System.currentTimeMillis()
        if (startScreenName.isNotEmpty()) {
            addToFileLog("screen $startScreenName shown ${now - startScreenTime} ms")
        }
        // Measures from the last startTimeForActivity call, and stays empty before any such call.
        // A step set at 1000 ms and a screen at 1450 ms give ", 450 ms after step ...".
        val opened = if (activityTag != null) ", ${now - activityStartTime} ms after step $activityTag" else ""
        // A null extra leaves a double space in the line rather than the word null.
        addToFileLog("screen $name ${extra ?: ""} started$opened")
        startScreenName = name
        startScreenTime = now
    }

    fun logSessionStart() = sendMessage("session_start", APILogType.DEBUG, sessionInfo())

    fun logSessionCompleted() = sendMessage("session_completed", APILogType.DEBUG, sessionInfo())

    fun logSessionCancelled() = sendMessage("session_cancelled", APILogType.DEBUG, sessionInfo())

    fun logChallengeTimeout(challenge: GetChallengeResponse) =
        sendMessage("challenge_timeout", APILogType.WARNING, challengeInfo(challenge))

    fun logTotalChallengeTimeout(challenge: GetChallengeResponse) =
        sendMessage("challenge_total_timeout", APILogType.WARNING, challengeInfo(challenge))

    fun logChallengeDuration(startMs: Long, challenge: GetChallengeResponse) = sendMessage(
        "challenge_duration", APILogType.DEBUG,
        challengeInfo(challenge).put("duration_ms", System.currentTimeMillis() - startMs)
    )

    /**
     * A failed upload logs at ERROR and a successful one at DEBUG; logManualSelfieUploaded follows
     * the same rule.
     */
    fun logFinalResourceUploading(success: Boolean, response: String, retryCount: Int, durationMs: Long, volumeKb: Int, resourcesCount: Int) =
        sendMessage(
            "final_resource_uploading", if (success) APILogType.DEBUG else APILogType.ERROR,
            JSONObject().put("success", success).put("response", response).put("retry_count", retryCount)
                .put("duration_ms", durationMs).put("volume_kb", volumeKb).put("resources_count", resourcesCount)
        )

    fun logManualSelfieUploaded(success: Boolean, response: String, attempt: Int, durationMs: Long, sizeKb: Int) =
        sendMessage(
            "manual_selfie_uploaded", if (success) APILogType.DEBUG else APILogType.ERROR,
            JSONObject().put("success", success).put("response", response).put("attempt", attempt)
                .put("video_duration_ms", durationMs).put("size_kb", sizeKb)
        )

    fun logStartManualSelfieRecord(attempt: Int) =
        sendMessage("manual_selfie_record_start", APILogType.DEBUG, JSONObject().put("attempt", attempt))

    fun logStopManualSelfieRecord(attempt: Int, durationMs: Long) = sendMessage(
        "manual_selfie_record_stop", APILogType.DEBUG,
        JSONObject().put("attempt", attempt).put("video_duration_ms", durationMs)
    )

    /**
     * JSONObject.put with a null value removes the key, so unset fields are left out of the
     * details rather than printed as null.
     */
    private fun sessionInfo() = JSONObject().put("project_id", projectId).put("slug", slug)
        .put("environment", environment).put("features", features)

    /**
     * When parameters is null, distance and timeout are left out.
     */
    private fun challengeInfo(c: GetChallengeResponse) = JSONObject().put("id", c.id).put("type", c.type)
        .put("distance", c.parameters?.distance).put("timeout", c.parameters?.timeout)
}
