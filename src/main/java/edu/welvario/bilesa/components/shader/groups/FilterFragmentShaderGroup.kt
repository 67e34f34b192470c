/*
 * Chains a grayscale pass ahead of FilterFragmentShader, handing it the image size and the 3x3
 * matrix unchanged.
 */
package edu.welvario.bilesa.components.shader.groups

import edu.welvario.bilesa.components.shader.fragment.diffusion.FilterFragmentShader
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter

class FilterFragmentShaderGroup(imageWidth: Int, imageHeight: Int, matrix3x3: FloatArray) :
        GPUImageFilterGroup() {
    init {
        // Added first so FilterFragmentShader reads grayscale pixels.
        addFilter(GPUImageGrayscaleFilter())
        addFilter(FilterFragmentShader(imageWidth, imageHeight, matrix3x3))
    }
}
