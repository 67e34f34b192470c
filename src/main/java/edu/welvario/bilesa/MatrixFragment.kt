/*
 * Shows either an add button or an editable 3x3 grid with a factor, and the "addButton" argument
 * picks which one in onCreateView. In grid mode the view references are bound first, and then the
 * title, factor and nine cells are filled from the arguments. Callers later read the edited values
 * back through getMatrixData and getFactorData. In button mode only imageView and plusImage are
 * set, factorView and matrixViews stay null, and a click calls refPage.moveLastFragment(). In that
 * mode the getters fall back to an empty array or 0f.
 */
package edu.welvario.bilesa

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import unnamed.PageAdapter3x3

class MatrixFragment : Fragment() {
    private lateinit var textView: TextView;
    // stays null when the fragment only shows the add button
    private var factorView: TextView? = null;
    private var matrixViews: Array<TextView>? = null

    private lateinit var plusImage: Bitmap
    private lateinit var imageView: ImageView;

    /**
     * Must be assigned before the add button is clicked, since reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var refPage: PageAdapter3x3;

    companion object {
        const val FilterPage = "FilterPage";
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A missing argument bundle or key counts as false, so the grid layout is the default.
        val addButton = arguments?.getBoolean("addButton") ?: false;
        if(addButton) {
            val view = inflater.inflate(R.layout.fragment_add_button, container, false)

            imageView = view.findViewById(R.id.addButton);
            plusImage = BitmapFactory.decodeResource(resources, R.raw.plus);
            imageView.setImageBitmap(plusImage);
            imageView.setOnClickListener {
                refPage.moveLastFragment();
            }

            return view;
        } else {
            val view = inflater.inflate(R.layout.fragment_matrix3x3, container, false)
            initViewRefs(view);
            // The page number defaults to 1 when the key is missing and fills the filterTitle
            // format string.
            textView.text = getString(R.string.filterTitle, arguments?.getInt(FilterPage, 1))
            val matrix = arguments?.getFloatArray("matrix") ?: FloatArray(9);
            val factor = arguments?.getFloat("factor", 1f) ?: 1f;

            // Both setters need initViewRefs to have run first, because setMatrixData dereferences
            // matrixViews with !!.
            this.setFactorData(factor);
            this.setMatrixData(matrix);

            return view;
        }
    }

    private fun initViewRefs(view: View) {
        textView = view.findViewById(R.id.infoPageText);
        factorView = view.findViewById(R.id.factor);

        // Array index i follows the ids in the order f_00, f_10, f_20, f_01 and so on, so the
        // first id digit changes fastest: index 1 is f_10 and index 3 is f_01. The getter and
        // setter both rely on this order.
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
        );
    }

    /**
     * Each cell's text is parsed with toFloat, which throws NumberFormatException on text that is
     * not a number; the method returns an empty array when the grid was never bound.
     */
    fun getMatrixData(): FloatArray {
        return matrixViews?.let {
            floatArrayOf(
                it[0].text.toString().toFloat(),
                it[1].text.toString().toFloat(),
                it[2].text.toString().toFloat(),
                it[3].text.toString().toFloat(),
                it[4].text.toString().toFloat(),
                it[5].text.toString().toFloat(),
                it[6].text.toString().toFloat(),
                it[7].text.toString().toFloat(),
                it[8].text.toString().toFloat()
            )
        } ?: floatArrayOf();
    }

    /**
     * Writes floatArray[index] into cell index, so the array needs at least nine entries; 1f shows
     * as "1.0".
     */
    fun setMatrixData(floatArray: FloatArray) {
        matrixViews!!.forEachIndexed { index, textView ->
            textView.text = floatArray[index].toString()
        }
    }

    fun getFactorData(): Float {
        if (factorView == null) return 0f;
        return factorView?.text.toString().toFloat();
    }

    fun setFactorData(data: Float) {
        factorView?.text = data.toString()
    }
}
