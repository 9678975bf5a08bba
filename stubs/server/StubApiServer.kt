// Stand-in for the verification HTTP API the SDK calls (API.Host.PROD.baseUrl: /settings, /users,
// /challenges, /identities) and for the asset host serving fonts, translations and the logo.
// A local server on 127.0.0.1 (okhttp mockwebserver) keeps users, challenges, videos and documents
// in memory and answers from the request data and a settings file (see settings.json beside this).
package stubs.server

import com.velvefen.passbase_sdk.data.API
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings file: `{"api_key": "...", "challenges": [{"type", "duration", "parameters": {...}}],
 * "settings": {<GET /settings body>}}`; "{base}" in it becomes the server's URL. Files beside it
 * (.ttf, .otf, .png, .gif, .json) are served at `<base>/assets/<name>`.
 */
class StubApiServer(private val settingsFile: File) {

    class Document(val type: String, val frontImage: ByteArray, val backImage: ByteArray?, val ocrData: String?)

    class User(val email: String) {
        val identityAccessKey = "ik_" + UUID.randomUUID().toString().replace("-", "")
        var consentTimestamp: String? = null
        var country: String? = null
        val videos = mutableListOf<ByteArray>()
        val documents = mutableListOf<Document>()
        val reusedResources = mutableListOf<String>()
        /** Steps whose data the server holds. */
        val done = mutableSetOf("email")
    }

    private val server = MockWebServer()
    private val apiBase: HttpUrl = HttpUrl.get(API.Host.PROD.baseUrl)
    @Volatile private var config = JSONObject()
    private val users = mutableMapOf<String, User>()
    /** Issued challenge id -> (verification session id, index in the sequence). */
    private val challenges = mutableMapOf<String, Pair<String, Int>>()
    /** Reused resource ids sent without a known identity access key. */
    val anonymousReusedResources = mutableListOf<String>()

