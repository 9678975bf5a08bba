package com.velvefen.passbase_sdk.utils.image_loader

import kotlin.Pair
import okhttp3.MediaType

/**
 * Results pair the reported media type, which may be null, with the raw image bytes.
 */
interface IImageLoader {
    /**
     * Downloads image in asynchronous manner. The image will be cached in memory after the download to skip downloading it later.
     * @param url The URL where the image is hosted.
     * @param loadCallback Receives the content type and bytes of the image, or null if loading failed.
     */
    fun loadImage(url: String?, loadCallback: (Pair<MediaType?, ByteArray>?) -> Unit)

    /**
     * This function is used check if image url is valid.
     * @param url Image url.
     * @return Returns boolean -> url is valid or not.
     */
    fun isUrlValid(url: String?): Boolean
}
