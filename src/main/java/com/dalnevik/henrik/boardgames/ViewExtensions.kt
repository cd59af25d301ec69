/*
 * Compiles to a Java class named ViewExtensions. Java callers use
 * ViewExtensions.setRoundedBackground(view, ...) and, with no @JvmOverloads, must pass all four
 * arguments.
 */
@file:JvmName("ViewExtensions")

package com.dalnevik.henrik.boardgames

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.chess.online.boardfree.R

/**
 * Gives the view a rounded background with an optional border. The colours are colour resource
 * ids; the width and radius are in pixels.
 */
fun View.setRoundedBackground(borderWidth: Int = 0, borderColor: Int = R.color.transparent,
                              cornerRadius: Int = 20, backgroundColor: Int = R.color.white) {
    val drawable = GradientDrawable()
    // Both colours go through ContextCompat.getColor, so they must be colour resource ids, not
    // colour values.
    drawable.setColor(ContextCompat.getColor(context, backgroundColor))
    // A width of 0 draws no border.
    drawable.setStroke(borderWidth, ContextCompat.getColor(context, borderColor))
    drawable.setCornerRadius(cornerRadius.toFloat())
    background = drawable
}
