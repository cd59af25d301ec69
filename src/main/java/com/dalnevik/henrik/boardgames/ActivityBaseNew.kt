/*
 * Provides a base activity shared by the game screens: player data kept in default shared
 * preferences and private object files, account sync with the Firebase Realtime Database, ad
 * setup, level and mission maths, and online matchmaking. enterQueue picks a game node with
 * selectGameNode, then either reads a per-game search slot (searchForOpponent) or checks a
 * friend's match (watchOpponent). A player who finds a waiting username joins that host's match
 * node with joinGame and waits for an "accepted" child. Otherwise rejoinGame posts its own
 * username and match, waits for an "opponent" child and retries every few seconds. A successful
 * path ends in launchGameActivity, and the flags searching, inMatch, listening and the shared
 * gameLaunched keep listeners and delayed runnables from launching twice; onCreate must run
 * initListeners first because the handler, runnables and listeners are lateinit.
 */
package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chess.online.boardfree.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mukesh.countrypicker.CountryPicker
import com.plattysoft.leonids.ParticleSystem
import com.dalnevik.henrik.boardgames.Helpclasses.ActivePlayer
import com.dalnevik.henrik.boardgames.Helpclasses.CenterZoomLayoutManager
import com.dalnevik.henrik.boardgames.Helpclasses.Game
import com.dalnevik.henrik.boardgames.Helpclasses.GameInfo
import com.dalnevik.henrik.boardgames.Helpclasses.LoadingDialog
import com.dalnevik.henrik.boardgames.Helpclasses.Match
import com.dalnevik.henrik.boardgames.Helpclasses.Mission
import com.dalnevik.henrik.boardgames.Helpclasses.Skin
import com.dalnevik.henrik.boardgames.Helpclasses.SkinAdapter
import com.dalnevik.henrik.boardgames.Sudoku.SudokuMode
import com.dalnevik.henrik.boardgames.Sudoku.generator.SudokuBoard.SudokuLevel
import com.dalnevik.henrik.boardgames.Sudoku.generator.SudokuGenerator
import com.dalnevik.henrik.boardgames.account.GameStats
import com.dalnevik.henrik.boardgames.account.DalnevikAccountNew
import com.dalnevik.henrik.boardgames.account.UsernameNode
import com.dalnevik.henrik.boardgames.ads.InterstitialAds
import com.dalnevik.henrik.boardgames.ads.RewardedAds
import com.dalnevik.henrik.boardgames.missions.MissionsData
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Random

/**
 * Subclasses inherit onCreate, which hides the title bar, goes fullscreen, initializes ads and
 * prepares the matchmaking listeners, so any subclass overriding onCreate must call super before
 * using enterQueue or cancelSearch.
 */
open class ActivityBaseNew : AppCompatActivity() {

    // For Online Play
    lateinit var mRootRef: DatabaseReference
    /**
     * Set only by rejoinGame, so this player's own Match node is written and listened to once per
     * search; launchGameActivity, joinGame and enterQueue clear it so the next host attempt writes
     * the node again.
     */
    private var matchCreated = false
    /**
     * One loading dialog per activity, built in initListeners; enterQueue swaps its texts between
     * the random-search and friend-wait versions, and every path that stops searching hides it.
     */
    var searchDialog: LoadingDialog? = null
        private set
    /**
     * True while challenging a named friend; the rejoin runnable and joinGame's timeout then retry
     * watchOpponent(pendingGameId) instead of the random search slot.
     */
    var friendsGame = false
    /**
     * Sent to the game screen as "isPlayer2": joinGame sets it to true when we join someone else's
     * match, and rejoinGame resets it to false when we host.
     */
    var player2 = false
    /**
     * Attached to our own match node while hosting; reacts to the "opponent" child that a joining
     * player writes.
     */
    lateinit var child1listener: ChildEventListener
    /**
     * Arms the two child listeners: each one acts only while this is true and clears it on its
     * first accepted event, so a later child of the same key is ignored. joinGame and rejoinGame's
     * first match creation set it back to true.
     */
    private var listening = false
    lateinit var child2listener: ChildEventListener
    /**
     * True once a match is agreed; the rejoin runnable and joinGame's timeout both do nothing
     * while it is set.
     */
    var inMatch = false
    /**
     * True from enterQueue until a match launches or the search is cancelled; enterQueue ignores a
     * second call while it is set, apart from showing the dialog again.
     */
    var searching = false
    /**
     * Created on the main thread in initListeners, so every delayed runnable and lambda posted to
     * it runs on the main thread, alongside the Firebase callbacks.
     */
    lateinit var handlerRejoin: Handler
    lateinit var runnableRejoin: Runnable
    /**
     * Restarts the search from scratch: it forces searching back on and inMatch off before
     * retrying the friend's match or the random slot; cancelSearch removes it from the handler.
     */
    lateinit var runnableRequeueIfNoResponse: Runnable
    /**
     * Cleared by child2listener when the host accepted a different player; while false, joinGame's
     * 2200 ms timeout does nothing.
     */
    var accepting = true
    /**
     * Filled from the host's "opponent" snapshot when hosting, or built from the host's username
     * alone in joinGame; launchGameActivity copies its fields into the intent extras.
     */
    var opponent: ActivePlayer? = ActivePlayer()

    companion object {

        // Kept in the companion, so it is shared by every instance in the process: once true,
        // launchGameActivity starts no further game, rejoinGame stops rescheduling, child1listener
        // ignores new opponents and joinGame's timeout does not requeue.
        var gameLaunched = false
        // When true, launchGameActivity leaves the search dialog alone and finishes this activity
        // right after starting the game screen.
        var finishOnLaunch = false

        // Process-wide ad holders created once by initAds; the private setters leave the first
        // activity's instances in place for later ones.
        var interstitialAds: InterstitialAds? = null
            private set
        var rewardedAds: RewardedAds? = null
            private set

        // Starts as the database root and is replaced by selectGameNode with the current game's
        // friend or online match node; every match read and write uses the value it holds at that
        // moment, so selectGameNode must run before a search.
        var currentGameNode: DatabaseReference = FirebaseDatabase.getInstance().reference
            private set
        // Key of the match node in use: our own username while hosting (rejoinGame), or the host's
        // username after joinGame. The listeners and launchGameActivity read it, so it must be set
        // before they fire.
        var currentGameId = "0"
        // Username of the friend being challenged, kept so that retries can call watchOpponent
        // again after the first attempt fails.
        var pendingGameId = ""

        // Reads a single serialized object from the app's private file of that name; a missing
        // file surfaces as an IOException (FileNotFoundException), which getCountryList,
        // getFriendsList and getSavedGames turn into an empty list.
        @Throws(IOException::class, ClassNotFoundException::class)
        fun readObjectFile(ctx: Context, key: String): Any? {
            val inputStream = ctx.openFileInput(key)
            return inputStream.use { ObjectInputStream(it).readObject() }
        }

        // MODE_PRIVATE truncates any existing file, so each call replaces the whole stored list
        // with the given one; getCountryList and getFriendsList read these files back through
        // readObjectFile.
        fun writeObjectFile(ctx: Context, key: String, list: List<String>) {
            val outputStream = ctx.openFileOutput(key, Context.MODE_PRIVATE)
            val objectOutputStream = ObjectOutputStream(outputStream)
            objectOutputStream.writeObject(list)
            objectOutputStream.close()
            outputStream.close()
        }

        @Throws(IOException::class)
        fun writeListFile(ctx: Context, key: String, games: List<Game>) {
            for (game in games) {
                val outputStream = ctx.openFileOutput(key, Context.MODE_PRIVATE)
                val objectOutputStream = ObjectOutputStream(outputStream)
                objectOutputStream.writeObject(games)
                objectOutputStream.close()
                outputStream.close()
            }
        }

        // Overwrites the stored file with an empty stream
        fun clearObjectFile(key: String, context: Context) {
            // The ObjectOutputStream constructor writes only the stream header and reset adds a
            // marker, so no object follows; a later readObjectFile on this key fails, and the list
            // readers catch that and return an empty list.
            val outputStream = context.openFileOutput(key, Context.MODE_PRIVATE)
            val objectOutputStream = ObjectOutputStream(outputStream)
            objectOutputStream.reset()
            objectOutputStream.close()
            outputStream.close()
        }
    }

    /**
     * Bound to the dialog's cancel button by setTexts; unlike cancelSearch it does not check
     * searching first and leaves runnableRequeueIfNoResponse queued.
     */
    private val cancelAction: () -> Unit = {
        inMatch = false
        searching = false
        searchDialog?.hideDialog()
        handlerRejoin.removeCallbacks(runnableRejoin)
        removeChild1Listener()
    }

