package com.dalnevik.henrik.boardgames.Helpclasses

import java.io.Serializable

// X is the column and Y the row of a board
class Move(val fromX: Int, val fromY: Int, val toX: Int, val toY: Int, val isValid: Boolean = true) : Serializable

// One recorded position of a game: the board, the move that led to it and a king in check as (row, column)
class BoardState(
    val board: Array<IntArray>,
    val lastMove: Move? = null,
    val checkedKing: Pair<Int, Int>? = null
) : Serializable
