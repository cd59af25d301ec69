/*
 * On every launch, saves the app's default game under currentGame when none is set, then opens
 * ActivityBackground and finishes, so Back never returns here.
 */
package com.dalnevik.henrik.boardgames

import android.content.Intent
import android.os.Bundle
import com.chess.online.boardfree.R

// Launcher: picks this app's game on first start and opens the home screen
class MainActivity : ActivityBaseNew() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getStringPref("currentGame") == "") {
            saveStringPref("currentGame", getString(R.string.app_start_id))
        }
        startActivity(Intent(this, ActivityBackground::class.java))
        finish()
    }
}
