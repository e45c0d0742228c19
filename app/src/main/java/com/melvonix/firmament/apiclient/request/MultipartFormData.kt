/*
 * Builds the raw bytes of a multipart/form-data body from named parts. Part names are kept in
 * append order in one list, and each name maps to its own attribute map holding the data and, for
 * file parts, a file name and MIME type. getEncodedParts walks that list and, for each part,
 * writes a boundary line, header lines from the private helpers, a blank line, the raw bytes and a
 * CRLF. It finishes with the closing boundary. Both append methods return the same instance, so
 * calls can be chained.
 */
package com.melvonix.firmament.apiclient.request

import java.io.ByteArrayOutputStream
import java.util.HashMap

@Suppress("MemberVisibilityCanBePrivate", "unused")
class MultipartFormData {

    /**
     * Keeps the append order used when encoding; a name appended twice is listed twice.
     */
    private val partNames = ArrayList<String>()
    /**
     * Attributes per part name; appending an existing name replaces its map, so every listed copy
     * of that name encodes the latest data.
     */
    private val partsMap = HashMap<String, MutableMap<String, Any>>()

    companion object {
        private const val DATA = "data"
        private const val FILENAME = "fileName"
        private const val MIMETYPE = "mimeType"
    }

    /**
     * A file part gets a filename attribute, a Content-Type line and a Content-Length line when
     * encoded.
     */
    fun appendPartWithData(data: ByteArray, name: String, fileName: String, mimeType: String) = this.also {
        partNames.add(name)
        val partMap = HashMap<String, Any>()
        partMap[DATA] = data
        partMap[FILENAME] = fileName
        partMap[MIMETYPE] = mimeType
        partsMap[name] = partMap
    }

    /**
     * A plain field stores only its bytes, so only the Content-Disposition header is written for
     * it.
     */
    fun appendPartWithData(data: ByteArray, name: String) = this.also {
        partNames.add(name)
        val partMap = HashMap<String, Any>()
        partMap[DATA] = data
        partsMap[name] = partMap
    }

    /**
     * Counts distinct names, not appends.
     */
    fun size(): Int {
        return partsMap.size
    }

    /**
     * Example: field "a" with bytes "x" and boundary B gives "--B", "Content-Disposition:
     * form-data; name="a";", a blank line, "x", then "--B--", each followed by CRLF; with no parts
     * only the closing line is written.
     */
    fun getEncodedParts(boundary: String): ByteArray = ByteArrayOutputStream().apply {
        for (name in partNames) {
            val partMap = partsMap[name]
            if (partMap != null) {
                write("--%s\r\n".format(boundary).toByteArray())

                val headerString = getPartHeaderString(name)
                if (headerString != null) {
                    write("%s\r\n".format(headerString).toByteArray())
                }

                val contentTypeString = getPartContentTypeString(name)
                if (contentTypeString != null) {
                    write("%s\r\n".format(contentTypeString).toByteArray())
                }

                if (partMap.containsKey(FILENAME)) {
                    val contentLengthString = getPartContentLengthString(name)
                    if (contentLengthString != null) {
                        write("%s\r\n".format(contentLengthString).toByteArray())
                    }
                }

                // The blank line ends the part headers; the data bytes follow unaltered.
                write("\r\n".toByteArray())
                write(partMap[DATA] as ByteArray)
                write("\r\n".toByteArray())
            }
        }
        write("--%s--\r\n".format(boundary).toByteArray())
    }.toByteArray()

    private fun getPartHeaderString(name: String): String? {
        val partMap = partsMap[name]
        if (partMap != null) {
            val sb = StringBuilder()
            sb.append("Content-Disposition: form-data;")
            // Name and file name are inserted as given, with no escaping of quotes.
            sb.append(" name=\"%s\";".format(name))

            if (partMap.containsKey(FILENAME)) {
                sb.append(" filename=\"%s\"".format(partMap[FILENAME]))
            }
            return sb.toString()
        }
        return null
    }

    private fun getPartContentTypeString(name: String): String? {
        val partMap = partsMap[name]
        if (partMap != null) {
            if (partMap.containsKey(MIMETYPE)) {
                // The charset is added whatever the MIME type is.
                return "Content-Type: %s; charset=utf-8".format(partMap[MIMETYPE])
            }
        }
        return null
    }

    private fun getPartContentLengthString(name: String): String? {
        val partMap = partsMap[name]
        if (partMap != null) {
            // Counts only the part's raw bytes, not the surrounding CRLFs.
            val data = partMap[DATA] as ByteArray
            return "Content-Length: %d".format(data.size)
        }
        return null
    }
}
