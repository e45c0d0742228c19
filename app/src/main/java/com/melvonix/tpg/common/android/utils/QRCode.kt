/*
 * Renders a string as a square QR code bitmap. ZXing encodes the string into a BitMatrix, and each
 * module is mapped to black or white from the app's color resources. The resulting pixel array is
 * then copied into an ARGB bitmap whose side is width.
 */
package com.melvonix.tpg.common.android.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.melvonix.tpg.common.android.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

/**
 * Derives from the default constructor, which is used to construct an image of
 * the [encodedString] with specific [width] and [context].
 */
class QRCode(
    var context: Context, var encodedString: String, var width: Int = 180
) {
    fun getEncodedImage(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
        val writer = MultiFormatWriter()
        val bitMatrix: BitMatrix
        bitMatrix = writer.encode(encodedString, BarcodeFormat.QR_CODE, width, width, null)
        val bitMatrixWidth: Int = bitMatrix.width
        val bitMatrixHeight: Int = bitMatrix.height
        // Pixels are laid out row by row, so module (x, y) lands at y * matrixWidth + x; in a
        // 180-wide matrix, (3, 2) is index 363.
        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
        for (y in 0 until bitMatrixHeight) {
            val offset: Int = y * bitMatrixWidth
            for (x in 0 until bitMatrixWidth) {
                pixels[offset + x] =
                    if (bitMatrix.get(x, y)) ContextCompat.getColor(
                        context, R.color.colorBlack1
                    ) else ContextCompat.getColor(context, R.color.colorWhite1)
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }
}
