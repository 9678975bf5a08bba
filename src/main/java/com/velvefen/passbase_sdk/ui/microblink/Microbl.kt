/*
 * Automatic document scan. initDependencies resolves the document from the intent id and prepares
 * the permission manager. initView wires the recogniser view, the buttons and listeners, then
 * creates the recogniser, and doOnCreate asks for the camera permission. Each recogniser result
 * starts a chain of helper classes: wait for stable focus, take a high-resolution still, then
 * handle the side. Stills collect in resultHighResImagesDocs, while mCurrentCombinedSide records
 * which side is being scanned. finishWithResult saves the stills, stores them as verification data
 * and advances the router; the recogniser's lifecycle follows the activity's callbacks.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.microblink.image.highres.HighResImageWrapper
import com.microblink.util.RecognizerCompatibility
import com.microblink.util.RecognizerCompatibilityStatus
import com.microblink.view.recognition.RecognizerRunnerView
import com.microblink.view.recognition.ScanResultListener
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.document_confirm_popup.DocumentConfirmPopupView
import com.velvefen.passbase_sdk.ui.custom_view.document_confirm_popup.IDocumentConfirmPopupView
import com.velvefen.passbase_sdk.utils.permission_manager.IPermissionManager
import org.json.JSONObject

/**
 * Automatic document scan: the recogniser finds the document, a still is taken once focus is
 * stable; the scan button takes a still by hand.
 */
internal class Microbl : BaseActivity() {

    companion object {
        private const val KEY_DOC_ID = "KEY_DOC_ID"
        private const val KEY_CHOSEN_BY_USER = "KEY_CHOSEN_BY_USER"
        /**
         * JSON key for the class the recogniser found; checkScannedDoc reads it back.
         */
        private const val KEY_DOC_TYPE = "document_type"

        /**
         * IdentityDocumentScreen uses this to choose between this screen and manual capture.
         */
        fun isAvailable(context: Context): Boolean =
            RecognizerCompatibility.getRecognizerCompatibilityStatus(context) == RecognizerCompatibilityStatus.RECOGNIZER_SUPPORTED

        /**
         * The chosen-by-user flag is carried through to the APICompleteVerificationData built in
         * finishWithResult.
         */
        fun start(context: Activity, docId: String?, isChosenByUser: Boolean) {
            val intent = Intent(context, Microbl::class.java)
            intent.putExtra(KEY_DOC_ID, docId)
            intent.putExtra(KEY_CHOSEN_BY_USER, isChosenByUser)
            context.startActivity(intent)
        }
    }

    enum class CombinedSide { FIRST_SIDE, SECOND_SIDE }

    lateinit var doc: Document
    /**
     * restartScan sets this to FIRST_SIDE and startScanSecondSide to SECOND_SIDE. It decides which
     * hint scanManually shows and whether reScanCurrentSide resets the recogniser.
     */
    var mCurrentCombinedSide = CombinedSide.FIRST_SIDE
    /**
     * Stills are kept in capture order; removeLastImage drops the newest, and the size is the
     * count handed to SaveScannedImages.
     */
    val resultHighResImagesDocs = mutableListOf<HighResImageWrapper>()
    /**
     * Null until initView finds it, and every call uses ?., so recogniser calls before then do
     * nothing.
     */
    var mRecognizerView: RecognizerRunnerView? = null
    val microblinkFocusHandler = MicroblinkFocusHandler()
    lateinit var documentConfirmPopupView: IDocumentConfirmPopupView
    lateinit var centerAnimImg: ImageView
    lateinit var centerAnimImgAdd: View
    var mTorchOn = false
    val screenStr = "doc_res"

    private lateinit var torchButton: ImageView
    private lateinit var hintText: TextView
    private lateinit var permissionManager: IPermissionManager

    override fun getLayRes(): Int = R.layout.activity_microbl

    override fun initDependencies() {
        // first throws if no document has the intent's id, so the screen cannot start for an
        // unknown document.
        doc = documents.first { it.id == intent.getStringExtra(KEY_DOC_ID) }
        permissionManager = graph.permissionManager
        permissionManager.init(this)
    }

    override fun initView(view: View) {
        mRecognizerView = view.findViewById(R.id.microbl_recognizer_view)
        centerAnimImg = view.findViewById(R.id.microbl_center_anim_img)
        centerAnimImgAdd = view.findViewById(R.id.microbl_center_anim_img_add)
        torchButton = view.findViewById(R.id.microbl_torch_button)
        hintText = view.findViewById(R.id.microbl_hint_text)
        documentConfirmPopupView = view.findViewById<DocumentConfirmPopupView>(R.id.microbl_document_confirm)
        // The confirm popup starts hidden so only the scanner shows at first.
        documentConfirmPopupView.hide(true)
        view.findViewById<ActionButton>(R.id.microbl_scan_button).setOnClick(InitCustomViewScanClick(this))
        torchButton.setOnClickListener(TorchButtonClick(this))
        view.findViewById<View>(R.id.microbl_back_button).setOnClickListener {
            APILog().addToFileLog("MicroblinkScreen click on microblink back button")
            finish()
        }
        mRecognizerView?.scanResultListener = ScanResultListener { onScanResult(it) }
        mRecognizerView?.autofocusListener = microblinkFocusHandler
        mRecognizerView?.create()
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        // Documents that need a manual scan skip the recogniser and go straight to the manual
        // hint. Others show the front-side hint. Denying the camera closes the screen.
        permissionManager.requestPermission(Manifest.permission.CAMERA, doIfGranted = {
            if (doc.requiresManualScan) scanManually() else showHint(true, true)
        }, doIfDenied = { finish() })
    }

