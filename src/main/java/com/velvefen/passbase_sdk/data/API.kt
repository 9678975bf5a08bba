/*
 * Wraps the verification backend's HTTP endpoints. Each public method checks its inputs, builds an
 * OkHttp request on top of getBaseRequestHeaders, runs the blocking call in a GlobalScope async
 * block and reports through a ResponseLambda or a plain callback on the main dispatcher. When a
 * precondition fails, the callback fires at once on the calling thread with (null, false, null)
 * and no coroutine starts. Endpoint paths are joined to the base URL of HOST, and the API key is
 * read from the shared apiData object. After each backend call, the request, a string copy of its
 * form fields and the response text are passed to APILog.
 */
package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.PassbaseSDK
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.SDKSource
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class API {

    /**
     * Fixed to PROD, and every endpoint URL below is this base URL plus a path, so changing the
     * environment means changing only this value.
     */
    private val HOST: Host = Host.PROD
    private val headerKeyApiKey = "X-API-KEY"

    private val headerKeySdkVersion = "sdk-version"
    private val headerKeyUserAgent = "User-Agent"
    private val headerKeyClientInfo = "X-CLIENT-INFORMATION"



    /**
     * Starts a new builder for each request, with the key, version and client information headers.
     * header() replaces any earlier value of the same name, so a caller setting one of these names
     * again overrides it. The key is read from apiData when this runs, so a key set later is used
     * by later requests.
     */
    internal fun getBaseRequestHeaders(): Request.Builder {
        return Request.Builder()
                .header(headerKeyApiKey, apiData.apiKey)
                .header(headerKeySdkVersion, "${SDKSource.getName(PassbaseSDK.source)} $SDK_VERSION_NAME")
                .header(headerKeyUserAgent, "passbase-sdk-android@${SDK_VERSION_NAME}")
                .header(headerKeyClientInfo, APILog.clientInformationValue.toString())
    }

    /**
     * A key made only of whitespace counts as missing, just like an empty key.
     */
    private fun apiKeyValid(): Boolean {
        return apiData.apiKey.isNotBlank()
    }

    /**
     * Fetches the settings with a GET request. Every method except sendReusableResource,
     * getCustomFont and loadLocalization has this kind of key check first.
     */
    fun getFirstSettings(result: ResponseLambda) {
        if (apiKeyValid()) {
            // The outer coroutine runs on the main dispatcher, so the callback is delivered there.
            // The async block has no dispatcher of its own, so it runs the blocking call on
            // Dispatchers.Default.
            GlobalScope.launch(Dispatchers.Main){
                val defResult = GlobalScope.async {
                    val url = "${HOST.baseUrl}/settings"
                    val request = getBaseRequestHeaders()
                        .url(url)
                        .get()
                        .build()
                    val call = APIRequest().newCall(request)

                    // A null call or a null body gives a null stream, which
                    // getResponseFromHttpURLConnection turns into an empty string.
                    val inStream = call?.body()?.byteStream()
                    val response = getResponseFromHttpURLConnection(inStream)

                    // Logging happens inside the background block, before the callback runs.
                    logSimpleRequest(request, response, call?.code())

                    return@async  Pair(response, call?.code())
                }
                val res = defResult.await()
                // This callback always gets null as its code, while saveVideo and postUser pass
                // the HTTP status.
                result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), null)
            }
        } else {
            // The callback runs synchronously on the caller's thread here, before any request
            // exists.
            result.sender.invoke(null, false, null)
        }
    }

    internal fun logSimpleRequest(buildRequest: Request, response: String, responseCode: Int?) {

        APILog().sendRequest( buildRequest, null, APILog.APILogType.DEBUG)
        APILog().sendResponse(response, responseCode)

    }

    /**
     * Posts a multipart form with the session id, the email, the video as a video/mp4 file part
     * and the current timestamp markers.
     */
    fun saveVideo(email: String, sessionId: String, videoFile: File?, metadata: String?, result: ResponseLambda) {
        if (saveVideoParamsValid(email, videoFile)) {

            GlobalScope.launch(Dispatchers.Main){
                val defResult = GlobalScope.async{

                    val url = "${HOST.baseUrl}/users"
                    val httpReq = getBaseRequestHeaders()
                        .url(url)

                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    val type = MediaType.parse("video/mp4")
                    // The not-null assertion relies on saveVideoParamsValid having rejected a null
                    // file before this block was launched.
                    val fileData = RequestBody.create(type, videoFile!!)
                    builder.addFormDataPart("verification_session_id", sessionId)
                    builder.addFormDataPart("email", email)
                    builder.addFormDataPart("face_video", videoFile.name, fileData)
                    // The markers are read while the request is built, so markers recorded after
                    // this point are not sent.
                    builder.addFormDataPart("face_video_markers", APILog.videoTimestampJson.toString())
                    // Null or blank metadata leaves the field out entirely, rather than sending an
                    // empty value.
                    if (metadata != null && !metadata.isBlank()) {
                        builder.addFormDataPart("metadata", metadata)
                    }
                    httpReq.post(builder.build())
                    val request = httpReq.build()
                    val call =
                        APIRequest().newCall(request)

                    val inStream = call?.body()?.byteStream()

                    val response = getResponseFromHttpURLConnection(inStream)
                    logSaveVideoRequest(request, email, sessionId, videoFile.name, metadata, response, call?.code())

                    return@async Pair(response, call?.code())
                }
                val res = defResult.await()
                result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), res.second)
            }
        } else {
            result.sender.invoke(null, false, null)
        }
    }

    /**
     * Rebuilds the saveVideo form fields as strings for the log, with the video replaced by its
     * file name.
     */
    internal fun logSaveVideoRequest(buildRequest: Request, email: String, verificationSessionId: String, fileName: String, metadata: String?, response: String, responseCode: Int?) {

        val requestBodyForLog = mutableMapOf (
                "verification_session_id" to verificationSessionId,
                "email" to email,
                "face_video" to fileName,
                "face_video_markers" to APILog.videoTimestampJson.toString()
        )
        // Uses the same blank rule as the request, so the log lists exactly the fields that were
        // sent.
        if (metadata != null && !metadata.isBlank()){requestBodyForLog["metadata"] = metadata}

        APILog().sendRequest( buildRequest, requestBodyForLog, APILog.APILogType.DEBUG)
        APILog().sendResponse(response, responseCode)

    }

    private fun saveVideoParamsValid(email: String, videoFile: File?): Boolean {
        return (apiData.apiKey.isNotBlank() && email.isNotBlank()) && !(videoFile == null || !videoFile.exists())
    }

    /**
     * Posts the email and, when it is present and non-blank, the consent timestamp as multipart
     * form fields.
     */
    fun postUser(email: String, consentTimestamp: String?, result: ResponseLambda) {
        if (apiKeyValid()) {
            GlobalScope.launch(Dispatchers.Main){

                val defResult = GlobalScope.async {
                    val url = "${HOST.baseUrl}/users"
                    val httpReq = getBaseRequestHeaders()
                        .header("Content-Type", "application/octet-stream")
                        .url(url)

                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

                    builder.addFormDataPart("email", email)
                    if (consentTimestamp != null && !consentTimestamp.isBlank()) {
                        builder.addFormDataPart("user_consent_timestamp", consentTimestamp)
                    }

                    httpReq.post(builder.build())

                    val request = httpReq.build()
                    val call =
                        APIRequest().newCall(request)
                    val inStream = call?.body()?.byteStream()
                    val response = getResponseFromHttpURLConnection(inStream)

                    logPostUserRequest(request, email, consentTimestamp, response, call?.code())

                    return@async Pair(response, call?.code())
                }

                val res = defResult.await()
                result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), res.second)
            }
        } else {
            result.sender.invoke(null, false, null)
        }
    }
    /**
     * Logs the same optional consent field that postUser added to its form.
     */
    internal fun logPostUserRequest(buildRequest: Request, email: String, consentTimestamp: String?, response: String, responseCode: Int?){
        val requestBodyForLog = mutableMapOf("email" to email)
        if (consentTimestamp != null && !consentTimestamp.isBlank()){requestBodyForLog["user_consent_timestamp"] = consentTimestamp}
        APILog().sendRequest( buildRequest, requestBodyForLog , APILog.APILogType.DEBUG)
        APILog().sendResponse(response, responseCode)
    }

    fun getUser(email: String, result: ResponseLambda) {
        val emailUTF = getEmailUTF(email)
        if (getUserParamsValid(email, emailUTF)) {
            GlobalScope.launch(Dispatchers.Main){
                val defResult = GlobalScope.async{
                    val url = "${HOST.baseUrl}/users?email=$emailUTF"

                    val request = getBaseRequestHeaders()
                        .url(url)
                        .get()
                        .build()

                    val call =
                        APIRequest().newCall(request)

                    val inStream =
                        call?.body()?.byteStream()

                    val response = getResponseFromHttpURLConnection(inStream)

                    logSimpleRequest(request, response, call?.code())
                    return@async Pair(response, call?.code())
                }
                val res = defResult.await()
                // The code argument is null here as well, even when the request ran.
                result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), null)
            }
        } else {
            result.sender.invoke(null, false, null)
        }
    }

    /**
     * emailUTF is null only when encoding threw, so this rejects both blank input and a failed
     * encoding.
     */
    private fun getUserParamsValid(email: String, emailUTF: String?): Boolean {
        return (apiData.apiKey.isNotBlank() && email.isNotBlank()) && (
                !(emailUTF == null))
    }

    /**
     * Logs and returns null instead of throwing, which lets getUserParamsValid turn the failure
     * into a (null, false, null) callback.
     */
    private fun getEmailUTF(email: String) = try {
        URLEncoder.encode(email, Charsets.UTF_8.toString())
    } catch (e: Exception) {
        APILog().sendMessage("API.getUser error in URLEncoder.encode ${email}", APILog.APILogType.ERROR)
        null
    }

    /**
     * Sends identity data and images as one multipart form built from APIMapper's output. The
     * mapper returns the form parts and a string map that is used only for logging.
     */
    fun completeVerification(
        email: String?,
        identityAccessKey: String?,
        country: String?,
        imageData: List<APICompleteVerificationData>,
        result: ResponseLambda
    ) {
        if (apiKeyValid()) {
            GlobalScope.launch(Dispatchers.Main){
                val defResult = GlobalScope.async{
                    val url = "${HOST.baseUrl}/identities"
                    val httpReq = getBaseRequestHeaders()
                        .url(url)

                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    val mappedCompleteVerificationData = APIMapper().mapCompleteVerification(email, identityAccessKey, country, imageData)

                    val requestBodyForLog = mappedCompleteVerificationData.second

                    // Each triple holds a field name, a text or file name, and an optional body.
                    // With a body, the part is a file part named by the second element; without
                    // one, the second element is sent as the field's text. Because the first add
                    // returns the builder, each triple yields one part.
                    mappedCompleteVerificationData.first.forEach { triple ->
                        val value = triple.third
                        if (value == null || builder.addFormDataPart(
                                triple.first,
                                triple.second,
                                value
                            ) == null
                        ) {
                            builder.addFormDataPart(triple.first, triple.second)
                        }
                    }

                    val body = builder.build()

                    // If email, access key and country are all null, the form is built but never
                    // sent, and the block returns (null, null) without logging.
                    if (email != null || identityAccessKey != null || country != null) {
                        httpReq.post(body)
            val request = httpReq.build()

            val call =
                APIRequest().newCall(request)

            val inStream = call?.body()?.byteStream()

            val response = getResponseFromHttpURLConnection(inStream)

            logCompleteVerificationRequest(request, requestBodyForLog, response, call?.code())

                        return@async Pair(response, call?.code())
                    }

                    return@async Pair(null, null)
                }

                val res = defResult.await()
                // The callback gets null as its code here, as in getFirstSettings and getUser.
                result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), null)
            }
        } else {
            result.sender.invoke(null, false, null)
        }
    }

    /**
     * The field map comes from APIMapper rather than being rebuilt here, so the log shows the
     * mapper's view of the form.
     */
    internal fun logCompleteVerificationRequest(buildRequest: Request, requestBodyForLog: Map<String, String>, response: String, responseCode: Int?) {

        APILog().sendRequest( buildRequest, requestBodyForLog, APILog.APILogType.DEBUG)
        APILog().sendResponse(response, responseCode)

    }

    /**
     * Opens a challenge for the session by posting its id, and passes the HTTP status to the
     * callback as the code.
     */
    fun startChallenge(sessionId: String, result: ResponseLambda) {
        if (apiKeyValid()) {
            GlobalScope.launch(Dispatchers.Main){
                val defResult = GlobalScope.async{

                    val url = "${HOST.baseUrl}/challenges/start"
                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    builder.addFormDataPart("verification_session_id", sessionId)

                    val httpReq = getBaseRequestHeaders()
                        .url(url)

                    httpReq.post(builder.build())

                    val request = httpReq.build()
                    val call =
                        APIRequest().newCall(request)

                    val inStream = call?.body()?.byteStream()

                    val response = getResponseFromHttpURLConnection(inStream)

                    // Logged with no field map, unlike nextChallenge, which also logs its
                    // challenge id.
                    logSimpleRequest(request, response, call?.code())

                    return@async Pair(response, call?.code())
                }
                val res = defResult.await()
                result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), res.second)
            }
        } else {
            result.sender.invoke(null, false, null)
        }
    }

    /**
     * Posts the challenge id to request the next challenge, and passes the HTTP status to the
     * callback.
     */
    fun nextChallenge(challengeId: String, result: ResponseLambda) {
        if (apiKeyValid()) {
            GlobalScope.launch(Dispatchers.Main){
                val defResult = GlobalScope.async {
                    val url = "${HOST.baseUrl}/challenges/next"
                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    builder.addFormDataPart("challenge_id", challengeId)

                    val httpReq = getBaseRequestHeaders()
                        .url(url)

                    httpReq.post(builder.build())
                    val request = httpReq.build()
                    val call =
                        APIRequest().newCall(request)
                    val inStream =
                        call?.body()?.byteStream()

                    val response = getResponseFromHttpURLConnection(inStream)

                    logNextChallengeRequest(request, challengeId, response, call?.code())

                    return@async Pair(response, call?.code())
                }
                val res = defResult.await()
                result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), res.second)
            }
        } else {
            result.sender.invoke(null, false, null)
        }
    }

    /**
     * Logs the single challenge_id field that nextChallenge sent.
     */
    internal fun logNextChallengeRequest(buildRequest: Request,  challengeId: String, response: String, responseCode: Int?) {

        val body = mutableMapOf("challenge_id" to challengeId)
        APILog().sendRequest( buildRequest, body, APILog.APILogType.DEBUG )
        APILog().sendResponse(response, responseCode)
    }

    /**
     * Has no key check, so a request is always attempted. A null access key leaves that field out
     * of the form.
     */
    fun sendReusableResource(identityAccessKey: String?, ids: List<String>, result: ResponseLambda) {
        GlobalScope.launch(Dispatchers.Main){
            val defResult = GlobalScope.async {

                val url = "${HOST.baseUrl}/identities/permit_resources"
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                // Each id becomes its own repeated field: ["a", "b"] sends two reused_resources
                // parts, and an empty list sends none.
                ids.forEach {
                    builder.addFormDataPart("reused_resources", it)
                }
                if(identityAccessKey != null){
                    builder.addFormDataPart("identity_access_key", identityAccessKey)
                }

                val httpReq = getBaseRequestHeaders()
                    .url(url)

                httpReq.post(builder.build())
                val request = httpReq.build()

                val call =
                    APIRequest().newCall(request)

                val inStream =
                    call?.body()?.byteStream()

                val response = getResponseFromHttpURLConnection(inStream)
                logSendReusableResourceRequest(request, ids, identityAccessKey, response, call?.code())

                return@async Pair(response, call?.code())
            }
            val res = defResult.await()
            result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), res.second)
        }
    }

    internal fun logSendReusableResourceRequest(buildRequest: Request, reusedResources: List<String>, identityAccessKey: String? , response: String, responseCode: Int?){
        // The list is logged as one entry using its toString form, so ["a", "b"] appears as "[a,
        // b]".
        val requestBodyForLog = mutableMapOf("reused_resources" to reusedResources.toString())
        if(identityAccessKey != null){requestBodyForLog["identity_access_key"] = identityAccessKey}
        APILog().sendRequest( buildRequest, requestBodyForLog, APILog.APILogType.DEBUG )
        APILog().sendResponse(response, responseCode)

    }

    /**
     * Uses its own client with 30 second connect and read timeouts and none of the base headers,
     * because the URL is given in full by the caller. onResult receives null for a malformed URL,
     * a network failure or a non-2xx or empty response.
     */
    fun getCustomFont(url: String, outputFile: File, onResult: (File?) -> Unit) {
        GlobalScope.launch(Dispatchers.Main){
            val result = GlobalScope.async {
                // A new File on the same path as outputFile. FileOutputStream truncates by
                // default, so an existing file is overwritten.
                val resFile: File? = File(outputFile.toURI())
                val okHttpClient = OkHttpClient()
                    .newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                // Only building the request is guarded here. Errors from execute leave the async
                // block and come out at await.
                val request: Request = try {
                    Request.Builder().url(url).build()
                } catch (e: Exception) {
                    return@async null
                }

                val response: okhttp3.Response =
                        okHttpClient.newCall(request).execute()
                val inStream = response.body()?.byteStream()
                val statusCode = response.code()

                // Copy the response body into the output file
                if(statusCode >= 200 && statusCode < 300 && inStream != null) {
                    // copyTo streams in chunks of 1024 bytes, and use closes the file stream even
                    // if the copy fails.
                    FileOutputStream(resFile).use { outStream -> inStream.copyTo(outStream, 1024) }
                } else {
                    // Closing the response releases its connection when no body is copied.
                    response.close()
                    return@async null
                }

                return@async resFile

            }
            // An unreachable host or a timeout, while connecting or reading, also gives null.
            val finalResult = try { result.await() } catch (e: IOException) { null }
            // Runs on the main dispatcher, with either the written file or null.
            onResult(finalResult)
        }
    }

    /**
     * Fetches a caller-supplied full URL without the base headers, using a 10 second read timeout.
     * A malformed URL or a network failure gives ("", false, null).
     */
    fun loadLocalization(url: String,  result: ResponseLambda) {
        GlobalScope.launch(Dispatchers.Main){
            val defResult = GlobalScope.async{
                val request = Request.Builder()
                    .url(url)
                    .build()

                // A new client is made for each call, with only the read timeout set, so the other
                // timeouts keep OkHttp's defaults.
                val okHttpClient = OkHttpClient.Builder()
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()

                val call =okHttpClient.newCall(request).execute()
                val inStream =
                    call?.body()?.byteStream()

                // The body is read whatever the status, so an error page's text still reaches the
                // callback, with success judged from the code.
                val response = getResponseFromHttpURLConnection(inStream)
                return@async Pair(response, call?.code())
            }
            // Any exception is turned into an empty response with no code, not only IOException.
            val res = try { defResult.await() } catch (e: Exception) { Pair("", null) }

            result.sender.invoke(res.first, APIRequest.isHttpCodeOk(res.second), res.second)
        }

    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so "a\nb" comes back as
     * "ab", decoded with the platform default charset. A read error is logged and gives an empty
     * string, and the stream is closed either way. A null stream also gives an empty string.
     */
    internal fun getResponseFromHttpURLConnection(inStream: InputStream?): String {
        if (inStream != null) {
            return try {
                val reader = BufferedReader(InputStreamReader(inStream))
                var inputLine: String?
                val response = StringBuilder()

                while (reader.readLine().also { inputLine = it } != null) {
                    response.append(inputLine)
                }
                reader.close()
                response.toString()
            } catch (e: Exception) {
                APILog().sendMessage("API method getResponseFromHttpURLConnection ${e.message}", APILog.APILogType.ERROR)
                ""
            } finally {
                inStream.close()
            }

        }
        return ""
    }

    /**
     * Base URLs for each environment. Each endpoint path is appended to the chosen one, and HOST
     * selects PROD.
     */
    enum class Host(val baseUrl: String) {
        PROD("https://api.idverify.example/verification/v2"),
        PREPROD("https://preprod-api.idverify.example/verification/v2"),
        MOCK("https://mock-api.idverify.example/verification/v2");
    }

    /**
     * Callback holder. The response is the body text, or null when no request was made; success
     * comes from the HTTP code; code is the status when the method forwards it.
     */
    class ResponseLambda(val sender: (response: String?, success: Boolean, code: Int?) -> Unit)
}
