/*
 * Writes saved and latest games to the list files, opens the profile page and replays each game
 * through the Saved games dialog, checking that every game type draws its board and moves.
 * openMoves picks a row in the alert list and returns the move items of the RecyclerView in the
 * dialog that follows. cell and size reach into a layer's rows and columns: back holds pieces,
 * front holds move and check marks. img and bg read which drawable resource a view was given.
 */
package com.dalnevik.henrik.boardgames

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chess.online.boardfree.R
import com.chess.online.boardfree.R.drawable.*
import com.dalnevik.henrik.boardgames.Helpclasses.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SavedGamesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val back = R.id.ll_summary_bg
    private val front = R.id.ll_summary_fg

    /**
     * Every game has the same date and WIN, so list titles differ only by type; the opponent is
     * named after the type.
     */
    private fun game(type: String, flipped: Boolean, vararg states: BoardState) =
        Game(ActivePlayer(type), ActivePlayer("me"), "01/02/2025", flipped, GameResult.WIN, type, states.toList())

    // A board with pieces given as row, column, code triples
    private fun board(rows: Int, cols: Int, vararg p: Int) =
        Array(rows) { IntArray(cols) }.also { for (i in p.indices step 3) it[p[i]][p[i + 1]] = p[i + 2] }

    // Taps Saved games, then the row; returns the move items of the dialog's RecyclerView
    private fun openMoves(profile: ActivityBackground, row: Int): List<ViewGroup> {
        profile.findViewById<View>(R.id.btn_profile_saved).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row)
        val list = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        val items = (list.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until items.childCount).map { items.getChildAt(it) as ViewGroup }
    }

    /**
     * A layer is a ViewGroup of rows, each a ViewGroup of cells; size reports rows to columns of
     * the first row.
     */
    private fun ViewGroup.cell(layer: Int, r: Int, c: Int) = (findViewById<ViewGroup>(layer).getChildAt(r) as ViewGroup).getChildAt(c)
    private fun ViewGroup.size(layer: Int) = findViewById<ViewGroup>(layer).let { it.childCount to (it.getChildAt(0) as ViewGroup).childCount }
    private fun img(v: View) = shadowOf((v as ImageView).drawable).createdFromResId
    private fun bg(v: View) = shadowOf(v.background).createdFromResId

    @Test
    fun savedAndLatestGamesShowTheirMovesOnEachGamesBoard() {
        val e4 = board(8, 8, 0, 4, 24, 4, 4, 1)
        ActivityBaseNew.writeListFile(app, "saved_games_key2", listOf(
            game("Chess", false, BoardState(board(8, 8, 6, 4, 1)), BoardState(e4, Move(4, 6, 4, 4)), BoardState(e4, Move(4, 6, 4, 4), Pair(0, 4))),
            game("Tictactoe", false, BoardState(board(12, 12, 11, 11, 2))),
            game("Sudoku", false, BoardState(board(9, 9, 1, 2, 7), Move(2, 1, 2, 1, false))),
            game("Reversi", false, BoardState(board(8, 8, 3, 3, 1))),
            game("Connect4", false, BoardState(board(6, 7, 5, 6, 1)))))
        ActivityBaseNew.writeListFile(app, "latest_games_key2", listOf(game("Checkers", true, BoardState(board(8, 8, 2, 1, 22)))))
        val profile = Robolectric.buildActivity(ActivityBackground::class.java,
            Intent(app, ActivityBackground::class.java).putExtra("menuItem", 1)).setup().get()

        val chess = openMoves(profile, 0)
        // Saved games come before latest ones, each titled type, date and result separated by two
        // spaces.
        assertEquals(listOf("Chess", "Tictactoe", "Sudoku", "Reversi", "Connect4", "Checkers").map { "$it  01/02/2025  WIN" },
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        // The item for the third state reads Move #3.
        assertEquals("Move #3", chess.last().findViewById<TextView>(R.id.txt_summary_turn).text.toString())
        // There is one item per state: the second holds the e4 move, and the third adds the check
        // at row 0, column 4.
        val (_, e4Move, checkMove) = chess
        assertEquals(listOf(ic_white_pawn, ic_black_king), listOf(e4Move.cell(back, 4, 4), e4Move.cell(back, 0, 4)).map(::img))
        // Both squares of the last move are marked; while a king is in check only its square is
        assertEquals(listOf(background_last_move, background_last_move, king_checked, background_cell_checkers_transparent),
            listOf(e4Move.cell(front, 6, 4), e4Move.cell(front, 4, 4), checkMove.cell(front, 0, 4), checkMove.cell(front, 4, 4)).map(::bg))

        val (tic, sudoku, reversi, c4, checkers) = (1..5).map { openMoves(profile, it)[0] }
        // Tictactoe keeps its 12 by 12 grid, Sudoku 9 by 9, and Connect4 6 by 7 on both layers.
        assertEquals(listOf(12 to 12, 9 to 9, 6 to 7, 6 to 7), listOf(tic.size(back), sudoku.size(back), c4.size(back), c4.size(front)))
        assertEquals(listOf(ic_player1_reversi, ic_player1_connect4, ic_c4_fg), listOf(img(reversi.cell(back, 3, 3)), img(c4.cell(back, 5, 6)), bg(c4.cell(front, 5, 6))))
        // The Sudoku move's cell has its number and a border, red as the move was invalid; a flipped board turns
        val moved = sudoku.cell(back, 1, 2) as TextView
        // Move(2, 1, 2, 1, false) names column 2 before row 1, which is why the marked cell is
        // cell(back, 1, 2).
        assertEquals("7" to app.getColor(R.color.red), moved.text.toString() to (moved.background as GradientDrawable).color!!.defaultColor)
        // The flipped Checkers board is rotated 180 degrees, and each piece is turned by the same
        // amount.
        val king = checkers.cell(back, 2, 1)
        assertEquals(Triple(180f, 180f, ic_disc_black_king), Triple(checkers.findViewById<View>(back).rotation, king.rotation, img(king)))
    }
}
