/*
 * Keeps one chess position and enforces the rules on it. targets gives each piece's raw pattern
 * and castlings adds the king's two-column jumps. legalMoves replays each candidate with play on a
 * copy and drops those that leave the mover's king attacked. move is the only method that changes
 * the live board: it plays a legal move, then updates the en passant square, castling rights and
 * side to move. checkedKing, isCheckmate and isStalemate all judge the side to move.
 */
package com.dalnevik.henrik.boardgames.Chess

import kotlin.math.abs

/**
 * Chess rules on an 8x8 board of piece codes, indexed [row][col] with row 0 at the top. White
 * starts on rows 6 and 7 and its pawns move toward row 0. Codes: white pawn 1, rook 10, knight 11,
 * bishop 12, queen 13, king 14; black pawn 2, rook 20 ... king 24; 0 is an empty square.
 */
class ChessRules(start: Array<IntArray>, whiteToMove: Boolean) {
    val board = Array(8) { start[it].copyOf() }
    var whiteToMove = whiteToMove
        private set

    // Start squares (row * 8 + col) of kings and rooks that have not moved yet.
    private val unmoved = mutableSetOf<Int>()

    // The square a pawn skipped with a double step in the last move, if any.
    private var enPassant: Pair<Int, Int>? = null

    /** The standard opening position, white to move. */
    constructor() : this(startPosition(), true)

    init {
        // A right is granted only where the piece really stands. Squares 56, 60 and 63 are white's
        // rook, king and rook on row 7; squares 0, 4 and 7 are black's on row 0.
        for ((square, piece) in listOf(56 to 10, 60 to 14, 63 to 10, 0 to 20, 4 to 24, 7 to 20))
            if (board[square / 8][square % 8] == piece) unmoved.add(square)
    }

    fun isWhite(piece: Int) = piece == 1 || piece in 10..14

    /** Target squares of the piece on (row, col) if it belongs to the side to move. */
    fun legalMoves(row: Int, col: Int): List<Pair<Int, Int>> {
        // An empty square, or a piece of the side not to move, has no moves.
        if (!isOwn(board[row][col], whiteToMove)) return emptyList()
        return (targets(row, col) + castlings(row, col)).filter { (toRow, toCol) ->
            val after = copyBoard()
            // Any promotion code gives the same answer here, because only the occupied square
            // matters for exposing the own king.
            play(after, row, col, toRow, toCol, 4)
            val (kingRow, kingCol) = king(after, whiteToMove)
            !attacked(after, kingRow, kingCol, !whiteToMove)
        }
    }

    fun isPromotion(fromRow: Int, fromCol: Int, toRow: Int) =
        board[fromRow][fromCol] in 1..2 && (toRow == 0 || toRow == 7)

    /**
     * Plays a legal move of the side to move; returns false and changes nothing if it is illegal.
     * [promotion] is the promotion dialog's code: 1 rook, 2 knight, 3 bishop, 4 queen.
     */
    fun move(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int, promotion: Int = 4): Boolean {
        if (toRow to toCol !in legalMoves(fromRow, fromCol)) return false
        // Computed before play, because play empties the from square.
        val doubleStep = board[fromRow][fromCol] in 1..2 && abs(toRow - fromRow) == 2
        play(board, fromRow, fromCol, toRow, toCol, promotion)
        // Example: a white pawn moving from (6, 4) to (4, 4) leaves (5, 4). Any other move clears
        // it, so en passant is possible only on the very next move.
        enPassant = if (doubleStep) (fromRow + toRow) / 2 to fromCol else null
        // Removing both squares drops the right of a king or rook that moves, and of a rook
        // captured on its start square.
        unmoved.removeAll(listOf(fromRow * 8 + fromCol, toRow * 8 + toCol))
        whiteToMove = !whiteToMove
        return true
    }

    /** The square of the side-to-move's king if it is in check, else null. */
    fun checkedKing(): Pair<Int, Int>? {
        val (row, col) = king(board, whiteToMove)
        return if (attacked(board, row, col, !whiteToMove)) row to col else null
    }

