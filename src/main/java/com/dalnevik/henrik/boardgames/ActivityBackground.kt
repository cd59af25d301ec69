/*
 * Hosts the home screen and swaps the Play and Profile fragments in one container. onCreate first
 * charges the penalty for an unfinished online game. It then wires the two bar buttons to showPage
 * and opens the page named by the launching intent.
 */
package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.widget.Button
import com.chess.online.boardfree.R

// Home screen: the Play and Profile pages under a two-button bar
class ActivityBackground : ActivityBaseNew() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background)

        // An online game left without finishing costs the points at stake
        if (isGameUnfinished()) {
            saveOnlinePoints(getOnlinePoints() - getPointsLostOnQuit())
            saveStringPref("gameFinished", "yes")
        }

        findViewById<Button>(R.id.btn_menu_play).setOnClickListener { showPage(0) }
        findViewById<Button>(R.id.btn_menu_profile).setOnClickListener { showPage(1) }
        // Falls back to currentMenuItem when the intent carries no "menuItem" extra.
        showPage(intent.getIntExtra("menuItem", currentMenuItem))
    }

    override fun onResume() {
        super.onResume()
        // A match found from here opens the game on top of this screen
        finishOnLaunch = false
    }

    fun showPage(menuItem: Int) {
        saveIntPref("currentMenuItem", menuItem)
        // Only 1 selects the profile; 0, or any other value such as 2, shows the Play page.
        showFragment(if (menuItem == 1) ProfileFragment() else PlayFragment())
    }
}
