/*
 * The private Grid keeps its cells and its row, column and box masks in step, because every value
 * change goes through set or clear, which update all four. generate has fill build a full grid,
 * then removes cells one by one. After each removal it calls countSolutions with a limit of 2 and
 * puts the value back with set if the puzzle no longer has a single solution.
 */
package com.dalnevik.henrik.boardgames.Sudoku.generator

import com.dalnevik.henrik.boardgames.Sudoku.generator.SudokuBoard.SudokuLevel

/**
 * Fills a random full grid by backtracking, then empties cells in random order as long as the
 * puzzle keeps exactly one solution, until the level's number of givens is reached.
 */
object SudokuGenerator {

    @JvmStatic
    fun generate(level: SudokuLevel): SudokuBoard {
        // Givens are the cells left filled: EASY removes 81 − 40 = 41 cells and DIFFICULT removes
        // 55.
        val givens = when (level) {
            SudokuLevel.EASY -> 40
            SudokuLevel.MEDIUM -> 32
            SudokuLevel.DIFFICULT -> 26
        }
        while (true) {
            val grid = Grid()
            // An empty grid always has a full solution, so fill's result is not checked.
            grid.fill(0)

            var filled = 81
            for (cell in (0 until 81).shuffled()) {
                if (filled == givens) break
                val value = grid.cells[cell]
                grid.clear(cell)
                // A limit of 2 is enough to tell one solution from several, and it cuts the search
                // short.
                if (grid.countSolutions(2) == 1) filled-- else grid.set(cell, value)
            }
            // A pass can end above the target when every given left is needed for a unique
            // solution (a few percent of DIFFICULT grids); a fresh grid is tried then.
            if (filled == givens) {
                return SudokuBoard(Array(9) { row -> Array<Int?>(9) { col -> grid.cells[row * 9 + col] } })
            }
        }
    }

    /** Cells 0..80 row by row, plus bit masks (bit v set = digit v used) per row, column and box. */
    private class Grid {
        val cells = IntArray(81)
        private val rows = IntArray(9)
        private val cols = IntArray(9)
        private val boxes = IntArray(9)

        /**
         * For cell 40: 40 / 27 * 3 = 3, plus 40 % 9 / 3 = 1, which gives box 4.
         */
        private fun box(cell: Int) = cell / 27 * 3 + cell % 9 / 3

        /** Digits still allowed in the cell, as a bit mask. */
        private fun free(cell: Int) = (rows[cell / 9] or cols[cell % 9] or boxes[box(cell)]).inv() and 0x3FE

        private fun digits(mask: Int) = (1..9).filter { mask and (1 shl it) != 0 }

        fun set(cell: Int, value: Int) {
            val bit = 1 shl value
            cells[cell] = value
            rows[cell / 9] = rows[cell / 9] or bit
            cols[cell % 9] = cols[cell % 9] or bit
            boxes[box(cell)] = boxes[box(cell)] or bit
        }

        fun clear(cell: Int) {
            // Clearing the bit is correct only because no other cell in that row, column or box
            // holds the same digit. This holds because every set uses a digit that free() allows.
            val bit = (1 shl cells[cell]).inv()
            cells[cell] = 0
            rows[cell / 9] = rows[cell / 9] and bit
            cols[cell % 9] = cols[cell % 9] and bit
            boxes[box(cell)] = boxes[box(cell)] and bit
        }

        /** Fills the cells from [cell] on with random digits; false when no digit fits. */
        fun fill(cell: Int): Boolean {
            if (cell == 81) return true
            for (value in digits(free(cell)).shuffled()) {
                set(cell, value)
                if (fill(cell + 1)) return true
                clear(cell)
            }
            return false
        }

        /** Counts solutions, stopping at [limit]. Tries the empty cell with the fewest options first. */
        fun countSolutions(limit: Int): Int {
            var best = -1
            var bestCount = 10
            for (cell in 0 until 81) {
                if (cells[cell] != 0) continue
                val count = Integer.bitCount(free(cell))
                if (count < bestCount) {
                    best = cell
                    bestCount = count
                    if (count <= 1) break
                }
            }
            // A full grid counts as one solution. A cell with no allowed digit is chosen at once,
            // and its empty digit list returns 0.
            if (best == -1) return 1

            var solutions = 0
            for (value in digits(free(best))) {
                set(best, value)
                // Passing limit − solutions stops deeper calls once the total reaches the limit.
                // For example, after one solution with limit 2, the next branch stops at its first
                // solution.
                solutions += countSolutions(limit - solutions)
                clear(best)
                if (solutions >= limit) break
            }
            return solutions
        }
    }
}
