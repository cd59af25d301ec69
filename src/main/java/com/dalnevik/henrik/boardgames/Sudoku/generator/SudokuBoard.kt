/*
 * Wraps a generated grid and names the generator's three difficulty levels.
 */
package com.dalnevik.henrik.boardgames.Sudoku.generator

/**
 * A 9×9 puzzle, row by row; 0 is an empty cell.
 */
class SudokuBoard(val matrix: Array<Array<Int?>>) {
    enum class SudokuLevel { EASY, MEDIUM, DIFFICULT }
}
