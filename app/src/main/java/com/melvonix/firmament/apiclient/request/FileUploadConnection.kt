/*
 * Uploads one content-URI file as a single multipart/form-data part over HttpURLConnection and
 * reports the result through Volley listener types. upload opens the file stream and connection on
 * the caller's thread, then an IO coroutine writes the part header, the file bytes and the footer,
 * reads the reply, and calls completionListener or errorListener on the main dispatcher. The
 * progress setter forwards running byte counts to the callback that upload stores. Successful
 * replies may also update shared OMUniverse state from the Deprecation and Link headers.
 */
package com.melvonix.firmament.apiclient.request

import android.text.TextUtils
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.serialization.dateFromHttpHeader
import com.melvonix.firmament.universe.OMUniverse
import java.io.BufferedOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class FileUploadConnection(private val method: RequestMethod, private val url: String, private val headers: Map<String, String> = emptyMap(), internal val completionListener: Response.Listener<JSONObject>? = null, internal val errorListener: Response.ErrorListener? = null) {
    private var uploadProgress: ((Int, Int) -> Unit)? = null
    internal var progress = 0
        set(value) {
            field = value
            // Each assignment starts its own coroutine, which reads progress when it runs rather
            // than capturing value, so callbacks can arrive out of order or repeat a count.
            GlobalScope.launch(Dispatchers.IO) { uploadProgress?.invoke(progress, fileSize) }
        }
    internal var fileSize = 0

    fun upload(file: OMFile, uploadProgress: ((progress: Int, fileSize: Int) -> Unit)? = null) {
        this.uploadProgress = uploadProgress
        // The title is used first, then the URI's last path segment, then a fixed default.
        val fileName = file.title ?: file.uri?.lastPathSegment ?: "Untitled"

        // This throws on the caller's thread, before any stream or connection is opened.
        if (file.uri == null) throw FileNotFoundException("File URI cannot be null.")
        val uriStream = OMUniverse.shared().context.contentResolver.openInputStream(file.uri!!)
        // available() is only the stream's estimate of readable bytes, and fileSize is also sent
        // as the part's Content-Length.
        fileSize = uriStream?.available() ?: 0

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method.name
        // Any caller-supplied Content-Type is dropped so that the multipart header with the
        // boundary is the only one.
        headers.keys.filter { it != "Content-Type" }.forEach { connection.addRequestProperty(it, headers[it]) }
        connection.addRequestProperty("Content-Type", "multipart/form-data; charset=utf-8; boundary=$partBoundary")

        GlobalScope.launch(Dispatchers.IO) {
            try {
            connection.doInput = true
            connection.doOutput = true
            // A chunk length of 0 uses the default size, so the body is streamed instead of being
            // buffered whole.
            connection.setChunkedStreamingMode(0)
            connection.connect()

            val outStream = BufferedOutputStream(connection.outputStream)
            val buffer = ByteArray(4096)
            var bytesRead: Int?

            // part header
            outStream.write(String.format("--%s\r\n", partBoundary).toByteArray())
            outStream.write(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n", fileName).toByteArray())
            outStream.write(String.format("Content-Type: %s\r\n", file.mimetype).toByteArray())
            outStream.write(String.format("Content-Length: %d\r\n", fileSize).toByteArray())
            outStream.write("\r\n".toByteArray())

            // part data
            progress = 0
            bytesRead = uriStream?.read(buffer)
            // If no stream was opened, bytesRead stays null and only the part header and footer
            // are sent.
            while(bytesRead != null && bytesRead != -1) {
                outStream.write(buffer, 0, bytesRead ?: 0)
                // For a 10000-byte file read in full buffers, progress goes 4096, 8192, 10000.
                progress += bytesRead ?: 0
                bytesRead = uriStream?.read(buffer)
            }
            // part footer
            outStream.write("\r\n".toByteArray())
            outStream.write(String.format("--%s--\r\n", partBoundary).toByteArray())

            outStream.flush()
            outStream.close()
            uriStream?.close()

            val responseCode = connection.responseCode
            // Only 4xx and 5xx codes take the error path, so the body then comes from errorStream.
            val hasError = responseCode >= 400
            val resStream = when(hasError) {
                true -> connection.errorStream
                else -> connection.inputStream
            }
            val resData = resStream?.readBytes() ?: ByteArray(0)
            resStream?.close()

            // The status line has a null key and is dropped; repeated header values are joined
            // with no separator.
            val headers = connection.headerFields.mapNotNull { if ((it.key ?: "").isBlank()) null else Header(it.key, it.value.joinToString("")) }
            if (false == hasError) {
                headers.find { it.name.toLowerCase(Locale.US) == "deprecation" }?.value?.also { dateString ->
                    if (dateString.isNotEmpty()) {
                        // A Link value is kept only if its trimmed length is over 2, and its first
                        // and last characters are removed, so "<abc>" becomes "abc".
                        OMUniverse.shared().applicationDeprecateAt = dateString.dateFromHttpHeader

                        // the recovery link is only read alongside a deprecation date
                        headers.find { it.name.toLowerCase(Locale.US) == "link" }?.value?.also { linkString ->
                            linkString.takeIf { TextUtils.getTrimmedLength(it) > 2 }?.substring(1, TextUtils.getTrimmedLength(linkString) - 1)?.also { path ->
                                OMUniverse.shared().applicationRecoveryUrl = path
                            }
                        }
                    }
                }

                GlobalScope.launch(Dispatchers.Main) {
                    // A body that is not valid JSON, including an empty one, is reported as an
                    // empty JSONObject.
                    try { completionListener?.onResponse(JSONObject(String(resData, Charsets.UTF_8))) }
                    catch (e: JSONException) { completionListener?.onResponse(JSONObject()) }
                }
            } else {
                val response = NetworkResponse(connection.responseCode, resData, responseCode == HttpURLConnection.HTTP_NOT_MODIFIED, 0, headers.toList())
                GlobalScope.launch(Dispatchers.Main) { errorListener?.onErrorResponse(VolleyError(response)) }
            }
            } catch (e: IOException) {
                // Only IOExceptions are caught here, whether from connecting, writing or reading
                // the reply.
                GlobalScope.launch(Dispatchers.Main) { errorListener?.onErrorResponse(VolleyError(e)) }
            } finally {
                // This runs after success and after failure, so the stream is closed and the
                // connection released even if an error stops the coroutine early.
                uriStream?.close()
                connection.disconnect()
            }
        }
    }

    companion object {
        internal val partBoundary by lazy() {
            // The boundary is the last group of a random UUID; it is created once and shared by
            // every connection in the process.
            UUID.randomUUID().toString().split("-").last()
        }
    }
}
