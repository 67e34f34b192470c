/*
 * Shows a list of test images as cards, each with an image and a caption. Tapping an image passes
 * its resource id to TestImage.setTestImage. Captions come from EnumTestImages in declaration
 * order, so the resource array must be in the same order as the enum.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.testImages.EnumTestImages
import edu.welvario.bilesa.components.testImages.TestImage

class RecyclerViewAdapter(testImage: IntArray, context: Context, popupWindow: PopupWindow) : RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>() {

    private var mtestImage: IntArray = testImage
    private val mContext: Context = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.cardview_item, parent,false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The array entries are treated as drawable resource ids.
        holder.imageView.setImageResource(mtestImage[position])
        holder.imageView.setOnClickListener {
            TestImage.setTestImage(mtestImage[position])
        }
        // The caption is matched by position alone, so the enum needs at least as many entries as
        // the array, or binding throws.
        holder.textView.text = EnumTestImages.values()[position].toString()
    }

    override fun getItemCount(): Int {
        return mtestImage.size
    }

    inner class MyViewHolder( itemView: View) : RecyclerView.ViewHolder(itemView) {

        var imageView: ImageView = itemView.findViewById(R.id.cardImage)
        var textView: TextView = itemView.findViewById(R.id.cardText)

    }
}
