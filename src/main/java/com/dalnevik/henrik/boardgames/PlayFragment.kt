package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.chess.online.boardfree.R

// Home page 0: play a random opponent or a friend
class PlayFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_play, container, false)
        val home = requireActivity() as ActivityBaseNew
        view.findViewById<Button>(R.id.btn_play_online).setOnClickListener { home.enterQueue() }
        view.findViewById<Button>(R.id.btn_play_friend).setOnClickListener {
            home.enterQueue(view.findViewById<EditText>(R.id.edt_friend_name).text.toString().trim())
        }
        return view
    }
}
