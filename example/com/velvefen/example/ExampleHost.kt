package com.velvefen.example

import android.content.Intent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example host run: `mvn -q test -Dtest=ExampleHost`. It opens the host screen, taps the SDK's
 * button once it shows, and prints each SDK screen and listener call until a screen waits for the user.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun start() {
        val driver = HostDriver()
        val intent = Intent(Intent.ACTION_MAIN).putExtra(ExampleHostActivity.EXTRA_API_KEY, driver.server.apiKey)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        driver.pumpUntil { host.button.visibility == View.VISIBLE }
        host.button.performClick()
        while (driver.nextScreen() != null) Unit
        driver.server.shutdown()
    }
}
