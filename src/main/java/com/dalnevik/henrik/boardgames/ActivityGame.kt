/*
 * Serves as the shared base screen for the board games: it builds cell grids, runs online matches
 * through a Firebase Realtime Database game node, and turns each result into stored points,
 * experience and counters. Moves, chat lines, draw offers and quits all travel as one Update value
 * written to the opponent's "update" child. listenForUpdates watches this player's own child and
 * passes each Update to handleUpdate. Online games end through gameEnded, onOpponentQuit or
 * onConnectionError, each of which acts only while isGameOver is false; local games end through
 * gameEndedCPU or finishWithWinner. updateRatings must run, from showGameStartDialog, before any
 * result is settled, because winPoints and lossPoints stay 0.0 until then.
 */
package com.dalnevik.henrik.boardgames

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chess.online.boardfree.R
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.mukesh.countrypicker.CountryPicker
import com.dalnevik.henrik.boardgames.Chess.ChessCellView
import com.dalnevik.henrik.boardgames.Helpclasses.ActivePlayer
import com.dalnevik.henrik.boardgames.Helpclasses.BoardState
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.ConfirmDialog
import com.dalnevik.henrik.boardgames.Helpclasses.Game
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult
import com.dalnevik.henrik.boardgames.Helpclasses.GameWinner
import com.dalnevik.henrik.boardgames.Helpclasses.LoadingDialog
import com.dalnevik.henrik.boardgames.Helpclasses.RankedPlayer
import com.dalnevik.henrik.boardgames.Helpclasses.SettingsAdapter
import com.dalnevik.henrik.boardgames.Helpclasses.SettingsItem
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.Helpclasses.Update
import com.dalnevik.henrik.boardgames.Sudoku.SudokuCellView
import com.dalnevik.henrik.boardgames.Sudoku.SudokuMode

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.pow

open class ActivityGame : ActivityBaseNew() {
    /**
     * Points added on an online win. updateRatings sets it, and finishGame and updateRanking read
     * it.
     */
    private var winPoints = 0.0
    /**
     * Points taken away on a loss, a quit or a connection error. showGameStartDialog also stores
     * it as "pointsLostOnQuit".
     */
    var lossPoints = 0.0
        private set

    /**
     * Assigned only by listenForUpdates. removeGameListeners reads it, so that call needs
     * listenForUpdates to have run first or it throws UninitializedPropertyAccessException.
     */
    lateinit var childGameListener: ChildEventListener
    /**
     * Re-bound to the open chat dialog's text view each time createChatAction runs; addChatMessage
     * rewrites its whole text.
     */
    lateinit var txtChatWindow: TextView
    /**
     * Pixel edge of one square cell, set by setupBoard. Both grid builders use it as the row
     * height, so grids built before setupBoard get zero-height rows.
     */
    var cellSize = 0
        private set

    /**
     * Joins the messages with a newline between them and none after the last: ["a", "b"] gives
     * "a\nb", and an empty list gives "".
     */
    private fun buildChatText() = chatMessages.foldIndexed("") { i, acc, msg ->
        acc + msg + if (i == chatMessages.size - 1) "" else "\n"
    }

    /**
     * Decodes an Update from this player's node and acts on its type. Unknown types fall through
     * and do nothing.
     */
    private fun handleUpdate(snapshot: DataSnapshot, action: (ArrayList<Long>) -> Unit) {
        // A snapshot that does not decode to an Update is dropped.
        val update = snapshot.getValue(Update::class.java) ?: return
        // Only updates sent by opponent2 and addressed to myUsernameNew are handled; anything else
        // written to the node is ignored.
        if (update.updaterId != opponent2.userId || update.receiverId != myUsernameNew) return
        when (update.updateType) {
            "turn" -> {
                // The database returns whole numbers as Long, so the Int list written by sendTurn
                // arrives here as ArrayList<Long>.
                action(update.updateData as ArrayList<Long>)
            }
            "message" -> {
                // Null, empty and "." payloads are skipped, and so is every message while chat is
                // disabled.
                if (update.updateData != null && update.updateData != "" && update.updateData != "." && isChatEnabled()) {
                    addChatMessage(opponent2.userId, update.updateData as String)
                    findViewById<BottomField>(R.id.bottomfield).setChatNotification(true)
                    // The sound plays once per burst: the flag stays false until the chat dialog's
                    // close button sets it back to true.
                    if (findViewById<BottomField>(R.id.bottomfield).shouldPlayChatSound) {
                        findViewById<BottomField>(R.id.bottomfield).shouldPlayChatSound = false
                        playSound("chat")
                    }
                }
            }
            "quit" -> onOpponentQuit()
            "ask_draw" -> {
                // Both players asked for a draw: the game ends as a draw
                if (drawRequested) {
                    gameEnded(GameWinner.DRAW)
                    return
                }
                // The chat dialog reads this flag to relabel its draw button as an acceptance.
                drawOffered = true
                addChatMessage("", "${opponent2.userId} has offered you a draw.")
                // The offer line is always added to the chat as a system line; ignoring the
                // opponent only suppresses the notification and sound.
                if (!ignoringOpponent) {
                    findViewById<BottomField>(R.id.bottomfield).setChatNotification(true)
                    if (findViewById<BottomField>(R.id.bottomfield).shouldPlayChatSound) {
                        findViewById<BottomField>(R.id.bottomfield).shouldPlayChatSound = false
                        playSound("chat")
                    }
                }
            }
        }
    }

    /**
     * Builds a rows × columns grid of nested horizontal LinearLayouts, using ImageView cells when
     * isImage is set and SudokuCellView cells otherwise. onClick receives (row, col) of the tapped
     * cell. With weightSum equal to columns and weight 1 per cell, every cell takes an equal share
     * of the row width.
     */
    fun LinearLayout.createGrid(
        rows: Int,
        columns: Int,
        onClick: ((Int, Int) -> Unit)? = null,
        getColor: ((Int, Int) -> Int)? = null,
        resIcon: Int? = null,
        margin: Int? = null,
        padding: Int? = null,
        bg: Int? = null,
        isImage: Boolean = true,
        flip: Boolean = false
    ) {
        bg?.let {
            // bg is a color resource id, resolved here to a color value.
            setBackgroundColor(ContextCompat.getColor(this@ActivityGame, it))
        }
        (0 until rows).forEach { r ->
            val rowLayout = LinearLayout(this@ActivityGame)
            rowLayout.orientation = LinearLayout.HORIZONTAL
            rowLayout.weightSum = columns.toFloat()

            (0 until columns).forEach { c ->
                val view: View = if (isImage) ImageView(this@ActivityGame) else SudokuCellView(this@ActivityGame)

                // The starting width comes from a dimension resource. Weight 1 then spreads the
                // leftover row width equally across the cells.
                val params = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.my_value),
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f
                )

                margin?.let { m ->
                    if (isImage)
                        params.setMargins(m, m, m, m)
                    else if (c == 2 || c == 5)
                        params.setMargins(m, m, sudokuRightMargin(r, c) + m, sudokuBottomMargin(r, c) + m)
                }

                // This overrides the MATCH_PARENT height given above, so rows are exactly one cell
                // tall.
                params.height = cellSize

                padding?.let {
                    view.setPadding(it, it, it, it)
                }

                view.layoutParams = params
                getColor?.let {
                    // getColor is passed to getDrawable, so it must return a drawable resource id,
                    // not a color.
                    view.background = ContextCompat.getDrawable(this@ActivityGame, getColor(r, c))
                }
                // The cast works only for image grids; giving resIcon together with isImage =
                // false throws ClassCastException.
                resIcon?.let {
                    (view as ImageView).setImageResource(it)
                }

                // A listener is always attached, so with no onClick a tap is consumed and nothing
                // happens.
                view.setOnClickListener { onClick?.invoke(r, c) }

                // For player 2 each cell is turned 180° here, and the whole grid is turned 180°
                // below. The two turns cancel for each cell's content, so icons stay upright while
                // their positions are mirrored.
                if (flip && player2) {
                    view.rotation = 180f
                }
                rowLayout.addView(view)
            }

