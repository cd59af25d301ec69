/*
 * Builds the profile page from values held by the hosting ActivityBaseNew and wires its buttons.
 * showProfile is the one place that fills avatar, name, level, exp bar and points, so it runs on
 * creation and again after an avatar change. Account buttons open other screens through open. The
 * saved-games button lists two stored game lists in one dialog and opens a move list for the
 * chosen game.
 */
package com.dalnevik.henrik.boardgames

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.Chess.BoardSummaryAdapter
import com.dalnevik.henrik.boardgames.Helpclasses.Game
import com.dalnevik.henrik.boardgames.account.ActivityAccount
import com.dalnevik.henrik.boardgames.account.ActivityAccountLogin
import com.dalnevik.henrik.boardgames.signup.ActivitySignupEmail

// Home page 1: the player's profile and account
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        val home = requireActivity() as ActivityBaseNew
        showProfile(view, home)

        view.findViewById<Button>(R.id.btn_profile_avatar).setOnClickListener {
            // The picker returns only a skin name, so the list is built again to find that skin's
            // level; a name with no match makes first() throw.
            home.showSkinPicker(home.buildSkinList()) { name ->
                val skin = home.buildSkinList().first { it.name == name }
                // An equal level is enough: at level 5 a level-5 avatar is saved, while a level-6
                // one only shows "Reach level 6 to use this avatar".
                if (home.getLevel() >= skin.level) {
                    home.saveStringPref("myAvatar", name)
                    showProfile(view, home)
                } else {
                    home.showToast("Reach level ${skin.level} to use this avatar")
                }
            }
        }
        // Sign-in state is read once, when the view is built: sign-up and login show only when
        // signed out, the account button only when signed in.
        val signedIn = home.isSignedIn
        BannedNames.setVisible(view.findViewById(R.id.btn_profile_signup), !signedIn)
        BannedNames.setVisible(view.findViewById(R.id.btn_profile_login), !signedIn)
        BannedNames.setVisible(view.findViewById(R.id.btn_profile_account), signedIn)
        view.findViewById<Button>(R.id.btn_profile_signup).setOnClickListener { open(ActivitySignupEmail::class.java) }
        view.findViewById<Button>(R.id.btn_profile_login).setOnClickListener { open(ActivityAccountLogin::class.java) }
        view.findViewById<Button>(R.id.btn_profile_account).setOnClickListener { open(ActivityAccount::class.java) }
        // getRecommendAction() is called on each click, and the action it returns runs at once.
        view.findViewById<Button>(R.id.btn_profile_recommend).setOnClickListener { home.getRecommendAction().invoke() }
        view.findViewById<Button>(R.id.btn_profile_saved).setOnClickListener { showSavedGames(home) }
        return view
    }

    private fun showProfile(view: View, home: ActivityBaseNew) {
        view.findViewById<ImageView>(R.id.img_profile_avatar).setImageResource(home.avatarResource)
        view.findViewById<TextView>(R.id.txt_profile_name).text = home.myUsernameNew
        view.findViewById<TextView>(R.id.txt_profile_level).text = "Level ${home.getLevel()}"
        view.findViewById<ProgressBar>(R.id.progress_profile_exp).progress = home.getExpProgress()
        view.findViewById<TextView>(R.id.txt_profile_points).text = "Online points: ${home.getOnlinePoints()}"
    }

    private fun open(screen: Class<*>) {
        requireActivity().startActivity(Intent(requireActivity(), screen))
    }

    private fun showSavedGames(home: ActivityBaseNew) {
        // Saved games come first, then the latest ones; a click index points into this same
        // combined list, so rows and games stay aligned.
        val games = home.getSavedGames("saved_games_key2") + home.getSavedGames("latest_games_key2")
        // Each row shows the opponent id, the date and the result, separated by two spaces.
        val rows = games.map { "${it.opponent.userId}  ${it.date}  ${it.result}" }
        AlertDialog.Builder(home)
            .setTitle("Saved games")
            .setItems(rows.toTypedArray()) { _, index -> showMoves(home, games[index]) }
            .show()
    }

    private fun showMoves(home: ActivityBaseNew, game: Game) {
        val list = RecyclerView(home)
        list.layoutManager = LinearLayoutManager(home)
        list.adapter = BoardSummaryAdapter(game)
        val dialog = Dialog(home, R.style.DialogStyle)
        dialog.setContentView(list)
        dialog.show()
    }
}
