/*
 * Requests a runtime permission through the activity held since init. If the permission is already
 * granted, the granted action runs at once. Otherwise both actions are stored until the activity's
 * result is forwarded. That result runs one of them and clears both. release drops the activity
 * and any waiting actions.
 */
package com.velvefen.passbase_sdk.utils.permission_manager

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks the activity given to init for a permission; the callbacks wait for its result.
 */
class PermissionManager private constructor() : IPermissionManager {
    private var activity: AppCompatActivity? = null
    private var onGranted: (() -> Unit)? = null
    private var onDenied: (() -> Unit)? = null

    override fun init(activity: AppCompatActivity) {
        this.activity = activity
    }

    override fun requestPermission(permission: String, doIfGranted: () -> Unit, doIfDenied: () -> Unit) {
        // Before init or after release the request is dropped and neither action runs.
        val activity = activity ?: return
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            doIfGranted()
        } else {
            // Only one pair is kept, so a second request before the first answer replaces the
            // first request's actions.
            onGranted = doIfGranted
            onDenied = doIfDenied
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes belong to someone else and leave the stored actions in
        // place.
        if (requestCode != REQUEST_CODE) return
        // An empty result, as when the request was interrupted, counts as denied. With several
        // entries, all must be granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val action = if (granted) onGranted else onDenied
        // Both are cleared before the action runs, so a repeated result cannot fire it twice.
        onGranted = null
        onDenied = null
        action?.invoke()
    }

    override fun release() {
        activity = null
        onGranted = null
        onDenied = null
    }

    companion object {
        private const val REQUEST_CODE = 4201

        fun create(): PermissionManager {
            return PermissionManager()
        }
    }
}
