/*
 * Contract for asking a runtime permission through an activity. init comes first, the activity's
 * permission result is forwarded to onRequestPermissionsResult, and release is called when done.
 */
package com.velvefen.passbase_sdk.utils.permission_manager

import androidx.appcompat.app.AppCompatActivity

interface IPermissionManager {
    fun init(activity: AppCompatActivity)
    fun requestPermission(permission: String, doIfGranted: () -> Unit, doIfDenied: () -> Unit)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    fun release()
}
