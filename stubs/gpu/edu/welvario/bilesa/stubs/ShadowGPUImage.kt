/*
 * Stands in for the GPU: a Robolectric shadow of GPUImage, which renders with OpenGL ES, and
 * neither exists under Robolectric. Registered in src/test/resources/robolectric.properties
 * (shadows= and instrumentedPackages=jp.co.cyberagent.android.gpuimage). The constructor's
 * OpenGL ES 2.0 check passes, and getBitmapWithFilterApplied returns an unfiltered copy of the
 * input, a new bitmap each call: the shader groups that GPUImage receives change no pixels here.
 * Like GPUImage's, that bitmap is made with Bitmap.createBitmap, so it has the screen's density.
 */
package edu.welvario.bilesa.stubs

import android.content.Context
import android.graphics.Bitmap
import jp.co.cyberagent.android.gpuimage.GPUImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GPUImage::class)
class ShadowGPUImage {
    @Implementation
    protected fun supportsOpenGLES2(@Suppress("UNUSED_PARAMETER") context: Context): Boolean = true

    @Implementation
    protected fun getBitmapWithFilterApplied(bitmap: Bitmap, recycle: Boolean): Bitmap {
        val copy = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        copy.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        if (recycle) bitmap.recycle()
        return copy
    }
}
