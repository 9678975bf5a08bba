/*
 * Builds the SDK's shared services and the two manual capture screens, then wires them together.
 * The private constructor is reached through create, and init runs in a fixed order: it builds the
 * shared services, then builds and cross-links the liveness view, presenter, UI commander and
 * navigator, and then does the same for the microblink view, presenter and navigator. After that
 * it reads the selfie settings into the liveness presenter and replaces the top-level router. A
 * single camera service, resource manager, API and API log object is shared by every part that
 * receives it. Callers reach each part through a getter typed with its contract interface.
 */
package com.velvefen.passbase_sdk.di

import android.content.Context

import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.SelfieSettings
import com.velvefen.passbase_sdk.remote_localization.IRemoteLocalizationManager
import com.velvefen.passbase_sdk.remote_localization.RemoteLocalizationManager
import com.velvefen.passbase_sdk.router.Router
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualNavigator
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualView
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.CameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.ui.microblink_manual.MicroblinkManualContract
import com.velvefen.passbase_sdk.ui.microblink_manual.MicroblinkManualNavigator
import com.velvefen.passbase_sdk.ui.microblink_manual.MicroblinkManualPresenter
import com.velvefen.passbase_sdk.ui.microblink_manual.MicroblinkManualView
import com.velvefen.passbase_sdk.utils.document_validator.DocumentValidator
import com.velvefen.passbase_sdk.utils.document_validator.IDocumentValidator
import com.velvefen.passbase_sdk.utils.image_loader.IImageLoader
import com.velvefen.passbase_sdk.utils.image_loader.ImageLoader
import com.velvefen.passbase_sdk.utils.lottie_manager.ILottieManager
import com.velvefen.passbase_sdk.utils.lottie_manager.LottieManager
import com.velvefen.passbase_sdk.utils.permission_manager.IPermissionManager
import com.velvefen.passbase_sdk.utils.permission_manager.PermissionManager
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager
import com.velvefen.passbase_sdk.utils.res_manager.ResourceManager

/**
 * The context is passed down to the resource manager, camera service, Lottie manager, microblink
 * presenter and Router. It is not stored here.
 */
class ObjectGraph private constructor(context: Context) {

    /**
     * This is the only way to build a graph. Each call creates a new, separate set of instances
     * and does not reuse an earlier one.
     */
    companion object {
        fun create(context: Context): ObjectGraph {
            return ObjectGraph(context)
        }
    }

    /**
     * These fields hold the concrete classes so that init can set their wiring properties. Outside
     * code sees them only through the interface-typed getters at the end of the class.
     */
    private val resourceManagerImpl: ResourceManager
    private val permissionManagerImpl: PermissionManager
    private val cameraServiceImpl: CameraService
    private val documentValidatorImpl: DocumentValidator
    private val imageLoaderImpl: ImageLoader
    private val remoteLocalizationManagerImpl: RemoteLocalizationManager
    private val lottieManagerImpl: LottieManager
    private val livenessManualViewImpl: LivenessManualView
    private val livenessManualPresenterImpl: LivenessManualPresenter
    private val livenessManualUICommanderImpl: LivenessManualUICommander
    private val livenessManualNavigatorImpl: LivenessManualNavigator
    private val microblinkManualViewImpl: MicroblinkManualView
    private val microblinkManualPresenterImpl: MicroblinkManualPresenter
    private val microblinkManualNavigatorImpl: MicroblinkManualNavigator
    /**
     * This is nullable, so whatever getSelfieSettings returns, including null, is stored and
     * passed on as it is.
     */
    private val selfieSettings: SelfieSettings?

    private val apiLog = APILog()
    /**
     * Property initializers and init blocks run in the order they are declared. Because of that,
     * apiLog and api already exist when init hands them to the liveness presenter below.
     */
    private val api = API()

