/*
 * Holds a list of 3x3 matrix fragments without a factor for a ViewPager. Pages are numbered from 1
 * by their position when added, can take an initial matrix, and can have their values read or
 * replaced by index. clearFragmentList and setMatrixData do not notify the pager, so refresh
 * exists to trigger that update.
 */
package unnamed

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import edu.welvario.bilesa.MatrixFragment3x3NoFactor

class PageAdapter3x3NoFactor(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    private val fragmentList: MutableList<MatrixFragment3x3NoFactor> = mutableListOf<MatrixFragment3x3NoFactor>()

    // public Methods
    override fun getItem(index: Int): Fragment {
        return fragmentList[index]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    fun addFragment(matrix: FloatArray? = null) {
        val matrixFragment = MatrixFragment3x3NoFactor()
        matrixFragment.arguments = Bundle()
        // The number depends on the list size, so after a clear the numbering starts again at 1.
        matrixFragment.arguments?.putInt("FilterPage", fragmentList.size+1)
        if (matrix != null) {
            matrixFragment.arguments?.putFloatArray("matrix", matrix)
        }
        fragmentList.add(fragmentList.size,matrixFragment)
        notifyDataSetChanged()
    }

    fun getMatrixData(index: Int): FloatArray {
        return fragmentList[index].getMatrixData()
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE // recreate all pages on every data set change
    }

    fun refresh() {
        // Needed after clearFragmentList, which empties the list without telling the pager.
        notifyDataSetChanged()
    }

    fun setMatrixData(index: Int, floatArray: FloatArray) {
        fragmentList[index].setMatrixData(floatArray)
    }

    fun clearFragmentList() {
        fragmentList.clear()
    }
}
