/*
 * Drives a manual document capture screen: once camera permission is granted it starts the
 * preview, takes a photo on each scan, asks the user to confirm it, then saves the bitmap to a
 * file and records it as a front or back image. Documents that require a back side need two
 * confirmed captures, and other documents need one. When capture is done, copies of the collected
 * images are appended to apiData.apiDocData under the document id and the navigator moves on.
 * setDocumentId must run before initialization, because the flow reads the lateinit document.
 */
package com.velvefen.passbase_sdk.ui.microblink_manual

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaActionSound
import android.util.Log

import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.extension.rotate
import com.velvefen.passbase_sdk.extension.save
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.base.presenter.BasePresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.utils.permission_manager.IPermissionManager
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager

import kotlinx.coroutines.launch

import org.json.JSONObject

class MicroblinkManualPresenter private constructor(val context: Context) : BasePresenter(),
    MicroblinkManualContract.IMicroblinkManualPresenter {

    companion object {
        fun create(context: Context) = MicroblinkManualPresenter(context)
    }

    lateinit var microblinkManualView: MicroblinkManualContract.IMicroblinkManualView
    lateinit var microblinkManualNavigator: MicroblinkManualContract.IMicroblinkManualNavigator
    lateinit var cameraService: ICameraService
    lateinit var permissionManager: IPermissionManager
    lateinit var resourceManager: IResourceManager

    /**
     * Flash state flipped by torch; neither startFlow nor release resets it.
     */
    private var torchEnabled = false

    private lateinit var document: Document
    /**
     * Side the next saved image is tagged with; BACK_SIDE marks the image as a back image.
     */
    private var documentSide = DocumentSide.FRONT_SIDE

    /**
     * Images gathered for the current document, cleared when the flow starts.
     */
    private val imageList = mutableListOf<APIImageData>()

    // One shutter sound player for the captures of a screen, released with it; the presenter
    // itself is reused by the next screen.
    private var shutterSound: MediaActionSound? = null


    override fun setDocumentId(docID: String?) {
        // Throws when no entry in documents has this id, including a null id.
        document = documents.firstOrNull { it.id == docID } ?: throw RuntimeException(
            "${this::class.java.simpleName} document by id not found [id = $docID]"
        )
    }


    override fun initialization() {
        // On denial the preview never starts; the screen logs and closes.
        permissionManager.requestPermission(permission = Manifest.permission.CAMERA, doIfGranted = {
            startFlow()
        }, doIfDenied = {
            APILog().sendMessage("microblink permission denied", APILog.APILogType.DEBUG, JSONObject().put("screen", "doc_res"))
            microblinkManualNavigator.closeScreen()
        })
    }


    private fun startFlow() {
        // Resetting here means a restarted flow begins on the front side with no leftover images.
        imageList.clear()
        documentSide = DocumentSide.FRONT_SIDE
        microblinkManualView.startCameraPreview()
        // A missing title string gives an empty message.
        microblinkManualView.setActionMessage(Translate.getDocTitleString(document.id, true)?.let(resourceManager::getString) ?: "")
    }

    override fun back() {
            APILog().addToFileLog("MicroblinkScreen click on microblink back button")
        microblinkManualNavigator.closeScreen()
    }

    override fun torch() {
        logTorch()

        torchEnabled = !torchEnabled
        cameraService.enableFlashLight(torchEnabled)
        microblinkManualView.showTorchButton(torchEnabled)
    }
    private fun logTorch() {
        APILog().addToFileLog("MicroblinkScreen click on microblink flash")
        APILog().sendMessage("microblink_torch", APILog.APILogType.DEBUG, JSONObject().put("screen", "doc_res"))
    }

    override fun capture() {
            APILog().addToFileLog("MicroblinkScreen click on scan button")
        // Stays disabled until the dialog resolves: try again re-enables it here, while continue
        // re-enables it only after the save in onImageSaved.
        microblinkManualView.enableScanButton(false)
        cameraService.captureImage { bitmap ->
            (shutterSound ?: MediaActionSound().also { shutterSound = it }).play(MediaActionSound.SHUTTER_CLICK)

            uiScope.launch {
                // Only the dialog gets the rotated bitmap; onContinue saves the bitmap passed to
                // the callback.
                microblinkManualView.showConfirmDialog(document, bitmap.rotate())
                    .onContinue { onImageTaken(bitmap) }
                    .onTryAgain { microblinkManualView.enableScanButton(true) }
            }
        }
    }


    private fun onImageTaken(image: Bitmap) {
        val resName = "image_${System.currentTimeMillis()}.png"
        image.save(context, resName) { path, _, _ ->
            Log.d(this::class.java.simpleName, "capture() :: saved image :: path = ${path}")

            // The save callback returns to uiScope before touching imageList and the view.
            uiScope.launch {
                onImageSaved(resName, path)
            }
        }
    }

    private fun onImageSaved(name: String, path: String) {
        APILog().sendMessage(
            "microblink_manual_capture",
            APILog.APILogType.DEBUG,
            JSONObject()
                .put("screen", "doc_res")
                .put("document_id", document.id)
        )
        // For a two-sided document, the first save adds a front image and flips documentSide, and
        // the second adds a back image and finishes.
        imageList.add(APIImageData(path, documentSide == DocumentSide.BACK_SIDE, name))
        microblinkManualView.enableScanButton(true)

        if (document.requiresBackSide) {
            if (documentSide == DocumentSide.BACK_SIDE) {
                finishFlow()
            } else {
                documentSide = DocumentSide.BACK_SIDE
                microblinkManualView.showBackSideAnimation()
                microblinkManualView.setActionMessage(
                    Translate.getDocTitleString(document.id, false)?.let(
                        resourceManager::getString
                    ) ?: ""
                )
            }
        } else {
            finishFlow()
        }
    }

    private fun finishFlow() {
        apiData.apiDocData.add(
            APICompleteVerificationData(
                document.id,
                imageList.map { it.copy() }.toMutableList(),
                ""
            )
        )
        microblinkManualNavigator.nextScreen()
    }

    override fun release() {
        super.release()
        // Only the side is reset; imageList is cleared by the next startFlow.
        documentSide = DocumentSide.FRONT_SIDE
        shutterSound?.release()
        shutterSound = null
    }
}