    fun isCheckmate() = checkedKing() != null && noLegalMove()

    fun isStalemate() = checkedKing() == null && noLegalMove()

    fun copyBoard() = Array(8) { board[it].copyOf() }

    private fun noLegalMove() = (0..7).all { row -> (0..7).all { legalMoves(row, it).isEmpty() } }

    private fun isOwn(piece: Int, white: Boolean) = piece != 0 && isWhite(piece) == white

    private fun king(b: Array<IntArray>, white: Boolean): Pair<Int, Int> {
        val code = if (white) 14 else 24
        // first throws NoSuchElementException when that king is absent, so every board passed here
        // must hold both kings.
        val square = (0..63).first { b[it / 8][it % 8] == code }
        return square / 8 to square % 8
    }

    // Squares the piece on (row, col) moves to by its own pattern, without castling or check.
    private fun targets(row: Int, col: Int): List<Pair<Int, Int>> {
        val piece = board[row][col]
        val white = isWhite(piece)
        val result = mutableListOf<Pair<Int, Int>>()
        fun open(r: Int, c: Int) = inside(r, c) && !isOwn(board[r][c], white)
        fun steps(directions: List<Pair<Int, Int>>) {
            for ((dr, dc) in directions) if (open(row + dr, col + dc)) result.add(row + dr to col + dc)
        }
        fun slides(directions: List<Pair<Int, Int>>) {
            for ((dr, dc) in directions) {
                var r = row + dr
                var c = col + dc
                while (inside(r, c) && board[r][c] == 0) {
                    result.add(r to c)
                    r += dr
                    c += dc
                }
                // The slide stops at the first occupied square, which is added only if it holds an
                // enemy piece.
                if (open(r, c)) result.add(r to c)
            }
        }
        when (kind(piece)) {
            ROOK -> slides(STRAIGHT)
            BISHOP -> slides(DIAGONAL)
            QUEEN -> slides(STRAIGHT + DIAGONAL)
            KNIGHT -> steps(JUMPS)
            KING -> steps(STRAIGHT + DIAGONAL)
            PAWN -> {
                val r = row + if (white) -1 else 1
                if (board[r][col] == 0) {
                    result.add(r to col)
                    // Two rows forward: for white from row 6, r = 5 and r2 = 4. The double step
                    // needs the start row and both squares empty.
                    val r2 = r + r - row
                    if (row == (if (white) 6 else 1) && board[r2][col] == 0) result.add(r2 to col)
                }
                for (c in listOf(col - 1, col + 1)) {
                    // Diagonal steps only capture an enemy piece or move onto the en passant
                    // square.
                    if (inside(r, c) && (isOwn(board[r][c], !white) || r to c == enPassant)) result.add(r to c)
                }
            }
        }
        return result
    }

    // Castling targets of an unmoved king that is not in check, with empty squares up to an
    // unmoved rook and an unattacked square to pass. Landing in check is left to legalMoves.
    private fun castlings(row: Int, col: Int): List<Pair<Int, Int>> {
        if (row * 8 + col !in unmoved || kind(board[row][col]) != KING) return emptyList()
        if (attacked(board, row, col, !whiteToMove)) return emptyList()
        return listOf(0, 7).filter { rookCol ->
            val side = if (rookCol > col) 1 else -1
            // Example, white king on (7, 4): the king side needs (7, 5) and (7, 6) empty and (7,
            // 5) unattacked, and gives (7, 6). The queen side needs columns 1 to 3 empty and (7,
            // 3) unattacked, and gives (7, 2).
            row * 8 + rookCol in unmoved &&
                (minOf(col, rookCol) + 1 until maxOf(col, rookCol)).all { board[row][it] == 0 } &&
                !attacked(board, row, col + side, !whiteToMove)
        }.map { row to if (it > col) col + 2 else col - 2 }
    }