    private fun onScanResult(documentClass: String?) {
        val docJson = JSONObject()
        // With no class, the JSON stays empty; optString then returns an empty type, which
        // checkScannedDoc accepts.
        documentClass?.let { docJson.put(KEY_DOC_TYPE, it) }
        // The second flag tells the side handler whether the recogniser found a class; the
        // focus-and-still chain runs on the UI thread.
        runOnUiThread(GetHighResImageAutofocus(this, HandleNewDocumentSide(this, documentClass != null, docJson)))
    }

    fun restartScan() {
        // Drops every still and returns to the first side, so a restart never mixes sides from two
        // attempts.
        resultHighResImagesDocs.clear()
        mCurrentCombinedSide = CombinedSide.FIRST_SIDE
        showHint(true, true)
        // The first side resumes with true, which resets the recogniser's state;
        // startScanSecondSide passes false to keep what the first side gathered.
        mRecognizerView?.resumeScanning(true)
    }

    fun setTorchButtonIcon(on: Boolean) {
        torchButton.setImageResource(if (on) R.drawable.ic_mb_flash_on else R.drawable.ic_mb_flash_off)
    }

    fun startScanSecondSide() {
        mCurrentCombinedSide = CombinedSide.SECOND_SIDE
        // Scanning resumes only when the flip animation ends, but the back-side hint shows at
        // once.
        showFrontToBackAnimation { mRecognizerView?.resumeScanning(false) }
        showHint(true)
    }

    fun pauseScanning() {
        mRecognizerView?.pauseScanning()
    }

    /**
     * False, with the error reticle shown, when the recogniser classified another document type.
     */
    fun checkScannedDoc(docJson: JSONObject): Boolean {
        val type = docJson.optString(KEY_DOC_TYPE)
        // For document id "x", the type "X" passes (case-insensitive) and a missing type passes;
        // "y" fails.
        if (type.isEmpty() || type.equals(doc.id, true)) return true
        // The error reticle is posted to the UI thread, and false is returned without waiting for
        // it.
        runOnUiThread { CheckScannedDocShowError(this).invoke() }
        return false
    }

    /**
     * Saves the stills as image_<docId>_<n>.png, stores the document and moves the flow on.
     */
    fun finishWithResult(ocrData: String = "") {
        // The recogniser is paused before the upload screen so no further results arrive while
        // saving.
        pauseScanning()
        router.showUploadScreen(this)
        val imageList = mutableListOf<APIImageData>()
        // Runs when SaveScannedImages sends a message to the main looper. It stores the data with
        // the same imageList that saver filled, hides the upload screen, and only then finishes
        // and advances the router.
        val handler = Handler(Looper.getMainLooper()) {
            apiData.apiDocData.add(APICompleteVerificationData(doc.id, imageList, ocrData, intent.getBooleanExtra(KEY_CHOSEN_BY_USER, false)))
            router.hideUploadScreen()
            finish()
            router.nextStep()
            true
        }
        // Saving starts at index 0, with the total still count so the saver knows when it is done.
        SaveScannedImages(this, 0, imageList, resultHighResImagesDocs.size, handler).saveImages()
    }

    fun scanManually() {
        pauseScanning()
        // The front hint shows only while still on the first side.
        showHint(true, mCurrentCombinedSide == CombinedSide.FIRST_SIDE)
    }

    fun reScanCurrentSide() {
        // The newest still is dropped before resuming, so a retake replaces it instead of adding a
        // duplicate.
        removeLastImage()
        mRecognizerView?.resumeScanning(mCurrentCombinedSide == CombinedSide.FIRST_SIDE)
    }

    fun onGetHighResPhoto(highResImageWrapper: HighResImageWrapper) {
        // Stills can be delivered off the UI thread, so handling moves there.
        runOnUiThread(OnGetHighResPhoto(this, highResImageWrapper))
    }

    fun showFrontToBackAnimation(onAnimationEnd: () -> Unit) {
        runOnUiThread(FrontToBackAnimation(this, onAnimationEnd))
    }

    fun showHint(show: Boolean, isFront: Boolean = false) {
        // When no title resource exists for this document and side, the hint text is cleared.
        hintText.text = Translate.getDocTitleString(doc.id, isFront)?.let { getString(it) } ?: ""
        hintText.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun removeLastImage() {
        // Does nothing on an empty list, so repeated retakes cannot throw.
        if (resultHighResImagesDocs.isNotEmpty()) resultHighResImagesDocs.removeAt(resultHighResImagesDocs.lastIndex)
    }

    override fun onStart() {
        super.onStart()
        APILog().logStartScreen("Microbl", doc.id)
        // The recogniser's start, resume, pause, stop and destroy follow the matching activity
        // callbacks one for one.
        mRecognizerView?.start()
    }

    override fun onResume() {
        super.onResume()
        mRecognizerView?.resume()
    }

    override fun onPause() {
        super.onPause()
        mRecognizerView?.pause()
    }

    override fun onStop() {
        super.onStop()
        mRecognizerView?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mRecognizerView?.destroy()
        // The permission manager is released together with the recogniser when the activity is
        // destroyed.
        permissionManager.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards results so the grant or deny callbacks set up in doOnCreate run.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
