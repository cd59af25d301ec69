/*
 * Inflates the play page and wires both buttons to one play lambda, which queues the player
 * through the hosting ActivityBaseNew or, without a username, opens e-mail sign-up. The host must
 * be an ActivityBaseNew or the cast throws.
 */
package com.dalnevik.henrik.boardgames

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.signup.ActivitySignupEmail

// Home page 0: play a random opponent or a friend
class PlayFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_play, container, false)
        val home = requireActivity() as ActivityBaseNew
        // Without a username there is no name to search under: sign up first
        val play = { opponent: String ->
            if (home.hasUsername()) home.enterQueue(opponent)
            else home.startActivity(Intent(home, ActivitySignupEmail::class.java))
        }
        // The online button passes an empty name; the friend button passes the typed text trimmed,
        // so an empty field also arrives as an empty name.
        view.findViewById<Button>(R.id.btn_play_online).setOnClickListener { play("") }
        view.findViewById<Button>(R.id.btn_play_friend).setOnClickListener {
            play(view.findViewById<EditText>(R.id.edt_friend_name).text.toString().trim())
        }
        return view
    }
}
