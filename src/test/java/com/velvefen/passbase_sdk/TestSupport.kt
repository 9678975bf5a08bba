package com.velvefen.passbase_sdk

import android.content.Intent
import com.velvefen.example.ExampleHostActivity
import com.velvefen.example.HostDriver
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
