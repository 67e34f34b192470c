/*
 * Shows a 3x3 grid of editable values without a factor field, titled "Px" or "Py". onCreateView
 * binds the title and nine cells through initViewRefs, picks the title from the FilterPage
 * argument and fills the cells from the "matrix" argument. getMatrixData parses the cells back in
 * the same index order, and setMatrixText can replace the title afterwards.
 */
package edu.welvario.bilesa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class MatrixFragment3x3NoFactor : Fragment() {
    private lateinit var textView: TextView;
    private lateinit var matrixViews: Array<TextView>

    companion object {
        const val FilterPage = "FilterPage";
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_matrix3x3_no_factor, container, false)
        initViewRefs(view);
        // Page 1 or a missing key gives "Px" and any other page gives "Py". A null argument bundle
        // also gives "Py", since null == 1 is false.
        if(arguments?.getInt(FilterPage,
                1) == 1
        ) textView.text = "Px"
        else textView.text = "Py";
        val matrix = arguments?.getFloatArray("matrix") ?: FloatArray(9);
        this.setMatrixData(matrix);
        return view;
    }

    fun initViewRefs(view: View) {
        textView = view.findViewById(R.id.infoPageText);

        // The first id digit changes fastest, so index 1 is f_10 and index 3 is f_01.
        matrixViews = arrayOf(
            view.findViewById(R.id.f_00),
            view.findViewById(R.id.f_10),
            view.findViewById(R.id.f_20),
            view.findViewById(R.id.f_01),
            view.findViewById(R.id.f_11),
            view.findViewById(R.id.f_21),
            view.findViewById(R.id.f_02),
            view.findViewById(R.id.f_12),
            view.findViewById(R.id.f_22)
        )
    }

    fun getMatrixData(): FloatArray {
        return floatArrayOf(
            matrixViews[0].text.toString().toFloat(),
            matrixViews[1].text.toString().toFloat(),
            matrixViews[2].text.toString().toFloat(),
            matrixViews[3].text.toString().toFloat(),
            matrixViews[4].text.toString().toFloat(),
            matrixViews[5].text.toString().toFloat(),
            matrixViews[6].text.toString().toFloat(),
            matrixViews[7].text.toString().toFloat(),
            matrixViews[8].text.toString().toFloat()
        )
    }

    /**
     * floatArray needs at least nine entries, and any extra entries are ignored.
     */
    fun setMatrixData(floatArray: FloatArray) {
        matrixViews.forEachIndexed { index, textView ->
            textView.text = floatArray[index].toString()
        }
    }
    /**
     * Only valid after onCreateView has bound textView, since earlier calls throw
     * UninitializedPropertyAccessException.
     */
    fun setMatrixText(s: String){
        textView.text = s;
    }
}
