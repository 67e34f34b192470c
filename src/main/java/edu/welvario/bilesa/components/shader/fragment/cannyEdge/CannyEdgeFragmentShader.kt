/*
 * Runs a per-pixel GPU filter that weights the red channel of each pixel's 3x3 neighbourhood with
 * two caller-supplied 3x3 matrices. It combines the two sums g1 and g2 as factor1*g1^2 +
 * factor2*g1*g2 + factor3*g2^2 and writes beta / sqrt(beta^2 + that value) as an opaque grey. The
 * constructor turns the image size into per-texel steps and keeps every parameter in fields.
 * onInit runs once the GL program exists, looks up each uniform and pushes the stored values; the
 * setters later change single values. Because fields hold the latest values, parameters given
 * before onInit still reach the shader.
 */
package edu.welvario.bilesa.components.shader.fragment.cannyEdge

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class CannyEdgeFragmentShader (imageWidth : Int, imageHeight: Int, matrixFilter1: FloatArray, matrixFilter2: FloatArray, beta : Float, factor1: Float, factor2: Float, factor3: Float ) : GPUImageFilter(NO_FILTER_VERTEX_SHADER, CANNY_FRAGMENT_SHADER) {

    /**
     * Uniform handles found by name in onInit; until then they stay 0.
     */
    private var mUniformTexelWidthLocation = 0
    private var mUniformTexelHeightLocation = 0
    private var mUniformMatrixFilter1Location = 0
    private var mUniformMatrixFilter2Location = 0
    private var mUniformBetaLocation = 0
    private var mUniformFactor1Location = 0
    private var mUniformFactor2Location = 0
    private var mUniformFactor3Location = 0
    /**
     * Step between neighbouring texels in texture coordinates, the reciprocal of the pixel count:
     * a 640-pixel-wide image gives 1/640 = 0.0015625.
     */
    private var mTexelWidth: Float
    private var mTexelHeight: Float
    private var mmatrixFilter1 = FloatArray(9)
    private var mmatrixFilter2 = FloatArray(9)
    private var mBeta: Float
    private var mFactor1: Float
    private var mFactor2: Float
    private var mFactor3: Float


    /**
     * Stores the parameters without touching GL, since no program exists yet. The matrices must
     * hold 9 floats to fill a mat3, and the arrays are kept by reference, so changing them later
     * changes what onInit uploads.
     */
    init {
        mTexelWidth = 1f / imageWidth
        mTexelHeight = 1f / imageHeight
        mmatrixFilter1 = matrixFilter1
        mmatrixFilter2 = matrixFilter2
        mBeta = beta
        mFactor1 = factor1
        mFactor2 = factor2
        mFactor3 = factor3
    }

    companion object {
        /**
         * Each neighbour c_rc sits at an offset of (c-1, 1-r) texels, so row 0 uses +texelHeight.
         * It is weighted by matrixFilter[c][r], GLSL's column c and row r, which lines the matrix
         * up with the grid; only the red channel counts. With beta 1 and a combined value of 3,
         * the result is 1/sqrt(4) = 0.5. That is rounded to 128/255 ≈ 0.50196, then 0.000392 is
         * added, giving about 0.50235. A combined value of 0 gives 1.0 plus the offset.
         */
        const val CANNY_FRAGMENT_SHADER = "precision highp float;\n" +
                "precision highp int;\n" +
                "precision highp sampler2D;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float texelWidth; \n" +
                "uniform float texelHeight; \n" +
                "uniform mat3 matrixFilter1; \n" +
                "uniform mat3 matrixFilter2; \n" +
                "uniform float beta; \n" +
                "uniform float factor1; \n" +
                "uniform float factor2; \n" +
                "uniform float factor3; \n" +

                "vec2 pixel_size;\n" +

                "vec2 p_00;\n" +
                "vec2 p_01;\n" +
                "vec2 p_02;\n" +
                "vec2 p_10;\n" +
                "vec2 p_11;\n" +
                "vec2 p_12;\n" +
                "vec2 p_20;\n" +
                "vec2 p_21;\n" +
                "vec2 p_22;\n" +

                "vec4 c_00;\n" +
                "vec4 c_01;\n" +
                "vec4 c_02;\n" +
                "vec4 c_10;\n" +
                "vec4 c_11;\n" +
                "vec4 c_12;\n" +
                "vec4 c_20;\n" +
                "vec4 c_21;\n" +
                "vec4 c_22;\n" +

                "float resultFilter1;\n" +
                "float resultFilter2;\n" +
                "float resultFilter3;\n" +
                "float result;\n" +

                "void setNeighborPoints(vec2 p)\n" +
                "{\n" +
                "p_00 = vec2(p.x, p.y) + vec2(-1.0, 1.0) * pixel_size;\n" +
                "p_01 = vec2(p.x, p.y) + vec2(0.0, 1.0) * pixel_size;\n" +
                "p_02 = vec2(p.x, p.y) + vec2(1.0, 1.0) * pixel_size;\n" +

                "p_10 = vec2(p.x, p.y) + vec2(-1.0, 0.0) * pixel_size;\n" +
                "p_11 = vec2(p.x, p.y) + vec2(0.0, 0.0) * pixel_size;\n" +
                "p_12 = vec2(p.x, p.y) + vec2(1.0, 0.0) * pixel_size;\n" +

                "p_20 = vec2(p.x, p.y) + vec2(-1.0, -1.0) * pixel_size;\n" +
                "p_21 = vec2(p.x, p.y) + vec2(0.0, -1.0) * pixel_size;\n" +
                "p_22 = vec2(p.x, p.y) + vec2(1.0, -1.0) * pixel_size;\n" +
                "}\n" +

                "void main()\n" +
                "{\n" +
                "pixel_size = vec2(texelWidth, texelHeight);\n" +

                "setNeighborPoints(textureCoordinate.xy);\n" +

                "c_00 = texture2D(inputImageTexture, p_00);\n" +
                "c_01 = texture2D(inputImageTexture, p_01);\n" +
                "c_02 = texture2D(inputImageTexture, p_02);\n" +

                "c_10 = texture2D(inputImageTexture, p_10);\n" +
                "c_11 = texture2D(inputImageTexture, p_11);\n" +
                "c_12 = texture2D(inputImageTexture, p_12);\n" +

                "c_20 = texture2D(inputImageTexture, p_20);\n" +
                "c_21 = texture2D(inputImageTexture, p_21);\n" +
                "c_22 = texture2D(inputImageTexture, p_22);\n" +

                "float f1_00 = matrixFilter1[0][0];\n" +
                "float f1_01 = matrixFilter1[0][1];\n" +
                "float f1_02 = matrixFilter1[0][2];\n" +

                "float f1_10 = matrixFilter1[1][0];\n" +
                "float f1_11 = matrixFilter1[1][1];\n" +
                "float f1_12 = matrixFilter1[1][2];\n" +

                "float f1_20 = matrixFilter1[2][0];\n" +
                "float f1_21 = matrixFilter1[2][1];\n" +
                "float f1_22 = matrixFilter1[2][2];\n" +

                "float f2_00 = matrixFilter2[0][0];\n" +
                "float f2_01 = matrixFilter2[0][1];\n" +
                "float f2_02 = matrixFilter2[0][2];\n" +

                "float f2_10 = matrixFilter2[1][0];\n" +
                "float f2_11 = matrixFilter2[1][1];\n" +
                "float f2_12 = matrixFilter2[1][2];\n" +

                "float f2_20 = matrixFilter2[2][0];\n" +
                "float f2_21 = matrixFilter2[2][1];\n" +
                "float f2_22 = matrixFilter2[2][2];\n" +


                "resultFilter1 = c_00.r * f1_00 + c_01.r * f1_10 + c_02.r * f1_20 + c_10.r * f1_01 + c_11.r * f1_11 + c_12.r * f1_21 + c_20.r * f1_02 + c_21.r * f1_12 + c_22.r * f1_22;\n" +
                "resultFilter2 = c_00.r * f2_00 + c_01.r * f2_10 + c_02.r * f2_20 + c_10.r * f2_01 + c_11.r * f2_11 + c_12.r * f2_21 + c_20.r * f2_02 + c_21.r * f2_12 + c_22.r * f2_22;\n" +

                "resultFilter3 = (factor1 * pow(resultFilter1, 2.0)) + (factor2 * resultFilter1 * resultFilter2) + (factor3 * pow(resultFilter2, 2.0));\n" +

                "result = beta / (sqrt(pow(beta, 2.0) + resultFilter3/pow(1.0, 2.0)));\n" +

                "result = (floor(result * 255.0 + 0.5) / 255.0) + 0.000392;\n" +
                "gl_FragColor = vec4(result, result, result, 1.0);\n" +
                "}\n"
    }

    /**
     * super.onInit() builds the program, so the lookups must follow it; a name absent from the
     * compiled shader gives -1.
     */
    override fun onInit() {
        super.onInit()
        mUniformTexelWidthLocation = GLES20.glGetUniformLocation(program, "texelWidth")
        mUniformTexelHeightLocation = GLES20.glGetUniformLocation(program, "texelHeight")
        mUniformMatrixFilter1Location = GLES20.glGetUniformLocation(program, "matrixFilter1")
        mUniformMatrixFilter2Location = GLES20.glGetUniformLocation(program, "matrixFilter2")
        mUniformBetaLocation = GLES20.glGetUniformLocation(program, "beta")
        mUniformFactor1Location = GLES20.glGetUniformLocation(program, "factor1")
        mUniformFactor2Location = GLES20.glGetUniformLocation(program, "factor2")
        mUniformFactor3Location = GLES20.glGetUniformLocation(program, "factor3")
        // Pushes every stored value, so parameters from the constructor or from setters called
        // before this point reach the shader.
        if (mTexelWidth != 0f) {
            updateTexelValues()
        }
    }

    /**
     * Takes a pixel count, not a step: passing 800 stores and uploads 1/800 = 0.00125, using the
     * location found in onInit.
     */
    fun setTexelWidth(texelWidth: Int){
        mTexelWidth = 1f/ texelWidth
        setFloat(mUniformTexelWidthLocation, mTexelWidth)
    }

    /**
     * Same as setTexelWidth for the vertical step: 600 gives 1/600.
     */
    fun setTexelHeight(texelHeight: Int){
        mTexelHeight = 1f/ texelHeight
        setFloat(mUniformTexelHeightLocation, mTexelHeight)
    }

    /**
     * Both arrays are stored so that a later onInit re-uploads them, and each must have 9 entries
     * to fill its mat3 uniform.
     */
    fun setFilterMatrix(matrixFilter1: FloatArray, matrixFilter2: FloatArray){
        mmatrixFilter1 = matrixFilter1
        mmatrixFilter2 = matrixFilter2
        setUniformMatrix3f(mUniformMatrixFilter1Location, matrixFilter1)
        setUniformMatrix3f(mUniformMatrixFilter2Location, mmatrixFilter2)
    }

    /**
     * Uploads all eight uniforms from the fields; it needs the locations from onInit, which is its
     * only caller.
     */
    private fun updateTexelValues(){
        setFloat(mUniformTexelWidthLocation, mTexelWidth)
        setFloat(mUniformTexelHeightLocation, mTexelHeight)
        setUniformMatrix3f(mUniformMatrixFilter1Location, mmatrixFilter1)
        setUniformMatrix3f(mUniformMatrixFilter2Location, mmatrixFilter2)
        setFloat(mUniformBetaLocation, mBeta)
        setFloat(mUniformFactor1Location, mFactor1)
        setFloat(mUniformFactor2Location, mFactor2)
        setFloat(mUniformFactor3Location, mFactor3)
    }



}
