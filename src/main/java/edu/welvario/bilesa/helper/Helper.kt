/*
 * Stateless helpers for an image filter app, all reached through Helper's companion object: unit
 * conversion, keyboard hiding, view snapshots, value clamping, a page fade transform, grey
 * conversion, 4x4 matrix products and pixel bounds checks. The UByte and Float clamp overloads
 * funnel into the Int or Float one. withWritePermission and onRequestPermissionsResult work as a
 * pair: the first runs the action or requests storage access under a request code, and the second
 * maps that code back to saving or sharing the current image.
 */
package edu.welvario.bilesa.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import edu.welvario.bilesa.components.image.FilterImage
import edu.welvario.bilesa.components.imageSaver.ImageSaver
import edu.welvario.bilesa.components.imageSharer.ImageSharer

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class Helper {
    companion object {


        /**
         *  methods for general use (converting dp to px, closing keyboard,
         *  converting view to bitmap, clamping values, rotating cover flow for
         *  pager, grey-scaling)
         */

        fun dpToPx(dp: Float, context: Context): Float {
            // Scales by the display density from the context's resources, so 16 dp on a density of
            // 2.0 gives 32 px.
            val resources = context.resources
            val dm = resources.displayMetrics
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm)
        }

        fun closeKeyboard(view: View) {
            // The safe cast means nothing happens if the service is not an InputMethodManager; the
            // window token aims the hide request at the window holding this view.
            view.let {
                (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }

        fun loadBitmapFromView(v: View): Bitmap {
            // The size comes from layoutParams, so the view needs a fixed positive width and
            // height there; MATCH_PARENT and WRAP_CONTENT are negative constants, which
            // createBitmap rejects.
            val b = Bitmap.createBitmap(
                v.layoutParams.width,
                v.layoutParams.height,
                Bitmap.Config.ARGB_8888
            )
            val c = Canvas(b)
            v.layout(
                v.left, v.top, v.right,
                v.bottom
            )
            v.draw(c)
            return b
        }

        //requires UByte and clamp() methods
        fun clamp(value: UByte, min: UByte, max: UByte): UByte =
            clamp(value.toInt(), min.toInt(), max.toInt()).toUByte()

        /**
         * Takes the smaller of value and max, then the larger of that and min, e.g. clamp(300, 0,
         * 255) gives min(255, 300) = 255, then max(0, 255) = 255; if min exceeds max the result is
         * min.
         */
        fun clamp(value: Float, min: Float, max: Float): Float =
            max(min, min(max, value))

        fun clamp(value: Int, min: Int, max: Int): Int = max(min, min(max, value))

        fun clampToUByte(p: UByte): UByte = clamp(p, 0u, 255u)

        /**
         * Float to Int truncates toward zero after clamping, so 12.9 becomes 12, 300.7 becomes 255
         * and -4.0 becomes 0.
         */
        fun clampToInt(p: Float): Int = clamp(p, 0.0F, 255.0F).toInt()

        fun clampToUByte(p: Float): UByte = clampToInt(p).toUByte()

        fun recycle(image: ImageView) {
            // The is check already fails for a null drawable. Once the bitmap is recycled its
            // pixels are gone, so the ImageView must get another drawable before it draws again.
            if (image.drawable != null && image.drawable is BitmapDrawable) {
                val oldBitmap = (image.drawable as BitmapDrawable).bitmap
                oldBitmap?.recycle()
            }
        }

        fun displaySize(context: Context): Point {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

        fun transformPage(view: View, position: Float) {
            // At one page width or more away the page is hidden and the centred page is fully
            // shown. In between, translationX is width times -position and alpha falls linearly,
            // e.g. position 0.25 on a 400 px page gives translationX -100 and alpha 0.75.
            when {
                position <= -1.0F || position >= 1.0F -> {
                    view.translationX = view.width * position
                    view.alpha = 0.0F
                }
                position == 0.0F -> {
                    view.translationX = view.width * position
                    view.alpha = 1.0F
                }
                else -> {
                    view.translationX = view.width * -position
                    view.alpha = 1.0F - abs(position)
                }
            }
        }

        fun rgbToGrey(color: Int): Int {
            // Channels come from a packed ARGB int, with alpha ignored. The weights sum to 1.0, so
            // white gives 255 and black gives 0. Pure red gives 255 x 0.2125 = 54.19, truncated to
            // 54.
            val b = color and 0xFF
            val g = color shr 8 and 0xFF
            val r = color shr 16 and 0xFF
            val grey = r * 0.2125F + g * 0.7154F + b * 0.0721F
            return clampToInt(grey)
        }

        fun onRequestPermissionsResult(
            activity: Activity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            // Only the first grant result is checked, since withWritePermission asks for one
            // permission. A denial or an empty array does nothing, and other request codes are
            // ignored.
            when (requestCode) {
                ImageSaver.REQUEST_CODE_SAVE -> {
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ImageSaver.saveCurrentImage(activity)
                    }
                }
                ImageSharer.REQUEST_CODE_SHARE -> {
                    if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    ) {
                        ImageSharer.shareImage(activity)
                    }
                }
            }
        }

        /**
         * Runs action at once when external storage may be written. Otherwise it asks for the
         * permission with requestCode, and onRequestPermissionsResult above continues.
         */
        fun withWritePermission(activity: Activity, requestCode: Int, action: () -> Unit) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode
                )
            } else {
                action()
            }
        }

        fun getPixels(image: Bitmap): IntArray {
            // Row by row with stride equal to the width, so pixel (x, y) sits at index y * width +
            // x; a 3x2 image gives 6 entries and (1, 1) is at index 4.
            val pixels = IntArray(image.width * image.height)
            image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
            return pixels
        }

        fun matrixMultiplicationOfVectors(
            v1: FloatArray,
            v2: FloatArray
        ): FloatArray {
            // Both arrays are 4x4 matrices in row-major order and need 16 entries. Result entry
            // (r, c) is row r of v1 dotted with column c of v2, so the product is v1 times v2, not
            // v2 times v1.
            val pos0 = v1[0] * v2[0] + v1[1] * v2[4] + v1[2] * v2[8] + v1[3] * v2[12]
            val pos1 = v1[0] * v2[1] + v1[1] * v2[5] + v1[2] * v2[9] + v1[3] * v2[13]
            val pos2 = v1[0] * v2[2] + v1[1] * v2[6] + v1[2] * v2[10] + v1[3] * v2[14]
            val pos3 = v1[0] * v2[3] + v1[1] * v2[7] + v1[2] * v2[11] + v1[3] * v2[15]
            val pos4 = v1[4] * v2[0] + v1[5] * v2[4] + v1[6] * v2[8] + v1[7] * v2[12]
            val pos5 = v1[4] * v2[1] + v1[5] * v2[5] + v1[6] * v2[9] + v1[7] * v2[13]
            val pos6 = v1[4] * v2[2] + v1[5] * v2[6] + v1[6] * v2[10] + v1[7] * v2[14]
            val pos7 = v1[4] * v2[3] + v1[5] * v2[7] + v1[6] * v2[11] + v1[7] * v2[15]
            val pos8 = v1[8] * v2[0] + v1[9] * v2[4] + v1[10] * v2[8] + v1[11] * v2[12]
            val pos9 = v1[8] * v2[1] + v1[9] * v2[5] + v1[10] * v2[9] + v1[11] * v2[13]
            val pos10 = v1[8] * v2[2] + v1[9] * v2[6] + v1[10] * v2[10] + v1[11] * v2[14]
            val pos11 = v1[8] * v2[3] + v1[9] * v2[7] + v1[10] * v2[11] + v1[11] * v2[15]
            val pos12 =
                v1[12] * v2[0] + v1[13] * v2[4] + v1[14] * v2[8] + v1[15] * v2[12]
            val pos13 =
                v1[12] * v2[1] + v1[13] * v2[5] + v1[14] * v2[9] + v1[15] * v2[13]
            val pos14 =
                v1[12] * v2[2] + v1[13] * v2[6] + v1[14] * v2[10] + v1[15] * v2[14]
            val pos15 =
                v1[12] * v2[3] + v1[13] * v2[7] + v1[14] * v2[11] + v1[15] * v2[15]
            return floatArrayOf(
                pos0,
                pos1,
                pos2,
                pos3,
                pos4,
                pos5,
                pos6,
                pos7,
                pos8,
                pos9,
                pos10,
                pos11,
                pos12,
                pos13,
                pos14,
                pos15
            )
        }

        fun isXInRange(x: Int, filterImage: FilterImage): Boolean {
            // The range is half-open: with an unfiltered image 100 px wide, 0 to 99 pass and 100
            // fails. isYInRange does the same with the height.
            return x in 0 until filterImage.imageWithoutFilter.width
        }

        fun isYInRange(y: Int, filterImage: FilterImage): Boolean {
            return y in 0 until filterImage.imageWithoutFilter.height
        }
    }

}
