/*
 * Gives a file's size in binary megabytes, so 1,572,864 bytes reads as 1.5.
 */
package com.velvefen.passbase_sdk.extension

import java.io.File

val File.sizeInMb: Double
    get() = length() / (1024.0 * 1024.0)
