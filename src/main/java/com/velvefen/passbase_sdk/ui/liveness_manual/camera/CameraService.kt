/*
 * Drives one camera through the Android camera2 API in two modes. In liveness mode it shows a
 * preview, records H.264 MP4 video and runs ML Kit face detection on frames. In document-scan mode
 * it shows a preview and takes JPEG stills as bitmaps. Control runs from init, which picks the
 * camera and hooks the view's surface, to surfaceCreated, which starts the camera thread and posts
 * openCamera, to onOpened, which prepares the recorder and builds the mode's session. Camera
 * callbacks, reader listeners and repeating requests run on the handler thread made in
 * surfaceCreated, so init must precede recording, capture or flash calls.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView
import com.velvefen.passbase_sdk.utils.CameraUtils
import com.velvefen.passbase_sdk.utils.FileUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("MissingPermission")
class CameraService
private constructor(private val context: Context) : ICameraService {

    companion object {
        private const val TAG = "CameraService"

        /**
         * Fixed at QUALITY_480P for every instance, so widths and heights come from getRecordSize
         * and the frame rate from getRange.
         */
        val videoQuality: VideoQuality = VideoQuality.QUALITY_480P

        /**
         * Instances come only from here, since the constructor is private.
         */
        fun create(context: Context) = CameraService(context)
    }

    private val cameraManager: CameraManager by lazy {
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    // Set by prepareRecorder, which must run before createRecorder reads its path and before
    // stopRecord returns it.
    private lateinit var outputFile: File
    private var cameraMode: CameraMode? = null
    // Set from the mode in init; the flash, angle, fps-range and preview-size lookups all read
    // characteristics for this id.
    private var cameraId: String = ""

    private var viewFinder: AutoFitSurfaceView? = null

    // Fires each time a session finishes configuring and its repeating request starts, so it runs
    // again when a stop rebuilds the session below API 23.
    private var resultCallback: (() -> Unit)? = null
    // One-shot: the JPEG listener invokes it once and then clears it.
    private var imageCaptureCallback: ((Bitmap) -> Unit)? = null
    private var faceDetectListener: ((List<Face>) -> Unit)? = null

    private lateinit var cameraThread: HandlerThread
    private lateinit var cameraHandler: Handler

    // Read and set on the camera thread that delivers frames, and cleared by the ML Kit task
    // listeners.
    private var isProcessing = AtomicBoolean(false)

    private lateinit var mediaRecorder: MediaRecorder
    // From API 23 the recorder draws from this persistent surface, which stays a valid session
    // target when the recorder is replaced; below that the recorder's own surface is used and this
    // stays null.
    private var recorderSurface: Surface? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MediaCodec.createPersistentInputSurface()
        } else {
            null
        }

    private var cameraDevice: CameraDevice? = null
    private var imageReader: ImageReader? = null
    private var captureSession: CameraCaptureSession? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null

    // Liveness frame path: the newest YUV image is converted to NV21 and, when no detection job is
    // running, handed to ML Kit with the sensor angle as its rotation.
    private val onImageAvailableListener: ImageReader.OnImageAvailableListener =
        ImageReader.OnImageAvailableListener { reader: ImageReader ->
            val image: Image? = reader.acquireLatestImage()
            // Only one ML Kit job runs at a time. Frames that arrive while it is busy are dropped;
            // the flag is set when a job starts and cleared when it ends.
            if (!isProcessing.get()) {
                if (image != null) {
                    // A null conversion result skips detection for this frame without setting the
                    // flag.
                    val bytes: ByteArray? = CameraUtils.convertYUV420888ToNV21(image)
                    bytes?.let {
                        isProcessing.set(true)
                        detectByFirebaseML(
                        bytes,
                        image.width,
                        image.height,
                        ImageFormat.NV21,
                        getAngle()
                    )
                    }
                }
        }
        // The reader holds only one image, so every acquired image must be closed, whether used or
        // dropped, or no further frame is delivered.
        image?.close()
    }

    // Document-scan path: a still capture yields one JPEG image whose first plane holds the whole
    // compressed file, which BitmapFactory decodes to a bitmap.
    private val onCaptureImageAvailableListener: ImageReader.OnImageAvailableListener =
        ImageReader.OnImageAvailableListener { reader: ImageReader ->
            val image: Image? = reader.acquireLatestImage()
            val buffer = image!!.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            image.planes[0].buffer.get(bytes)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            imageCaptureCallback?.invoke(bitmap)
            // Cleared after one use, so a later JPEG with no new captureImage call reaches no
            // caller.
            imageCaptureCallback = null
            image.close()
        }

    // Fast mode with all landmarks and no classification; faces smaller than 0.15 of the image
    // width are ignored. If building the client throws, the field stays null and the process call
    // below is skipped by its safe call.
    private val mlkitFaceDetector: FaceDetector? = try {
        val faceDetectorOptions = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setMinFaceSize(0.15.toFloat()).build()
        FaceDetection.getClient(faceDetectorOptions)
    } catch (e: Exception) {
        MlKitContext.zza(context)
        null
    }

    // The camera id must be set before prepareSurface reads its characteristics, and the surface
    // callback must be registered before reAttachSurfaceView, whose remove and re-add of the view
    // makes its surface be created again and so fires surfaceCreated.
    override fun init(mode: CameraMode, viewFinder: AutoFitSurfaceView, resultCallback: () -> Unit) {
        cameraMode = mode
        cameraId = getCameraId(mode)
        this.viewFinder = viewFinder
        this.resultCallback = resultCallback
        prepareSurface()
        reAttachSurfaceView(viewFinder)
    }

    override fun setFaceDetectionListener(faceDetectListener: (List<Face>) -> Unit) {
        this.faceDetectListener = faceDetectListener
    }

    // Sends one STILL_CAPTURE request to the JPEG reader; the bitmap arrives later through
    // onCaptureImageAvailableListener on the camera thread. Meant for a configured document-scan
    // session, whose reader is the JPEG one.
    override fun captureImage(resultCallback: (Bitmap) -> Unit) {
        val requestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
        requestBuilder?.addTarget(imageReader?.surface!!)

        captureSession?.capture(requestBuilder!!.build(), null, cameraHandler)
        imageCaptureCallback = resultCallback
    }

    // The flash mode is set on the stored request builder, so it stays in every later build of it,
    // and the repeating request is replaced so the change applies at once. Without flash hardware
    // nothing changes.
    override fun enableFlashLight(enabled: Boolean) {
        val isFlashSupported = isFlashSupported()
        if (isFlashSupported) {
            val flashMode = if (enabled) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF
            captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, flashMode)
            captureSession?.setRepeatingRequest(captureRequestBuilder?.build()!!, null, cameraHandler)
        }
    }

    // A missing FLASH_INFO_AVAILABLE entry counts as no flash.
    private fun isFlashSupported(): Boolean {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
    }

    // Runs at each camera opening and after each stop, so a prepared recorder with a fresh output
    // file is ready for the next startRecord.
    private fun prepareRecorder() {
        outputFile = FileUtils.createFile(context, "mp4")
        // The recorder it replaces, left prepared by an earlier camera opening or by a take whose
        // stop failed, is released first.
        if (::mediaRecorder.isInitialized) mediaRecorder.release()
        mediaRecorder = createRecorder()
    }

    // The YUV reader gets the same width and height the recorder uses, for example 640 x 480 when
    // getRecordSize picks that size.
    private fun prepareImageReader() {
        val camCoder = getCamCoderProfile()
        val size: Size = getRecordSize(cameraMode)!!
        val width = when (videoQuality) {
            VideoQuality.QUALITY_480P -> size.width
            VideoQuality.CAMCODER_720P -> camCoder.videoFrameWidth
        }
        val height = when (videoQuality) {
            VideoQuality.QUALITY_480P -> size.height
            VideoQuality.CAMCODER_720P -> camCoder.videoFrameHeight
        }

        imageReader?.close()
        // With a capacity of 1 only the newest frame is kept.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 1).apply {
            setOnImageAvailableListener(onImageAvailableListener, cameraHandler)
        }
    }

    private fun prepareCaptureImageReader() {
        imageReader?.close()
        // A fixed 1920 x 1080 JPEG reader with room for one image.
        imageReader = ImageReader.newInstance(1920, 1080, ImageFormat.JPEG, 1).apply {
            setOnImageAvailableListener(onCaptureImageAvailableListener, cameraHandler)
        }
    }

    // Builds an ML Kit image from NV21 bytes; rotationDegrees tells ML Kit how far the frame must
    // turn to be upright. Both listeners clear isProcessing so the next frame can start a job; on
    // failure the error is only printed and no face list is delivered.
    private fun detectByFirebaseML(
        img: ByteArray,
        width: Int,
        height: Int,
        imgFormat: Int,
        rotationDegrees: Int
    ) {
        isProcessing.set(true)
        val inputImg = InputImage.fromByteArray(img, width, height, rotationDegrees, imgFormat)
        mlkitFaceDetector?.process(inputImg)
            ?.addOnSuccessListener { results: List<Face> ->
                isProcessing.set(false)
                faceDetectListener?.invoke(results)
            }
            ?.addOnFailureListener { e ->
                isProcessing.set(false)
                e.printStackTrace()
            }
    }

    // Needs a prepared recorder, which onOpened or the previous stopRecord leaves behind.
    override fun startRecord() {
        mediaRecorder.start()
    }

    override fun stopRecord(): File? {
        // Listeners and the preview display are cleared first, so no recorder callbacks arrive
        // while it is stopped and replaced. MediaRecorder.stop throws a RuntimeException when no
        // valid data was recorded, which the catches below absorb.
        mediaRecorder.setOnErrorListener(null)
        mediaRecorder.setOnInfoListener(null)
        mediaRecorder.setPreviewDisplay(null)
        var stopped = false
        try {
            mediaRecorder.stop()
            stopped = true
            mediaRecorder.release()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The path is read before prepareRecorder, which replaces outputFile with a new file for
        // the next take. A take whose stop failed gives no file.
        val video = if (stopped) File(outputFile.path) else null
        prepareRecorder()
        // Below API 23 the new recorder brings a new input surface, so the session is rebuilt to
        // target it; from API 23 the persistent surface stays, and so does the existing session.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            createSession()
        }
        return video
    }

    // The view must have a ViewGroup parent; addView puts it back as the parent's last child.
    private fun reAttachSurfaceView(view: AutoFitSurfaceView) {
        val parent = view.parent as ViewGroup
        parent.removeView(view)
        parent.addView(view)
    }

    // A null mode throws. For LIVENESS with ids "0" and "1", where "1" faces front, the result is
    // "1"; with no front camera it is "0".
    private fun getCameraId(cameraMode: CameraMode?): String {
        when (cameraMode) {
            // LIVENESS uses the front camera, else the first listed, and DOCUMENT_SCAN the first.
            CameraMode.LIVENESS -> return cameraManager.cameraIdList.firstOrNull {
                cameraManager.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_FRONT
            } ?: cameraManager.cameraIdList[0]
            CameraMode.DOCUMENT_SCAN -> return cameraManager.cameraIdList[0]
            else -> {}
        }
        throw RuntimeException(javaClass.simpleName + " getCameraId() -> Camera mode not set")
    }

    // The preview size is chosen from the selected camera's characteristics and the view's
    // display, and the view's aspect ratio is set to it before the camera opens.
    private fun prepareSurface() {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        viewFinder?.let { view ->
            view.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // Quitting the thread and closing the device here means the next
                    // surfaceCreated must start a new thread and reopen the camera, which it does.
                    cameraThread.quitSafely()
                    cameraDevice?.close()
                }

                override fun surfaceCreated(holder: SurfaceHolder) {
                    viewFinder?.setWillNotDraw(false)
                    cameraThread = HandlerThread("CameraThread").apply { start() }
                    cameraHandler = Handler(cameraThread.getLooper())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Each new view surface gets a new persistent recorder surface, and the
                        // old one is released first.
                        recorderSurface?.release()
                        recorderSurface = MediaCodec.createPersistentInputSurface()
                    }
                    val previewSize = CameraUtils.getPreviewOutputSize(
                        view.display,
                        characteristics,
                        SurfaceHolder::class.java
                    )
                    Log.d(TAG, "View finder size: " + view.width + " x " + view.height)
                    Log.d(TAG, "Selected preview size: $previewSize")
                    view.setAspectRatio(previewSize.width, previewSize.height)
                    view.setOnMeasureListener { x: Int, y: Int -> measureCallback(x, y) }
                    // Posted to the view's queue, so openCamera runs after surfaceCreated returns.
                    view.post { openCamera() }
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                }
            })
        }
    }

    // Receives the view's measured width and height; a no-op until setOnMeasureCallback replaces
    // it.
    var measureCallback: (Int, Int) -> Unit = { _, _ -> }

    override fun setOnMeasureCallback(action: (width: Int, height: Int) -> Unit) {
        measureCallback = action
    }

    @SuppressLint("MissingPermission")
    fun openCamera() {
        // Callbacks arrive on cameraHandler, so cameraThread must already be running, as
        // surfaceCreated arranges.
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {

            override fun onOpened(device: CameraDevice) {
                Log.w(TAG, "Camera opened")
                cameraDevice = device
                // The recorder is prepared before the session because below API 23 createSession
                // uses the recorder's surface, which exists only after prepare.
                prepareRecorder()
                when (cameraMode) {
                    CameraMode.LIVENESS -> {
                        createSession()
                    }
                    CameraMode.DOCUMENT_SCAN -> {
                        createCaptureSession()
                    }
                    else -> {}
                }
            }

            override fun onDisconnected(device: CameraDevice) {
                Log.w(TAG, "Camera $cameraId has been disconnected")
                cameraDevice?.close()
            }

            override fun onError(device: CameraDevice, error: Int) {
                val msg =
                    when (error) {
                        ERROR_CAMERA_DEVICE -> "Fatal (device)"
                        ERROR_CAMERA_DISABLED -> "Device policy"
                        ERROR_CAMERA_IN_USE -> "Camera in use"
                        ERROR_CAMERA_SERVICE -> "Fatal (service)"
                        ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                        else -> "Unknown"
                    }
                Log.e(TAG, msg)
                // Errors are only logged; the device is closed and no session is built.
                device.close()
            }
        }, cameraHandler)
    }

    // Liveness session: the outputs are the preview, the YUV frame reader and the recorder input,
    // and all three are targets of the repeating record request. The frame reader is rebuilt on
    // each call.
    private fun createSession() {
        prepareImageReader()
        val targets = listOf<Surface?>(
            viewFinder?.holder?.surface,
            imageReader?.surface,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) recorderSurface else mediaRecorder.surface
        )
        cameraDevice?.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                captureRequestBuilder = createRecordRequestBuilder()
                captureSession?.setRepeatingRequest(captureRequestBuilder!!.build(), null, cameraHandler)
                resultCallback?.invoke()
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                Log.e(TAG, "Camera session configuration failed")
            }
        }, cameraHandler)
    }

    // Document-scan session: the preview and JPEG reader are both configured, but the repeating
    // request targets only the preview, so JPEGs come only from captureImage.
    private fun createCaptureSession() {
        prepareCaptureImageReader()
        val targets = listOf<Surface?>(
            viewFinder?.holder?.surface,
            imageReader?.surface
        )
        cameraDevice?.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                captureRequestBuilder = createCaptureRequestBuilder()
                captureSession?.setRepeatingRequest(captureRequestBuilder!!.build(), null, cameraHandler)
                resultCallback?.invoke()
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                Log.e(TAG, "Camera session configuration failed")
            }
        }, cameraHandler)
    }

    // Builds from the configured session's device, so it runs only inside onConfigured. For 480P
    // the AE target fps range comes from getRange, AE lock is off and focus is continuous video.
    private fun createRecordRequestBuilder(): CaptureRequest.Builder? {
        val builder = captureSession
                ?.device
                ?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            ?.apply {
                viewFinder?.holder?.surface?.let { addTarget(it) }
            }
        imageReader?.surface?.let { builder!!.addTarget(it) }
        val recorderSurface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.recorderSurface
        } else {
            mediaRecorder.surface
        }
        builder!!.addTarget(recorderSurface!!)
        if (videoQuality === VideoQuality.QUALITY_480P) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getRange())
            builder.set(CaptureRequest.CONTROL_AE_LOCK, false)
            builder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            )
        }
        return builder
    }

    // A TEMPLATE_PREVIEW request whose only target is the view's surface.
    private fun createCaptureRequestBuilder(): CaptureRequest.Builder? {
        return captureSession
            ?.device
            ?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            ?.apply {
                viewFinder?.holder?.surface?.let { addTarget(it) }
            }
    }

    // Each step checks for null or initialization, so release may run even if the camera never
    // opened.
    override fun release() {
        captureSession?.close()
        captureSession = null

        cameraDevice?.close()
        cameraDevice = null

        if (::cameraThread.isInitialized) {
            cameraThread.quitSafely()
        }

        if (::mediaRecorder.isInitialized) {
            mediaRecorder.release()
        }

        // The next init makes a new reader and, at its surface creation, a new recorder surface.
        // The face detector stays, since this service runs the next session with it.
        imageReader?.close()
        imageReader = null
        recorderSurface?.release()
    }

    // Setters follow MediaRecorder's state order: source, output format, file and encoder, size,
    // rate and bit rate, then prepare. For 480P the frame rate is the upper end of getRange, for
    // example 30 for [15, 30].
    private fun createRecorder(): MediaRecorder {
        val recorder = MediaRecorder()
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recorder.setInputSurface(recorderSurface!!)
        }
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setOutputFile(outputFile.absolutePath)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        val camCoder = getCamCoderProfile()
        val size: Size = getRecordSize(cameraMode)!!
        val width = when (videoQuality) {
            VideoQuality.QUALITY_480P -> size.width
            VideoQuality.CAMCODER_720P -> camCoder.videoFrameWidth
        }
        val height = when (videoQuality) {
            VideoQuality.QUALITY_480P -> size.height
            VideoQuality.CAMCODER_720P -> camCoder.videoFrameHeight
        }
        val fps = when (videoQuality) {
            VideoQuality.QUALITY_480P -> getRange()!!.upper
            VideoQuality.CAMCODER_720P -> camCoder.videoFrameRate
        }
        recorder.setVideoFrameRate(fps)
        recorder.setVideoSize(width, height)
        // The profile's bit rate capped at 2 * 1024 * 1000 = 2,048,000: a profile of 12,000,000
        // gives 2,048,000, and one of 1,500,000 stays 1,500,000.
        val bitRate = minOf(camCoder.videoBitRate, 2 * 1024 * 1000)
        recorder.setVideoEncodingBitRate(bitRate)
        // The same sensor angle that is passed to ML Kit, stored in the file as its rotation hint.
        recorder.setOrientationHint(getAngle())
        recorder.prepare()
        return recorder
    }

    // Defaults to 90 when the sensor orientation is missing.
    private fun getAngle(): Int {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        return characteristics[CameraCharacteristics.SENSOR_ORIENTATION] ?: 90
    }

    // Looks up profiles for camera id 1, trying 720P, then 480P, then QUALITY_HIGH.
    override fun getCamCoderProfile(): CamcorderProfile {
        return when {
            CamcorderProfile.hasProfile(1, CamcorderProfile.QUALITY_720P) -> CamcorderProfile.get(
                1, CamcorderProfile.QUALITY_720P
            )
            CamcorderProfile.hasProfile(1, CamcorderProfile.QUALITY_480P) -> CamcorderProfile.get(
                1, CamcorderProfile.QUALITY_480P
            )
            else -> CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH)
        }
    }

    // Walks the MediaRecorder output sizes from last to first and returns the first with height
    // 480, or null if there is none. For 1920x1080, 720x480, 640x480 it gives 640x480.
    override fun getRecordSize(mode: CameraMode?): Size? {
        val characteristics = cameraManager.getCameraCharacteristics(
            getCameraId(mode)
        )
        val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
        val recordSize = map!!.getOutputSizes(MediaRecorder::class.java)
        for (i in recordSize.indices.reversed()) {
            val size = recordSize[i]
            if (size.height == 480) {
                return size
            }
        }
        return null
    }

    // Picks the range with the smallest upper bound of at least 30; among ties the first found is
    // kept. Ranges [15,15], [15,30], [30,30] and [7,60] give [15,30]. The result is null when no
    // upper bound reaches 30.
    private fun getRange(): Range<Int>? {
        var ranges: Array<Range<Int>?>? = null
        try {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            ranges = characteristics[CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES]
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        var result: Range<Int>? = null
        for (range in ranges!!) {
            val upper = range!!.upper
            if (upper >= 30) {
                if (result == null || upper < result.upper) {
                    result = range
                }
            }
        }
        Log.d("FPS", "Start with desired $result FPS")
        return result
    }

}
