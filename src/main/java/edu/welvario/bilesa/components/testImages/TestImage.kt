/*
 * Keeps shared UI references in a companion object and loads a chosen test image into them.
 * setImageView must run first to store the viewer, popup, resources, decode options and activity.
 * setTestImage then decodes the resource, shows a resized copy, keeps an unresized copy on the
 * activity, resets zoom and closes the popup. Index helpers map enum positions to resource ids.
 */
package edu.welvario.bilesa.components.testImages

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.widget.PopupWindow
import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.imageProvider.ImageProvider
import edu.welvario.bilesa.ui.screens.home.ImageViewer
import edu.welvario.bilesa.ui.screens.home.MainActivity
import edu.welvario.bilesa.ui.views.ZoomableImageView

class TestImage {

    companion object {
        var imageViewer: ImageViewer? = null
        var popUp: PopupWindow? = null
        var bitmapOptions: BitmapFactory.Options = BitmapFactory.Options()
        var resources: Resources? = null
        var ref: MainActivity? = null


        fun setImageView(imageViewer: ImageViewer?, opt: BitmapFactory.Options, resources: Resources, popUp: PopupWindow, ref: MainActivity) {
            this.popUp = popUp
            this.resources = resources
            bitmapOptions = opt
            this.imageViewer = imageViewer
            this.ref = ref
        }

        /**
         * item must be in 0 until getCount(), otherwise values() indexing throws.
         */
        fun getTestImageId(item: Int): Int {
            return EnumTestImages.values()[item].resId
        }

        fun getCount(): Int {
            return EnumTestImages.values().size
        }

        /**
         * Resource ids come out in enum declaration order.
         */
        fun getTestImageIdArray(): IntArray {
            return IntArray(getCount()) { i -> i }
                    .map { i -> getTestImageId(i) }
                    .toIntArray()
        }

        fun setTestImage(resId: Int) {
            // Throws if setImageView has not stored an activity yet.
            ref!!.let {

                var testImage = BitmapFactory.decodeResource(resources, resId, bitmapOptions)
                    testImage = ImageProvider.resizeBitmap(testImage, it.applicationContext)
                    imageViewer?.image = testImage
                    // Decoded again rather than reusing testImage, which was replaced by the
                    // resized version.
                    val testImageOrigWithColor =
                        BitmapFactory.decodeResource(resources, resId, bitmapOptions)
                    it.originalPicWithColor = testImageOrigWithColor
                    it.popUp = false

                it.findViewById<ZoomableImageView>(R.id.zoomableImageView).resetZoom()

                popUp?.dismiss()
            }
        }
    }
}
