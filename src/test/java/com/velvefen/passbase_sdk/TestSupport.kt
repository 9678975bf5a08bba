package com.velvefen.passbase_sdk

import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.CamcorderProfile
import android.media.MediaCodec
import android.media.MediaRecorder
import android.util.Range
import android.view.Surface
import com.velvefen.example.ExampleHostActivity
import com.velvefen.example.HostDriver
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import stubs.server.StubApiServer

/** Opens the example host screen, which initializes the SDK with the stub server's key. */
fun startHost(driver: HostDriver): ExampleHostActivity = Robolectric.buildActivity(
    ExampleHostActivity::class.java,
    Intent(Intent.ACTION_MAIN).putExtra(ExampleHostActivity.EXTRA_API_KEY, driver.server.apiKey)
).setup().get()

/** Device time to wait for what needs the stub server's answers (the machine may be busy). */
const val NETWORK_WAIT_MS = 60_000L

/** Runs the main looper until the SDK starts a screen; returns its intent without opening it. */
fun HostDriver.awaitStarted(maxMs: Long = NETWORK_WAIT_MS): Intent? {
    var intent: Intent? = null
    pumpUntil(maxMs) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { intent = it } != null }
    return intent
}

/**
 * A temporary copy of the stub server's folder (assets included) whose GET /settings body was
 * changed by [edit]; pass it to HostDriver.
 */
fun stubSettings(edit: (settings: JSONObject) -> Unit): File {
    val dir = Files.createTempDirectory("stub-settings").toFile()
    Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
    StubApiServer.DEFAULT_SETTINGS.absoluteFile.parentFile.copyRecursively(dir)
    val file = File(dir, StubApiServer.DEFAULT_SETTINGS.name)
    val json = JSONObject(file.readText())
    edit(json.getJSONObject("settings"))
    file.writeText(json.toString())
    return file
}

/** Two cameras, "0" facing back and "1" front, offering 640×480 and 320×240, 15–30 fps, and a 720p profile. */
fun installCameras() {
    val sizes = arrayOf(StreamConfiguration(0x22, 640, 480, false), StreamConfiguration(0x22, 320, 240, false))
    val map = StreamConfigurationMap(sizes, arrayOf(), arrayOf(), null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, false)
    val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        shadowOf(manager).addCamera(id, characteristics)
    }
    ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
        0, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
        2_000_000, 30, 1280, 720, 0, 0, 0, 0))
}

/** Robolectric's MediaCodec has no persistent input surface; this one gives the type MediaRecorder accepts. */
@Implements(MediaCodec::class)
class PersistentSurfaceMediaCodec : ShadowMediaCodec() {
    companion object {
        @JvmStatic
        @Implementation
        fun createPersistentInputSurface(): Surface =
            Class.forName("android.media.MediaCodec\$PersistentSurface").getDeclaredConstructor()
                .apply { isAccessible = true }.newInstance() as Surface
    }
}
