/*
 * Implements the liveness navigator with alert dialogs on the host activity and calls to the
 * shared router. The activity must be assigned before the dialog and close methods run, or
 * checkDependency throws. Progress display also reports back-press enablement through the callback
 * registered with onEnableBackPress.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualNavigator

internal class LivenessManualNavigator private constructor() : ILivenessManualNavigator {

    companion object {

        fun create(): LivenessManualNavigator = LivenessManualNavigator()
    }

    override lateinit var activity: AppCompatActivity

    /**
     * This is a no-op until onEnableBackPress registers an action, so progress changes before then
     * do not affect back handling.
     */
    private var setEnableBackPress: (Boolean) -> Unit = {}

    override fun showPermissionRationaleMessage(onConfirm: () -> Unit, onCancel: () -> Unit) {
        checkDependency()

        // The dialog is not cancelable, so it closes only through a button, and each button runs
        // its matching callback.
        AlertDialog.Builder(activity)
            .setTitle("Permission required")
            .setMessage("To proceed with liveness you need to accept this permission")
            .setPositiveButton("Request") { _, _ -> onConfirm() }
            .setNegativeButton("Cancel") { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }

    override fun showPermissionDeniedMessage(onDismiss: () -> Unit) {
        checkDependency()

        AlertDialog.Builder(activity)
            .setTitle("Permission denied")
            .setMessage("To proceed with liveness you need accept previously denied permissions. You can change that in settings")
            .setNegativeButton("Ok") { _, _ -> onDismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * The upload screen is shown for true and hidden for false; this method skips checkDependency,
     * so an unset activity fails with Kotlin's lateinit access exception instead.
     */
    override fun showFullscreenProgress(show: Boolean) {
        if (show) {
            router.showUploadScreen(activity, true)
        } else {
            router.hideUploadScreen()
        }
        // For example, show = true passes false, which blocks back until progress is hidden again.
        setEnableBackPress(!show)
    }

    override fun showLivenessErrorScreen(canRetryLiveness: Boolean?) {
        // All three values of the nullable Boolean are handled, so the when covers every case.
        when (canRetryLiveness) {
            true -> {
                router.showReAuthErrorScreen(activity)
            }
            false -> {
                router.errorLiveness(activity, false)
            }
            null -> {
                router.error(false, null)
            }
        }
    }

    override fun close() {
        checkDependency()
        // Closing goes through the activity's onBackPressed, so for LivenessManualActivity it
        // obeys the same canGoBack check and router confirmation as a hardware back press.
        activity.onBackPressed()
    }

    private fun checkDependency() {
        if (!this::activity.isInitialized) {
            throw RuntimeException("${javaClass.simpleName} dependency not set")
        }
    }

    override fun onEnableBackPress(action: (Boolean) -> Unit) {
        setEnableBackPress = action
    }
}
