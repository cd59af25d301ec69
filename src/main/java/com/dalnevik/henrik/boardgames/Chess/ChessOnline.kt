/*
 * Runs an online chess match on ActivityGame, with a ChessRules instance holding the position.
 * Taps go through onCellClick to play, which applies the move, sends it as five integers and calls
 * afterMove. Received turns reach afterMove through onOpponentTurn, after the same rules.move
 * check. afterMove flips hostPlayer, records the position in recentGames, redraws the board and
 * ends the game on mate or stalemate.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.BoardState
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.GameWinner
import com.dalnevik.henrik.boardgames.Helpclasses.Move

// The online chess game: the host plays white and moves first, the joiner plays black
class ChessOnline : ActivityGame() {
    private val rules = ChessRules()
    /**
     * Square of the piece the player has picked, highlighted by refreshBoard; null when nothing is
     * picked.
     */
    private var selected: Pair<Int, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This game has started, so the next match may launch a new one in its place.
        gameLaunched = false
        finishOnLaunch = true
        txtChatWindow = TextView(this)

        val background = findViewById<LinearLayout>(R.id.ll_background)
        background.background = getDrawable(R.drawable.ic_wood)
        // Checkered background: squares with an even row + col, such as (0, 0) or (3, 5), get the
        // white cell.
        background.createGrid(8, 8, getColor = { r, c ->
            if ((r + c) % 2 == 0) R.drawable.background_cell_checkers_white else R.drawable.background_cell_checkers_transparent
        }, flip = true)
        findViewById<LinearLayout>(R.id.ll_rows).createGrid(8, 8, onClick = { r, c -> onCellClick(r, c) }, padding = 4, flip = true)
        findViewById<LinearLayout>(R.id.ll_alphabet).createAlphabetGrid(flip = player2)
        refreshBoard()

        updatePlayers(opponent2)
        findViewById<BottomField>(R.id.bottomfield).setButtons(
            onChat = createChatAction(),
            onExit = createExitAction(),
            onSettings = openSettingsDialog(showLastMove = true, togglePieceStyle = { refreshBoard() })
        )
        listenForUpdates { turn -> onOpponentTurn(turn.map { it.toInt() }) }
        if (!player2) showOpponentConnecting() else sendPlayer2Id()
    }

    private fun onCellClick(row: Int, col: Int) {
        if (isGameOver || !isMyTurn()) return
        val from = selected
        if (from != null && (row to col) in rules.legalMoves(from.first, from.second)) {
            selected = null
            // The selection is cleared before the move or the promotion dialog, so the redraw
            // after the move shows no picked square.
            if (rules.isPromotion(from.first, from.second, row)) {
                showPromotionDialog(!player2, { piece -> play(from.first, from.second, row, col, piece) }, getChessPieces())
            } else {
                // 4 is the queen code; ChessRules reads it only when a pawn promotes.
                play(from.first, from.second, row, col, 4)
            }
        } else {
            // Only squares with at least one legal move can be picked, which limits picking to the
            // side to move. Tapping an empty or enemy square clears the selection.
            selected = if (rules.legalMoves(row, col).isNotEmpty()) row to col else null
            refreshBoard()
        }
    }

    private fun play(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int, promotion: Int) {
        rules.move(fromRow, fromCol, toRow, toCol, promotion)
        // The list layout [fromRow, fromCol, toRow, toCol, promotion] is the one onOpponentTurn
        // reads.
        sendTurn(arrayListOf(fromRow, fromCol, toRow, toCol, promotion))
        afterMove(fromRow, fromCol, toRow, toCol)
    }

    private fun onOpponentTurn(turn: List<Int>) {
        // A turn that arrives during this player's own turn, or that rules.move rejects, changes
        // nothing.
        if (!isMyTurn() && rules.move(turn[0], turn[1], turn[2], turn[3], turn[4])) {
            afterMove(turn[0], turn[1], turn[2], turn[3])
        }
    }

    private fun afterMove(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int) {
        hostPlayer = !hostPlayer
        // Move takes the column first, so the coordinates are swapped here. copyBoard stores a
        // snapshot that later moves do not alter.
        recentGames.add(BoardState(rules.copyBoard(), Move(fromCol, fromRow, toCol, toRow), rules.checkedKing()))
        refreshBoard()
        when {
            // whiteToMove has already flipped, so the mated side is the one now to move: white
            // mated gives PLAYER2, black mated gives PLAYER1.
            rules.isCheckmate() -> onGameEnded(if (rules.whiteToMove) GameWinner.PLAYER2 else GameWinner.PLAYER1)
            rules.isStalemate() -> onGameEnded(GameWinner.DRAW)
        }
    }

    override fun refreshBoard() {
        val last = recentGames.lastOrNull()?.lastMove
        val checked = rules.checkedKing()
        for (r in 0 until 8) for (c in 0 until 8) {
            val cell = getRowCell(r, c)
            cell.setImageResource(pieceImage(rules.board[r][c]))
            // Highlight priority: a checked king first, then the selected square, then both
            // squares of the last move when that setting is on.
            cell.setBackgroundResource(when {
                r to c == checked -> R.drawable.king_checked
                r to c == selected -> R.drawable.background_last_move
                isShowLastMove() && last != null && (r == last.fromY && c == last.fromX || r == last.toY && c == last.toX) -> R.drawable.background_last_move
                else -> R.color.transparent
            })
        }
    }

    private fun pieceImage(piece: Int): Int {
        // Any non-empty piece style selects the retro images for rook, knight, bishop and queen.
        // Pawns and kings have one image each, and code 0 or an unknown code maps to transparent.
        val retro = getChessPieces() != ""
        return when (piece) {
            1 -> R.drawable.ic_white_pawn
            10 -> if (retro) R.drawable.ic_white_tower_retro2 else R.drawable.ic_white_tower
            11 -> if (retro) R.drawable.ic_white_horse_retro2 else R.drawable.ic_white_horse
            12 -> if (retro) R.drawable.ic_white_runner_retro2 else R.drawable.ic_white_runner
            13 -> if (retro) R.drawable.ic_white_queen_retro2 else R.drawable.ic_white_queen
            14 -> R.drawable.ic_white_king
            2 -> R.drawable.ic_black_pawn
            20 -> if (retro) R.drawable.ic_black_tower_retro2 else R.drawable.ic_black_tower
            21 -> if (retro) R.drawable.ic_black_horse_retro2 else R.drawable.ic_black_horse
            22 -> if (retro) R.drawable.ic_black_runner_retro2 else R.drawable.ic_black_runner
            23 -> if (retro) R.drawable.ic_black_queen_retro2 else R.drawable.ic_black_queen
            24 -> R.drawable.ic_black_king
            else -> R.color.transparent
        }
    }
}
