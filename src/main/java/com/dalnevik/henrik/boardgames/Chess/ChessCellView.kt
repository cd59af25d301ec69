/*
 * Draws coordinate labels on the board's border cells: rank numbers on the left column and file
 * letters on the bottom row, as seen from the viewer's side.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

// A transparent cell over the board that labels its square: the file letter in the bottom row,
// the rank number in the left column
class ChessCellView(context: Context) : FrameLayout(context) {

    // Row 0 is the top row: rank 8 seen by white, rank 1 seen by black (flip)
    fun setup(row: Int, col: Int, flip: Boolean) {
        // Clears earlier labels so that calling setup again on the same cell does not stack them.
        removeAllViews()
        if (col == 0) {
            // Example: row 0 reads "8" unflipped and "1" flipped, and cell (7, 0) gets both a
            // number and a letter.
            addLabel((if (flip) row + 1 else 8 - row).toString(), Gravity.TOP or Gravity.START)
        }
        if (row == 7) {
            // Column 0 reads "a" unflipped and "h" flipped.
            addLabel((if (flip) 'h' - col else 'a' + col).toString(), Gravity.BOTTOM or Gravity.END)
        }
    }

    private fun addLabel(text: String, gravity: Int) {
        val label = TextView(context)
        label.text = text
        label.textSize = 10f
        label.setTextColor(Color.DKGRAY)
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity))
    }
}
