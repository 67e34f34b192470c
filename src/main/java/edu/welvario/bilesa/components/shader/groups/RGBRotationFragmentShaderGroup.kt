/*
 * Wraps a single RGBRotationFragmentShader in a GPUImage filter group, passing the matrix and both
 * vectors straight through.
 */
package edu.welvario.bilesa.components.shader.groups

import edu.welvario.bilesa.components.shader.fragment.linearAlgebra.RGBRotationFragmentShader
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class RGBRotationFragmentShaderGroup(matrix3x3: FloatArray, vec3_1: FloatArray, vec3_2: FloatArray) :
        GPUImageFilterGroup() {
    init {
        addFilter(RGBRotationFragmentShader(matrix3x3, vec3_1, vec3_2))
    }
}