    /**
     * Every instance is created before any wiring starts. This matters because view, presenter and
     * commander point at each other, so each one must exist before it can be assigned to another.
     */
    init {
        // The document validator, image loader, remote localization manager and Lottie manager are
        // not wired into either screen here. They are reachable only through the getters.
        resourceManagerImpl = ResourceManager.create(context)
        permissionManagerImpl = PermissionManager.create()
        cameraServiceImpl = CameraService.create(context)
        documentValidatorImpl = DocumentValidator.create()
        imageLoaderImpl = ImageLoader.create()
        remoteLocalizationManagerImpl = RemoteLocalizationManager.create()
        lottieManagerImpl = LottieManager.create(context)

        livenessManualViewImpl = LivenessManualView.create()
        livenessManualPresenterImpl = LivenessManualPresenter.create()
        livenessManualUICommanderImpl = LivenessManualUICommander.create()
        livenessManualNavigatorImpl = LivenessManualNavigator.create()

        // The view gets the presenter and the presenter gets the view, so the two hold references
        // to each other. The UI commander holds references to the view, presenter and navigator as
        // well. The camera service given here is the same instance the microblink screen receives
        // below.
        livenessManualViewImpl.livenessManualPresenter = livenessManualPresenterImpl
        livenessManualViewImpl.cameraService = cameraServiceImpl
        livenessManualPresenterImpl.livenessManualView = livenessManualViewImpl
        livenessManualPresenterImpl.livenessManualUICommander = livenessManualUICommanderImpl
        livenessManualPresenterImpl.livenessManualNavigator = livenessManualNavigatorImpl
        livenessManualPresenterImpl.resourceManager = resourceManagerImpl
        livenessManualPresenterImpl.cameraService = cameraServiceImpl
        livenessManualPresenterImpl.apiLog = apiLog
        livenessManualPresenterImpl.api = api
        livenessManualUICommanderImpl.livenessManualView = livenessManualViewImpl
        livenessManualUICommanderImpl.livenessManualPresenter = livenessManualPresenterImpl
        livenessManualUICommanderImpl.livenessManualNavigator = livenessManualNavigatorImpl
        livenessManualUICommanderImpl.resourceManager = resourceManagerImpl

        microblinkManualViewImpl = MicroblinkManualView.create()
        // Among the screen parts, only the microblink presenter is created with the context.
        microblinkManualPresenterImpl = MicroblinkManualPresenter.create(context)
        microblinkManualNavigatorImpl = MicroblinkManualNavigator.create()

        microblinkManualViewImpl.microblinkManualPresenter = microblinkManualPresenterImpl
        microblinkManualViewImpl.cameraService = cameraServiceImpl
        microblinkManualPresenterImpl.microblinkManualView = microblinkManualViewImpl
        microblinkManualPresenterImpl.microblinkManualNavigator = microblinkManualNavigatorImpl
        microblinkManualPresenterImpl.cameraService = cameraServiceImpl
        microblinkManualPresenterImpl.resourceManager = resourceManagerImpl
        // The permission manager is given only to the microblink presenter and not to the liveness
        // presenter.
        microblinkManualPresenterImpl.permissionManager = permissionManagerImpl

        // This must run after resourceManagerImpl is created. The presenter gets the same value
        // that is stored in the field.
        selfieSettings = resourceManagerImpl.getSelfieSettings()
        livenessManualPresenterImpl.selfieSettings = selfieSettings

        // Every create call builds a new Router from this context and assigns it to router.
        router = Router(context)
    }

    /**
     * Each getter reads a stored field, so repeated calls return the same instance for the
     * lifetime of this graph.
     */
    val resourceManager: IResourceManager get() = resourceManagerImpl
    val permissionManager: IPermissionManager get() = permissionManagerImpl
    val cameraService: ICameraService get() = cameraServiceImpl
    val documentValidator: IDocumentValidator get() = documentValidatorImpl
    val imageLoader: IImageLoader get() = imageLoaderImpl
    val remoteLocalizationManager: IRemoteLocalizationManager get() = remoteLocalizationManagerImpl
    val lottieManager: ILottieManager get() = lottieManagerImpl
    val livenessManualView: LivenessManualContract.ILivenessManualView get() = livenessManualViewImpl
    val livenessManualPresenter: LivenessManualContract.ILivenessManualPresenter get() = livenessManualPresenterImpl
    val livenessManualUICommander: LivenessManualContract.ILivenessManualUICommander get() = livenessManualUICommanderImpl
    val livenessManualNavigator: LivenessManualContract.ILivenessManualNavigator get() = livenessManualNavigatorImpl

    val microblinkManualView: MicroblinkManualContract.IMicroblinkManualView get() = microblinkManualViewImpl
    val microblinkManualPresenter: MicroblinkManualContract.IMicroblinkManualPresenter get() = microblinkManualPresenterImpl
    val microblinkManualNavigator: MicroblinkManualContract.IMicroblinkManualNavigator get() = microblinkManualNavigatorImpl
}
