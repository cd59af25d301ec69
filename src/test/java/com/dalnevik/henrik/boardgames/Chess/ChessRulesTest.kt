/*
 * Unit tests of ChessRules built directly from a board array. position places numeric piece codes
 * on the given squares and chooses the side to move. Each test checks a rule that needs more than
 * one piece's own move: castling through an attacked square, en passant timing, promotion choice
 * and stalemate.
 */
package com.dalnevik.henrik.boardgames.Chess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessRulesTest {
    // A position from "square=piece" pairs such as "7,4=14"; every other square is empty
    private fun position(vararg pieces: String, whiteToMove: Boolean = true) = ChessRules(
        Array(8) { IntArray(8) }.also { board ->
            pieces.forEach { val (r, c, p) = it.split(',', '=').map(String::toInt); board[r][c] = p }
        }, whiteToMove)

    @Test
    fun castlingNotThroughCheckAndMovesTheRook() {
        // The code-20 piece on 0,5 makes castling to 7,6 illegal. Without it, castling also moves
        // the rook from 7,7 to 7,5.
        val attacked = position("7,4=14", "7,7=10", "0,5=20", "0,0=24")
        assertFalse((7 to 6) in attacked.legalMoves(7, 4))
        assertFalse(attacked.move(7, 4, 7, 6))
        val free = position("7,4=14", "7,7=10", "7,0=10", "0,0=24")
        assertTrue(free.move(7, 4, 7, 6))
        assertEquals(10, free.board[7][5])
        assertEquals(0, free.board[7][7])
    }

    @Test
    fun enPassantOnlyRightAfterTheDoubleStep() {
        // Black's double step lands on 3,3 beside the white pawn on 3,4, which may take it on 2,3
        // and empty 3,3.
        val rules = position("3,4=1", "1,3=2", "1,7=2", "7,4=14", "0,4=24", whiteToMove = false)
        rules.move(1, 3, 3, 3)
        assertTrue(rules.move(3, 4, 2, 3))
        assertEquals(0, rules.board[3][3])
        // With one more pair of moves in between, 2,3 is no longer offered.
        val late = position("3,4=1", "1,3=2", "1,7=2", "6,0=1", "7,4=14", "0,4=24", whiteToMove = false)
        late.move(1, 3, 3, 3)
        late.move(6, 0, 5, 0)
        late.move(1, 7, 2, 7)
        assertFalse((2 to 3) in late.legalMoves(3, 4))
    }

    @Test
    fun promotionGivesTheChosenPiece() {
        val rules = position("1,0=1", "6,7=2", "7,4=14", "0,4=24")
        assertTrue(rules.isPromotion(1, 0, 0))
        rules.move(1, 0, 0, 0, 2)
        assertEquals(11, rules.board[0][0])
        rules.move(6, 7, 7, 7, 4)
        assertEquals(23, rules.board[7][7])
    }

    @Test
    fun stalemateIsNoCheckmate() {
        // Black is not in check and has no legal move, so it is stalemate and no king is marked.
        val rules = position("0,7=24", "2,6=13", "1,5=14", whiteToMove = false)
        assertTrue(rules.isStalemate())
        assertFalse(rules.isCheckmate())
        assertEquals(null, rules.checkedKing())
    }
}
