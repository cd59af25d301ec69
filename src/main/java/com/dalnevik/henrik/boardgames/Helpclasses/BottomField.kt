/*
 * Inflates the bar's own layout into itself and lets a game screen attach its button actions.
 * onGameOver reveals the New game button, and setChatNotification shows or hides the unread dot.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.chess.online.boardfree.R

// The button bar below the board: Chat, Exit, Settings and (after the game) New game
class BottomField(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Must run before the btnNewGame initializer below, because Kotlin initializes in declaration
     * order. Without the inflated layout, findViewById would return null and that assignment would
     * fail.
     */
    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.bottom_field, this, true)
    }

    var shouldPlayChatSound = true

    private val btnNewGame: Button = findViewById(R.id.btn_bottom_new_game)

    fun setChatNotification(show: Boolean) {
        findViewById<View>(R.id.view_bottom_chat_dot).visibility = if (show) View.VISIBLE else View.GONE
    }

    fun onGameOver() {
        btnNewGame.visibility = View.VISIBLE
    }

    /**
     * Has the same effect as onGameOver.
     */
    fun onCpuGameOver() = onGameOver()

    // An action left out keeps the one set before
    fun setButtons(
        onChat: (() -> Unit)? = null,
        onExit: (() -> Unit)? = null,
        onSettings: (() -> Unit)? = null,
        onNewGame: (() -> Unit)? = null
    ) {
        // The clicked View is ignored; each button just runs its action.
        onChat?.let { findViewById<Button>(R.id.btn_bottom_chat).setOnClickListener { _ -> it() } }
        onExit?.let { findViewById<Button>(R.id.btn_bottom_exit).setOnClickListener { _ -> it() } }
        onSettings?.let { findViewById<Button>(R.id.btn_bottom_settings).setOnClickListener { _ -> it() } }
        onNewGame?.let { btnNewGame.setOnClickListener { _ -> it() } }
    }
}
