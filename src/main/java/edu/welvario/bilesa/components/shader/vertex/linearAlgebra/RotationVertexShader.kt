/*
 * Transforms the image quad by a 2x2 linear map in the vertex stage while the fragment stage
 * passes pixels through; the map is widened to 4x4 at construction and uploaded once the GL
 * program exists.
 */
package edu.welvario.bilesa.components.shader.vertex.linearAlgebra

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class RotationVertexShader(matrix2x2: FloatArray) : GPUImageFilter(ROTATION_VERTEX_SHADER,
        NO_FILTER_FRAGMENT_SHADER) {
    private var mUniformMatrix4x4Location = 0
    private var mmatrix4x4 = FloatArray(16)
    companion object {
        // Position is multiplied as a row vector, so x' = m0*x + m1*y and y' = m2*x + m3*y; for
        // example {0,-1,1,0} sends (1,0) to (0,1).
        const val ROTATION_VERTEX_SHADER = "" +
                "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform mat4 matrix4x4; \n" +
                "varying vec2 textureCoordinate;\n" +
                "void main()\n" +
                "{\n" +
                "gl_Position = position * matrix4x4;\n" +
                "textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}"
    }

    init {
        // Embed the 2x2 matrix into the upper-left of a 4x4 identity matrix
        mmatrix4x4 = floatArrayOf(matrix2x2[0], matrix2x2[1], 0f, 0f, matrix2x2[2], matrix2x2[3], 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    }
    override fun onInit() {
        super.onInit()
        mUniformMatrix4x4Location = GLES20.glGetUniformLocation(this.program, "matrix4x4")
        setUniformMatrix4f(mUniformMatrix4x4Location, mmatrix4x4)
    }
}
