/*
 * Chains a grayscale pass ahead of CannyEdgeFragmentShader, forwarding every constructor value to
 * that shader unchanged.
 */
package edu.welvario.bilesa.components.shader.groups

import edu.welvario.bilesa.components.shader.fragment.cannyEdge.CannyEdgeFragmentShader
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter

class CannyEdgeFragmentShaderGroup(imageWidth: Int, imageHeight: Int, matrixFilter1: FloatArray, matrixFilter2: FloatArray, beta: Float, factor1: Float, factor2: Float, factor3: Float) :
        GPUImageFilterGroup() {
    init {
        // Order matters: the group runs filters in insertion order, so the edge shader receives
        // grayscale input.
        addFilter(GPUImageGrayscaleFilter())
        addFilter(CannyEdgeFragmentShader(imageWidth, imageHeight, matrixFilter1, matrixFilter2, beta, factor1, factor2, factor3))
    }

}
