/*
 * Robolectric tests that drive a full online chess game on one device. Alice's app runs for real;
 * bob's app is played by writing to the database what it would write. reset clears the database,
 * sign-in state and the static gameLaunched flag, and sets the preferences before each test.
 * hostGame signs alice in, queues her, lets bob join and starts ChessOnline from the intent the
 * home screen fired. idle() is called after writes and clicks so that listeners run before each
 * assertion.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.os.Looper
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.TextView
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.ActivePlayer
import com.dalnevik.henrik.boardgames.Helpclasses.Match
import com.dalnevik.henrik.boardgames.Helpclasses.Update
import com.dalnevik.henrik.boardgames.idle
import com.dalnevik.henrik.boardgames.readNode
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Alice hosts on this device; bob's app is played by writing what it would write to the database:
// the host sends its updates under p1id, the joiner under p2id.
@RunWith(RobolectricTestRunner::class)
class ChessOnlineTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * Alice hosts, so the match lives under her name and both players write inside it.
     */
    private val match = "Chess/online-game-aug20/alice"

    @Before
    fun reset() {
        FirebaseDatabase.reset()
        FirebaseAuth.reset()
        // The flag is static and outlives a test, so it is cleared here, and again before a second
        // game within one test.
        ActivityBaseNew.gameLaunched = false
        // currentGame Chess puts every database path under Chess/, and myNameNew makes this device
        // alice.
        prefs.edit().putString("currentGame", "Chess").putString("myNameNew", "alice").putString("myCountry", "NO").apply()
    }

    private fun hostGame(): ChessOnline {
        // Creating the account also signs alice in, so a uid exists when the home screen starts.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("alice@example.com", "secret1")
        val home = Robolectric.buildActivity(ActivityBackground::class.java).setup().get()
        home.enterQueue()
        idle()
        // With nobody waiting, alice is written as the searcher under until1100.
        assertEquals("alice", readNode("Chess/searching-game-aug20/until1100").value)
        FirebaseDatabase.getInstance().reference.child("$match/opponent").setValue(ActivePlayer("bob", 1000, "default", "SE"))
        idle()
        // The host accepts by writing bob's name and starts ChessOnline; the test takes that
        // intent from nextStartedActivity.
        assertEquals("bob", readNode("$match/accepted").value)
        val game = Robolectric.buildActivity(ChessOnline::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("bob", game.opponent2.userId)
        // The opponent connects, then the start dialog sets the points at stake
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return game
    }

    /**
     * A move is two clicks, piece then target. idle then lets the database write and its listeners
     * run.
     */
    private fun ChessOnline.tap(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int) {
        getRowCell(fromRow, fromCol).performClick()
        getRowCell(toRow, toCol).performClick()
        idle()
    }

    private fun fromBob(type: String, data: Any? = null) {
        // Bob is the joiner, so his updates go under p2id, addressed to alice.
        FirebaseDatabase.getInstance().reference.child("$match/p2id/update").setValue(Update("bob", "alice", type, data))
        idle()
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun matchFoundAndFoolsMateLost() {
        val game = hostGame()
        // Alice plays white and opens with f3, sent under p1id; the database returns whole numbers
        // as Long.
        game.tap(6, 5, 5, 5)
        assertEquals(listOf(6L, 5L, 5L, 5L, 4L), readNode("$match/p1id/update/updateData").value)
        // This taps a black pawn out of turn, so nothing is recorded. recentGames holds one entry
        // per move, so its size stays 1.
        game.tap(1, 4, 3, 4)
        assertEquals(0, game.recentGames.size - 1)
        fromBob("turn", listOf(1, 4, 3, 4, 4))
        game.tap(6, 6, 4, 6)
        // Bob's queen moves from 0,3 to 4,7 and mates. Four moves give four entries, and the white
        // king on 7,4 is marked.
        fromBob("turn", listOf(0, 3, 4, 7, 4))
        assertTrue(game.isGameOver)
        assertEquals(4, game.recentGames.size)
        assertEquals(7 to 4, game.recentGames.last().checkedKing)
        assertEquals(R.drawable.king_checked, shadowOf(game.getRowCell(7, 4).background).createdFromResId)
        assertEquals("You lost", dialogText(R.id.txt_confirm_title))
        // The loss moves the points from 1000 to 995 and the game-prefixed loss counter to 1.
        assertEquals(995, game.getOnlinePoints())
        assertEquals(1, prefs.getInt("ChessmyOnlineLosses", 0))
    }

    @Test
    fun checkmateWonIsRankedAtTheNewPoints() {
        val game = hostGame()
        // Set after hostGame, so the result is computed from 4600, and the ranking must hold the
        // new total.
        prefs.edit().putInt("ChessmyOnlinePoints", 4600).apply()
        game.tap(6, 4, 4, 4)
        fromBob("turn", listOf(1, 5, 2, 5, 4))
        game.tap(6, 3, 4, 3)
        fromBob("turn", listOf(1, 6, 3, 6, 4))
        game.tap(7, 3, 3, 7)
        assertEquals("You won!", dialogText(R.id.txt_confirm_title))
        assertEquals("+${prefs.getInt("myExp", 0)} exp", dialogText(R.id.txt_confirm_exp))
        assertTrue(game.getOnlinePoints() > 4600)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Rankings are keyed by uid and hold the points as a Long.
        assertEquals(game.getOnlinePoints().toLong(), readNode("Chess/rankings-aug20/$uid/points").value)
    }

    @Test
    fun friendAnswersAChallengeLate() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("alice@example.com", "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val root = FirebaseDatabase.getInstance().reference
        // A stored friend, checked at the end to show that challenging bob leaves the friends list
        // unchanged.
        root.child("usersNew/$uid/friends/carol").setValue("carol")
        val home = Robolectric.buildActivity(ActivityBackground::class.java).setup().get()
        home.enterQueue("bob")
        // Six seconds pass before bob answers, and the friend match must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // bob's app finds alice's friend match and joins it; "accepted" starts bob's game
        root.child("Chess/friend-game-aug20/alice/opponent").setValue(ActivePlayer("bob", 1000, "default", "SE"))
        idle()
        assertEquals("bob", readNode("Chess/friend-game-aug20/alice/accepted").value)
        assertEquals(ChessOnline::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(mapOf("carol" to "carol"), readNode("usersNew/$uid/friends").value)
    }

    @Test
    fun chatIgnoreAndDrawAccepted() {
        val game = hostGame()
        val window = game.window.decorView
        for (id in listOf(R.id.btn_bottom_chat, R.id.btn_bottom_exit, R.id.btn_bottom_settings)) {
            val button = game.findViewById<android.view.View>(id)
            val at = IntArray(2).also { button.getLocationInWindow(it) }
            // Each bottom button has a height and ends inside the window.
            assertTrue(button.height > 0 && at[1] + button.height <= window.height)
        }
        fromBob("message", "hi")
        assertEquals("bob: hi", game.txtChatWindow.text.toString())
        game.findViewById<android.view.View>(R.id.btn_bottom_chat).performClick()
        val chat = ShadowDialog.getLatestDialog()
        chat.findViewById<EditText>(R.id.edtChat).setText("hello")
        chat.findViewById<android.view.View>(R.id.btnChatSend).performClick()
        assertEquals("hello", readNode("$match/p1id/update/updateData").value)
        // After ignoring, bob's messages are no longer added to the chat window.
        chat.findViewById<android.view.View>(R.id.txt_ignore).performClick()
        fromBob("message", "ignored?")
        assertTrue(!game.txtChatWindow.text.contains("ignored?"))
        fromBob("ask_draw")
        assertTrue(game.drawOffered)
        game.findViewById<android.view.View>(R.id.btn_bottom_chat).performClick()
        // Alice answers bob's offer from the chat dialog, and a draw leaves the points at 1000.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.txt_draw).performClick()
        // Both asked for a draw: the host removes the finished match
        assertFalse(readNode(match).exists())
        assertTrue(game.isGameOver)
        assertEquals("Game over", dialogText(R.id.txt_confirm_title))
        assertEquals(1000, game.getOnlinePoints())
    }

    @Test
    fun quittingLosesAndOpponentQuitWins() {
        val game = hostGame()
        game.findViewById<android.view.View>(R.id.btn_bottom_exit).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_confirm_ok).performClick()
        assertEquals("quit", readNode("$match/p1id/update/updateType").value)
        assertEquals(995, game.getOnlinePoints())
        // Quitting sends quit, costs 5 points and closes the game.
        assertTrue(game.isFinishing)

        ActivityBaseNew.gameLaunched = false
        val second = hostGame()
        fromBob("quit")
        assertTrue(second.isGameOver)
        assertEquals("You won!", dialogText(R.id.txt_confirm_title))
        // Points carry over, so the second game starts from the first game's 995.
        assertTrue(second.getOnlinePoints() > 995)
    }

    @Test
    fun joinerPlaysBlackOnAFlippedBoard() {
        // This device is bob, and alice is already waiting with a match node.
        prefs.edit().putString("myNameNew", "bob").apply()
        val root = FirebaseDatabase.getInstance().reference
        root.child("Chess/searching-game-aug20/until1100").setValue("alice")
        root.child(match).setValue(Match(ActivePlayer("alice")))
        val home = Robolectric.buildActivity(ActivityBackground::class.java).setup().get()
        home.enterQueue()
        idle()
        // Joining overwrites the search entry with "0" and writes bob as opponent.
        assertEquals("0", readNode("Chess/searching-game-aug20/until1100").value)
        assertEquals("bob", readNode("$match/opponent/userId").value)
        root.child("$match/accepted").setValue("bob")
        idle()
        val game = Robolectric.buildActivity(ChessOnline::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue(game.player2)
        assertEquals("bob", readNode("$match/p2id/userId").value)
        // The joiner plays black, so the board is turned 180 degrees.
        assertEquals(180f, game.findViewById<android.view.View>(R.id.ll_rows).rotation)
        game.tap(1, 4, 3, 4)
        // White moves first, so bob's early tap sends nothing.
        assertFalse(readNode("$match/p2id/update").exists())
        root.child("$match/p1id/update").setValue(Update("alice", "bob", "turn", listOf(6, 4, 4, 4, 4)))
        idle()
        // After alice's e4, bob's e5 goes out and a black pawn shows on 3,4.
        game.tap(1, 4, 3, 4)
        assertEquals(listOf(1L, 4L, 3L, 4L, 4L), readNode("$match/p2id/update/updateData").value)
        assertEquals(R.drawable.ic_black_pawn, shadowOf(game.getRowCell(3, 4).drawable).createdFromResId)

        // Settings: the third row switches the piece style, which shows once the dialog closes
        game.findViewById<android.view.View>(R.id.btn_bottom_settings).performClick()
        val settings = ShadowDialog.getLatestDialog()
        val rows = settings.findViewById<android.view.ViewGroup>(R.id.rv_settings)
        // The settings list nests two view groups above its rows; index 2 is the piece style row.
        val pieceStyle = ((rows.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup).getChildAt(2)
        pieceStyle.findViewById<android.view.View>(R.id.btn_settings_right).performClick()
        assertEquals("Retro", pieceStyle.findViewById<TextView>(R.id.txt_settings_value).text.toString())
        settings.dismiss()
        idle()
        // The new style appears only after the dialog closes, here on the piece at 0,0.
        assertEquals(R.drawable.ic_black_tower_retro2, shadowOf(game.getRowCell(0, 0).drawable).createdFromResId)
    }
}
