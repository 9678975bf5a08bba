package com.velvefen.example

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.PassbaseButton
import com.velvefen.passbase_sdk.PassbaseSDK
import com.velvefen.passbase_sdk.PassbaseSDKListener

/**
 * A host app's screen: a layout holding the SDK's button, and the SDK initialized with a key and a
 * listener. The key comes from the intent extra [EXTRA_API_KEY].
 */
class ExampleHostActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_API_KEY = "api_key"
    }

    val events = mutableListOf<String>()
    lateinit var button: PassbaseButton
    lateinit var sdk: PassbaseSDK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = PassbaseButton(this)
        setContentView(FrameLayout(this).apply { addView(button) })
        sdk = PassbaseSDK(this)
        sdk.initialize(intent.getStringExtra(EXTRA_API_KEY) ?: "")
        sdk.callback(object : PassbaseSDKListener {
            override fun onStart() = event("onStart")
            override fun onSubmitted(identityAccessKey: String) = event("onSubmitted $identityAccessKey")
            override fun onError(errorCode: String) = event("onError $errorCode")
            override fun onFinish(identityAccessKey: String) = event("onFinish $identityAccessKey")
        })
    }

    private fun event(text: String) {
        events.add(text)
        println("listener: $text")
    }
}
