/*
 * Manages the pages of 3x3 filter fragments, each holding a matrix and a factor, with an optional
 * trailing "add" page that sits after the filter pages. addFragment appends either a filter page
 * or the add page, and moveLastFragment inserts a new filter page in front of the add page by
 * removing it and then appending it again. Page numbers come from pageCounter instead of the list
 * size, so they keep increasing after deletions. setRefDiff must be called before
 * moveLastFragment, which uses the activity to show the delete button and refresh its view points.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import edu.welvario.bilesa.MatrixFragment
import edu.welvario.bilesa.R
import edu.welvario.bilesa.ui.screens.diffusion.DiffusionActivity

class PageAdapter3x3(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private val fragmentList: MutableList<MatrixFragment> = mutableListOf<MatrixFragment>()
    /**
     * The next page number to hand out; it is not reset by deleteFragment or clearFragmentList.
     */
    var pageCounter = 1
    private lateinit var refDiff: DiffusionActivity
    /**
     * The add page to re-append in moveLastFragment; it is replaced when addFragment is called
     * with isAddFragment true.
     */
    var lastPage = MatrixFragment()

    // public Methods
    override fun getItem(index: Int): Fragment {
        return fragmentList[index]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    fun addFragment(matrix: FloatArray? = null, factor: Float? = null, isAddFragment: Boolean = false) {
        if (isAddFragment){
            val matrixFragmentButton = MatrixFragment()
            matrixFragmentButton.arguments = Bundle()
            matrixFragmentButton.arguments?.putBoolean("addButton",true)
            fragmentList.add(fragmentList.size,matrixFragmentButton)
            // The add page keeps a reference back to this adapter.
            matrixFragmentButton.refPage = this
            lastPage = fragmentList[fragmentList.size-1]   // store last page
        } else {
            val matrixFragment = MatrixFragment()
            matrixFragment.arguments = Bundle()
            matrixFragment.arguments?.putInt("FilterPage", pageCounter++)
            if (matrix != null) {
                matrixFragment.arguments?.putFloatArray("matrix", matrix)
                // Whenever a matrix is given, a factor must be given too, because a null factor
                // throws here.
                matrixFragment.arguments?.putFloat("factor", factor!!)
            }
            fragmentList.add(fragmentList.size,matrixFragment)
        }
        notifyDataSetChanged()
    }

    fun moveLastFragment(matrix: FloatArray? = null, factor: Float? = null) {
            // Requires a non-empty list whose last entry is the add page; an empty list makes this
            // removal throw.
            fragmentList.removeAt(fragmentList.size-1) // delete the add button page (last page)
            val matrixFragment = MatrixFragment()
            matrixFragment.arguments = Bundle()
            matrixFragment.arguments?.putInt("FilterPage", pageCounter++)
            if (matrix != null) {
                matrixFragment.arguments?.putFloatArray("matrix", matrix)
                matrixFragment.arguments?.putFloat("factor", factor!!)
            }
            fragmentList.add(fragmentList.size,matrixFragment)
            // The same add-page instance goes back at the end, so it stays the last page.
            fragmentList.add(fragmentList.size,lastPage)  // "move" add button to last page
            notifyDataSetChanged()
        if (fragmentList.size != 1){
            // With filter pages present, the activity's delete button is shown and enabled and its
            // view points are refreshed.
            refDiff.findViewById<ImageView>(R.id.garbageBtn).setVisibility(View.VISIBLE)
            refDiff.findViewById<ImageView>(R.id.garbageBtn).setEnabled(true)
            refDiff.setViewPoints()
        }
    }

    fun setRefDiff(refDiff: DiffusionActivity) {
        this.refDiff = refDiff
    }

    fun getMatrixData(index: Int): FloatArray {
        return fragmentList[index].getMatrixData()
    }

    fun getFactorData(index: Int): Float {
        return fragmentList[index].getFactorData()
    }

    fun deleteFragment(index: Int) {
        // Any index may be removed, including the add page's.
        fragmentList.removeAt(index)
        notifyDataSetChanged()
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE // recreate all pages on every data set change
    }

    fun setMatrixData(index: Int, floatArray: FloatArray) {
        fragmentList[index].setMatrixData(floatArray)
    }

    fun setFactorData(index: Int, factor: Float) {
        fragmentList[index].setFactorData(factor)
    }

    /**
     * Does not notify the pager, so the change shows only after a later add or notify call.
     */
    fun clearFragmentList() {
        fragmentList.clear()
    }
}
