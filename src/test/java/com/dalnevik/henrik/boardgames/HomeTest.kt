/*
 * Drives the home screen, ActivityBackground, under Robolectric and checks what it reads from and
 * writes to the default preferences, which activities it starts and what reaches the database.
 * Each test seeds preferences, builds the activity through home (with or without a menuItem
 * extra), clicks views by id, then inspects prefs, started intents, dialogs or nodes fetched with
 * readNode. The Before method resets the database, auth and ActivityBaseNew.gameLaunched, so
 * nothing one test writes is seen by the next. Database writes become visible only after idle
 * drains the main looper.
 */
package com.dalnevik.henrik.boardgames

import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.EditText
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.account.ActivityAccountLogin
import com.dalnevik.henrik.boardgames.signup.ActivitySignupEmail
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, not a stored value, so every access fetches the default preferences of the
     * application Robolectric set up for the running test.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun reset() {
        FirebaseDatabase.reset()
        FirebaseAuth.reset()
        ActivityBaseNew.gameLaunched = false
    }

    /**
     * setup drives the activity to resumed. The extra is put only when menuItem is given, so
     * home() with no argument exercises the page saved under currentMenuItem instead.
     */
    private fun home(menuItem: Int? = null): ActivityBackground {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityBackground::class.java)
        menuItem?.let { intent.putExtra("menuItem", it) }
        return Robolectric.buildActivity(ActivityBackground::class.java, intent).setup().get()
    }

    @Test
    fun startSelectsChessAndOpensHome() {
        // With no currentGame saved, launching MainActivity stores Chess, starts
        // ActivityBackground and finishes itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Chess", prefs.getString("currentGame", ""))
        assertEquals(ActivityBackground::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertEquals("Chess", main.currentGame.id)
    }

    @Test
    fun pageComesFromExtraOrSavedItemAndBarSwitchesIt() {
        // Extra 1 opens the profile page, recognised by its avatar button, and is saved as
        // currentMenuItem. The play tab switches to page 0 and saves 0. A later launch with no
        // extra reads the saved 1 back.
        val profile = home(1)
        assertNotNull(profile.findViewById(R.id.btn_profile_avatar))
        assertEquals(1, prefs.getInt("currentMenuItem", -1))
        profile.findViewById<android.view.View>(R.id.btn_menu_play).performClick()
        assertNotNull(profile.findViewById(R.id.btn_play_online))
        assertEquals(0, prefs.getInt("currentMenuItem", -1))
        prefs.edit().putInt("currentMenuItem", 1).apply()
        assertNotNull(home().findViewById(R.id.txt_profile_points))
    }

    @Test
    fun unfinishedOnlineGameCostsThePointsAtStake() {
        // gameFinished no marks an abandoned online game: on opening, the 7 points at stake are
        // taken, giving 993, and the game no longer counts as unfinished.
        prefs.edit().putString("currentGame", "Chess").putString("gameFinished", "no").putInt("pointsLostOnQuit", 7).apply()
        val screen = home(0)
        assertEquals(993, screen.getOnlinePoints())
        assertFalse(screen.isGameUnfinished())
    }

    @Test
    fun playButtonsSearchRandomOrFriend() {
        prefs.edit().putString("currentGame", "Chess").putString("myNameNew", "alice").apply()
        val screen = home(0)
        // With the friend name field empty, the friend button still starts a random search, so
        // friendsGame stays false.
        screen.findViewById<android.view.View>(R.id.btn_play_friend).performClick()
        assertTrue(screen.searching)
        assertFalse(screen.friendsGame)
        idle()
        // After idle, the username is queued under this node of the current game.
        assertEquals("alice", readNode("Chess/searching-game-aug20/until1100").value)
        screen.cancelSearch()
        // Once a friend name is typed, the same button starts a friends game and shows the search
        // dialog; cancelSearch ends either kind.
        screen.findViewById<EditText>(R.id.edt_friend_name).setText("bob")
        screen.findViewById<android.view.View>(R.id.btn_play_friend).performClick()
        assertTrue(screen.friendsGame)
        assertTrue(screen.searchDialog!!.isDialogShowing())
        screen.cancelSearch()
        assertFalse(screen.searching)

        // With no active network, the online button shows a toast instead of searching.
        shadowOf(screen.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        screen.findViewById<android.view.View>(R.id.btn_play_online).performClick()
        assertFalse(screen.searching)
        assertEquals("You need an internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playWithoutUsernameOpensSignUp() {
        // Without myNameNew, both play buttons open sign-up even with a friend name typed, and
        // nothing is written under Chess.
        prefs.edit().putString("currentGame", "Chess").apply()
        val screen = home(0)
        screen.findViewById<EditText>(R.id.edt_friend_name).setText("bob")
        for (button in listOf(R.id.btn_play_online, R.id.btn_play_friend)) {
            screen.findViewById<android.view.View>(button).performClick()
            assertEquals(ActivitySignupEmail::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
        idle()
        assertFalse(readNode("Chess").exists())
    }

    @Test
    fun profileButtonsOpenTheirScreens() {
        val screen = home(1)
        val shadow = shadowOf(screen)
        // Each profile button is checked through the intent it started or the dialog it showed;
        // recommend goes through a chooser.
        screen.findViewById<android.view.View>(R.id.btn_profile_signup).performClick()
        assertEquals(ActivitySignupEmail::class.java.name, shadow.nextStartedActivity.component!!.className)
        screen.findViewById<android.view.View>(R.id.btn_profile_login).performClick()
        assertEquals(ActivityAccountLogin::class.java.name, shadow.nextStartedActivity.component!!.className)
        screen.findViewById<android.view.View>(R.id.btn_profile_recommend).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadow.nextStartedActivity.action)
        screen.findViewById<android.view.View>(R.id.btn_profile_saved).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        screen.findViewById<android.view.View>(R.id.btn_profile_avatar).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rv_rest))
    }

    // Opens the avatar picker and taps the skin at the given position of buildSkinList
    private fun pickSkin(screen: ActivityBackground, index: Int) {
        screen.findViewById<android.view.View>(R.id.btn_profile_avatar).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(R.id.rv_rest)
        ((list.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup).getChildAt(index).performClick()
    }

    @Test
    fun avatarIsSavedOnlyWhenTheLevelIsReached() {
        // With 100 exp, the skin at position 6 is refused and avatar stays empty. The one at
        // position 5 is saved and drawn in the profile image.
        prefs.edit().putInt("myExp", 100).apply()
        val screen = home(1)
        pickSkin(screen, 6)
        assertEquals("", screen.avatar)
        pickSkin(screen, 5)
        assertEquals("avatar", screen.avatar)
        assertEquals(R.drawable.ic_avatar_avatar, shadowOf(screen.findViewById<android.widget.ImageView>(R.id.img_profile_avatar).drawable).createdFromResId)
    }
}
