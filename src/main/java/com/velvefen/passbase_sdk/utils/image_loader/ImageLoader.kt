package com.velvefen.passbase_sdk.utils.image_loader

import android.webkit.URLUtil
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.Pair
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Each instance has its own client and cache, so cached images are not shared between instances.
 */
internal class ImageLoader private constructor() : IImageLoader {
    private val client = OkHttpClient()

    // Map with cached images. The key is the URL and the value is the content type with the image bytes.
    // Downloads fill it from OkHttp's worker threads while callers read it, so it is a concurrent map.
    private val imageCache = ConcurrentHashMap<String, Pair<MediaType?, ByteArray>>()

    /**
     * For an invalid URL or a cache hit the callback runs on the caller's thread. After a download
     * it runs on an OkHttp worker thread.
     */
    override fun loadImage(
        url: String?,
        loadCallback: (Pair<MediaType?, ByteArray>?) -> Unit
    ) {

        // If url is not valid -> return null and do nothing.
        if (!isUrlValid(url)) {
            loadCallback(null)
            return
        }

        // If file is already cached don't download it again but load it from the cache.
        if (imageCache.containsKey(url)) {
            // return the cached content of the corresponding image.
            loadCallback(imageCache[url])
            return
        }

        // isUrlValid already rejected null, so this cannot throw.
        loadRequest(url!!, loadCallback)
    }

    // Making a network request to load the image.
    private fun loadRequest(
        url: String,
        loadCallback: (Pair<MediaType?, ByteArray>?) -> Unit
    ) {
        val request = Request.Builder()
            .url(url)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                loadCallback(null)
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Failed or non-2xx responses are not cached, so the next call retries.
                    if (!response.isSuccessful) {
                        loadCallback(null)
                    } else {
                        response.body()?.also {
                            // The whole body is read into memory before use closes the response.
                            val result = Pair(it.contentType(), it.bytes())
                            // Cache the image in the memory.
                            imageCache[url] = result
                            loadCallback(result)
                        } ?: loadCallback(null)
                    }
                }
            }
        })
    }

    override fun isUrlValid(url: String?): Boolean {
        return url != null && URLUtil.isValidUrl(url)
    }

    companion object {
        fun create(): ImageLoader {
            return ImageLoader()
        }
    }
}
