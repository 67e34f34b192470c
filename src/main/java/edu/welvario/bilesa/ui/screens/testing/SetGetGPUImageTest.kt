/*
 * An activity that only inflates its layout resource on creation and adds no behaviour of its own.
 */
package edu.welvario.bilesa.ui.screens.testing

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import edu.welvario.bilesa.R

class SetGetGPUImageTest : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_get_gpuimage_test)
    }
}
