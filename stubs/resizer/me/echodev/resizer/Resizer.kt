/*
 * Stand-in for the Resizer library (me.echodev.resizer), which no registry serves. It holds only
 * the members that ImageProvider calls: decode the source file and scale it so that its longer
 * side is the target length, keeping the aspect ratio.
 */
package me.echodev.resizer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

class Resizer(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var targetLength = 0
    private var sourceImage: File? = null

    fun setTargetLength(targetLength: Int): Resizer {
        this.targetLength = targetLength
        return this
    }

    fun setSourceImage(sourceImage: File): Resizer {
        this.sourceImage = sourceImage
        return this
    }

    val resizedBitmap: Bitmap?
        get() {
            val options = BitmapFactory.Options()
            options.inScaled = false
            val bitmap = BitmapFactory.decodeFile(sourceImage?.absolutePath, options) ?: return null
            val scale = targetLength.toFloat() / max(bitmap.width, bitmap.height)
            return Bitmap.createScaledBitmap(
                bitmap,
                max(1, (bitmap.width * scale).roundToInt()),
                max(1, (bitmap.height * scale).roundToInt()),
                true
            )
        }
}
