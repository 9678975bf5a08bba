/*
 * Wraps the base context with the remote localization manager, as BaseActivity does, for
 * activities that skip BaseActivity's onCreate hooks; a null context throws.
 */
package com.velvefen.passbase_sdk.ui.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.remote_localization.wrapper.LocalizationContextWrapper

abstract class LocalizedActivity : AppCompatActivity() {
  override fun attachBaseContext(newBase: Context?) {
    val manager = graph.remoteLocalizationManager
    super.attachBaseContext(LocalizationContextWrapper(newBase!!, manager))
  }
}
