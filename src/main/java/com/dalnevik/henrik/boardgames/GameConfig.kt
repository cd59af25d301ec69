/*
 * Supplies per-game layout values as top-level functions of a Context. cellsPerRow reads the
 * "currentGame" preference. defaultRankingThreshold reads the current game only when the context
 * is an ActivityBaseNew, and returns 0 otherwise. The sudoku margins add 4 pixels after columns
 * and rows 2 and 5, the edges of the first two 3x3 blocks.
 */
package com.dalnevik.henrik.boardgames

import android.content.Context
import android.preference.PreferenceManager
import com.chess.online.boardfree.R

/** Board cells per row for the current game (the "currentGame" pref). */
fun cellsPerRow(context: Context): Int {
    // A missing or unlisted currentGame value falls back to 8 cells.
    return when (PreferenceManager.getDefaultSharedPreferences(context).getString("currentGame", "")) {
        "Tictactoe" -> 12
        "Sudoku" -> 9
        "Connect4" -> 7
        "Memory" -> 5
        else -> 8
    }
}

/** Colour resource id of the areas around the board. */
fun themeColor(context: Context): Int = R.color.boardTheme

/** An interstitial is shown every this many games. */
fun adInterval(context: Context): Int = 3

/** The current game's ranking threshold, used until one is stored. */
fun defaultRankingThreshold(context: Context): Int =
        if (context is ActivityBaseNew) context.currentGame.rankingThreshold else 0

/** Thicker line right of the 3x3 blocks of the sudoku grid, in pixels. */
fun sudokuRightMargin(row: Int, col: Int): Int = if (col == 2 || col == 5) 4 else 0

/** Thicker line below the 3x3 blocks of the sudoku grid, in pixels. */
fun sudokuBottomMargin(row: Int, col: Int): Int = if (row == 2 || row == 5) 4 else 0
