/*
 * Wraps a single RotationVertexShader in a filter group; despite the group's name, the work
 * happens in the vertex stage.
 */
package edu.welvario.bilesa.components.shader.groups

import edu.welvario.bilesa.components.shader.vertex.linearAlgebra.RotationVertexShader
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class RotationFragmentShaderGroup(matrix2x2: FloatArray) : GPUImageFilterGroup() {
    init {
        addFilter(RotationVertexShader(matrix2x2))
    }
}
