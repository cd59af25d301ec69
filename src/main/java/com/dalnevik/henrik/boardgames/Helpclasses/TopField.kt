/*
 * A vertical LinearLayout inflates the top_field layout into itself and wraps its child views: two
 * player rows filled by setPlayers, two winner labels revealed by showWinner, and a progress bar
 * that timeAnimation runs from 1000 down to 0 in 60 seconds, one step about every 60 ms.
 * Declaration order matters: the init block inflates before the property initializers below call
 * findViewById, because Kotlin runs them top to bottom. setPlayers also keeps both names for
 * callers to read later.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.chess.online.boardfree.R

// The bar above the board: both players (avatar, name, flag, points) and the turn timer
class TopField(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.top_field, this, true)
    }

    private val txtWinner1: TextView = findViewById(R.id.txt_top_winner1)
    private val txtWinner2: TextView = findViewById(R.id.txt_top_winner2)

    // Counts the turn time down on the timer bar; the game starts it
    val timeAnimation: ObjectAnimator =
        ObjectAnimator.ofInt(findViewById<ProgressBar>(R.id.progress_top_timer), "progress", 1000, 0).setDuration(60000L)

    var player1Name = ""
    var player2Name = ""

    /**
     * cancel() stops the bar where it is, so it keeps showing the time left; starting
     * timeAnimation again counts down from 1000.
     */
    fun stopTimer() {
        timeAnimation.cancel()
    }

    /**
     * A draw marks both labels, a win only the winner's, and no label is hidden again here.
     */
    fun showWinner(winner: GameWinner) {
        when (winner) {
            GameWinner.DRAW -> {
                showText(txtWinner1, "Draw")
                showText(txtWinner2, "Draw")
            }
            GameWinner.PLAYER1 -> showText(txtWinner1, "\uD83D\uDC51 Winner")
            GameWinner.PLAYER2 -> showText(txtWinner2, "\uD83D\uDC51 Winner")
        }
    }

    fun setPlayers(avatar1: Int, name1: String, flag1: Int, points1: String, avatar2: Int, name2: String, flag2: Int, points2: String) {
        player1Name = name1
        player2Name = name2
        findViewById<ImageView>(R.id.img_top_avatar1).setImageResource(avatar1)
        findViewById<TextView>(R.id.txt_top_name1).text = name1
        findViewById<ImageView>(R.id.img_top_flag1).setImageResource(flag1)
        findViewById<TextView>(R.id.txt_top_points1).text = points1
        findViewById<ImageView>(R.id.img_top_avatar2).setImageResource(avatar2)
        findViewById<TextView>(R.id.txt_top_name2).text = name2
        findViewById<ImageView>(R.id.img_top_flag2).setImageResource(flag2)
        findViewById<TextView>(R.id.txt_top_points2).text = points2
    }

    /**
     * Every winner label goes through here, so it becomes visible when its text is set.
     */
    private fun showText(view: TextView, text: String) {
        view.text = text
        view.visibility = View.VISIBLE
    }
}
