/*
 * Exercises the prompts and ads around play: the rate-app dialog, the recommend share text, the
 * banned-account and admin message dialogs, the banner and interstitial ads, and sound playback.
 * Each test starts with Chess as currentGame and alice as username. It builds ActivityBackground
 * on a page or builds ActivityGame, then checks dialogs through ShadowDialog, started intents or
 * preferences. The sound test reaches SoundManager's private pool by reflection so its shadow can
 * report what played.
 */
package com.dalnevik.henrik.boardgames

import android.content.Intent
import android.media.SoundPool
import android.preference.PreferenceManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chess.online.boardfree.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromptsAdsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun reset() {
        FirebaseDatabase.reset()
        prefs.edit().putString("currentGame", "Chess").putString("myNameNew", "alice").apply()
    }

    private fun home(page: Int) = Robolectric.buildActivity(ActivityBackground::class.java,
        Intent(app, ActivityBackground::class.java).putExtra("menuItem", page)).setup().get()
    /**
     * Returns the controller rather than the activity, so the sound test can pause and resume it.
     */
    private fun game() = Robolectric.buildActivity(ActivityGame::class.java).setup()
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun rateAppIsAskedAfterTenGamesUntilAnswered() {
        // At 10 games no dialog appears; at 11 one does.
        prefs.edit().putInt("totalGamesPlayed", 10).putInt("myExp", 50).apply()
        val screen = home(0)
        screen.askToRateApp()
        assertNull(ShadowDialog.getLatestDialog())
        screen.saveIntPref("totalGamesPlayed", 11)
        screen.askToRateApp()
        val dialog = ShadowDialog.getLatestDialog()
        // Yes closes the dialog, adds 1000 exp (50 to 1050) and opens the store page. Later calls
        // show nothing new, so the latest dialog stays the same one.
        dialog.findViewById<View>(R.id.txt_rate_app_yes).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(1050, screen.getIntPref("myExp"))
        assertEquals("market://details?id=com.chess.online.boardfree", shadowOf(screen).nextStartedActivity.dataString)
        screen.askToRateApp()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun recommendTextMessagesAndTheBannedAccountMessage() {
        prefs.edit().putString("banned", "yes").apply()
        val screen = home(1)
        screen.findViewById<View>(R.id.btn_profile_recommend).performClick()
        // The chooser carries the share intent in EXTRA_INTENT, whose subject and text hold the
        // game name, username and store link.
        val send = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Install Chess and play with me!", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("username is: alice \nAndroid:\nhttps://play.google.com/store/apps/details?id=com.chess.online.boardfree"))

        // banned yes stops enterQueue before any search or database write and shows the Account
        // Banned message.
        screen.enterQueue()
        assertFalse(screen.searching)
        assertFalse(readNode("Chess").exists())
        assertEquals("Account Banned", dialogText(R.id.txt_message_title))
        screen.sendAdminMessage("Be nice")
        assertEquals("Admin Message" to "Be nice", dialogText(R.id.txt_message_title) to dialogText(R.id.txt_message_body))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_message_ok).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun bannerFollowsConsentAndInterstitialTakesTheActionsPlaceEveryAdIntervalGames() {
        // With empty consent the banner request has no npa extra; with npa it carries npa 1, which
        // AdMob reads as a request for non-personalized ads.
        val extras = listOf("", "npa").map { consent ->
            prefs.edit().putString("ad_consent", consent).apply()
            val banner = game().get().findViewById<LinearLayout>(R.id.adview_board).getChildAt(0) as AdView
            assertEquals(app.getString(R.string.admob_banner_id), banner.adUnitId)
            banner.lastRequest!!.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")
        }
        assertEquals(listOf(null, "1"), extras)

        val screen = game().get()
        // showInterstitial runs the action unless it shows an ad. Over 7 to 13 games and 51, the
        // action is skipped only at 9, 12 and 51.
        val adGames = (7..13).plus(51).filter { games ->
            screen.saveIntPref("totalGamesPlayed", games)
            var actionRan = false
            screen.showInterstitial { actionRan = true }
            !actionRan
        }
        assertEquals(listOf(9, 12, 51), adGames)
    }

    @Test
    fun soundsPlayUnlessDisabledOrPaused() {
        val controller = game()
        val screen = controller.get()
        val pool = SoundManager::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(ActivityGame.soundManager) as SoundPool
        // lose is played while paused and chat while soundDisabled is yes, so neither may be
        // recorded.
        controller.pause()
        screen.playSound("lose")
        controller.resume()
        screen.saveStringPref("soundDisabled", "yes")
        screen.playSound("chat")
        screen.saveStringPref("soundDisabled", "no")
        screen.playSound("win")
        val played = shadowOf(pool)
        val until = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, since win need not be recorded when playSound returns.
        while (!played.wasResourcePlayed(R.raw.win) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(listOf(true, false, false), listOf(R.raw.win, R.raw.lose, R.raw.chat).map { played.wasResourcePlayed(it) })
    }
}
