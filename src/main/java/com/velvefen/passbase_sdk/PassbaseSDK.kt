/*
 * Connects a host Activity to the SDK's process-wide state. The properties only read and write
 * shared holders (apiData, globalCountry, Customizer), so every instance sees the same values.
 * initialize stores the key, adds the host package to the client information, builds the object
 * graph on its first call only, and makes this instance the one a PassbaseButton tap reaches. A
 * button tap therefore starts nothing until initialize has run. Each startVerification draws a
 * fresh random session id before handing control to router.
 */
package com.velvefen.passbase_sdk

import android.app.Activity
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalCountry
import com.velvefen.passbase_sdk.data.globalListener
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.di.ObjectGraph
import com.velvefen.passbase_sdk.model.SDKSource
import com.velvefen.passbase_sdk.ui.Customizer
import java.util.UUID
import org.json.JSONObject

/**
 * Host entry point. The Activity is needed because screens are started from it without
 * FLAG_ACTIVITY_NEW_TASK.
 */
class PassbaseSDK(private val activity: Activity) {

    companion object {
        var source: SDKSource = SDKSource.ANDROID

        // The graph is built once per process; screens and Customizer keep its parts.
        private var graphCreated = false

        // The initialized SDK, started by a PassbaseButton tap.
        internal var current: PassbaseSDK? = null
    }

    var prefillUserEmail: String?
        get() = apiData.prefillUserEmail
        set(value) {
            apiData.prefillUserEmail = value
            // Sets userEmail too, so both fields hold the prefilled value.
            apiData.userEmail = value
        }

    var metadata: String?
        get() = apiData.metadata
        set(value) { apiData.metadata = value }

    var country: String?
        get() = globalCountry
        set(value) { globalCountry = value }

    var isTestMode: Boolean
        get() = Customizer.isTestMode
        set(value) { Customizer.isTestMode = value }

    fun initialize(apiKey: String) {
        apiData.apiKey = apiKey
        (APILog.clientInformationValue as? JSONObject)?.put("package", activity.packageName)
        // Later initialize calls, even from another Activity, keep the graph built from the first
        // Activity.
        if (!graphCreated) {
            graph = ObjectGraph.create(activity)
            graphCreated = true
        }
        // Replaces any earlier instance, so a button tap always uses the most recent initialize.
        current = this
        Customizer.firstUI(activity)
    }

    fun callback(listener: PassbaseSDKListener) {
        globalListener = listener
    }

    fun startVerification() {
        apiData.sessionId = UUID.randomUUID().toString()
        router.start()
    }
}