    val url: HttpUrl get() = HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.port).build()
    val apiKey: String get() = config.getString("api_key")

    fun start(): HttpUrl {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@StubApiServer) { handle(request) }
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        config = JSONObject(settingsFile.readText().replace("{base}", url.toString().trimEnd('/')))
        return url
    }

    fun shutdown() = server.shutdown()

    @Synchronized fun user(email: String): User? = users[email]

    /**
     * A client (for `APIRequest.client`) sending each request for the API host to this server;
     * scheme, host and port change, the path stays.
     */
    fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            if (request.url().host() != apiBase.host()) chain.proceed(request)
            else chain.proceed(request.newBuilder().url(request.url().newBuilder()
                .scheme(url.scheme()).host(url.host()).port(url.port()).build()).build())
        }
        .build()

    private fun handle(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl
        val path = requestUrl.encodedPath()
        if (request.method == "GET" && path.startsWith("/assets/")) return asset(path.removePrefix("/assets/"))
        if (request.getHeader("X-API-KEY") != apiKey) return error(401, "invalid API key")
        val parts = if (request.method == "POST") {
            Multipart.parse(request.getHeader("Content-Type"), request.body.clone().readByteArray())
        } else emptyList()
        val form = parts.associateBy { it.name }
        return when ("${request.method} ${path.removePrefix(apiBase.encodedPath()).ifEmpty { "/" }}") {
            "GET /settings" -> json(200, config.getJSONObject("settings"))
            "GET /users" -> getUser(requestUrl.queryParameter("email"))
            "POST /users" ->
                if (form.containsKey("face_video") || form.containsKey("verification_session_id")) saveVideo(form)
                else postUser(form)
            "POST /challenges/start" -> form["verification_session_id"]?.text?.takeIf { it.isNotBlank() }
                ?.let { challenge(it, 0) } ?: error(422, "verification_session_id missing")
            "POST /challenges/next" -> challenges[form["challenge_id"]?.text]
                ?.let { (session, index) -> challenge(session, index + 1) } ?: error(422, "unknown challenge_id")
            "POST /identities" -> identities(parts, form)
            "POST /identities/permit_resources" -> permitResources(parts, form)
            else -> error(404, "no such endpoint")
        }
    }

    private fun userFor(email: String) = users.getOrPut(email) { User(email) }

    private fun userByKey(key: String?) = users.values.firstOrNull { it.identityAccessKey == key }

    private fun getUser(email: String?): MockResponse {
        if (email.isNullOrBlank()) return error(422, "email missing")
        val user = users[email]
        // can_be_authenticated here only tells whether any face video was stored for the email; no
        // face is compared.
        return json(200, stepsLeft(user?.done.orEmpty()).put("can_be_authenticated", user?.videos?.isNotEmpty() == true))
    }

    private fun postUser(form: Map<String, Part>): MockResponse {
        val email = form["email"]?.text?.takeIf { it.isNotBlank() } ?: return error(422, "email missing")
        val user = userFor(email)
        form["user_consent_timestamp"]?.text?.takeIf { it.isNotBlank() }?.let { user.consentTimestamp = it }
        return json(200, stepsLeft(user.done).put("identity_access_key", user.identityAccessKey))
    }

    private fun saveVideo(form: Map<String, Part>): MockResponse {
        val session = form["verification_session_id"]?.text
        val video = form["face_video"]?.data
        val markers = try { JSONArray(form["face_video_markers"]?.text) } catch (e: Exception) { JSONArray() }
        // Every marker must name a challenge issued to this session.
        val markersValid = markers.length() > 0 && (0 until markers.length()).all {
            // Of each marker only challenge_id is checked; any other marker fields are ignored.
            challenges[markers.optJSONObject(it)?.optString("challenge_id")]?.first == session
        }
        val email = form["email"]?.text
        if (video == null || video.isEmpty() || !markersValid || email.isNullOrBlank()) {
            return error(422, "face video or markers missing or invalid")
        }
        val user = userFor(email)
        // The video is stored as sent, with only an emptiness check; it is never decoded here.
        user.videos.add(video)
        user.done.add("liveness_check")
        return json(200, stepsLeft(user.done)
            .put("identity_access_key", user.identityAccessKey).put("can_be_authenticated", true))
    }

    private fun challenge(session: String, index: Int): MockResponse {
        val definitions = config.getJSONArray("challenges")
        if (index >= definitions.length()) return MockResponse().setResponseCode(204)
        val id = "ch_" + UUID.randomUUID().toString().replace("-", "")
        challenges[id] = session to index
        return json(200, JSONObject(definitions.getJSONObject(index).toString()).put("id", id))
    }

    private fun identities(parts: List<Part>, form: Map<String, Part>): MockResponse {
        val key = form["identity_access_key"]?.text
        val email = form["email"]?.text?.takeIf { it.isNotBlank() }
        val user = if (key != null) userByKey(key) ?: return error(401, "unknown identity access key")
        else email?.let { userFor(it) } ?: return error(422, "email or identity_access_key missing")
        // resources[i][type|front_image|back_image|ocr_data], grouped by i
        val resources = parts.mapNotNull { part -> RESOURCE.matchEntire(part.name)?.let { it.groupValues to part } }
            .groupBy({ it.first[1] }, { it.first[2] to it.second }).values.map { it.toMap() }
        val documents = resources.map { fields ->
            val type = fields["type"]?.text?.takeIf { it.isNotBlank() }
            val front = fields["front_image"]?.data?.takeIf { it.isNotEmpty() }
            if (type == null || front == null) return error(422, "resource without type or front image")
            Document(type, front, fields["back_image"]?.data?.takeIf { it.isNotEmpty() }, fields["ocr_data"]?.text)
        }
        if (documents.isEmpty()) return error(422, "no resources")
        user.documents.addAll(documents)
        user.done.addAll(DOCUMENT_STEPS)
        form["country"]?.text?.takeIf { it.isNotBlank() }?.let { user.country = it }
        // The status is the fixed "processing"; the stored images and OCR data are not examined by
        // this server.
        return json(200, JSONObject().put("identity_access",
            JSONObject().put("key", user.identityAccessKey).put("status", "processing")))
    }

    private fun permitResources(parts: List<Part>, form: Map<String, Part>): MockResponse {
        val ids = parts.filter { it.name == "reused_resources" }.map { it.text }
        val available = config.getJSONObject("settings").getJSONArray("verification_steps").let { steps ->
            (0 until steps.length()).flatMap { i ->
                val resources = steps.getJSONObject(i).optJSONObject("available_resources") ?: JSONObject()
                resources.keys().asSequence().flatMap { k ->
                    val list = resources.optJSONArray(k) ?: JSONArray()
                    (0 until list.length()).mapNotNull { list.optJSONObject(it)?.optString("id") }.asSequence()
                }.toList()
            }
        }
        if (ids.isEmpty() || !available.containsAll(ids)) return error(422, "unknown reused resource")
        val user = userByKey(form["identity_access_key"]?.text)
        (user?.reusedResources ?: anonymousReusedResources).addAll(ids)
        val done = (user?.done ?: mutableSetOf()).apply { addAll(DOCUMENT_STEPS) }
        return json(200, stepsLeft(done))
    }

    /**
     * The project's steps whose data is still missing; none once every data step (email, documents,
     * liveness) is done, which ends the flow. Steps without data stay in while data is missing.
     */
    private fun stepsLeft(done: Set<String>): JSONObject {
        val steps = config.getJSONObject("settings").getJSONArray("verification_steps")
        val left = JSONArray()
        (0 until steps.length()).map { steps.getJSONObject(it) }
            .filter { it.optString("step") !in done }.forEach { left.put(it) }
        val dataLeft = (0 until left.length()).any { left.getJSONObject(it).optString("step") in DATA_STEPS }
        return JSONObject().put("verification_steps", if (dataLeft) left else JSONArray())
    }

    private fun asset(name: String): MockResponse {
        val file = File(settingsFile.absoluteFile.parentFile, name)
        val type = CONTENT_TYPES[file.extension.lowercase()]
        if (name.contains('/') || name.contains('\\') || file == settingsFile.absoluteFile || type == null || !file.isFile) {
            return error(404, "no such asset")
        }
        return MockResponse().setHeader("Content-Type", type).setBody(okio.Buffer().write(file.readBytes()))
    }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(code, JSONObject().put("error", message))

    companion object {
        /** The settings file in this folder, from the repository root. */
        val DEFAULT_SETTINGS = File("stubs/server/settings.json")

        private val RESOURCE = Regex("""resources\[(\d+)]\[(\w+)]""")
        private val DOCUMENT_STEPS = setOf("identity_document_check", "passport_scan", "national_id_card_scan",
            "drivers_license_scan", "insurance_card_scan", "insurance_card_us_scan", "address_verification",
            "covid_vaccination_card", "reusable_resources")
        private val DATA_STEPS = DOCUMENT_STEPS + "email" + "liveness_check"
        private val CONTENT_TYPES = mapOf("ttf" to "font/ttf", "otf" to "font/otf", "png" to "image/png",
            "gif" to "image/gif", "json" to "application/json")
    }
}
