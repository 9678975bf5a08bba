// Stand-in part of the verification API server (see StubApiServer.kt): reads multipart/form-data
// request bodies into text and file parts.
package stubs.server

class Part(val name: String, val fileName: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

object Multipart {
    private val NAME = Regex("""\bname="([^"]*)"""")
    private val FILE_NAME = Regex("""\bfilename="([^"]*)"""")

    /** Parts of [body]; the boundary comes from [contentType], else from the body's first line. */
    fun parse(contentType: String?, body: ByteArray): List<Part> {
        // RFC 2046 puts the boundary in Content-Type only; this stub falls back to the body's
        // first line.
        val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim()?.trim('"')
            ?.takeIf { it.isNotEmpty() }
            ?: String(body, 0, minOf(body.size, 200), Charsets.ISO_8859_1).lineSequence().first()
                .removePrefix("--").trim().takeIf { it.isNotEmpty() }
            ?: return emptyList()
        val data = "\r\n".toByteArray() + body // every delimiter, the first too, is then CRLF--boundary
        val delimiter = "\r\n--$boundary".toByteArray()
        val headerEnd = "\r\n\r\n".toByteArray()
        val parts = mutableListOf<Part>()
        var pos = indexOf(data, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size
            if (start + 1 < data.size && data[start] == DASH && data[start + 1] == DASH) break // closing delimiter
            val next = indexOf(data, delimiter, start)
            if (next < 0) break
            val headersEnd = indexOf(data, headerEnd, start)
            if (headersEnd in 0 until next) {
                // Only Content-Disposition is read; a part's own Content-Type header, allowed by
                // multipart/form-data, is ignored.
                val disposition = String(data, start, headersEnd - start, Charsets.UTF_8).lines()
                    .firstOrNull { it.startsWith("content-disposition", ignoreCase = true) }.orEmpty()
                val name = NAME.find(disposition)?.groupValues?.get(1)
                if (name != null) {
                    val fileName = FILE_NAME.find(disposition)?.groupValues?.get(1)
                    parts.add(Part(name, fileName, data.copyOfRange(headersEnd + headerEnd.size, next)))
                }
            }
            pos = next
        }
        return parts
    }

    private const val DASH = '-'.code.toByte()

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - target.size) {
            for (j in target.indices) if (data[i + j] != target[j]) continue@outer
            return i
        }
        return -1
    }
}
