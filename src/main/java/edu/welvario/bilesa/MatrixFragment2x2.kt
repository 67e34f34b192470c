/*
 * Shows a 2x2 grid of editable values under a numbered filter title. onCreateView inflates the
 * layout, binds the title and four cells through initViewRefs, and then fills the cells from the
 * "matrix" argument. getMatrixData later parses the four cells back into floats in the same index
 * order.
 */
package edu.welvario.bilesa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class MatrixFragment2x2 : Fragment() {
    private lateinit var textView: TextView;
    private lateinit var matrixViews: Array<TextView>

    companion object {
        const val FilterPage = "FilterPage";
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_matrix2x2, container, false)
        initViewRefs(view);
        textView.text = getString(R.string.filterTitle, arguments?.getInt(FilterPage, 1))
        // The fallback holds nine zeros, but setMatrixData only reads the first four.
        val matrix = arguments?.getFloatArray("matrix") ?: FloatArray(9);
        this.setMatrixData(matrix);
        return view;
    }

    fun initViewRefs(view: View) {
        textView = view.findViewById(R.id.infoPageText);

        // The order is f_00, f_10, f_01, f_11, so index 1 is f_10 and index 2 is f_01.
        matrixViews = arrayOf(
            view.findViewById(R.id.f_00),
            view.findViewById(R.id.f_10),
            view.findViewById(R.id.f_01),
            view.findViewById(R.id.f_11),
        )
    }

    fun getMatrixData(): FloatArray {
        // Throws NumberFormatException if a cell was edited to hold text that is not a number.
        return floatArrayOf(
            matrixViews[0].text.toString().toFloat(),
            matrixViews[1].text.toString().toFloat(),
            matrixViews[2].text.toString().toFloat(),
            matrixViews[3].text.toString().toFloat()
        )
    }

    fun setMatrixData(floatArray: FloatArray) {
        matrixViews.forEachIndexed { index, textView ->
            textView.text = floatArray[index].toString()
        }
    }
}
