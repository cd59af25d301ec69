/*
 * A centred TextView for one sudoku cell whose text colour tells given numbers (grey) from entered
 * ones (black).
 */
package com.dalnevik.henrik.boardgames.Sudoku

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

// One sudoku cell: its number centered, given numbers (hints) in grey
class SudokuCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    init {
        gravity = Gravity.CENTER
    }

    /**
     * Text and colour are always set together.
     */
    fun setValue(value: String, isHint: Boolean) {
        text = value
        setTextColor(if (isHint) Color.GRAY else Color.BLACK)
    }
}
