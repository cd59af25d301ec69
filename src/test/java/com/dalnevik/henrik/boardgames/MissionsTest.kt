/*
 * Checks how ActivityBackground turns preferences and files into missions, levels and experience
 * progress, how it uploads the account and game stats and loads them back, and how it prepares
 * Sudoku and Memory boards. Before each test, seed writes the seeded values to preferences (Ints
 * with putInt, the rest as Strings) and the friend and country lists to object files. screen is
 * built lazily on the profile page, so it reads that state. The Sudoku checks rebuild generated
 * grids and count their solutions with a small backtracking solver, requiring exactly one.
 */
package com.dalnevik.henrik.boardgames

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.ProgressBar
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.account.DalnevikAccountNew
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Jobs 10 and 13: missions, levels and account sync; the Sudoku and Memory boards sent for online play
@RunWith(RobolectricTestRunner::class)
class MissionsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Kept as a map so the account test can compare every key after a save, sign-out and load
     * round trip.
     */
    private val seeded = mapOf("myNameNew" to "Alice", "myCountry" to "SE", "myExp" to 1000, "gameStreak" to 3, "myOnlineWins" to 5,
        "totalOnlineGames" to 12, "watchedVideos" to 0, "ChessmyOnlineGames" to 12, "ChessmyOnlinePoints" to 1040,
        "ChessmyOnlineWins" to 5, "ChessmyOnlineLosses" to 7, "Beginner" to "claimed", "Newcomer" to "claimed")
    private val screen by lazy {
        Robolectric.buildActivity(ActivityBackground::class.java, Intent(app, ActivityBackground::class.java).putExtra("menuItem", 1)).setup().get()
    }

    @Before
    fun seed() {
        FirebaseDatabase.reset()
        FirebaseAuth.reset()
        val edit = prefs.edit().putString("currentGame", "Chess")
        seeded.forEach { (key, value) -> if (value is Int) edit.putInt(key, value) else edit.putString(key, value as String) }
        edit.apply()
        ActivityBaseNew.writeObjectFile(app, "list", arrayListOf("bob", "carol"))
        ActivityBaseNew.writeObjectFile(app, "countrylist", arrayListOf("SE", "U.K"))
    }

    @Test
    fun missionsLevelsAndProgressFollowThePrefs() {
        val missions = screen.buildMissions().associateBy { it.title }
        // Progress comes from the seeded prefs and the two list files; Achiever, for one, shows
        // 1040, the seeded ChessmyOnlinePoints.
        assertEquals(listOf(5, 12, 5, 1, 2, 1040), listOf("Beginner's luck", "Newcomer", "Two digits", "Rival", "Invader", "Achiever")
            .map { missions.getValue(it).progress })
        // exp 1000 is level 5, 200 into its span of 700
        assertEquals(285, screen.findViewById<ProgressBar>(R.id.progress_profile_exp).progress)
        // pointsForLevel gives a level's first exp: that value maps back to the level and one less
        // maps to the level below, for levels 2 to 33.
        for (level in 2..33) {
            assertEquals(level, screen.levelForExp(screen.pointsForLevel(level)))
            assertEquals(level - 1, screen.levelForExp(screen.pointsForLevel(level) - 1))
        }
        // Level 5 starts at 800 and level 6 at 1500. So 1499 is 699 of 700, shown as 998, and 1500
        // begins a new span at 0.
        assertEquals(listOf(998, 0), listOf(1499, 1500).map { screen.saveIntPref("myExp", it); screen.getExpProgress() })
    }

    @Test
    fun accountSavedOnlineLoadsBackIntoTheSamePrefsAndFiles() {
        // A registered user supplies uid. The account goes to usersNew under it, and the
        // lowercased name points to it under usernames.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("alice@mail.test", "secret1")
        val uid = screen.uid
        screen.saveUserAccount(uid, screen.buildAccount())
        assertEquals(uid, readNode("usernames/alice/uid").value)
        // U.K is keyed as UK because database keys cannot hold a dot; watchedVideos at 0 is not
        // written.
        assertEquals("U.K", readNode("usersNew/$uid/missions/countryList/UK").value)
        assertFalse(readNode("usersNew/$uid/missions/watchedVideos").exists())

        val account = readNode("usersNew/$uid").getValue(DalnevikAccountNew::class.java)!!
        // signOut empties the preferences entirely, so what follows sees only what saveAccount
        // wrote.
        screen.signOut()
        assertTrue(prefs.all.isEmpty())
        screen.saveAccount(account)
        // Claimed missions come back with their points (Beginner 10 and Newcomer 20)
        assertEquals(seeded, seeded.keys.associateWith { prefs.all[it] })
        assertEquals(listOf(12, 30), listOf("totalGamesPlayed", "missionPoints").map { prefs.getInt(it, -1) })
        assertEquals(listOf("bob", "carol", "SE", "U.K"), screen.getFriendsList().sorted() + screen.getCountryList().sorted())
    }

    @Test
    fun statsAndMissionsUploadOnlyForSignedInAccountsPastTheirGameCounts() {
        // Stats are not written with no user, with an anonymous one, or with a registered one at
        // 10 or 11 games. saveMissions writes regardless, and at 12 games the Chess stats appear
        // with gamePoints as the string 1040.
        val auth = FirebaseAuth.getInstance()
        screen.saveIntPref("totalGamesPlayed", 12)
        screen.saveGameStats()
        auth.signInAnonymously()
        screen.saveGameStats()
        auth.createUserWithEmailAndPassword("alice@mail.test", "secret1")
        for (games in listOf(10, 11)) {
            screen.saveIntPref("totalGamesPlayed", games)
            screen.saveGameStats()
        }
        assertFalse(readNode("usersNew").exists())
        screen.saveMissions()
        val user = "usersNew/${screen.uid}"
        assertEquals(1000L, readNode("$user/missions/exp").value)
        screen.saveIntPref("totalGamesPlayed", 12)
        screen.saveGameStats()
        assertEquals("1040", readNode("$user/games/Chess/gamePoints").value)
    }

    /**
     * True when v is absent from row r, column c and the cell's 3 by 3 box; it / 3 and it % 3 walk
     * the box, so for r 4, c 7 it starts at row 3, column 6.
     */
    private fun fits(g: Array<IntArray>, r: Int, c: Int, v: Int) =
        (0..8).none { g[r][it] == v || g[it][c] == v || g[r / 3 * 3 + it / 3][c / 3 * 3 + it % 3] == v }

    // Solutions of a grid (0 = empty), counted up to 2: each given must fit, each empty cell takes every digit that fits
    private fun solutions(g: Array<IntArray>, i: Int = 0): Int {
        if (i == 81) return 1
        val (r, c, given) = Triple(i / 9, i % 9, g[i / 9][i % 9])
        // The cell is emptied before testing so a given cannot clash with itself, and restored
        // afterwards so the grid is left as passed in.
        g[r][c] = 0
        // Once two solutions are found, the fold stops recursing, so uniqueness is decided without
        // listing them all.
        val n = (if (given == 0) 1..9 else given..given).fold(0) { n, v ->
            if (n > 1 || !fits(g, r, c, v)) n else { g[r][c] = v; n + solutions(g, i + 1).also { g[r][c] = 0 } }
        }
        g[r][c] = given
        return n
    }

    private fun givens(g: Array<IntArray>): Int {
        // Fails unless the puzzle has exactly one solution, then returns how many cells are given.
        assertEquals(1, solutions(g))
        return g.sumOf { row -> row.count { it != 0 } }
    }

    @Test
    fun sudokuLevelsGiveValidPuzzlesWithFewerGivensWhenHarder() {
        // Levels 0, 1 and 2 must give unique puzzles with 40, 32 and 26 givens. Cells are nullable
        // and unwrapped with !! before solving.
        assertEquals(listOf(40, 32, 26), (0..2).map { level -> givens(screen.generateSudokuBoard(level).map { row -> row.map { it!! }.toIntArray() }.toTypedArray()) })
    }

    @Test
    fun checkBoardReadyFirstMakesTheMissingSudokuOrMemoryBoard() {
        prefs.edit().putString("currentGame", "Sudoku").apply()
        // The first call builds and saves the missing board and returns false; the second finds it
        // and returns true.
        assertFalse(screen.checkBoardReady())
        // Three digits per given: row, column, value
        val sudoku = prefs.getString("sudokuBoard", "")!!
        val cells = sudoku.chunked(3).map { it.toInt() }
        // Each entry is rebuilt from its three digits: 127 lands at row 1, column 2 because 127 /
        // 10 is 12, and 127 % 10 gives the value 7. All 32 entries must fall in distinct cells of
        // a uniquely solvable grid.
        assertEquals(32 to 32, cells.size to givens(Array(9) { r -> IntArray(9) { c -> cells.find { it / 10 == r * 10 + c }?.rem(10) ?: 0 } }))
        assertTrue(screen.checkBoardReady())
        // The saved string travels on as the player's extraData.
        assertEquals(sudoku, screen.buildActivePlayer().extraData)

        prefs.edit().putString("currentGame", "Memory").apply()
        assertFalse(screen.checkBoardReady())
        // Row and column of both cells of value 1, then of 2 .. 15: every cell once
        val pairs = prefs.getString("memoryBoard", "")!!.chunked(2).map { it.toInt() }
        // The 30 two-digit cells, sorted, cover the 6 by 5 grid once each: rows 0 to 5, columns 0
        // to 4.
        assertEquals((0..5).flatMap { r -> (0..4).map { r * 10 + it } }, pairs.sorted())
        assertTrue(screen.checkBoardReady())
        prefs.edit().putString("currentGame", "Chess").apply()
        // Chess needs no prepared board, so it is ready at once.
        assertTrue(screen.checkBoardReady())
    }
}
