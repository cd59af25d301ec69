/*
 * Two sudoku play modes: classic, and classic with help.
 */
package com.dalnevik.henrik.boardgames.Sudoku

enum class SudokuMode { CLASSIC, CLASSIC_HELP }