            addView(rowLayout)
        }
        if (flip && player2) {
            rotation = 180f
        }
    }

    /**
     * Builds a fixed 8×8 grid of ChessCellView without click handlers. Each cell receives its row,
     * column and the flip flag through setup, and the flip here is handled inside the cells rather
     * than by rotating the grid.
     */
    fun LinearLayout.createAlphabetGrid(
        margin: Int? = null,
        padding: Int? = null,
        flip: Boolean
    ) {
        (0 until 8).forEach { row ->
            val rowLayout = LinearLayout(this@ActivityGame)
            rowLayout.orientation = LinearLayout.HORIZONTAL
            rowLayout.weightSum = 8f

            (0 until 8).forEach { col ->
                val view = ChessCellView(this@ActivityGame)

                val params = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.my_value),
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f
                )
                margin?.let {
                    params.setMargins(it, it, it, it)
                }
                params.height = cellSize

                view.setup(row, col, flip)
                padding?.let {
                    view.setPadding(it, it, it, it)
                }

                view.layoutParams = params
                rowLayout.addView(view)
            }

            addView(rowLayout)
        }
    }

    /**
     * Maps a preference key to the label shown in the settings list; any unknown key shows "Hard".
     * For "soundDisabled", a disabled sound reads "Off".
     */
    fun getPref(pref: String): String {
        return when (pref) {
            "difficulty" -> getDifficultyName()
            "forcedCapture" -> if (isForcedCapture()) "On" else "Off"
            "chessPieces" -> if (getStringPref("chessPieces") == "") "Default" else "Retro"
            "soundDisabled" -> if (isSoundDisabled()) "Off" else "On"
            "showPossibleMoves" -> if (isShowPossibleMoves()) "On" else "Off"
            "showLastMove" -> if (isShowLastMove()) "On" else "Off"
            "sudokuMode" ->
                when (sudokuMode) {
                    SudokuMode.CLASSIC -> "Classic"
                    else -> "Strike"
                }
            else -> "Hard"
        }
    }

    /**
     * Returns a lambda, so the dialog is built only when the caller invokes it. Each flag adds one
     * row to the list. On dismiss, a change to difficulty, forced capture or Sudoku mode triggers
     * refreshBoard and an interstitial, while a changed piece style only calls togglePieceStyle.
     * Changes to sound and the two move hints trigger neither.
     */
    fun openSettingsDialog(
        showSound: Boolean = true,
        showPossibleMoves: Boolean = false,
        showDifficulty: Boolean = false,
        showSudokuMode: Boolean = false,
        showLastMove: Boolean = false,
        allowForcedCapture: Boolean = false,
        togglePieceStyle: (() -> Unit)? = null
    ): () -> Unit = {
        val dialog = Dialog(this, R.style.DialogStyle)

        try {
            // These values are captured when the dialog opens, so the dismiss listener can tell
            // whether anything changed while it was shown.
            val startDiff = getDifficulty()
            val forcedCapture = isForcedCapture()
            val sudokoMode = getStringPref("sudokuMode")
            val pieceStyle = getChessPieces()

            dialog.setOnDismissListener {
                if (startDiff != getDifficulty() || forcedCapture != isForcedCapture() || sudokoMode != getStringPref(
                        "sudokuMode"
                    )
                ) {
                    refreshBoard()
                    showInterstitial()
                }
                if (pieceStyle != getChessPieces())
                    togglePieceStyle?.invoke()
            }

            val view = layoutInflater.inflate(R.layout.dialog_settings_new, null)
            view.setRoundedBackground(cornerRadius = 40, backgroundColor = R.color.lightBlue)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val recycler = view.findViewById<RecyclerView>(R.id.rv_settings)

            val items = ArrayList<SettingsItem>()

            // Each SettingsItem gets two actions, one per arrow. Two-state options get the same
            // flip action twice; difficulty gets separate down and up actions.
            if (showSound) {
                items.add(
                    SettingsItem(
                        "Sound",
                        "soundDisabled",
                        R.drawable.ic_sound_on,
                        createSoundAction(),
                        createSoundAction()
                    )
                )
            }
            if (showPossibleMoves) {
                items.add(
                    SettingsItem(
                        "Show move help",
                        "showPossibleMoves",
                        R.drawable.ic_help,
                        createShowPossibleMovesAction(),
                        createShowPossibleMovesAction()
                    )
                )
            }
            if (showDifficulty) {
                items.add(
                    SettingsItem(
                        "Difficulty",
                        "difficulty",
                        R.drawable.ic_difficulty,
                        createDifficultyDownAction(),
                        createDifficultyUpAction()
                    )
                )
            }
            if (showSudokuMode) {
                items.add(
                    SettingsItem(
                        "Game mode",
                        "sudokuMode",
                        R.drawable.ic_game_mode,
                        createSudokuModeAction(),
                        createSudokuModeAction()
                    )
                )
            }
            if (showLastMove) {
                items.add(
                    SettingsItem(
                        "Show last move",
                        "showLastMove",
                        R.drawable.ic_showlastmove,
                        createShowLastMoveAction(),
                        createShowLastMoveAction()
                    )
                )
            }
            if (allowForcedCapture) {
                items.add(
                    SettingsItem(
                        "Forced capture",
                        "forcedCapture",
                        R.drawable.ic_forcedcapture,
                        createForcedCaptureAction(),
                        createForcedCaptureAction()
                    )
                )
            }
            // The piece-style row appears only when the caller passes a callback for redrawing the
            // pieces.
            if (togglePieceStyle != null) {
                items.add(
                    SettingsItem(
                        "Piece style",
                        "chessPieces",
                        R.drawable.ic_black_horse_retro2,
                        createPieceStyleAction(),
                        createPieceStyleAction()
                    )
                )
            }
            // Any exception while building the rows is swallowed, and the dialog is still shown,
            // possibly empty.
            recycler?.adapter = SettingsAdapter(items)
        } catch (e: Exception) { }
        dialog.show()
    }

    // Points at stake (1..9) from an Elo-style expected score of player 2
    fun updateRatings(rating1: Double, rating2: Double) {
        // Expected score of the rating2 side. With rating1 = 1200 and rating2 = 1000, 10^(200/400)
        // ≈ 3.162, so probability ≈ 0.240 and change = round(2.40) = 2. That gives winPoints 8 and
        // lossPoints 2 before the swap below.
        val probability = 1.0 / (1 + 10.0.pow((rating1 - rating2) / 400))
        val change = roundTo(10 * probability, 0)

        // Clamps the stake to 1..9. Only change 10 and change 0 are actually altered here; 9 and 1
        // give the same result as the general branch.
        if (change >= 9) {
            winPoints = 1.0
            lossPoints = 9.0
        } else if (change <= 1) {
            winPoints = 9.0
            lossPoints = 1.0
        } else {
            winPoints = 10 - change
            lossPoints = change
        }

        // The values above are computed from player 2's side, so player 1 swaps them. In the 1200
        // vs 1000 example, player 1 wins 2 and loses 8, while player 2 wins 8 and loses 2. Equal
        // ratings give 5 and 5.
        if (!player2) {
            val temp = winPoints
            winPoints = lossPoints
            lossPoints = temp
        }
    }

    fun roundTo(value: Double, places: Int): Double {
        // places must be zero or more; the factor is 10^places, so places = 0 rounds to a whole
        // number.
        if (places < 0) throw IllegalArgumentException()

        val factor = 10.0.pow(places).toLong()

        // Math.round rounds halves upward: roundTo(2.46, 1) gives round(24.6) = 25, which divided
        // by 10 is 2.5.
        return Math.round(value * factor).toDouble() / factor
    }

    /**
     * Confirming the dialog counts the game as a loss. It resets the streak, writes a "quit"
     * Update to the opponent's child, takes away lossPoints, and stops the timer and listeners
     * before closing the screen.
     */
    fun showQuitDialog(timeAnimation: ObjectAnimator) {
        val dialog = ConfirmDialog(this)
        val action = {
            showInterstitial()
            saveStringPref("gameFinished", "yes")
            saveIntPref("gameStreak", 0)
            addToPref("totalGamesPlayed", 1)
            addToPref(currentGame.id + "myOnlineGames", 1)
            currentGameNode.child(currentGameId).child(getAccountId(!player2))
                .child("update")
                .setValue(Update(myUsernameNew, opponent2.userId, "quit"))
            saveOnlinePoints(getOnlinePoints() - lossPoints.toInt())
            addToPref("${currentGame.id}myOnlineLosses", 1)
            saveGameStats()
            findViewById<TopField>(R.id.topfield).stopTimer()
            removeGameListeners(timeAnimation)
            gameListenersOn = false
            dialog.dismissDialog()
            finish()
        }
        dialog.setupQuestion(
            getString(R.string.quit_game_question),
            null,
            getString(R.string.if_you_quit_lose),
            getString(R.string.cancel),
            getString(R.string.quit),
            action
        )
        // The title is drawn in red to mark the question as a loss warning.
        dialog.setTitleColor(Color.parseColor("#ff1919"))
        dialog.showDialog()
    }

    /**
     * Fades the image to fully transparent over 500 ms and then removes it from layout with GONE.
     * The animation starts on the next frame without a start() call.
     */
    fun ImageView.fadeOut() {
        animate()
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { visibility = View.GONE }
            })
            .setDuration(500L)
    }

    /**
     * Settles an online game. It builds the result dialog, updates counters, experience and online
     * points, and swaps the bottom bar to a new-game button that re-enters the queue. Any
     * exception during this is swallowed, and the dialog is then not shown.
     */
    fun finishGame(
        result: GameResult,
        message: String?
    ) {
        try {
            val dialog = ConfirmDialog(this)

            // This action exists only for a win. showInterstitial runs it, asking to rate the app,
            // only when no ad is shown.
            val winAction: (() -> Unit)? = if (result == GameResult.WIN)
                { { askToRateApp() } } else null

            dialog.setOnConfirm {
                showInterstitial(winAction)
                if (dialog.isSaveGameChecked())
                    saveSavedGame(
                        Game(
                            opponent2,
                            buildActivePlayer(),
                            getDateString(),
                            player2,
                            result,
                            currentGame.id,
                            recentGames
                        )
                    )
            }
            // Saving is offered only once at least five board states have been recorded.
            if (recentGames.size >= 5) {
                dialog.showSaveOption()
            }

            // The recent-games log is written on a background thread unless the "save_latest_game"
            // preference holds a non-empty value.
            if (getStringPref("save_latest_game") == "") {
                runInBackground {
                    saveLatestGame(
                        Game(
                            opponent2,
                            buildActivePlayer(),
                            getDateString(),
                            player2,
                            result,
                            currentGame.id,
                            recentGames
                        )
                    )
                }
            }
            findViewById<BottomField>(R.id.bottomfield).onGameOver()
            // In a friends game the rematch code is the opponent's userId, taken from
            // getFriendGameCode; otherwise it is the empty string. Either way it is passed to
            // enterQueue when New game is tapped.
            val rematchCode = if (friendsGame) {
                incrementFriendGames()
                setLastPlayedUser(myUsernameNew)
                getFriendGameCode()
            } else {
                setLastPlayedUser(myUsernameNew)
                ""
            }
            gameListenersOn = false
            initRootRef()
            findViewById<BottomField>(R.id.bottomfield).setButtons(
                onNewGame = {
                    rematchRequested = true
                    enterQueue(rematchCode)
                }
            )
            saveStringPref("gameFinished", "yes")
            addToPref("totalGamesPlayed", 1)
            addToPref(currentGame.id + "myOnlineGames", 1)
            addToPref("totalOnlineGames", 1)
            // Experience and progress are read before anything is added, so the dialog can animate
            // from the old progress to the new one.
            val exp = getIntPref("myExp")
            val beginProgress = getExpProgress()
            // This must run before "lastGame" is stamped further down; otherwise it would always
            // see today's key and return false.
            val isStreakActive = claimDailyBonus()

            val level = levelForExp(exp)

            when (result) {
                GameResult.WIN -> {
                    playSound("win")
                    val expAmount = level * 10
                    // The daily bonus is the current streak times 30, read before the streak is
                    // raised below. For example, with streak 3 the bonus is 90 and getExpNeeded()
                    // is 3² + 15 = 24, so addExp receives 114.
                    val bonusValue = if (isStreakActive) getDailyBonus() else 0
                    addExp(getExpNeeded() + bonusValue)
                    val endProgress = getExpProgress()
                    val pointsText = "+${winPoints}"
                    dialog.setupResult(
                        getString(R.string.you_won), message, getString(R.string.points_small),
                        pointsText, Color.parseColor("#00FF00"), R.drawable.ic_crown2,
                        beginProgress, endProgress, expAmount,
                        bonusValue, level + 1, true, getExpNeeded()
                    )
                    saveOnlinePoints(getOnlinePoints() + winPoints.toInt())

                    addToPref("myOnlineWins", 1)
                    addToPref(currentGame.id + "myOnlineWins", 1)
                    addToPref("gameStreak", 1)
                    addPlayedCountry(opponent2.country)
                }
                GameResult.LOSE -> {
                    // The loss sound is delayed by 100 ms.
                    Handler().postDelayed({ playSound("lose") }, 100)
                    val expAmount = level * 4
                    // On a loss the daily bonus is level² + 30. For example, at level 4 the loss
                    // gives 16 plus 46 when the bonus is active, so experience rises by 62.
                    val bonusValue = if (isStreakActive) level * level + 30 else 0
                    val newExp = exp + expAmount + bonusValue
                    saveIntPref("myExp", newExp)
                    val endProgress = getExpProgress()
                    dialog.setupResult(
                        getString(R.string.you_lost), message, getString(R.string.points_small),
                        "-$lossPoints", Color.parseColor("#8b0000"), null, beginProgress,
                        endProgress, expAmount, bonusValue, level + 1, false
                    )
                    saveIntPref("gameStreak", 0)
                    saveOnlinePoints(getOnlinePoints() - lossPoints.toInt())
                    addToPref("${currentGame.id}myOnlineLosses", 1)
                }
                else -> {
                    val expAmount = level * 5
                    // On a draw the bonus is 2 × level + 30. At level 4 that gives 20 plus 38
                    // experience, and online points stay unchanged.
                    val bonusValue = if (isStreakActive) level * 2 + 30 else 0
                    val newExp = exp + expAmount + bonusValue
                    saveIntPref("myExp", newExp)
                    saveIntPref("gameStreak", 0)
                    val endProgress = getExpProgress()
                    dialog.setupResult(
                        getString(R.string.game_over), getString(R.string.nowinner),
                        getString(R.string.points_small), "+-0", Color.parseColor("#e5e500"),
                        null, beginProgress, endProgress, expAmount, bonusValue, level + 1, false
                    )
                }
            }
            // Stamps today's key, so later games the same day get false from claimDailyBonus.
            saveStringPref("lastGame", getDateKey())
            saveGameStats()

            dialog.showDialog()
        } catch (e: Exception) { }
    }

    /**
     * Ends a local two-player game. It adds no online points or experience, and New game simply
     * redraws the board.
     */
    fun finishWithWinner(winner: GameWinner) {
        isGameOver = true
        isGameActive = false

        addToPref("totalGamesPlayed", 1)
        findViewById<TopField>(R.id.topfield).showWinner(winner)
        findViewById<BottomField>(R.id.bottomfield).setButtons(
            onNewGame = {
                refreshBoard()
            }
        )
        findViewById<BottomField>(R.id.bottomfield).onCpuGameOver()

        showResultDialog(
            winner,
            findViewById<TopField>(R.id.topfield).player1Name,
            findViewById<TopField>(R.id.topfield).player2Name
        )
    }

    /**
     * Handles only the first end signal of an online game. Listeners are removed before the result
     * is settled, so later updates from the node cannot start a second ending.
     */
    fun gameEnded(winner: GameWinner, message: String? = null) {
        if (!isGameOver) {
            isGameOver = true
            findViewById<TopField>(R.id.topfield).showWinner(winner)

            val timeAnimation = findViewById<TopField>(R.id.topfield).timeAnimation
            removeGameListeners(timeAnimation)

            when (gameResultFor(winner)) {
                GameResult.WIN -> {
                    // Only the winner calls updateRanking, which also deletes the game node after
                    // a short delay.
                    updateRanking()
                    finishGame(GameResult.WIN, message)
                }
                GameResult.LOSE -> finishGame(GameResult.LOSE, message)
                GameResult.DRAW -> {
                    // On a draw, the player 1 side deletes the game node at once.
                    if (!player2) {
                        currentGameNode.child(currentGameId).removeValue()
                    }
                    // On a draw any message argument is replaced by the "no winner" text.
                    finishGame(GameResult.DRAW, getString(R.string.nowinner))
                }
            }
        }
    }

    fun showResultDialog(
        winner: GameWinner,
        p1Name: String,
        p2Name: String
    ) {
        val dialog = ConfirmDialog(this)
        // The rate-app prompt appears only when no ad would be shown.
        dialog.setOnConfirm {
            showInterstitial()
            if (!shouldShowAd()) askToRateApp()
        }
        // Anything other than DRAW or PLAYER1 is treated as a player 2 win.
        when (winner) {
            GameWinner.DRAW -> dialog.setGameOverTexts(getString(R.string.game_over), getString(R.string.nowinner), getString(R.string.are_you_equally_good))
            GameWinner.PLAYER1 -> dialog.setGameOverTexts(getString(R.string.game_over), p1Name + " " + getString(R.string.won), getString(R.string.you_can_do_better) + " " + p2Name)
            else -> dialog.setGameOverTexts(getString(R.string.game_over), p2Name + " " + getString(R.string.won), getString(R.string.you_can_do_better) + " " + p1Name)
        }

        playSound("win")
        dialog.showDialog()
    }

    // Builds the action that shows the result of a game against the computer
    fun createResultAction(context: Activity, gameResult: GameResult, message: String?): () -> Unit = {
        val dialog = ConfirmDialog(context)
        dialog.setOnConfirm { showInterstitial() }
        val title = when (gameResult) {
            // The message falls back to the "no winner" text when null, whatever the result.
            GameResult.WIN -> getString(R.string.you_won)
            GameResult.LOSE -> getString(R.string.you_lost)
            GameResult.DRAW -> getString(R.string.game_over)
        }
        dialog.setGameOverTexts(title, message ?: getString(R.string.nowinner), null)
        playSound(if (gameResult == GameResult.LOSE) "lose" else "win")
        dialog.showDialog()
    }

    /**
     * Puts the game first in the stored list. If that makes 21 entries, the oldest at index 20 is
     * dropped, so a list of at most 20 stays at 20.
     */
    fun saveLatestGame(game: Game) {
        val currentGames = getSavedGames("latest_games_key2").toMutableList()
        currentGames.add(0, game)
        if (currentGames.size > 20) {
            currentGames.removeAt(20)
        }
        try {
            writeListFile(this, "latest_games_key2", currentGames)
        } catch (e: IOException) {
            // A failed write is only printed, and the game is not kept.
            e.printStackTrace()
        }
    }

    /**
     * Listens on this player's own child. Both added and changed events are handled because the
     * first write creates the "update" child and every later write replaces it.
     */
    fun listenForUpdates(action: (ArrayList<Long>) -> Unit) {
        childGameListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                if (snapshot.key == "update") {
                    handleUpdate(snapshot, action)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                if (snapshot.key == "update") {
                    handleUpdate(snapshot, action)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) { }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(error: DatabaseError) { }
        }
        // getAccountId(player2) is this side's child; senders write to getAccountId(!player2),
        // which is the same child seen from the other device.
        val node = currentGameNode.child(currentGameId).child(getAccountId(player2))
        node.addChildEventListener(childGameListener)
    }

    /**
     * Making a move clears this side's pending draw request. The write replaces the previous
     * "update" value, so only the latest turn is stored.
     */
    fun sendTurn(value: ArrayList<Int>) {
        drawRequested = false
        currentGameNode.child(currentGameId).child(getAccountId(!player2)).child("update").setValue(
            Update(myUsernameNew, opponent2.userId, "turn", value)
        )
    }

    /**
     * The dialog cannot be cancelled, so a piece must be picked. The action receives 1 for tower,
     * 2 for horse, 3 for runner and 4 for queen, and an empty styleId selects the classic images.
     */
    fun showPromotionDialog(isWhite: Boolean, action: (Int) -> Unit, styleId: String) {
        try {
            val dialog = Dialog(this)
            val view = layoutInflater.inflate(R.layout.dialog_promote_pawn, null)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setCancelable(false)

            val tower: ImageView = view.findViewById(R.id.img_promotion_tower)
            val horse: ImageView = view.findViewById(R.id.img_promotion_horse)
            val runner: ImageView = view.findViewById(R.id.img_promotion_runner)
            val queen: ImageView = view.findViewById(R.id.img_promotion_queen)
            val bgPromote: ConstraintLayout = view.findViewById(R.id.bg_promote)

            tower.setOnClickListener { action(1); dialog.dismiss() }
            horse.setOnClickListener { action(2); dialog.dismiss() }
            runner.setOnClickListener { action(3); dialog.dismiss() }
            queen.setOnClickListener { action(4); dialog.dismiss() }

            val classic = styleId == ""

            if (isWhite) {
                tower.setImageResource(if (classic) R.drawable.ic_white_tower else R.drawable.ic_white_tower_retro2)
                horse.setImageResource(if (classic) R.drawable.ic_white_horse else R.drawable.ic_white_horse_retro2)
                runner.setImageResource(if (classic) R.drawable.ic_white_runner else R.drawable.ic_white_runner_retro2)
                queen.setImageResource(if (classic) R.drawable.ic_white_queen else R.drawable.ic_white_queen_retro2)
            } else {
                // Only the black-piece dialog gets this rounded, bordered background.
                bgPromote.setRoundedBackground(6, R.color.orange, 30, R.color.whiteOpacity)
                tower.setImageResource(if (classic) R.drawable.ic_black_tower else R.drawable.ic_black_tower_retro2)
                horse.setImageResource(if (classic) R.drawable.ic_black_horse else R.drawable.ic_black_horse_retro2)
                runner.setImageResource(if (classic) R.drawable.ic_black_runner else R.drawable.ic_black_runner_retro2)
                queen.setImageResource(if (classic) R.drawable.ic_black_queen else R.drawable.ic_black_queen_retro2)
            }
            dialog.show()
        } catch (e: Exception) { }
    }

    /**
     * Maps difficulty to a search depth: 0 gives 20, 1 gives 30, and any other value gives 40.
     */
    fun getSearchDepth(): Int {
        return when (getDifficulty()) {
            0 -> 20
            1 -> 30
            else -> 40
        }
    }

    /**
     * Slot 1 of the top bar always shows player 1, so the local player goes left when not player2
     * and right otherwise.
     */
    fun updatePlayers(opponent: ActivePlayer) {
        val flag1: Int
        val flag2: Int
        val img1: Int
        val img2: Int
        val nameCol1: String
        val nameCol2: String
        val points1: String
        val points2: String

        if (!player2) {
            img1 = avatarResource
            img2 = avatarResourceFor(opponent.avatar)
            nameCol1 = myUsernameNew
            nameCol2 = opponent.userId
            flag1 = getCountryFlag(country)
            flag2 = getCountryFlag(opponent.country)
            points1 = getOnlinePoints().toString()
            points2 = opponent.points.toString()
        } else {
            img1 = avatarResourceFor(opponent.avatar)
            img2 = avatarResource
            nameCol1 = opponent.userId
            nameCol2 = myUsernameNew
            flag1 = getCountryFlag(opponent.country)
            flag2 = getCountryFlag(country)
            points1 = opponent.points.toString()
            points2 = getOnlinePoints().toString()
        }
        findViewById<TopField>(R.id.topfield).setPlayers(
            avatar1 = img1,
            name1 = nameCol1,
            flag1 = flag1,
            points1 = points1,
            avatar2 = img2,
            name2 = nameCol2,
            flag2 = flag2,
            points2 = points2
        )
    }

    /**
     * Detaches the listener from both account children, since listenForUpdates attached it to only
     * one of them and either may be this side. Timer listeners are cleared only while the
     * animation is running.
     */
    fun removeGameListeners(timeAnimation: ObjectAnimator) {
        val node1 = currentGameNode.child(currentGameId).child(getAccountId(true))
        val node2 = currentGameNode.child(currentGameId).child(getAccountId(false))
        node1.removeEventListener(childGameListener)
        node2.removeEventListener(childGameListener)

        if (timeAnimation.isRunning) {
            timeAnimation.removeAllListeners()
        }
    }

    /**
     * Ends a game against the computer, where PLAYER1 is the human. It shows the result at once
     * and adds no online points.
     */
    fun gameEndedCPU(winner: GameWinner, message: String? = null) {
        isGameOver = true
        isGameActive = false

        findViewById<TopField>(R.id.topfield).showWinner(winner)
        findViewById<BottomField>(R.id.bottomfield).setButtons(
            onNewGame = {
                refreshBoard()
            }
        )
        findViewById<BottomField>(R.id.bottomfield).onCpuGameOver()

        val result = when (winner) {
            GameWinner.PLAYER1 -> GameResult.WIN
            GameWinner.PLAYER2 -> GameResult.LOSE
            else -> GameResult.DRAW
        }
        createResultAction(this, result, message).invoke()
    }

    /**
     * Converts a seat-based winner into this player's result: PLAYER1 is a win only when player2
     * is false, and PLAYER2 is a win only when it is true.
     */
    fun gameResultFor(gameWinner: GameWinner): GameResult {
        return when (gameWinner) {
            GameWinner.DRAW -> GameResult.DRAW
            GameWinner.PLAYER1 -> if (!player2) GameResult.WIN else GameResult.LOSE
            GameWinner.PLAYER2 -> if (player2) GameResult.WIN else GameResult.LOSE
        }
    }

    // Called when this player wins an online game; the finished game node is removed shortly after
    fun updateRanking() {
        // The id is copied so the delayed removal still targets this game even if currentGameId
        // changes within the 1.5 s.
        val gameId = currentGameId
        Handler().postDelayed({ currentGameNode.child(gameId).removeValue() }, 1500L)
        // Computed from the points before finishGame adds winPoints, so it matches the value
        // finishGame will save.
        val newPoints = getOnlinePoints() + winPoints.toInt()
        val root = FirebaseDatabase.getInstance().reference
        val ranking = root.child(currentGame.id).child("rankings-aug20").child(uid)
        // The ranking entry is written only when the new total is above the threshold and below
        // 40000.
        if (newPoints > getRankingThreshold() && newPoints < 40000) {
            ranking.setValue(RankedPlayer(myUsernameNew, newPoints, country))
        }
    }

    /**
     * Treats a lost connection as a loss, and finishGame deducts lossPoints.
     */
    fun onConnectionError() {
        if (!isGameOver) {
            isGameOver = true
            isGameActive = false
            removeGameListeners(findViewById<TopField>(R.id.topfield).timeAnimation)
            finishGame(GameResult.LOSE, "Please check your internet connection")
        }
    }

    fun onOpponentQuit() {
        if (!isGameOver) {
            isGameOver = true
            isGameActive = false
            // The departing opponent forfeits, so this side updates its ranking and is shown as
            // the winner of its own seat.
            updateRanking()
            removeGameListeners(findViewById<TopField>(R.id.topfield).timeAnimation)
            findViewById<TopField>(R.id.topfield).showWinner(
                if (!player2) GameWinner.PLAYER1 else GameWinner.PLAYER2
            )
            finishGame(GameResult.WIN, "${opponent2.userId} left the game.")
        }
    }

    fun getBoardSize(): Int {
        return getIntPref("boardSize")
    }

    // Returns true for the first finished game of the day
    fun claimDailyBonus(): Boolean {
        // Also counts the bonus in "dailyGameBonus". It does not stamp "lastGame"; finishGame does
        // that afterwards.
        if (getStringPref("lastGame") != getDateKey()) {
            addToPref("dailyGameBonus", 1)
            return true
        }
        return false
    }

    fun getRankingThreshold(): Int {
        val threshold = getIntPref(currentGame.id + "threshold")
        // A stored 0, which is also the value when unset, falls back to defaultRankingThreshold.
        return if (threshold == 0) defaultRankingThreshold(this) else threshold
    }

    fun getDailyBonus(): Int {
        // For example, a streak of 4 gives a bonus of 120.
        return getStreakBonus() * 30
    }

    fun getDifficulty(): Int {
        return getIntPref("difficulty")
    }

    fun getDifficultyName(): String {
        return when (getDifficulty()) {
            0 -> "Easy"
            1 -> "Medium"
            else -> "Hard"
        }
    }

    fun isForcedCapture(): Boolean {
        // Only "yes" turns forced capture on, so it is off when unset.
        return getStringPref("forcedCapture") == "yes"
    }

    fun getDateString(): String {
        // Date text stored with saved games, in day/month/year order.
        return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
    }

    /**
     * Replaced by loadOpponent; the default is an empty ActivePlayer.
     */
    var opponent2 = ActivePlayer()
        private set
    var isGameOver = false
        private set
    private val chatMessages = ArrayList<String>()
    /**
     * Cleared in onPause and set in onResume; playSound is silent while false.
     */
    private var resumed = true
    var isGameActive = true
    /**
     * Together with player2, this decides isMyTurn.
     */
    var hostPlayer = true
    var ignoringOpponent = false
    /**
     * Set when the opponent asks for a draw. If this side then asks too, or already had, the game
     * ends as a draw.
     */
    var drawOffered = false
    var drawRequested = false
    /**
     * Board states saved with the game; five or more enable the save option.
     */
    val recentGames: MutableList<BoardState> = ArrayList()
    /**
     * Set when a match starts through showOpponentConnecting or sendPlayer2Id, and cleared when
     * the game ends or is quit.
     */
    var gameListenersOn = false
    var rematchRequested = false

    companion object {
        // Created once per process, like interstitialAds
        var soundManager: SoundManager? = null
            private set
    }

    // Each game screen redraws its own board
    open fun refreshBoard() { }

    fun getStreakBonus(): Int {
        // The streak of consecutive online wins: raised on each win and reset to 0 on a loss, a
        // draw or a quit.
        return getIntPref("gameStreak")
    }

    fun getFriendGameCode(): String {
        // The rematch code for friends games is simply the opponent's userId.
        return opponent2.userId
    }

    fun setLastPlayedUser(name: String) {
        saveStringPref("lastPlayedUser", name)
    }

    /**
     * Puts the game first, like saveLatestGame, but with no size limit.
     */
    fun saveSavedGame(game: Game) {
        val currentGames = getSavedGames("saved_games_key2").toMutableList()
        currentGames.add(0, game)
        try {
            writeListFile(this, "saved_games_key2", currentGames)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Looks up the cell at row, then column, in the ll_background container. It throws if the
     * indices are out of range or the cell is not an ImageView.
     */
    open fun getBackgroundCell(row: Int, col: Int): ImageView {
        return ((findViewById<LinearLayout>(R.id.ll_background).getChildAt(row) as LinearLayout).getChildAt(
            col
        ) as ImageView)
    }

    /**
     * Reads the same ll_rows container as getSudokuCell; which one works depends on whether the
     * grid was built with isImage.
     */
    open fun getRowCell(row: Int, col: Int): ImageView {
        return ((findViewById<LinearLayout>(R.id.ll_rows).getChildAt(row) as LinearLayout).getChildAt(
            col
        ) as ImageView)
    }

    fun getSudokuCell(row: Int, col: Int): SudokuCellView {
        return ((findViewById<LinearLayout>(R.id.ll_rows).getChildAt(row) as LinearLayout).getChildAt(
            col
        ) as SudokuCellView)
    }

    fun getExpNeeded(): Int {
        // The win experience is streak² + 15, so a streak of 3 gives 24.
        return getStreakBonus() * getStreakBonus() + 15
    }

    fun shouldShowAd(): Boolean {
        // Checkers, Chess and Sudoku show an ad after every game once more than 50 games have been
        // played. Otherwise, past 7 games, an ad shows on every adInterval-th game; an interval of
        // 3 gives games 9, 12, 15 and so on.
        return if ((currentGame.id == "Checkers" || currentGame.id == "Chess" || currentGame.id == "Sudoku") && getTotalGamesPlayed() > 50)
            true
        else
            getTotalGamesPlayed() > 7 && getTotalGamesPlayed() % adInterval(this) == 0
    }

    fun addChatMessage(sender: String, text: String) {
        // An empty sender marks a system line, which is added without a prefix. While ignoring,
        // the opponent's lines are dropped but this player's own lines are kept.
        if (sender == "") {
            chatMessages.add(text)
        } else if (!ignoringOpponent || sender == myUsernameNew) {
            chatMessages.add("$sender: $text")
        }
        txtChatWindow.text = ""
        txtChatWindow.append(buildChatText())
    }

    fun isShowLastMove(): Boolean {
        return getStringPref("showLastMove") == "yes"
    }

    fun isShowPossibleMoves(): Boolean {
        // Move help is on by default: an unset empty string means on, and the toggle writes "no"
        // or "".
        return getStringPref("showPossibleMoves") == ""
    }

    fun getDateKey(): String {
        val calendar: Calendar = Calendar.getInstance()
        val month = calendar.get(Calendar.MONTH) + 1
        val year = calendar.get(Calendar.YEAR)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Gives the year followed by a two-digit month and day (March 5 ends in "0305"), so two
        // days compare equal exactly when their strings match.
        return "%d%02d%02d".format(year, month, day)
    }

    fun setBoardSize(size: Int) {
        saveIntPref("boardSize", size)
    }

    /**
     * Divides the screen width by cells per row; a 1080 px wide screen with 8 cells gives cellSize
     * 135. The animation image is sized to one cell, and the size is stored.
     */
    fun setupBoard(size: Int) {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        cellSize = displayMetrics.widthPixels / size

        findViewById<ImageView>(R.id.img_animation).layoutParams.height = cellSize
        findViewById<ImageView>(R.id.img_animation).layoutParams.width = cellSize
        setBoardSize(size)
    }

    fun incrementFriendGames() {
        addToPref("myFriendGames", 1)
    }

    fun isMyTurn(): Boolean {
        // Equivalent to player2 != hostPlayer, so hostPlayer = true means it is player 1's turn.
        return (player2 && !hostPlayer) || (!player2 && hostPlayer)
    }

    /**
     * During a game the exit asks first and counts as a quit with a loss; after the game it simply
     * closes.
     */
    fun createExitAction(): () -> Unit {
        return {
            if (!isGameOver) {
                showQuitDialog(findViewById<TopField>(R.id.topfield).timeAnimation)
            } else {
                finish()
            }
        }
    }

    /**
     * Runs on the side that becomes player 1. Moves are blocked for 1.5 s while the dialog shows,
     * then the game is activated and the start dialog opens.
     */
    fun showOpponentConnecting() {
        val dialog = LoadingDialog(this)
        dialog.setTitle("Opponent is connecting..")
        dialog.showLoading()
        dialog.setCancelable(false)
        dialog.showDialog()
        gameListenersOn = true
        player2 = false
        isGameActive = false
        Handler().postDelayed({
            // The dismiss is skipped while the activity is finishing, so no dialog is touched on a
            // closing window.
            if (!isFinishing) {
                if (dialog.isDialogShowing()) {
                    dialog.dismissDialog()
                }
            }
            isGameActive = true
            showGameStartDialog()
        }, 1500)
    }

    /**
     * Runs on the side that becomes player 2. It publishes this player under "p2id" of the game
     * node and leaves isGameActive false.
     */
    fun sendPlayer2Id() {
        player2 = true
        isGameActive = false
        gameListenersOn = true
        val ref = currentGameNode.child(currentGameId).child("p2id")
        ref.setValue(buildActivePlayer())
        showGameStartDialog()
    }

    /**
     * Missing extras fall back to a guest name, 1000 points, "United States" and "default". With
     * no intent at all, a fixed guest player is used instead.
     */
    fun loadOpponent(intent: Intent?) {
        if (intent != null) {
            val player = ActivePlayer()

            val extras = intent.extras
            if (extras != null) {
                friendsGame = extras.getBoolean("isFriendsGame")
                player2 = extras.getBoolean("isPlayer2")
            }
            player.userId = intent.getStringExtra("opponentId") ?: getString(R.string.guest)
            player.points = intent.getIntExtra("opponentPoints", 1000)
            player.country = intent.getStringExtra("opponentFlag") ?: "United States"
            player.avatar = intent.getStringExtra("opponentAvatar") ?: "default"
            player.extraData = intent.getStringExtra("opponentExtraData")
            opponent2 = player
        } else {
            opponent2 = ActivePlayer("Guest", 1000, "default", "US")
        }
    }

    fun onGameEnded(winner: GameWinner) {
        if (isNetworkAvailable()) {
            // Without a network, any ending is handled as a connection loss, which counts as a
            // loss.
            gameEnded(winner)
        } else {
            onConnectionError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.board_chess)
        // setupBoard must come first so cellSize is ready before any grid is built.
        setupBoard(cellsPerRow(this))
        loadOpponent(intent)

        val boardTheme = themeColor(this)

        findViewById<LinearLayout>(R.id.topContent).setBackgroundColor(
            ContextCompat.getColor(this, boardTheme)
        )
        findViewById<View>(R.id.ll_bottom_content).setBackgroundColor(
            ContextCompat.getColor(this, boardTheme)
        )
        val adView: LinearLayout = findViewById(R.id.adview_board)
        loadBannerAd(adView)
        interstitialAds?.loadInterstitial()
        if (soundManager == null) {
            // Built on the application context, so the shared manager does not hold on to this
            // activity.
            soundManager = SoundManager(applicationContext)
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    /**
     * Each call builds a new chat dialog and points txtChatWindow at it. The draw button is hidden
     * once this side has asked for a draw, and it turns into an accept button when the opponent
     * has offered one.
     */
    fun createChatAction(): () -> Unit {
        return {
            try {
                val dialog = Dialog(this)
                val view = layoutInflater.inflate(R.layout.dialog_chat, null)
                dialog.setContentView(view)
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.window?.setLayout(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

                val edtChat = view.findViewById<EditText>(R.id.edtChat)
                val btnChatSend = view.findViewById<Button>(R.id.btnChatSend)
                txtChatWindow = view.findViewById(R.id.txtChatWindow)
                val txtDraw = view.findViewById<TextView>(R.id.txt_draw)
                if (drawOffered) {
                    txtDraw.text = getString(R.string.dialog_chat_accept_draw)
                }
                BannedNames.setVisible(txtDraw, !drawRequested)
                txtDraw.setOnClickListener {
                    if (!isGameOver) {
                        txtDraw.visibility = View.GONE
                        // The request is always sent. If the opponent had already offered, this
                        // side ends the game as a draw right away; otherwise the opponent's
                        // handleUpdate ends it when they accept.
                        currentGameNode.child(currentGameId).child(
                            getAccountId(
                                !player2
                            )
                        ).child("update").setValue(
                            Update(myUsernameNew, opponent2.userId, "ask_draw")
                        )
                        if (drawOffered) {
                            dialog.dismiss()
                            gameEnded(GameWinner.DRAW)
                        } else {
                            drawRequested = true
                            addChatMessage("", "You have offered a draw")
                        }
                    } else {
                        addChatMessage("", "Game is over.")
                    }
                }
                val txtIgnore = view.findViewById<TextView>(R.id.txt_ignore)
                if (ignoringOpponent) {
                    txtIgnore.text = getString(R.string.dialog_chat_unignore)
                    txtIgnore.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))
                } else txtIgnore.text = getString(R.string.dialog_chat_ignore)
                txtIgnore.setOnClickListener {
                    if (ignoringOpponent) {
                        txtIgnore.text = getString(R.string.dialog_chat_ignore)
                        txtIgnore.setTextColor(ContextCompat.getColor(this, R.color.white))
                        addChatMessage("", "You unignored ${opponent2.userId}")
                    } else {
                        txtIgnore.text = getString(R.string.dialog_chat_unignore)
                        txtIgnore.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))
                        addChatMessage("", "You ignored ${opponent2.userId}")
                    }
                    // The flag flips after the label is updated, so the label branch above reads
                    // the old state.
                    ignoringOpponent = !ignoringOpponent
                }
                BannedNames.setVisible(txtIgnore, isChatEnabled())
                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                txtTitle.text = getString(R.string.chat_with, opponent2.userId)
                txtChatWindow.movementMethod = ScrollingMovementMethod()
                val imgChatClose = view.findViewById<ImageView>(R.id.imgChatClose)
                btnChatSend.setOnClickListener {
                    // A message is sent to the opponent's child and echoed locally only while the
                    // game is still running; empty input is ignored.
                    if (isChatEnabled()) {
                        val message = edtChat.text.toString()
                        if (message.isNotEmpty()) {
                            val ref = currentGameNode.child(currentGameId)
                            if (!isGameOver) {
                                ref.child(getAccountId(!player2)).child("update").setValue(
                                    Update(myUsernameNew, opponent2.userId, "message", message)
                                )
                                addChatMessage(myUsernameNew, message)
                            } else {
                                addChatMessage("", "Game is over. Start a new game to chat.")
                            }

                            txtChatWindow.text = ""
                            txtChatWindow.append(buildChatText())
                            edtChat.setText("")
                        }
                    } else {
                        addChatMessage("",
                            "Please enable chat in online menu settings if you wish to chat."
                        )
                    }
                }
                imgChatClose.setOnClickListener {
                    // Closing clears the chat badge and re-arms the chat sound for the next
                    // incoming message.
                    findViewById<BottomField>(R.id.bottomfield).setChatNotification(false)
                    findViewById<BottomField>(R.id.bottomfield).shouldPlayChatSound = true
                    dialog.dismiss()
                }

                txtChatWindow.text = ""
                txtChatWindow.append(buildChatText())
                edtChat?.requestFocus()

                dialog.show()
            } catch (e: Exception) { }
        }
    }

    /**
     * Quit action for games against the computer. It counts an AI game with no point loss, and
     * exits without asking once the game is over.
     */
    fun createQuitAction(): () -> Unit {
        return {
            val dialog = ConfirmDialog(this)
            val action = {
                showInterstitial()
                addToPref("totalGamesPlayed", 1)
                addToPref(currentGame.id + "myAIGames", 1)
                dialog.dismissDialog()
                finish()
            }
            if (!isGameOver) {
                dialog.setupQuestion(
                    getString(R.string.quit_game_question),
                    null,
                    "Are you sure you want to quit?",
                    getString(R.string.cancel),
                    getString(R.string.quit),
                    action
                )
                dialog.setTitleColor(Color.parseColor("#ff1919"))
                dialog.showDialog()
            } else {
                finish()
            }
        }
    }

    fun createDifficultyUpAction(): () -> Unit {
        return {
            // Cycles up through 0 → 1 → 2 → 0; any value outside 0..1 is treated as 2 and wraps to
            // 0.
            val diff = when (getDifficulty()) {
                0 -> 1
                1 -> 2
                else -> 0
            }
            saveIntPref("difficulty", diff)
        }
    }

    fun addPlayedCountry(country: String) {
        // Stores country names rather than codes, and each name is added only once.
        val countryName = getCountryName(country)
        val current = getCountryList()
        if (!current.contains(countryName)) {
            current.add(countryName)
            try {
                writeObjectFile(this, "countrylist", current)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun createDifficultyDownAction(): () -> Unit {
        return {
            val diff = when (getDifficulty()) {
                0 -> 2
                1 -> 0
                else -> 1
            }
            saveIntPref("difficulty", diff)
        }
    }

    fun getCountryName(iso: String): String {
        val builder = CountryPicker.Builder()
        builder.with(this)
        val country = builder.build().getCountryByISO(iso)
        if (country != null) {
            return country.name
        }
        // An ISO code that CountryPicker cannot find gives "India".
        return "India"
    }

    fun showGameStartDialog() {
        try {
            val dialog = Dialog(this)
            val view = layoutInflater.inflate(R.layout.dialog_game_start, null)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // The start sound plays when the dialog closes, and during the first five games player
            // 1 also gets a "Your turn" hint.
            dialog.setOnDismissListener {
                if (!isGameOver) {
                    playSound("start")
                    if (getTotalGamesPlayed() < 5) {
                        if (!player2) {
                            showToast("Your turn")
                        }
                    }
                }
            }
            val txtWinPoints = view.findViewById<TextView>(R.id.txtWinPoints)
            val txtLossPoints = view.findViewById<TextView>(R.id.txtLossPoints)
            val txtOpponentName = view.findViewById<TextView>(R.id.txtOpponentName)
            val txtOpponentPoints = view.findViewById<TextView>(R.id.txtOpponentPoints)
            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            val btnOk = view.findViewById<Button>(R.id.btnOk)

            btnOk.setOnClickListener { dialog.dismiss() }

            // The pair is always ordered as (player 1 points, player 2 points). For example, with
            // player 1 at 1200 and player 2 at 1000, player 1 sees +2 and -8.
            val currentPoints = if (!player2) {
                getOnlinePoints().toDouble() to opponent2.points
            } else {
                opponent2.points.toDouble() to getOnlinePoints()
            }

            updateRatings(currentPoints.first, currentPoints.second.toDouble())

            txtWinPoints.text = "+$winPoints"
            txtLossPoints.text = "-$lossPoints"
            // Stores the stake for a quit and marks a game as in progress; finishGame and the quit
            // action set "gameFinished" back to "yes".
            saveIntPref("pointsLostOnQuit", lossPoints.toInt())
            saveStringPref("gameFinished", "no")
            txtOpponentName.text = opponent2.userId
            txtOpponentPoints.text = getString(R.string.dialog_points_colon, opponent2.points)
            dialog.show()
            txtTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce))
        } catch (e: Exception) { }
    }

    fun playSound(sound: String) {
        // No sound plays while sound is disabled or the screen is paused, and playback runs on a
        // background thread.
        if (!isSoundDisabled() && resumed) {
            runInBackground {
                soundManager?.play(sound, currentGame.id)
            }
        }
    }

    fun showInterstitial(action: (() -> Unit)? = null) {
        // The action runs only when no ad is shown, so a rate-app prompt never follows an ad.
        if (shouldShowAd()) {
            interstitialAds?.showAd()
        } else {
            action?.invoke()
        }
    }

    fun getChessPieces(): String {
        return getStringPref("chessPieces")
    }

    fun createPieceStyleAction(): () -> Unit {
        return {
            // Toggles between the default empty value and "retro".
            val pieceStyle = if (getChessPieces() == "") "retro" else ""
            saveStringPref("chessPieces", pieceStyle)
        }
    }

    fun createForcedCaptureAction(): () -> Unit {
        return {
            // Writes "no" or "yes"; only "yes" counts as on.
            val option = if (isForcedCapture()) "no" else "yes"
            saveStringPref("forcedCapture", option)
        }
    }

    fun createShowLastMoveAction(): () -> Unit {
        return {
            val show = if (isShowLastMove()) "no" else "yes"
            saveStringPref("showLastMove", show)
        }
    }

    fun createShowPossibleMovesAction(): () -> Unit {
        return {
            // Writes "no" to turn help off and "" to turn it back on, matching
            // isShowPossibleMoves.
            val show = if (isShowPossibleMoves()) "no" else ""
            saveStringPref("showPossibleMoves", show)
        }
    }

    fun createSoundAction(): () -> Unit {
        return {
            // Flips the stored flag based on isSoundDisabled.
            val sound = if (isSoundDisabled()) "no" else "yes"
            saveStringPref("soundDisabled", sound)
        }
    }

    fun createSudokuModeAction(): () -> Unit {
        return {
            // From CLASSIC this stores "classic_help", and from any other mode it stores
            // "classic". openSettingsDialog compares these stored strings when the dialog closes.
            if (sudokuMode == SudokuMode.CLASSIC)
                saveStringPref("sudokuMode", "classic_help")
            else saveStringPref("sudokuMode", "classic")
        }
    }

}
