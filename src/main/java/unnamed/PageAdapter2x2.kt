/*
 * Serves a growing list of 2x2 matrix fragments to a ViewPager. addFragment builds each page with
 * a 1-based page number and, when given, an initial matrix, and getMatrixData reads the values
 * back from a page by index.
 */
package unnamed

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import edu.welvario.bilesa.MatrixFragment2x2

class PageAdapter2x2(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private val fragmentList: MutableList<MatrixFragment2x2> = mutableListOf<MatrixFragment2x2>()

    // public Methods
    override fun getItem(index: Int): Fragment {
        return fragmentList[index]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    fun addFragment(matrix: FloatArray? = null) {
        val matrixFragment = MatrixFragment2x2()
        matrixFragment.arguments = Bundle()
        // The page number is the list size plus one, so pages are numbered 1, 2, 3 in the order
        // they are added.
        matrixFragment.arguments?.putInt("FilterPage",fragmentList.size+1)
        if (matrix != null) matrixFragment.arguments?.putFloatArray("matrix", matrix)
        // Appends at the end, then notifies so the pager picks up the new page.
        fragmentList.add(fragmentList.size,matrixFragment)
        notifyDataSetChanged()
    }

    fun getMatrixData(index: Int): FloatArray {
        return fragmentList[index].getMatrixData()
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE // recreate all pages on every data set change
    }
}
