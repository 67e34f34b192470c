/*
 * Shows one image pixel as a framed cell: a white frame holding a text label, plus four border
 * views that appear only while the cell is highlighted. The constructor inflates the cell layout,
 * collects the label and the borders, and applies the initial highlight state. setPixelValue fills
 * the label with the pixel's channel values, colors the label background with that pixel's color,
 * and picks black or white text for contrast. setHighlighted stores the flag and then redraws the
 * borders through updateHighlighted.
 */
package edu.welvario.bilesa.ui.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import edu.welvario.bilesa.R

class PixelView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private var highlighted: Boolean = false
    var position: Int = -1
    private val boarders = mutableListOf<View>()
    private var textView: TextView? = null

    init {
        // load layout
        val pixelView = LayoutInflater.from(context)
                .inflate(R.layout.view_pixel, this, false) as FrameLayout

        // set text view
        textView = pixelView.findViewById(R.id.pixelValue)

        // set boarders
        boarders.add(pixelView.findViewById(R.id.boarderLeft))
        boarders.add(pixelView.findViewById(R.id.boarderRight))
        boarders.add(pixelView.findViewById(R.id.boarderTop))
        boarders.add(pixelView.findViewById(R.id.boarderBottom))

        addView(pixelView)

        // set some attributes
        setBackgroundColor(Color.WHITE)
        // Borders start hidden, because highlighted is false at this point.
        updateHighlighted()
    }

    fun getHighlighted(): Boolean {
        return highlighted
    }

    fun setHighlighted(value: Boolean) {
        highlighted = value
        updateHighlighted()
    }

    // Only the low 24 bits are read, as red, green and blue bytes, so an alpha byte in the top
    // bits is ignored.
    fun setPixelValue(value: Int) {
        val r = value shr 16 and 0xff
        val g = value shr 8 and 0xff
        val b = value shr 0 and 0xff

        // set pixel values
        if (r == g && g == b) {
            textView?.text = r.toString()
        } else {
            textView?.text = "R: $r\nG: $g\nB: $b"
        }

        // set background
        textView?.setBackgroundColor(Color.rgb(r, g, b))

        // adjust font color
        val mean = (0.299 * r) + (0.587 * g) + (0.114 * b)
        if (mean > 149) {
            // color = black
            textView?.setTextColor(Color.BLACK)
        } else {
            // color = white
            textView?.setTextColor(Color.WHITE)
        }
    }

    // Applies the same visibility to all four borders; INVISIBLE keeps their layout space, so the
    // cell does not resize when the highlight is toggled.
    private fun updateHighlighted() {
        for (boarder in boarders) {
            if (highlighted) {
                boarder.visibility = View.VISIBLE
            } else {
                boarder.visibility = View.INVISIBLE
            }
        }
    }
}