    // No opponent found: post our own match and wait for someone to join
    private fun rejoinGame() {
        // We act as host here, so the launched game gets isPlayer2 = false, and our own match
        // node is the one in use.
        player2 = false
        // Our own username becomes the match key, so child1listener and the opponent's joinGame
        // both address currentGameNode.child(myUsernameNew).
        currentGameId = myUsernameNew
        // Writing our username into the search slot is what lets a later searchForOpponent by
        // someone else find us; friend games skip it because the friend looks up our match by name
        // instead.
        if (!friendsGame && searching) {
            postSearch(myUsernameNew)
        }

        // Written only once per search, so the retries every few seconds do not overwrite the
        // match or stack more copies of child1listener on the node.
        if (!matchCreated) {
            matchCreated = true
            val match = Match(buildActivePlayer())
            val matchRef = currentGameNode.child(myUsernameNew)
            matchRef.setValue(match)
            listening = true
            matchRef.addChildEventListener(child1listener)
        }
        if (searching && !gameLaunched) {
            // nextInt(3) is 0 to 2, so the retry comes after 2, 3 or 4 seconds; each retry reads
            // the slot again and may switch from hosting to joining.
            val seconds = Random().nextInt(3) + 2
            handlerRejoin.postDelayed(runnableRejoin, (seconds * 1000).toLong())
        }
    }

