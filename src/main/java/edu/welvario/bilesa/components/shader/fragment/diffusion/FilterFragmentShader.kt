/*
 * Runs a 3x3 weighted-neighbourhood filter over the red channel of a GPUImage input and writes the
 * centre red plus the weighted sum as a grey pixel with alpha 1. The constructor turns the image
 * size into texel steps and keeps the kernel. onInit then looks up the three uniform locations in
 * the linked program and pushes the stored values. The setters change both the stored field and
 * the uniform, so a later onInit re-sends the latest values.
 */
package edu.welvario.bilesa.components.shader.fragment.diffusion

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Variation of the GPUImage entity from CyberAgent:
 * It is used to apply a 3x3 image filter to the red channel of an input.
 *
 * The filtered image is added to the input image,
 * by: [IMAGE] + [IMAGE FILTERED], and written out as greyscale.
 */
class FilterFragmentShader(
    imageWidth: Int,
    imageHeight: Int,
    matrix3x3: FloatArray
) : GPUImageFilter(
    NO_FILTER_VERTEX_SHADER,
    FILTER_FRAGMENT_SHADER
) {

    /**
     * Uniform handles from glGetUniformLocation; they stay 0 until onInit has run against the
     * compiled program.
     */
    private var mUniformTexelWidthLocation: Int = 0
    private var mUniformTexelHeightLocation: Int = 0
    private var mUniformMatrix3x3Location: Int = 0

    /**
     * Step between neighbouring pixels in texture coordinates: a 640-pixel-wide image gives 1/640
     * = 0.0015625, so the shader's ±1 texel offsets land on adjacent pixels.
     */
    private var mTexelWidth: Float = 0f
    private var mTexelHeight: Float = 0f
    /**
     * Nine kernel weights sent as a GLSL mat3; the array reference is kept rather than copied, so
     * caller edits made before onInit are what gets uploaded.
     */
    private var mmatrix3x3: FloatArray = FloatArray( 9 )

    init {
        // A Float divided by an Int gives a Float, so the step is fractional rather than an
        // integer division down to 0.
        this.mTexelWidth = 1.0f/imageWidth
        this.mTexelHeight = 1.0f/imageHeight
        this.mmatrix3x3 = matrix3x3
    }


    /**
     * Locations can only be looked up once super.onInit has compiled and linked the program, so
     * the lookups must follow it.
     */
    override fun onInit() {
        super.onInit()
        mUniformTexelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth")
        mUniformTexelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight")
        mUniformMatrix3x3Location = GLES20.glGetUniformLocation(getProgram(), "matrix3x3")
        if (mTexelWidth != 0f) {
            updateTexelValues()
        }
    }

    /**
     * Takes a size in pixels, not a texel step, and stores its reciprocal.
     */
    fun setTexelWidth(texelWidth: Int) {
        this.mTexelWidth = 1.0f/texelWidth
        setFloat(mUniformTexelWidthLocation, mTexelWidth)
    }

    fun setTexelHeight(texelHeight: Int) {
        this.mTexelHeight = 1.0f/texelHeight
        setFloat(mUniformTexelHeightLocation, mTexelHeight)
    }

    /**
     * Index k of the array weights the neighbour in column k/3 (0 is x−1) and row k%3 (0 is y+1).
     * For example, an array whose only non-zero entry is index 4 with value 1 makes the output
     * twice the centre red.
     */
    fun setFilterMatrix(matrix3x3: FloatArray){
        this.mmatrix3x3 = matrix3x3
        setUniformMatrix3f(mUniformMatrix3x3Location, matrix3x3)
    }

    /**
     * Called only from onInit.
     */
    private fun updateTexelValues() {
        setFloat(mUniformTexelWidthLocation, mTexelWidth)
        setFloat(mUniformTexelHeightLocation, mTexelHeight)
        setUniformMatrix3f(mUniformMatrix3x3Location, mmatrix3x3)
    }

    /**
     * In the shader the sum is snapped to the nearest 1/255 and then a fixed 0.000392 is added.
     * For example, 0.5 gives floor(127.5 + 0.5) = 128, and 128/255 ≈ 0.50196 plus the offset ≈
     * 0.50235. The input's green, blue and alpha are not read.
     */
    companion object {

        /**
         * Samples the 3x3 neighbourhood of each pixel, weights the red channels
         * with [matrix3x3] and adds the sum to the centre pixel.
         * The result is rounded to 8 bit before it is written out.
         */
        const val FILTER_FRAGMENT_SHADER = "" +
                "precision highp float;\n" +
                "precision highp int;\n" +
                "precision highp sampler2D;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float texelWidth;\n" +
                "uniform float texelHeight;\n" +
                "uniform mat3 matrix3x3;\n" +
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
                    "float f_00 = matrix3x3[0][0];\n" +
                    "float f_01 = matrix3x3[0][1];\n" +
                    "float f_02 = matrix3x3[0][2];\n" +
                    "float f_10 = matrix3x3[1][0];\n" +
                    "float f_11 = matrix3x3[1][1];\n" +
                    "float f_12 = matrix3x3[1][2];\n" +
                    "float f_20 = matrix3x3[2][0];\n" +
                    "float f_21 = matrix3x3[2][1];\n" +
                    "float f_22 = matrix3x3[2][2];\n" +
                    "float result = c_11.r + (c_00.r * f_00 + c_01.r * f_10 + c_02.r * f_20 " +
                                            "+ c_10.r * f_01 + c_11.r * f_11 + c_12.r * f_21 " +
                                            "+ c_20.r * f_02 + c_21.r * f_12 + c_22.r * f_22);\n" +
                    "result = (floor(result * 255.0 + 0.5) / 255.0) + 0.000392;\n" +
                    "gl_FragColor = vec4(result, result, result, 1.0);\n" +
                "}\n"

    }

}
