/*
 * Gives the SDK's activities a shared setup. The base context is wrapped with the remote
 * localization manager. onCreate then applies the global language and inflates the layout from
 * getLayRes. It then calls initDependencies, hides the keyboard, passes the content view to
 * initView and calls doOnCreate, in that order, and finally registers the activity with the
 * router. Subclasses fill these hooks instead of rewriting onCreate, and each lifecycle step is
 * logged under one tag.
 */
package com.velvefen.passbase_sdk.ui.base

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.hideKeyboard
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.remote_localization.wrapper.LocalizationContextWrapper

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        const val TAG_LIFECYCLE = "LIFECYCLE_A"
    }

    abstract fun getLayRes(): Int

    open fun doOnCreate(savedInstanceState: Bundle?) {}

    open fun initDependencies() {}

    open fun initView(view: View) {}

    override fun attachBaseContext(newBase: Context?) {
        val manager = graph.remoteLocalizationManager
        // newBase!! throws if the framework ever passes a null context.
        super.attachBaseContext(LocalizationContextWrapper(newBase!!, manager))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate()")
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so any locale change it makes is in place when the layout
        // inflates.
        setTranslation()

        setContentView(getLayRes())
        initDependencies()
        val contentView = findViewById<View>(android.R.id.content)
        contentView.hideKeyboard(this)
        initView(contentView)
        doOnCreate(savedInstanceState)


        router.addActivity(this)
    }

    private fun setTranslation(){
        APILog().addToFileLog("${this::class.java.simpleName} setLanguage $globalLanguage")
        Translate.setLocale(this, globalLanguage)
    }

    override fun onStart() {
        super.onStart()
        log("onStart()")
    }

    override fun onStop() {
        super.onStop()
        log("onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy()")
    }

    private fun log(msg: String) {
        Log.d(TAG_LIFECYCLE, "${this::class.java.simpleName}\t$msg")
    }


}