    /**
     * Must run before any search: it creates the handler, both retry runnables, the search dialog
     * and both child listeners, all of which the other matchmaking methods use without null
     * checks.
     */
    private fun initListeners() {
        handlerRejoin = Handler()
        runnableRejoin = Runnable {
            // A match may have been found or the search cancelled while this was queued, so the
            // flags are checked again before any new network read.
            if (!inMatch && searching) {
                if (friendsGame) {
                    watchOpponent(pendingGameId)
                } else {
                    // Search for new opponent
                    searchForOpponent()
                }
            }
        }
        runnableRequeueIfNoResponse = Runnable {
            searching = true
            inMatch = false
            if (friendsGame) {
                watchOpponent(pendingGameId)
            } else {
                searchForOpponent()
            }
        }

        // The dialog is non-cancelable, so the cancel button wired to cancelAction is the only way
        // for the user to stop a search from the dialog.
        searchDialog = LoadingDialog(this)
        searchDialog?.setTexts(getString(R.string.finding_opponent), getString(R.string.cancel), cancelAction)
        searchDialog?.setCancelable(false)

        child1listener = object : ChildEventListener {
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            // Only a snapshot whose key equals "opponent" is acted on. listening makes this
            // one-shot: a second opponent arriving later is ignored.
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                // Other children of the match node, such as "accepted" written by this listener
                // itself, also arrive here and are skipped by the key check.
                if(dataSnapshot.key == "opponent") {
                    val player = dataSnapshot.getValue(ActivePlayer::class.java)
                    // gameLaunched guards against a second launch when this host already started a
                    // game from another path or another instance.
                    if (player != null && listening && !gameLaunched) {
                        listening = false
                        handlerRejoin.removeCallbacks(runnableRejoin)
                        val gameRef = currentGameNode.child(currentGameId)
                        gameRef.removeEventListener(child1listener)
                        searching = false
                        inMatch = true
                        // Stores the joining player's userId under "accepted"; the joiner's
                        // child2listener compares that value with its own username to learn
                        // whether it was the one chosen.
                        gameRef.child("accepted").setValue(player.userId)
                        opponent = player
                        launchGameActivity()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

            }
        }

        child2listener = object : ChildEventListener {
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                // The joiner only acts on the host's "accepted" child; it is read as a String and
                // ignored while null or after listening was cleared.
                if(dataSnapshot.key == "accepted") {
                    val player1Id = dataSnapshot.getValue(String::class.java)
                    if (player1Id != null && listening) {
                        listening = false
                        val acceptedRef = currentGameNode.child(currentGameId)
                        acceptedRef.removeEventListener(child2listener)

                        // The host writes the id of whichever joiner it saw first, so if two
                        // players joined, only the one whose username matches launches.
                        if (player1Id == myUsernameNew) {
                            inMatch = true
                            launchGameActivity()
                        } else {
                            // Losing the race turns off joinGame's pending timeout and starts a
                            // fresh slot read, which either joins another host or makes us host.
                            accepting = false
                            // We had a match, but someone else joined that game
                            // Join a new game
                            searchForOpponent()
                        }
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

            }
        }
    }

    /**
     * Detaches child1listener from our own match node, then repeats the removal 500 ms later on a
     * new main-thread Handler; removing a listener that is no longer attached does nothing.
     */
    private fun removeChild1Listener() {
        val node = currentGameNode.child(myUsernameNew)
        node.removeEventListener(child1listener)
        Handler().postDelayed({
            node.removeEventListener(child1listener)
        }, 500)
    }

    /**
     * Called from both child listeners once a match is agreed; it stops searching, clears
     * matchCreated and drops every pending callback on handlerRejoin, including joinGame's timeout
     * lambda.
     */
    private fun launchGameActivity() {
        searching = false
        matchCreated = false
        handlerRejoin.removeCallbacksAndMessages(null)
        // The game screen is found by naming convention: id "Chess" resolves to
        // com.dalnevik.henrik.boardgames.Chess.ChessOnline. A game id without such a class makes
        // startActivity throw ActivityNotFoundException.
        val componentName = ComponentName(this, "com.dalnevik.henrik.boardgames." + currentGame.id
                + "." + currentGame.id + "Online")
        val viewGameIntent = Intent().setComponent(componentName)

        // The extras carry our role and the opponent's data read from the match; keys must match
        // what the game screens read.
        viewGameIntent.putExtra("isPlayer2", player2)
        viewGameIntent.putExtra("isFriendsGame", friendsGame)
        if (opponent != null) {
            viewGameIntent.putExtra("opponentId", opponent?.userId)
            viewGameIntent.putExtra("opponentPoints", opponent?.points)
            viewGameIntent.putExtra("opponentAvatar", opponent?.avatar)
            viewGameIntent.putExtra("opponentFlag", opponent?.country)
            viewGameIntent.putExtra("opponentExtraData", opponent?.extraData)
        }

        // The dialog is only hidden while this activity stays alive; with finishOnLaunch set it is
        // left for finish() to tear down.
        searchDialog?.run {
            if(!finishOnLaunch) {
                if(!this@ActivityBaseNew.isFinishing) {
                    if(isDialogShowing()) {
                        hideDialog()
                    }
                }
            }
        }

        // Because gameLaunched lives in the companion and is set before startActivity, a second
        // match event anywhere in the process cannot open a second game screen.
        if(!gameLaunched) {
            gameLaunched = true
            this.startActivity(viewGameIntent)
            if(finishOnLaunch) {
                finish()
            }
        }
    }

    // Count the points a user has gotten from claiming missions
    private fun countClaimedPoints(keys: HashMap<String, String>): Int {
        // Adds the reward of each mission whose title appears as a value in keys; the mission list
        // is rebuilt from current preferences, and an empty map gives 0.
        var totalPoints = 0
        for(mission in buildMissions()) {
            var completed = false
            if(!keys.isEmpty()) {
                for(mapValue in keys.entries) {
                    if(mapValue.value == mission.title) {
                        completed = true
                        break
                    }
                }
            }
            if(completed) {
                totalPoints += mission.reward
            }
        }
        return totalPoints
    }

    /**
     * Pairs with toNullableInt below: a null field from the server is stored locally as 0, and a 0
     * preference is sent back as null.
     */
    private fun saveOptionalInt(key: String, value: Int?) {
        saveIntPref(key, value ?: 0)
    }

    private fun Int.toNullableInt(): Int? {
        return if (this != 0) this else null
    }

    /**
     * Joins the host whose username is id: stops hosting our own match, writes our ActivePlayer
     * under the host's "opponent" child and waits on child2listener for the host's "accepted"
     * answer.
     */
    private fun joinGame(id: String) {
        // Detaches our own hosting listener first, so an opponent arriving at our own match cannot
        // also launch a game while we join someone else.
        removeChild1Listener()
        player2 = true
        currentGameId = id
        // The host is known here only by its username; the game screen checks each update's
        // sender against it.
        opponent = ActivePlayer(id)
        listening = true

        val refToRemove = currentGameNode.child(currentGameId)
        refToRemove.removeEventListener(child1listener)
        matchCreated = false
        val opponentRef = currentGameNode.child(id)
        // This write fires the host's child1listener, which answers with an "accepted" child that
        // child2listener then reads on this node.
        opponentRef.child("opponent").setValue(buildActivePlayer())
        opponentRef.addChildEventListener(child2listener)

        // If the opponent never answers, start a new game
        handlerRejoin.postDelayed({
            // Runs 2200 ms after joining; if no accepted answer with our name has arrived, we stop
            // listening, switch back to our own match key and retry, either the friend's match or
            // the random slot.
            if (!inMatch && accepting && !gameLaunched) {
                opponentRef.removeEventListener(child2listener)
                listening = false
                if (friendsGame) {
                    currentGameId = myUsernameNew
                    watchOpponent(pendingGameId)
                } else {
                    currentGameId = myUsernameNew
                    searchForOpponent()
                }
            }
        }, 2200)
    }

    // Check whether the given match is still open to join
    private fun watchOpponent(id: String) {
        // Reads the friend's match once: an absent match, or one whose p2id is already set, makes
        // us host instead through rejoinGame; an open one is joined.
        val opponentRef = currentGameNode.child(id)
        opponentRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val match = dataSnapshot.getValue(Match::class.java)
                if (match == null || match.p2id != null) {
                    rejoinGame()
                } else {
                    // In a friend game our own match listener is cleared and detached here, so
                    // only child2listener from joinGame stays active.
                    if (friendsGame) {
                        listening = false
                        opponentRef.removeEventListener(child1listener)
                    }

                    // The host's p1id is added to our Firebase friends list before joining.
                    addFriend(match.p1id)

                    joinGame(id)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Writes a username into this game's search slot for our skill bracket; postSearch("0") marks
     * the slot as taken, which searchForOpponent treats the same as empty.
     */
    private fun postSearch(username: String) {
        val refToUpdate = mRootRef.child(currentGame.id)
                .child("searching-game-aug20")
                .child(getSearchString())

        refToUpdate.setValue(username)
    }

    /**
     * Copies the locally stored friends into a username-to-username map for the account; more than
     * 20 friends yields an empty map.
     */
    fun buildFriendMap(): HashMap<String, String> {
        val map = HashMap<String, String>()
        val list = getFriendsList()
        if (list.size <= 20) {
            list.forEach {
                map[it] = it
            }
        }

        return map
    }

    /**
     * Picks the search slot name so players are only matched within a bracket. For Chess without
     * high skill: 1050 points gives "until1100", 1100 also "until1100" (not above 1100), 999 gives
     * "below1000". Other games use only "all" or "highskill".
     */
    fun getSearchString(): String {
        return if (currentGame.id != "Chess") {
            if (!isHighSkill()) "all" else "highskill"
        } else {
            if (!isHighSkill()) {
                if(getOnlinePoints() > 1100) {
                    "above1100"
                } else if(getOnlinePoints() > 999) {
                    "until1100"
                } else {
                    "below1000"
                }
            } else "highskill"
        }
    }

    /**
     * Only the exact string "yes" counts; a missing preference reads as "" and is false.
     */
    fun isHighSkill(): Boolean {
        return getStringPref("highskill") == "yes"
    }

    /**
     * Shown only after more than 10 games and until the user picks either button, since both store
     * "no" under canAskToRateApp; any exception while building the dialog is swallowed and nothing
     * is shown.
     */
    fun askToRateApp() {
        val canAsk = getStringPref("canAskToRateApp")

        if(getTotalGamesPlayed() > 10 && canAsk != "no") {
            try {
                val rateDialog = Dialog(this)
                rateDialog.setCancelable(false)
                val view = layoutInflater.inflate(R.layout.dialog_rate_app, null)
                rateDialog.setContentView(view)
                val window = rateDialog.window
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                val ratingYesText = view.findViewById<TextView>(R.id.txt_rate_app_yes)
                val ratingNoBtn = view.findViewById<ImageView>(R.id.img_rateapp_close)
                ratingNoBtn.setOnClickListener {
                    saveStringPref("canAskToRateApp", "no")
                    rateDialog.dismiss()
                }
                // Choosing to rate grants 1000 experience before opening the store page, e.g. a
                // player at 0 experience moves from level 1 to level 5.
                ratingYesText.setOnClickListener {
                    saveStringPref("canAskToRateApp", "no")
                    addExp(1000)
                    rateDialog.dismiss()
                    openStorePage()
                }
                rateDialog.show()
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Reads the slot once: another player's username means that player is hosting, so we clear the
     * slot and join them; our own name, "0" or an empty slot means we host and wait through
     * rejoinGame.
     */
    fun searchForOpponent() {
        val refToUpdate = mRootRef.child(currentGame.id)
                .child("searching-game-aug20")
                .child(getSearchString())

        refToUpdate.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A slot nobody has written yet is as empty as "".
                val value: String? = dataSnapshot.getValue(String::class.java) ?: ""
                if (value != null) {
                    if (value != myUsernameNew && value != "0" && value != "") {
                        // The slot is cleared before joining so that a third searcher does not
                        // also pick the same host.
                        postSearch("0")
                        joinGame(value)
                    } else {
                        rejoinGame()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Experience accumulates in the "myExp" preference, which getLevel and getExpProgress read.
     */
    fun addExp(amount: Int) {
        addToPref("myExp", amount)
    }

    /**
     * The snapshot of this player sent in a match: username, current rating for the selected game,
     * avatar, country and, for Sudoku or Memory only, the stored board string.
     */
    fun buildActivePlayer(): ActivePlayer {
        return ActivePlayer(myUsernameNew, getOnlinePoints(), avatar, country, getBoardState())
    }

    /**
     * Rebuilt on every call from current preferences, so each Mission carries up-to-date progress;
     * titles come from string resources and are the keys used by getClaimedMissions and
     * countClaimedPoints.
     */
    fun buildMissions(): ArrayList<Mission> {
        val isSudoku = currentGame.id == "Sudoku"
        val countryList = getCountryList()
        // The rival mission's progress is 1 when the player's own country is already in the stored
        // country list, otherwise 0.
        val rival = if (countryList.contains(country)) 1 else 0

        return ArrayList<Mission>().apply {
            // For Sudoku the three win-count missions keep their title and counter but use
            // Sudoku-specific descriptions.
            add(Mission(getString(R.string.beginner), getString(if (isSudoku) R.string.beginner_desc_sudoku else R.string.beginner_desc), getIntPref("EasyWin"), 3, 10, 1))
            add(Mission(getString(R.string.beginners_luck), getString(R.string.beginners_luck_desc), getIntPref("myOnlineWins"), 3, 20, 1))
            add(Mission(getString(R.string.newcomer), getString(R.string.newcomer_desc), getIntPref("totalOnlineGames"), 10, 20, 1))
            add(Mission(getString(R.string.friendly), getString(R.string.friendly_desc), getIntPref("myFriendGames"), 3, 25, 1))
            add(Mission(getString(R.string.returner), getString(R.string.returner_desc), getIntPref("dailyGameBonus"), 2, 20, 1))

            add(Mission(getString(R.string.amateur), getString(if (isSudoku) R.string.amateur_desc_sudoku else R.string.amateur_desc), getIntPref("MediumWin"), 3, 30, 2))
            add(Mission(getString(R.string.rising_star), getString(R.string.rising_star_desc), getIntPref("myOnlineWins"), 15, 40, 2))
            add(Mission(getString(R.string.streaker), getString(R.string.streaker_desc), getIntPref("gameStreak"), 5, 70, 2))
            add(Mission(getString(R.string.loyal), getString(R.string.loyal_desc), getIntPref("dailyGameBonus"), 10, 70, 2))
            add(Mission(getString(R.string.booster), getString(R.string.booster_desc), getIntPref("watchedVideos"), 10, 70, 2))
            add(Mission(getString(R.string.games_30), getString(R.string.games_30_desc), getIntPref("totalOnlineGames"), 30, 90, 2))
            add(Mission(getString(R.string.popular), getString(R.string.popular_desc), getIntPref("acceptedRequests"), 1, 40, 2))

            add(Mission(getString(R.string.winning_machine), getString(R.string.winning_machine_desc), getIntPref("gameStreak"), 15, 370, 3))
            add(Mission(getString(R.string.apprentice), getString(if (isSudoku) R.string.apprentice_desc_sudoku else R.string.apprentice_desc), getIntPref("HardWin"), 3, 100, 3))
            add(Mission(getString(R.string.minor_league), getString(R.string.minor_league_desc), getIntPref("myOnlineWins"), 30, 150, 3))
            add(Mission(getString(R.string.two_digits), getString(R.string.two_digits_desc), getLevel(), 10, 170, 3))
            add(Mission(getString(R.string.games_50), getString(R.string.games_50_desc), getIntPref("totalOnlineGames"), 50, 90, 3))
            add(Mission(getString(R.string.rival), getString(R.string.rival_desc), rival, 1, 110, 3))
            add(Mission(getString(R.string.old_habits), getString(R.string.old_habits_desc), getIntPref("dailyGameBonus"), 50, 170, 3))
            add(Mission(getString(R.string.invader), getString(R.string.invader_desc), countryList.size, 10, 400, 3))
            add(Mission(getString(R.string.achiever), getString(R.string.achiever_desc), getPointsPref("${currentGame.id}myOnlinePoints"), 1100, 300, 3))
            add(Mission(getString(R.string.masterful), getString(R.string.masterful_desc), getIntPref("myOnlineWins"), 100, 800, 4))
            add(Mission(getString(R.string.godlike), getString(R.string.godlike_desc), getIntPref("gameStreak"), 25, 1400, 4))
            add(Mission(getString(R.string.mega_booster), getString(R.string.mega_booster_desc), getIntPref("watchedVideos"), 50, 700, 4))
            add(Mission(getString(R.string.conqueror), getString(R.string.conqueror_desc), countryList.size, 25, 1500, 4))
            add(Mission(getString(R.string.one_year_club), getString(R.string.one_year_club_desc), getIntPref("dailyGameBonus"), 365, 1500, 4))
            add(Mission(getString(R.string.elite), getString(R.string.elite_desc), getPointsPref("${currentGame.id}myOnlinePoints"), 1337, 1337, 4))
            add(Mission(getString(R.string.ranked_player), getString(R.string.ranked_player_desc), getIntPref("top25"), 1, 2000, 4))
            add(Mission(getString(R.string.major_league), getString(R.string.major_league_desc), getIntPref("myOnlineWins"), 500, 3000, 5))
            add(Mission(getString(R.string.boost_master), getString(R.string.boost_master_desc), getIntPref("watchedVideos"), 100, 5000, 5))
            add(Mission(getString(R.string.possimpable), getString(R.string.possimpable_desc), getIntPref("gameStreak"), 50, 7000, 5))
            add(Mission(getString(R.string.two_year_club), getString(R.string.two_year_club_desc), getIntPref("dailyGameBonus"), 730, 5000, 5))
            add(Mission(getString(R.string.pro), getString(R.string.pro_desc), getPointsPref("${currentGame.id}myOnlinePoints"), 1500, 5000, 5))
            add(Mission(getString(R.string.addicted), getString(R.string.addicted_desc), getIntPref("totalOnlineGames"), 1000, 8000, 5))
            add(Mission(getString(R.string.two_k_player), getString(R.string.two_k_player_desc), getPointsPref("${currentGame.id}myOnlinePoints"), 2000, 9000, 5))
            add(Mission(getString(R.string.boost_legend), getString(R.string.boost_legend_desc), getIntPref("watchedVideos"), 1000, 9000, 5))
            add(Mission(getString(R.string.world_domination), getString(R.string.world_domination_desc), countryList.size, 50, 10000, 5))
            add(Mission(getString(R.string.number_one), getString(R.string.number_one_desc), getIntPref("number_one"), 1, 15000, 5))
        }
    }

    /**
     * Collects the mission counters for upload; each zero counter becomes null through
     * toNullableInt, and saveAccount maps those nulls back to 0.
     */
    fun buildMissionsData(): MissionsData {

        return MissionsData(
            getIntPref("dailyGameBonus").toNullableInt(),
                getIntPref("myExp").toNullableInt(),
            getIntPref("myFriendGames").toNullableInt(),
            getIntPref("gameStreak").toNullableInt(),
            getIntPref("myOnlineWins").toNullableInt(),
            getIntPref("totalOnlineGames").toNullableInt(),
            getIntPref("number_one").toNullableInt(),
            getIntPref("top25").toNullableInt(),
            getIntPref("watchedVideos").toNullableInt(),
            getClaimedMissions(),
            getCountryMap()
        )
    }

    /**
     * Assembles the whole account object written by saveUserAccount, tagged with this app's
     * package name.
     */
    fun buildAccount(): DalnevikAccountNew {
        return DalnevikAccountNew(
            myUsernameNew,
            country,
            getGameStats(),
            buildFriendMap(),
            buildMissionsData(),
            applicationContext.packageName
        )
    }

    /**
     * Only games with a nonzero game count get an entry, so the uploaded map leaves out games
     * never played online.
     */
    fun getGameStats(): HashMap<String, GameStats> {
        val gameStats = HashMap<String, GameStats>()
        arrayListOf("Reversi", "Checkers", "Chess", "Connect4", "Sudoku", "Memory", "Tictactoe").run {

            for(id in this) {
                val currentGameTotalGames = getIntPref(id + "myOnlineGames")
                if(currentGameTotalGames != 0) {
                    gameStats[id] = getGameStats(id)
                }
            }
        }

        return gameStats
    }

    /**
     * The counters are sent as strings; a game with no stored rating reports the default of 1000
     * points.
     */
    fun getGameStats(gameId: String): GameStats {
        val totalGames = getIntPref(gameId + "myOnlineGames").toString()
        val points = getPointsPref(gameId + "myOnlinePoints").toString()
        val wins = getIntPref(gameId + "myOnlineWins").toString()
        val losses = getIntPref(gameId + "myOnlineLosses").toString()

        return GameStats(
            gameId,
            points,
            totalGames,
            wins,
            losses
        )
    }

    fun initRootRef() {
        mRootRef = FirebaseDatabase.getInstance().reference
    }

    /**
     * Creates each ad helper at most once per process; interstitials ask for personalized ads
     * unless ad_consent is "npa".
     */
    fun initAds() {
        // Create singletons
        if (interstitialAds == null) {
            interstitialAds = InterstitialAds()
            interstitialAds?.initialize(
                    this,
                    getString(R.string.admob_interstitial_id),
                    getString(R.string.admob_rewarded_id),
                    getStringPref("ad_consent") != "npa"
            )
        }

        if (rewardedAds == null) {
            rewardedAds = RewardedAds()
            rewardedAds?.initialize(this)
        }
    }

    /**
     * Builds an anchored adaptive banner as wide as the container, in density-independent pixels.
     */
    fun loadBannerAd(adContainer: LinearLayout) {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density
        var adWidthPixels = adContainer.width.toFloat()

        // A container not yet laid out reports width 0, so the full screen width is used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Pixels divided by density give dp, e.g. 1080 px at density 2.625 gives 411.
        val adWidth = (adWidthPixels / density).toInt()

        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.admob_banner_id)
        adView.adSize = adSize
        adContainer.addView(adView)

        // Setting the "npa" network extra to "1" asks AdMob for non-personalized ads when the user
        // has chosen that consent.
        val adRequestBuilder = if (getStringPref("ad_consent") == "npa") {
            val extras = Bundle()
            extras.putString("npa", "1")
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        } else {
            AdRequest.Builder()
        }

        adView.loadAd(adRequestBuilder.build())
    }

    /**
     * Both friend methods key the entry by the friend's username under the signed-in user's uid,
     * so uid must not be null at this point.
     */
    fun addFriend(friendName: String) {
        mRootRef.child("usersNew")
                .child(uid)
                .child("friends")
                .child(friendName)
                .setValue(friendName)
    }

    fun removeFriend(friendName: String) {
        mRootRef.child("usersNew")
                .child(uid)
                .child("friends")
                .child(friendName)
                .removeValue()
    }

    /**
     * The board string is only included for Sudoku and Memory, where both players must get the
     * same puzzle; other games send null.
     */
    fun getBoardState(): String? {
        if (currentGame.id == "Sudoku") {
            return getSudokuBoard()
        } else if (currentGame.id == "Memory") {
            return getMemoryBoard()
        }

        return null
    }

    /**
     * A missing username preference reads as "", so any stored non-empty name counts.
     */
    fun hasUsername(): Boolean {
        return getStringPref("myNameNew") != ""
    }

    /**
     * Read straight from default shared preferences with a default of 0; nothing in this class
     * writes this key.
     */
    fun getPointsLostOnQuit(): Int {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("pointsLostOnQuit", 0)
    }

    /**
     * Uploads the mission data only for signed-in, non-anonymous players with more than 10 games
     * in total.
     */
    fun saveMissions() {
        if (getTotalGamesPlayed() > 10 && isSignedIn && !isSignedInAnonymously) {
            mRootRef
                    .child("usersNew")
                    .child(uid)
                    .child("missions")
                    .setValue(buildMissionsData())
        }
    }

    fun saveGameStats() {
        // Runs only on an even game count, e.g. at 12 both the game stats and missions are
        // written, at 11 nothing is, and at 8 nothing is because both writes also need more than
        // 10 games.
        if (getTotalGamesPlayed() % 2 == 0 && isSignedIn && !isSignedInAnonymously) {
            if (getTotalGamesPlayed() > 10) {
                mRootRef
                        .child("usersNew")
                        .child(uid)
                        .child("games")
                        .child(currentGame.id)
                        .setValue(getGameStats(currentGame.id))
            }

            saveMissions()
        }
    }

    /**
     * Database keys cannot contain ".", so each country is keyed with its dots stripped while the
     * value keeps the original string.
     */
    fun getCountryMap(): HashMap<String, String> {
        val list = getCountryList()

        return HashMap<String, String>().apply {
            for(item in list) {
                // Removes the .
                put(item.replace(".", ""), item)
            }
        }
    }

    fun getMemoryBoard(): String{
        return getStringPref("memoryBoard")
    }

    fun getSudokuBoard(): String{
        return getStringPref("sudokuBoard")
    }

    /**
     * Maps an avatar name to its drawable; an unknown name, including "" or "default", falls back
     * to the generic profile icon.
     */
    fun avatarResourceFor(name: String): Int {
        return when (name) {
            "boy" -> R.drawable.ic_avatar_boy
            "girl" -> R.drawable.ic_avatar_girl
            "smiley" -> R.drawable.ic_avatar_smiley
            "avatar" -> R.drawable.ic_avatar_avatar
            "redhead" -> R.drawable.ic_avatar_redhead
            "clown" -> R.drawable.ic_avatar_clown
            "ninja" -> R.drawable.ic_avatar_ninja
            "santa" -> R.drawable.ic_avatar_santa
            "india" -> R.drawable.ic_avatar_india
            "pirate" -> R.drawable.ic_avatar_pirate
            "pumpkin" -> R.drawable.ic_avatar_pumpkin
            "alien" -> R.drawable.ic_avatar_alien
            "robot" -> R.drawable.ic_avatar_robot
            "old" -> R.drawable.ic_avatar_old
            else -> R.drawable.ic_profile
        }
    }

    /**
     * An unknown ISO code falls back to the US flag, and to 0 if that lookup also returns null.
     */
    fun getCountryFlag(iso: String): Int {
        val builder = CountryPicker.Builder()
        builder.with(this)
        val countryPicker = builder.build()
        var country = countryPicker.getCountryByISO(iso)
        return if (country != null) {
            country.flag
        } else {
            country = countryPicker.getCountryByISO("US")
            country?.flag ?: 0
        }
    }

    /**
     * Rejects exactly the characters that Firebase Realtime Database forbids in keys, since
     * usernames are used as node names.
     */
    fun isValidName(name: String): Boolean {
        return !(name.contains(".")
                || name.contains("#")
                || name.contains("/")
                || name.contains("$")
                || name.contains("[")
                || name.contains("]"))
    }

    /**
     * Field name of the host or joiner id inside a Match.
     */
    fun getAccountId(idPlayer1: Boolean): String {
        return if (idPlayer1) "p1id" else "p2id"
    }

    val avatar: String
        get() = getStringPref("myAvatar")

    val country: String
        get() = getStringPref("myCountry")

    val myEmail: String
        get() = getStringPref("myEmail")

    val myPassword: String
        get() = getStringPref("myPassword")

    val myName: String
        get() = getStringPref("myName")

    val myUsernameNew: String
        get() = getStringPref("myNameNew")

    /**
     * Throws a NullPointerException when nobody is signed in, so friend writes and account saves
     * must only run after sign-in.
     */
    val uid: String
        get() = FirebaseAuth.getInstance().currentUser!!.uid

    val avatarResource: Int
        get() = avatarResourceFor(avatar)

    val currentMenuItem: Int
        get() = getIntPref("currentMenuItem")

    /**
     * Experience needed to reach each level; it mirrors the thresholds in levelForExp, and any
     * level outside 1 to 33 maps to 0.
     */
    fun pointsForLevel(level: Int): Int {
        return when (level) {
            1 -> 0
            2 -> 100
            3 -> 200
            4 -> 400
            5 -> 800
            6 -> 1500
            7 -> 2600
            8 -> 4200
            9 -> 6400
            10 -> 9300
            11 -> 13000
            12 -> 17600
            13 -> 23200
            14 -> 29900
            15 -> 37800
            16 -> 47000
            17 -> 57600
            18 -> 69700
            19 -> 83400
            20 -> 98800
            21 -> 116000
            22 -> 135100
            23 -> 156200
            24 -> 179400
            25 -> 204800
            26 -> 232500
            27 -> 262600
            28 -> 295200
            29 -> 330400
            30 -> 368300
            31 -> 700000
            32 -> 1500000
            33 -> 2500000
            else -> 0
        }
    }

    /**
     * Level derived from stored experience, e.g. 1000 experience is level 5.
     */
    fun getLevel(): Int {
        return levelForExp(getIntPref("myExp"))
    }

    // Get level for experience
    fun levelForExp(exp: Int): Int {
        return when {
            exp >= 2500000 -> 33
            exp >= 1500000 -> 32
            exp >= 700000 -> 31
            exp >= 368300 -> 30
            exp >= 330400 -> 29
            exp >= 295200 -> 28
            exp >= 262600 -> 27
            exp >= 232500 -> 26
            exp >= 204800 -> 25
            exp >= 179400 -> 24
            exp >= 156200 -> 23
            exp >= 135100 -> 22
            exp >= 116000 -> 21
            exp >= 98800 -> 20
            exp >= 83400 -> 19
            exp >= 69700 -> 18
            exp >= 57600 -> 17
            exp >= 47000 -> 16
            exp >= 37800 -> 15
            exp >= 29900 -> 14
            exp >= 23200 -> 13
            exp >= 17600 -> 12
            exp >= 13000 -> 11
            exp >= 9300 -> 10
            exp >= 6400 -> 9
            exp >= 4200 -> 8
            exp >= 2600 -> 7
            exp >= 1500 -> 6
            exp >= 800 -> 5
            exp >= 400 -> 4
            exp >= 200 -> 3
            exp >= 100 -> 2
            else -> 1
        }
    }

    /**
     * Quadratic in the level, e.g. level 5 costs 55.
     */
    fun getLevelCost(): Int {
        val level = getLevel()
        return level * level + 30
    }

    fun getBoolPref(id: String): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        return settings.getBoolean(id, false)
    }

    /**
     * Missing keys read as 0 here, so counters start from zero.
     */
    fun getIntPref(id: String): Int {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        return settings.getInt(id, 0)
    }

    /**
     * Ratings use a separate reader whose missing-key default is 1000, so new players start at
     * 1000 points.
     */
    fun getPointsPref(id: String): Int {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        return settings.getInt(id, 1000)
    }

    /**
     * Missing keys read as "", which the checks across this class use to mean unset.
     */
    fun getStringPref(id: String): String {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        return settings.getString(id, "")!!
    }

    fun saveIntPref(id: String, value: Int) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putInt(id, value)
        editor.apply()
    }

    /**
     * Reads the current value and writes the sum, e.g. 300 plus 50 stores 350; a missing key
     * starts from 0.
     */
    fun addToPref(id: String, value: Int) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putInt(id, getIntPref(id) + value)
        editor.apply()
    }

    fun saveBoolPref(id: String, bool: Boolean) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putBoolean(id, bool)
        editor.apply()
    }

    fun saveStringPref(id: String, value: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putString(id, value)
        editor.apply()
    }

    /**
     * The rating is stored per game under the game id plus "myOnlinePoints", the same key
     * getOnlinePoints and getGameStats read.
     */
    fun saveOnlinePoints(value: Int) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putInt(currentGame.id + "myOnlinePoints", value)
        editor.apply()
    }

    fun getOnlinePoints(): Int {
        return getPointsPref(currentGame.id + "myOnlinePoints")
    }

    // Places 15 pairs on a 6x5 board and stores the positions of each pair
    fun saveMemoryBoard() {

        // Rejection sampling: each of the 30 cells draws values 1 to 15 until it finds one used
        // fewer than twice, so every value ends up exactly twice on the 6x5 board.
        val board = ArrayList<Int>()
        val boardCellValues = ArrayList<Triple<Int, Int, Int>>()

        for(i in 0..5) {
            for(j in 0..4) {
                var repeat = true
                while(repeat) {
                    val random = Random()
                    val cellValue = random.nextInt(15) + 1
                    if(Collections.frequency(board, cellValue) != 2) {
                        boardCellValues.add(Triple(i, j, cellValue))
                        board.add(cellValue)
                        repeat = false
                    }
                }
            }
        }

        // Each value contributes the row and column of its first and second cell, four single
        // digits, in value order, giving a 60-character string; e.g. value 1 at (0,3) and (4,1)
        // writes "0341".
        var resultString = ""
        for(value in 1..15) {
            val cellValues = ArrayList<Triple<Int, Int, Int>>()

            for(item in boardCellValues) {
                if(item.third == value) {
                    cellValues.add(item)
                }
            }

            resultString += cellValues[0].first
            resultString += cellValues[0].second
            resultString += cellValues[1].first
            resultString += cellValues[1].second
        }
        saveStringPref("memoryBoard", resultString)
    }

    /**
     * Returns false and generates a new board when the stored board is missing or too short, so
     * callers learn the board was not ready and can check again; games other than Sudoku and
     * Memory are always ready.
     */
    fun checkBoardReady(): Boolean {
        when (currentGame.id) {
            "Memory" -> {
                return if (getMemoryBoard().length > 10) {
                    true
                } else {
                    saveMemoryBoard()
                    false
                }
            }
            "Sudoku" -> {
                return if (getSudokuBoard().length > 10){
                    true
                } else{
                    saveSudokuBoard()
                    false
                }
            }
        }
        return true
    }

    /**
     * Stores only the filled cells of a medium puzzle, three digits each: row, column and value,
     * e.g. 5 at row 2, column 7 becomes "275". Cells holding 0 are left out.
     */
    fun saveSudokuBoard() {
        val generatedBoard = SudokuGenerator.generate(SudokuLevel.MEDIUM)
        val board = generatedBoard.matrix

        val sb = StringBuilder()
        for(i in 0 until 9) {
            for(j in 0 until 9) {
                val cellValue = board[i][j]
                if(cellValue == 0) {
                    continue
                }

                sb.append(i)
                sb.append(j)
                sb.append(cellValue)
            }
        }

        saveStringPref("sudokuBoard", sb.toString())
    }

    /**
     * Shared by the rating prompt and upload rules; saveAccount restores it from totalOnlineGames.
     */
    fun getTotalGamesPlayed(): Int {
        return getIntPref("totalGamesPlayed")
    }

    /**
     * Only "classic" selects CLASSIC; anything else, including the "sudoku_help" stored by
     * saveAccount or an unset value, gives CLASSIC_HELP.
     */
    val sudokuMode: SudokuMode
        get() = if (getStringPref("sudokuMode") == "classic") SudokuMode.CLASSIC else SudokuMode.CLASSIC_HELP

    /**
     * False both for a regular account and when nobody is signed in.
     */
    val isSignedInAnonymously: Boolean
        get() {
            if(FirebaseAuth.getInstance().currentUser != null) {
                return FirebaseAuth.getInstance().currentUser!!.isAnonymous
            }
            return false
        }

    val isSignedIn: Boolean
        get() = FirebaseAuth.getInstance().currentUser != null

    /**
     * initListeners must run here before any subclass calls enterQueue or cancelSearch, since
     * those methods touch the lateinit handler and listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to be called before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        MobileAds.initialize(this, getString(R.string.admob_app_id))

        mRootRef = FirebaseDatabase.getInstance().reference
        initListeners()
        initAds()
    }

    fun isSoundDisabled(): Boolean {
        return getStringPref("soundDisabled") == "yes"
    }

    /**
     * Parses the version name as an integer; only a missing package is caught here, so a version
     * name that is not a plain number throws NumberFormatException.
     */
    fun getVersionCode(): Int? {
        var versionCode: Int? = null
        try {
            val version = packageManager.getPackageInfo(packageName, 0).versionName
            versionCode = Integer.parseInt(version)
        } catch (e: PackageManager.NameNotFoundException) {
            // ignored
        }

        return versionCode
    }

    /**
     * Builds the invite text with the player's username and a store link to this app's package;
     * the Chess app variants also add an iOS link.
     */
    fun getShareText(): String {
        val shareText = StringBuilder()
        if(isChessApp()) {
            shareText.append("Play Chess Online with me! \n")
                        .append("My username is: ")
                        .append(myUsernameNew)
                        .append(" \n")
                        .append("Android:")
                        .append("\nhttps://play.google.com/store/apps/details?id=")
                        .append(applicationContext.packageName)

                        .append("\n\niOS:")
                        .append("\nhttps://itunes.apple.com/app/idYOUR_APP_STORE_ID")
        } else {
            shareText.append("Get this app and play! \n")
                        .append("My username is: ")
                        .append(myUsernameNew)
                        .append(" \n")
                        .append("Link:")
                        .append("\nhttps://play.google.com/store/apps/details?id=")
                        .append(applicationContext.packageName)
        }

        return shareText.toString()
    }

    /**
     * Fires one burst of 50 small stars from this view, each living 2500 ms, with 45 particles
     * emitted.
     */
    fun View.animateStars() {
        val animator = ParticleSystem(this@ActivityBaseNew, 50, R.drawable.ic_star_small, 2500L)
        animator.setSpeedRange(.2f, .5f)
        animator.oneShot(this, 45)
    }

    fun isBanned(): Boolean {
        return getStringPref("banned") == "yes"
    }

    /**
     * Chat counts as enabled while the preference is unset; any stored value turns it off.
     */
    fun isChatEnabled(): Boolean {
        return getStringPref("chatEnabled") == ""
    }

    fun sendAdminMessage(newMessage: String) {
        showMessageDialog("Admin Message", newMessage)
    }

    /**
     * Shows the avatar carousel and scrolls it to getSkinIndex; onItemClick and the dialog are
     * handed to the adapter, and any exception while building the view is swallowed, yet the
     * dialog still shows.
     */
    fun showSkinPicker(skinList: ArrayList<Skin>, onItemClick: (String) -> Unit) {
        val dialog = Dialog(this, R.style.DialogStyle)
        try {
            val view = layoutInflater.inflate(R.layout.fragment_test, null)
            dialog.setContentView(view)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            val rvApps = view.findViewById<RecyclerView>(R.id.rv_rest)
            rvApps?.adapter = SkinAdapter(skinList, onItemClick, dialog)

            LinearSnapHelper().attachToRecyclerView(rvApps)
            rvApps.layoutManager = CenterZoomLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            val index = getSkinIndex()

            rvApps.scrollToPosition(index)
        } catch (e: Exception) {

        }

        dialog.show()
    }

    /**
     * Returns the position of the current avatar in buildSkinList plus one, e.g. "boy" at index 2
     * gives 3; an avatar not in the list gives 1.
     */
    fun getSkinIndex(): Int {
        val skinList = buildSkinList()
        val currentSkin = avatar

        var index = 0
        for(x in 0 until skinList.size) {
            if(skinList[x].name == currentSkin) {
                index = x
                break
            }
        }

        index++

        return index
    }

    /**
     * Both the first and last entries are transparent "placeholder" skins, with the selectable
     * avatars between them.
     */
    fun buildSkinList(): ArrayList<Skin> {
        val list = ArrayList<Skin>()
        list.add(Skin("placeholder", R.drawable.background_cell_checkers_transparent, 0))
        list.add(Skin("default", R.drawable.ic_profile, 0))
        list.add(Skin("boy", R.drawable.ic_avatar_boy, 1))
        list.add(Skin("girl", R.drawable.ic_avatar_girl, 1))
        list.add(Skin("smiley", R.drawable.ic_avatar_smiley, 1))
        list.add(Skin("avatar", R.drawable.ic_avatar_avatar, 2))
        list.add(Skin("redhead", R.drawable.ic_avatar_redhead, 4))
        list.add(Skin("india", R.drawable.ic_avatar_india, 5))
        list.add(Skin("clown", R.drawable.ic_avatar_clown, 6))
        list.add(Skin("old", R.drawable.ic_avatar_old, 7))
        list.add(Skin("santa", R.drawable.ic_avatar_santa, 8))
        list.add(Skin("pirate", R.drawable.ic_avatar_pirate, 10))
        list.add(Skin("pumpkin", R.drawable.ic_avatar_pumpkin, 12))
        list.add(Skin("alien", R.drawable.ic_avatar_alien, 14))
        list.add(Skin("ninja", R.drawable.ic_avatar_ninja, 16))
        list.add(Skin("robot", R.drawable.ic_avatar_robot, 20))
        list.add(Skin("placeholder", R.drawable.background_cell_checkers_transparent, 0))
        return list
    }

    /**
     * Non-cancelable, so only the OK button dismisses it; if inflation fails the empty dialog is
     * still shown.
     */
    fun showMessageDialog(title: String, body: String) {
        val dialog = Dialog(this, R.style.DialogStyle)
        dialog.setCancelable(false)
        try {
            val view = layoutInflater.inflate(R.layout.dialog_custom_message, null)
            dialog.setContentView(view)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            val txtTitle = view.findViewById<TextView>(R.id.txt_message_title)
            val txtBody = view.findViewById<TextView>(R.id.txt_message_body)
            val button = view.findViewById<Button>(R.id.btn_message_ok)
            txtTitle.text = title
            txtBody.text = body
            button.setOnClickListener { dialog.dismiss() }
        } catch (e: Exception) {

        }

        dialog.show()
    }

    /**
     * Static metadata per game id; any id not matched below, including an unset "", falls through
     * to the Connect4 entry.
     */
    fun getGameInfo(id: String): GameInfo {
        when(id) {
            "Reversi" -> {
                return GameInfo(
                        "Reversi",
                        "Reversi",
                        R.drawable.ic_header_reversi,
                        "https://lh3.googleusercontent.com/VDcQmOEORxDwgPw8f3xsvsgRbwUemzhTiK6JVtm10zkGD5AE9KhBS31FcPASMbmmBhw=s360",
                        1647,
                        R.drawable.ic_player2_reversi
                )
            }

            "Checkers" -> {
                return GameInfo(
                        "Checkers",
                        "Checkers",
                        R.drawable.ic_header_checkers,
                        "https://lh3.googleusercontent.com/kDkKVopME3mS_OolJRiekUlg_CXpxmuv2OMUAszDxNtC4i6QSPHFCbvc4LItYcAlf5o=s360",
                        3001,
                        R.drawable.ic_disc_default_king
                )
            }
            "Chess" -> {
                return GameInfo(
                        "Chess",
                        "Chess",
                        R.drawable.ic_header_chess,
                        "https://lh3.googleusercontent.com/zBbkyEqQFNtPNNfNG-PVrmSZZW3DH8a_Eh-1BrtF1re50xWRf39b3iUYLVg5dpX2-48=s360",
                        4490,
                        R.drawable.ic_white_king
                )
            }
            "Memory" -> {
                return GameInfo(
                        "Pairs",
                        "Memory",
                        R.drawable.ic_header_memory,
                        "https://lh3.googleusercontent.com/CPYb5m6ar9d9fwqQr1pkABqbuCKinCTIkp8NUtLXSRWmzEugzwzGDn-NrHt-YEtOSg=s360",
                        1061,
                        R.drawable.ic_star
                )
            }
            "Tictactoe" -> {
                return GameInfo(
                        "5 in a row",
                        "Tictactoe",
                        R.drawable.ic_header_fiveinarow,
                        "https://lh3.googleusercontent.com/Y2Sa84RfR8bQlFM-KyTkm0JylcNBMTh--_gBTjEzLUtTeXvdKTLE_3ALjx7euMS8mw=s360",
                        1236,
                        R.drawable.ic_player2_tictactoe
                )
            }
            "Sudoku" -> {
                return GameInfo(
                        "Sudoku",
                        "Sudoku",
                        R.drawable.ic_header_sudoku,
                        "https://lh3.googleusercontent.com/9beGfsvoViaVwLzi5Jhsj_GLsZWUrrRmmRN2qk96ZVhW8y-5q3hxnTfIwZ7ZIzEwZw=s360",
                        1059,
                        R.drawable.ic_star
                )
            }
        }

        return GameInfo(
                "4 in a row",
                "Connect4",
                R.drawable.ic_header_fourinarow,
                "https://lh3.googleusercontent.com/zBbkyEqQFNtPNNfNG-PVrmSZZW3DH8a_Eh-1BrtF1re50xWRf39b3iUYLVg5dpX2-48=s360",
                3623,
                R.drawable.ic_player2_connect4
        )
    }

    /**
     * An empty opponent means a random search; a username challenges that friend. Banned players
     * get a dialog, offline players a toast, and a call while already searching only shows the
     * dialog again.
     */
    fun enterQueue(opponent: String = "") {
        if (isBanned()) {
            showAccountBanned()
        } else if (isNetworkAvailable()) {

            if (!searching) {
                searching = true
                inMatch = false
                // A username was given: challenge that friend
                if (opponent != "") {
                    // The node must be chosen before watchOpponent or searchForOpponent, since
                    // both read currentGameNode.
                    selectGameNode(true)
                    friendsGame = true
                    searchDialog?.reset()
                    searchDialog?.setTexts(getString(R.string.waiting_for) + " $opponent..", getString(R.string.cancel), cancelAction)
                    matchCreated = false
                    pendingGameId = opponent
                    watchOpponent(opponent)
                } else {
                    searchDialog?.setTexts(getString(R.string.finding_opponent), getString(R.string.cancel), cancelAction)
                    selectGameNode(false)
                    friendsGame = false
                    matchCreated = false
                    searchForOpponent()
                }
            }

            // Showing a dialog on a finishing activity can throw, so the check keeps it to live
            // activities.
            if(!this@ActivityBaseNew.isFinishing) {
                searchDialog?.showDialog()
            }
        } else {
            Toast.makeText(this, getString(R.string.you_need_internet_connection), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike cancelAction, this does nothing beyond removing the requeue runnable when no search
     * is running.
     */
    fun cancelSearch() {
        handlerRejoin.removeCallbacks(runnableRequeueIfNoResponse)
        if (searching) {
            inMatch = false
            searching = false
            searchDialog?.hideDialog()
            handlerRejoin.removeCallbacks(runnableRejoin)
            removeChild1Listener()
        }
    }

    /**
     * Friend and random matches live under separate child nodes of the current game.
     */
    fun selectGameNode(friendsGame: Boolean) {
        currentGameNode = if (friendsGame) {
            FirebaseDatabase.getInstance().reference.child(currentGame.id).child("friend-game-aug20")
        } else {
            FirebaseDatabase.getInstance().reference.child(currentGame.id).child("online-game-aug20")
        }
    }

    /**
     * 0 gives an easy puzzle, 1 medium, and any other value, including negatives, difficult.
     */
    fun generateSudokuBoard(value: Int): Array<Array<Int?>> {

        return if(value == 0) {
            SudokuGenerator.generate(SudokuLevel.EASY).matrix
        } else {
            if(value == 1) {
                SudokuGenerator.generate(SudokuLevel.MEDIUM).matrix
            } else {
                SudokuGenerator.generate(SudokuLevel.DIFFICULT).matrix
            }
        }
    }

    /**
     * A restored instance is closed rather than rebuilt, so only a fresh start continues.
     */
    fun isFreshStart(savedInstanceState: Bundle?): Boolean {
        if (savedInstanceState != null) {
            finish()
            return false
        }
        return true
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = cm.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * A missing, cleared or unreadable file yields an empty list, so callers never see an
     * exception.
     */
    fun getCountryList(): ArrayList<String> {
        return try {
            val readObject = readObjectFile(this, "countrylist") as ArrayList<String>?
            if (readObject != null)
                ArrayList(readObject)
            else
                ArrayList()
        } catch (e: IOException) {
            ArrayList()
        } catch (e: ClassNotFoundException) {
            ArrayList()
        }
    }

    /**
     * Any failure while reading or casting yields an empty list.
     */
    fun getSavedGames(key: String): List<Game> {
        return try {
            val list = readObjectFile(this, key) as List<Game>?
            if (list != null)
                ArrayList(list)
            else
                ArrayList()
        } catch (e: Exception) {
            ArrayList()
        }
    }

    /**
     * Looked up from preferences on each access, so changing "currentGame" switches every per-game
     * key and node at once.
     */
    val currentGame: GameInfo
        get() = getGameInfo(getStringPref("currentGame"))

    fun buildGameInfoList(): ArrayList<GameInfo> {
        val data = ArrayList<GameInfo>()
        data.add(getGameInfo("Reversi"))
        data.add(getGameInfo("Checkers"))
        data.add(getGameInfo("Chess"))
        data.add(getGameInfo("Connect4"))
        data.add(getGameInfo("Sudoku"))
        data.add(getGameInfo("Memory"))
        data.add(getGameInfo("Tictactoe"))
        return data
    }

    /**
     * Friends are stored locally in the "list" file that saveAccount writes; read failures give an
     * empty list.
     */
    fun getFriendsList(): ArrayList<String> {
        return try {

            val readObject = readObjectFile(this, "list") as ArrayList<String>?
            if (readObject != null)
                ArrayList(readObject)
            else
                ArrayList()
        } catch (e: IOException) {
            ArrayList()
        } catch (e: ClassNotFoundException) {
            ArrayList()
        }
    }

    /**
     * A mission counts as claimed when its preference, keyed by the mission title, holds the
     * claimed marker string.
     */
    fun getClaimedMissions(): HashMap<String, String> {
        val claimedMap = HashMap<String, String>()
        for(mission in buildMissions()) {
            if(getStringPref(mission.title) == getString(R.string.missions_claimed)) {
                claimedMap[mission.title] = mission.title
            }
        }

        return claimedMap
    }

    /**
     * Restores a downloaded account into local preferences and files, then resets game settings
     * and prepares boards for the Sudoku and pairs apps.
     */
    fun saveAccount(account: DalnevikAccountNew) {

        saveStringPref("myNameNew", account.username)
        saveStringPref("myCountry", account.countryISO)

        account.missions?.run {
            // SAVE LOCAL
            saveOptionalInt("myExp", exp)
            saveOptionalInt("top25", top_25)
            saveOptionalInt("number_one", number_one)
            saveOptionalInt("watchedVideos", watchedVideos)
            saveOptionalInt("gameStreak", gameStreak)
            saveOptionalInt("myFriendGames", myFriendGames)
            saveOptionalInt("dailyGameBonus", dailyGameBonus)

            saveOptionalInt("myOnlineWins", myOnlineWins)

            saveOptionalInt("totalOnlineGames", totalOnlineGames)
            // Both the online total and the overall game count are set from the same server value.
            saveOptionalInt("totalGamesPlayed", totalOnlineGames)

            // MISSIONS
            completedList?.run {
                // Each claimed mission title gets the claimed marker, then missionPoints is
                // recomputed from those titles.
                for(missionItem in this) {
                    val key = missionItem.value
                    saveStringPref(key, getString(R.string.missions_claimed))
                }
                val missionPoints = countClaimedPoints(this)
                saveIntPref("missionPoints", missionPoints)
            }

            // Only the values are kept, so the dot-stripped keys made by getCountryMap are
            // discarded.
            countryList?.run {
                val countryList = ArrayList<String>()
                for(countryItem in this.entries) {
                    countryList.add(countryItem.value)
                }
                // Save list
                writeObjectFile(this@ActivityBaseNew, "countrylist", countryList)
            }
        }

        account.games?.run {
            for(gameEntry in this.entries) {
                val game = gameEntry.value
                val id = gameEntry.key

                // Server stats are strings; a non-numeric value makes Integer.parseInt throw
                // NumberFormatException here.
                saveOptionalInt(id + "myOnlinePoints", Integer.parseInt(game.gamePoints))
                saveOptionalInt(id + "myOnlineGames", Integer.parseInt(game.gamesPlayed))
                saveOptionalInt(id + "myOnlineWins", Integer.parseInt(game.gamesWon))
                saveOptionalInt(id + "myOnlineLosses", Integer.parseInt(game.gamesLost))
            }
        }

        // The friends map replaces the local "list" file with its values.
        account.friends?.run {
            val friendsList = ArrayList<String>()
            for(entry in this.entries) {
                friendsList.add(entry.value)
            }

            // Save list
            writeObjectFile(this@ActivityBaseNew, "list", friendsList)
        }

        // GAME SETTINGS
        saveStringPref("gameFinished", "yes")
        // These defaults overwrite any local settings every time an account is restored.
        saveStringPref("forcedCapture", "yes")
        saveStringPref("sudokuMode", "sudoku_help")
        saveStringPref("save_latest_game", "no")
        saveStringPref("showLastMove", "yes")

        // APPS
        if(isClassicBoardGamesApp()) {
            // Boards are generated on separate threads so the restore does not block the main
            // thread.
            saveStringPref("currentGame", getString(R.string.app_start_id))
            runInBackground {
                saveSudokuBoard()
            }

            runInBackground {
                saveMemoryBoard()
            }
        }

        if(applicationContext.packageName == "com.example.sudoku") {
            runInBackground {
                saveSudokuBoard()
            }
        }

        if(applicationContext.packageName == "com.example.pairs") {
            runInBackground {
                saveMemoryBoard()
            }
        }

    }

    fun saveUserAccount(uid: String, account: DalnevikAccountNew) {
        // Writes the account under the uid, then indexes the username in lowercase so that names
        // differing only in case map to the same node.
        mRootRef.child("usersNew")
                .child(uid)
                .setValue(account)

        // Save username
        mRootRef.child("usernames")
                .child(myUsernameNew.toLowerCase())
                .setValue(UsernameNode(uid, myUsernameNew))
    }

    /**
     * Starts a new plain thread per call with no handle kept, so callers cannot wait for or cancel
     * the work.
     */
    fun runInBackground(action: () -> Unit) {
        object : Thread() {
            override fun run() {
                action()
            }
        }.start()
    }

    fun isGameUnfinished(): Boolean {
        return getStringPref("gameFinished") == "no"
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The activity layout must contain fragment_container; any fragment already there is replaced.
     */
    fun showFragment(dest: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, dest)
        transaction.commit()
    }

    /**
     * Returns the first failing rule's message or null; length is checked before the banned-name
     * and character rules, e.g. "ab" reports the minimum even if it contains "/".
     */
    fun validateUsername(name: String): String? {
        if (name.length < 3) {
            return "Username minimum 3 letters!"
        } else if (name.length > 14) {
            return "Username maximum 14 letters!"
        } else if(BannedNames.isBanned(name)) {
            return "Username not allowed"
        } else if (!isValidName(name)) {
            return "Username cannot contain / . # [ ] $"
        }

        return null
    }

    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .clear()
            .apply()
        // Every preference and stored list is wiped, then MainActivity starts as a new task with
        // the old back stack cleared.
        clearObjectFile("latest_games_key2", this)
        clearObjectFile("saved_games_key2", this)
        clearObjectFile("list", this)
        clearObjectFile("countrylist", this)

        val intent = Intent(this, MainActivity::class.java)
        finish()
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun showAccountBanned() {
        showMessageDialog("Account Banned", "Your account has been banned from online play. If you don't know why or have any questions, you are welcome to e-mail to us at: \n\nfeedback@support.example\n")
    }

    /**
     * Tries the store app first, then the store web page; if no activity handles either, nothing
     * happens.
     */
    fun openStorePage() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.applicationContext.packageName))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.applicationContext.packageName))
                startActivity(intent)
            } catch(e: ActivityNotFoundException) {

            }
        }
    }

    fun isClassicBoardGamesApp(): Boolean {
        return applicationContext.packageName == "com.example.boardgames"
    }

    fun isChessApp(): Boolean {
        return applicationContext.packageName == "com.chess.online.boardfree" || applicationContext.packageName == "com.example.chesspro"
    }

    /**
     * Returns the share action without running it; the chooser opens only when the caller invokes
     * the lambda.
     */
    fun getRecommendAction(): () -> Unit {
        return {
            val emailIntent = Intent(Intent.ACTION_SEND)
            val title = if(isClassicBoardGamesApp()) {
                "Install Classic Board Games and play with me!"
            } else {
                "Install " + currentGame.name + " and play with me!"
            }

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_TEXT, getShareText())
            startActivity(Intent.createChooser(emailIntent, "Recommend this app"))
        }
    }

    // Progress towards the next level, in thousandths
    fun getExpProgress(): Int {
        val exp = getIntPref("myExp")
        val level = levelForExp(exp)
        // Example: 1000 experience is level 5, which starts at 800; level 6 starts at 1500, so 200
        // out of 700 gives 285.
        val expIntoLevel = (exp - pointsForLevel(level)).toDouble()
        val expForLevel = (pointsForLevel(level + 1) - pointsForLevel(level)).toDouble()
        return (expIntoLevel / expForLevel * 1000).toInt()
    }
}
