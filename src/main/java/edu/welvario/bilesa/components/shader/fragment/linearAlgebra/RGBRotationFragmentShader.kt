/*
 * Applies an affine colour transform on the GPU: each pixel's RGB has vec3_1 subtracted, is
 * multiplied by the 3x3 matrix and has vec3_2 added, and alpha is forced to 1. The constructor
 * stores the matrix and both vectors and also splits the matrix into three consecutive triples.
 * onInit resolves all six uniform locations after the program is linked and uploads every stored
 * value once; the class offers no way to change them afterwards.
 */
package edu.welvario.bilesa.components.shader.fragment.linearAlgebra

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class RGBRotationFragmentShader(
    matrix3x3: FloatArray,
    vec3_1: FloatArray,
    vec3_2: FloatArray
) : GPUImageFilter(
    NO_FILTER_VERTEX_SHADER,
    RGB_ROTATION_FRAGMENT_SHADER
) {

    /**
     * Resolved in onInit against the linked program.
     */
    private var mUniformMatrix3x3Location: Int = 0
    private var mUniformVector3_1Location: Int = 0
    private var mUniformVector3_2Location: Int = 0
    private var mUniformVector3_R: Int = 0
    private var mUniformVector3_G: Int = 0
    private var mUniformVector3_B: Int = 0


    /**
     * Stored by reference, so edits the caller makes before onInit reach the GPU.
     */
    private var mmatrix3x3: FloatArray = FloatArray( 9 )
    private var mvec3_1: FloatArray = FloatArray( 3 )
    private var mvec3_2: FloatArray = FloatArray( 3 )
    private var mvec3R: FloatArray = FloatArray( 3 )
    private var mvec3G: FloatArray  = FloatArray( 3 )
    private var mvec3B: FloatArray  = FloatArray( 3 )


    init {
        this.mmatrix3x3 = matrix3x3
        this.mvec3_1 = vec3_1
        this.mvec3_2 = vec3_2

        // Triples 0–2, 3–5 and 6–8 go to R, G and B, so matrix3x3 needs at least nine values or
        // this throws ArrayIndexOutOfBoundsException.
        this.mvec3R[0] = matrix3x3[0]
        this.mvec3R[1] = matrix3x3[1]
        this.mvec3R[2] = matrix3x3[2]

        this.mvec3G[0] = matrix3x3[3]
        this.mvec3G[1] = matrix3x3[4]
        this.mvec3G[2] = matrix3x3[5]

        this.mvec3B[0] = matrix3x3[6]
        this.mvec3B[1] = matrix3x3[7]
        this.mvec3B[2] = matrix3x3[8]
    }


    override fun onInit() {
        super.onInit()
        mUniformMatrix3x3Location = GLES20.glGetUniformLocation(getProgram(), "matrix3x3")
        mUniformVector3_1Location = GLES20.glGetUniformLocation(getProgram(), "vec3_1")
        mUniformVector3_2Location = GLES20.glGetUniformLocation(getProgram(), "vec3_2")
        mUniformVector3_R = GLES20.glGetUniformLocation(getProgram(), "vec3R")
        mUniformVector3_G = GLES20.glGetUniformLocation(getProgram(), "vec3G")
        mUniformVector3_B = GLES20.glGetUniformLocation(getProgram(), "vec3B")

        // Sent as a column-major mat3, so output red = m[0]·(r−o.r) + m[3]·(g−o.g) + m[6]·(b−o.b)
        // + t.r, where o is vec3_1 and t is vec3_2. With the identity matrix, m[0] set to 2 and
        // both offsets at 0.5, red 0.7 becomes 0.9.
        setUniformMatrix3f(mUniformMatrix3x3Location, mmatrix3x3)
        setFloatVec3(mUniformVector3_1Location, mvec3_1)
        setFloatVec3(mUniformVector3_2Location, mvec3_2)
        setFloatVec3(mUniformVector3_R, mvec3R)
        setFloatVec3(mUniformVector3_G, mvec3G)
        setFloatVec3(mUniformVector3_B, mvec3B)

    }

    /**
     * The input's alpha is never read, and every output pixel is opaque.
     */
    companion object {

        /**
         * Variation of fragment shader with the GLSL mat, vec and matrix
         * one can apply rotation as well as scaling and translation,
         */
        const val RGB_ROTATION_FRAGMENT_SHADER = "" +
                    "precision highp float;\n" +
                    "precision highp int;\n" +
                    "precision highp sampler2D;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform mat3 matrix3x3;\n" +
                    "uniform vec3 vec3_1;\n" +
                    "uniform vec3 vec3_2;\n" +
                    "uniform vec3 vec3R;\n" +
                    "uniform vec3 vec3G;\n" +
                    "uniform vec3 vec3B;\n" +
                    "void main()\n" +
                    "{\n" +
                        "vec4 result = vec4((matrix3x3 * (texture2D(inputImageTexture, textureCoordinate).rgb - vec3_1) + vec3_2), 1.0);\n" +
                        "gl_FragColor = result;\n" +
                    "}"
    }
}