    private fun attacked(b: Array<IntArray>, row: Int, col: Int, byWhite: Boolean): Boolean {
        fun holds(r: Int, c: Int, vararg kinds: Int) =
            inside(r, c) && isOwn(b[r][c], byWhite) && kind(b[r][c]) in kinds
        fun ray(directions: List<Pair<Int, Int>>, vararg kinds: Int) = directions.any { (dr, dc) ->
            var r = row + dr
            var c = col + dc
            while (inside(r, c) && b[r][c] == 0) {
                r += dr
                c += dc
            }
            holds(r, c, *kinds)
        }
        // A white pawn attacks one row up, so a white pawn attacking (row, col) sits one row below
        // it. Example: a pawn on (6, 3) attacks (5, 2) and (5, 4).
        val pawnRow = row + if (byWhite) 1 else -1
        // Adjacent kings count as attackers, so legalMoves keeps the two kings apart.
        return holds(pawnRow, col - 1, PAWN) || holds(pawnRow, col + 1, PAWN) ||
            JUMPS.any { (dr, dc) -> holds(row + dr, col + dc, KNIGHT) } ||
            (STRAIGHT + DIAGONAL).any { (dr, dc) -> holds(row + dr, col + dc, KING) } ||
            ray(STRAIGHT, ROOK, QUEEN) || ray(DIAGONAL, BISHOP, QUEEN)
    }

    // Moves the piece on board b, with the rook of a castling, the pawn taken en passant and
    // promotion. Does not check legality.
    private fun play(b: Array<IntArray>, fromRow: Int, fromCol: Int, toRow: Int, toCol: Int, promotion: Int) {
        val piece = b[fromRow][fromCol]
        // A pawn moving diagonally onto an empty square is an en passant capture. The taken pawn
        // stands beside the from square, on (fromRow, toCol).
        if (kind(piece) == PAWN && toCol != fromCol && b[toRow][toCol] == 0) b[fromRow][toCol] = 0
        if (kind(piece) == KING && abs(toCol - fromCol) == 2) {
            val rookCol = if (toCol > fromCol) 7 else 0
            // Example: king 4 to 6 moves the rook from column 7 to column 5; king 4 to 2 moves it
            // from column 0 to column 3.
            b[fromRow][(fromCol + toCol) / 2] = b[fromRow][rookCol]
            b[fromRow][rookCol] = 0
        }
        val promoted = kind(piece) == PAWN && (toRow == 0 || toRow == 7)
        // The dialog code maps onto the piece codes: for white, 10 + 4 - 1 = 13 is a queen and 10
        // + 2 - 1 = 11 is a knight.
        b[toRow][toCol] = if (promoted) (if (isWhite(piece)) 10 else 20) + promotion - 1 else piece
        b[fromRow][fromCol] = 0
    }

    private companion object {
        // Piece kinds: the last digit of a piece code, pawns apart.
        const val ROOK = 0
        const val KNIGHT = 1
        const val BISHOP = 2
        const val QUEEN = 3
        const val KING = 4
        const val PAWN = 5

        val STRAIGHT = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)
        val DIAGONAL = listOf(-1 to -1, -1 to 1, 1 to -1, 1 to 1)
        val JUMPS = listOf(-2 to -1, -2 to 1, -1 to -2, -1 to 2, 1 to -2, 1 to 2, 2 to -1, 2 to 1)

        /**
         * Codes below 10 are pawns; 0 also reads as PAWN, so callers check ownership first.
         */
        fun kind(piece: Int) = if (piece < 10) PAWN else piece % 10

        fun inside(row: Int, col: Int) = row in 0..7 && col in 0..7

        fun startPosition(): Array<IntArray> {
            // Rows 0 and 7 take this order plus 20 or 10, which puts the queen on column 3 and the
            // king on column 4.
            val back = intArrayOf(ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK)
            return Array(8) { row ->
                IntArray(8) { when (row) { 0 -> 20 + back[it]; 1 -> 2; 6 -> 1; 7 -> 10 + back[it]; else -> 0 } }
            }
        }
    }
}
