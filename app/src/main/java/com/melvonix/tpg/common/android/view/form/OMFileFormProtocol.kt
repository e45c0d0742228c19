/*
 * A form protocol for OMFile values that also exposes the backing java.io.File.
 */
package com.melvonix.tpg.common.android.view.form

import com.melvonix.firmament.filestorage.OMFile
import java.io.File

interface OMFileFormProtocol: FormProtocol<OMFile> {
    fun rawFile(): File?
}
