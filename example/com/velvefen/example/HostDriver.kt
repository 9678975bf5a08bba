package com.velvefen.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.velvefen.passbase_sdk.data.APIRequest
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubApiServer

/**
 * Plays the device's part under Robolectric: starts the stub API server and points the SDK's
 * APIRequest at it, runs the main looper (real threads answer the network calls meanwhile) and
 * opens each screen that the SDK starts, printing it.
 */
class HostDriver(settings: File = StubApiServer.DEFAULT_SETTINGS) {
    val server = StubApiServer(settings).also {
        it.start()
        APIRequest.client = it.client()
    }
    val screens = mutableListOf<Activity>()

    /**
     * Runs the main looper until [done] holds or [maxMs] of device time passed; returns [done]. The
     * device clock stops at [maxMs], but the network threads get at least half of it in real time.
     */
    fun pumpUntil(maxMs: Long = 15_000, done: () -> Boolean): Boolean {
        var elapsed = 0L
        val start = System.nanoTime()
        while (!done()) {
            val late = elapsed >= maxMs
            if (late && System.nanoTime() - start >= maxMs * 500_000) return false
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (late) 0 else 50))
            if (!late) elapsed += 50
        }
        return true
    }

    /** Waits for the next screen the SDK starts and opens it, or returns null after [maxMs]. */
    fun nextScreen(maxMs: Long = 15_000): Activity? {
        var intent: Intent? = null
        pumpUntil(maxMs) { started().also { intent = it } != null }
        return intent?.let { open(it) }
    }

    fun open(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        screens.add(activity)
        println("screen: ${activity.javaClass.simpleName}")
        return activity
    }

    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
