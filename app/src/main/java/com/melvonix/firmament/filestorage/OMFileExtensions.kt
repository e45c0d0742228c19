@file:JvmName("OMFileKt")

package com.melvonix.firmament.filestorage

import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse

import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

/**
 * Uploads an OMFile to the API.
 *
 * Use this to upload a local file to a server share.
 *
 * @param uploadProgress Optional callback for upload progress. Takes two integers representing the upload progress.
 * @param completion Optional callback to handle completion. Takes:
 *   - OMFile: The uploaded file (own type) with updated metadata.
 *   - JSONObject: The raw data (not typically needed, as the file will be decoded).
 *   - Exception: An error, if one occurred.
 */
fun OMFile.upload(
    uploadProgress: ((Int, Int) -> Unit)? = null, // Optional upload progress handler
    completion: ((OMFile?, JSONObject?, Exception?) -> Unit)? = null
) {
    try {
        val command = UploadCommand(this, uploadProgress, completion)
        // A permission failure while building or queueing the command is reported through
        // completion with this file, not thrown.
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

/**
 * Downloads a file from the API.
 *
 * The file will be downloaded and then stored within the cache directory structure.
 *
 * Subsequent calls to this will return the downloaded file instead of requesting the file.
 *
 * @param forceRefresh When true, this redownloads and overwrites the file in the cache.
 * @param completion A callback for when the download finishes, or when the file is found in the cache.
 *                   Takes a File object for the file on disk and an Exception if one occurred.
 */
fun OMFile.download(
    forceRefresh: Boolean = false,
    completion: ((File?, Exception?) -> Unit)? = null
) {
    // A null or blank url ends the call with completion(null, null), so there is neither a file
    // nor an error.
    val urlString = this.url?.takeIf { it.isNotBlank() }

    if (urlString == null) {
        completion?.invoke(null, null)
        return
    }

    // Create cache directory
    val cacheDirectory = File(OMUniverse.shared().context.cacheDir, "files/${this.id}")
    if (!cacheDirectory.exists()) {
        cacheDirectory.mkdirs()
    }

    // The cache file takes the last URL segment as its name, e.g. ".../a/report.pdf" becomes
    // cacheDir/files/<id>/report.pdf. A query string stays part of that name.
    val filePath = File(cacheDirectory, urlString.split("/").last())

    // Check cache
    if (filePath.exists() && filePath.isFile && !forceRefresh) {
        completion?.invoke(filePath, null)
        return
    }

    // Download from API
    val apiClient = OMUniverse.shared().apiClient
    if (apiClient == null) {
        completion?.invoke(null, IllegalStateException("API client is not available"))
        return
    }
    apiClient.download(RequestMethod.GET, this) { data, error ->
        if (data != null) {
            // A write failure is passed to completion with a null file.
            try {
                FileOutputStream(filePath).use { fileOutputStream ->
                    fileOutputStream.write(data)
                }
                completion?.invoke(filePath, null)
            } catch (exception: Exception) {
                completion?.invoke(null, exception)
            }
        } else {
            completion?.invoke(null, error)
        }
    }
}
