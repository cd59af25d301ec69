/*
 * Covers the account flows: sign-up field checks and bans, account creation, moving legacy
 * accounts from users into usersNew, log-in, password reset, password change and log-out on the
 * account screen, and deletion. Helpers type into and click views of an activity or dialog by id,
 * idling the main looper after each click so auth tasks and database callbacks finish before
 * assertions. State is checked in three places: FirebaseAuth's current user, nodes read with
 * readNode, and the default preferences, including the password_tempban time that isBanned reads.
 */
package com.dalnevik.henrik.boardgames.account

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.preference.PreferenceManager
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.*
import com.dalnevik.henrik.boardgames.missions.MissionsData
import com.dalnevik.henrik.boardgames.signup.ActivitySignupEmail
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val db get() = FirebaseDatabase.getInstance().reference
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun reset() {
        FirebaseDatabase.reset()
        FirebaseAuth.reset()
        ActivityBaseNew.gameLaunched = false
    }

    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c).setup().get()
    // Views of an activity or a dialog
    private fun <V : View> Any.v(id: Int): V = (if (this is Activity) window else (this as Dialog).window!!).decorView.findViewById(id)
    private fun text(on: Any, id: Int) = on.v<TextView>(id).text.toString()
    /**
     * A null string leaves the field untouched, so a retry keeps what was typed.
     */
    private fun type(on: Any, id: Int, s: String?) = s?.let { on.v<EditText>(id).setText(it) }
    private fun click(on: Any, id: Int) = on.v<View>(id).performClick().also { idle() }
    /**
     * True when the next started intent targets ActivityBackground with menuItem 1; a missing
     * extra reads as 0 and fails.
     */
    private fun startedHome(s: Activity) = shadowOf(s).nextStartedActivity.let { it.component!!.className == ActivityBackground::class.java.name && it.getIntExtra("menuItem", 0) == 1 }

    // Types into the sign-up fields (null leaves one as it is) and presses Continue
    private fun signup(s: Activity, email: String?, name: String?, password: String?) {
        type(s, R.id.edt_signup_email, email)
        type(s, R.id.edt_signup_username, name)
        type(s, R.id.edt_signup_password, password)
        click(s, R.id.btn_signup_continue)
    }

    /**
     * An old-format account under users/bob: password secret1, Chess at 1200, friend alice, 500
     * exp, the beginner mission completed and country DK, which the migration tests expect to see
     * copied.
     */
    private fun seedLegacyBob() = db.child("users/bob").setValue(DalnevikAccount("Bob", Account("Bob", "secret1", "SE"),
        hashMapOf("Chess" to GameStats("Chess", "1200")), hashMapOf("f" to "alice"),
        MissionsData(exp = 500, completedList = hashMapOf("m" to app.getString(R.string.beginner)), countryList = hashMapOf("c" to "DK"))))

    /**
     * password_tempban holds an end time in milliseconds. More than 290000 ms ahead means a ban of
     * about five minutes was just set; a missing or non-numeric value counts as 0, not banned.
     */
    private fun isBanned() = (prefs.getString("password_tempban", "")!!.toLongOrNull() ?: 0) > System.currentTimeMillis() + 290000

    @Test
    fun signupFieldErrorsCountryAndPasswordEye() {
        val s = open(ActivitySignupEmail::class.java)
        // Each invalid field gets its own label message, and the password label turns red.
        signup(s, "not-an-email", "ab", "12345")
        assertEquals("E-mail - Please enter a valid e-mail address", text(s, R.id.txt_email_label))
        assertEquals("Username minimum 3 letters!", text(s, R.id.txt_username_label))
        assertEquals("App Password 6-19 characters", text(s, R.id.txt_password_label))
        assertEquals(s.getColor(R.color.red), s.v<TextView>(R.id.txt_password_label).currentTextColor)
        signup(s, "a@b.se", "TheAdmin", "secret1")
        assertEquals("Username not allowed", text(s, R.id.txt_username_label))
        // Only the username changes here; a dot is refused like the other characters database keys
        // cannot hold.
        signup(s, null, "bo.b", null)
        assertEquals("Username cannot contain / . # [ ] $", text(s, R.id.txt_username_label))

        click(s, R.id.txt_country)
        val list = ShadowDialog.getLatestDialog().v<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The country is chosen by item text in the ListView that fills the dialog's content.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "Sweden" }, 0)
        assertEquals("Sweden", text(s, R.id.txt_country))
        val password = s.v<EditText>(R.id.edt_signup_password)
        // The eye switches between plain text (no transformation) and masked.
        click(s, R.id.img_password_visible)
        assertNull(password.transformationMethod)
        click(s, R.id.img_password_visible)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun takenUsernameRefusedSeventhTryBans() {
        db.child("usernames/bob").setValue(UsernameNode("x", "bob"))
        val s = open(ActivitySignupEmail::class.java)
        // The first six presses are refused as taken. The seventh, with the same fields, sets the
        // ban, after which even a free name only gets the wait toast.
        repeat(6) { signup(s, "a@b.se", "Bob", "secret1") }
        assertEquals("Username already in use", text(s, R.id.txt_username_label))
        assertFalse(isBanned())
        signup(s, null, null, null)
        assertTrue(isBanned())
        signup(s, null, "freename", null)
        assertEquals("You have tried too many times, please wait 5 minutes", toast())
    }

    @Test
    fun signupCreatesTheAccountOnce() {
        // The new account takes its country from the saved myCountry, NO, and the lowercased name
        // points to the uid.
        prefs.edit().putString("myCountry", "NO").apply()
        val s = open(ActivitySignupEmail::class.java)
        signup(s, "a@b.se", "Alice", "secret1")
        val user = auth.currentUser!!
        val account = readNode("usersNew/${user.uid}").getValue(DalnevikAccountNew::class.java)!!
        assertEquals(listOf("Alice", "NO", s.packageName), listOf(account.username, account.countryISO, account.packageName))
        assertEquals(user.uid, readNode("usernames/alice/uid").value)
        assertEquals("Alice", prefs.getString("myNameNew", ""))
        assertTrue(startedHome(s))

        val again = open(ActivitySignupEmail::class.java)
        // The same address with a capital A is refused, and no username node is written for Carol.
        signup(again, "A@b.se", "Carol", "secret2")
        assertEquals("E-mail already in use", text(again, R.id.txt_email_label))
        assertFalse(readNode("usernames/carol").exists())
    }

    @Test
    fun storedLegacyNameCopiesTheOldAccount() {
        prefs.edit().putString("myName", "Bob").putString("myPassword", "secret1").apply()
        seedLegacyBob()
        val s = open(ActivitySignupEmail::class.java)
        // The legacy lookup is answered once the looper runs, which disables the password field;
        // an e-mail alone then completes sign-up.
        idle()
        assertFalse(s.v<View>(R.id.edt_signup_password).isEnabled)
        signup(s, "bob@b.se", null, null)
        val uid = auth.currentUser!!.uid
        val account = readNode("usersNew/$uid").getValue(DalnevikAccountNew::class.java)!!
        // Friends and missions come from the legacy node, which is then removed.
        assertEquals("alice", account.friends!!["f"])
        assertEquals(500, account.missions!!.exp)
        assertFalse(readNode("users/bob").exists())
        assertTrue(startedHome(s))
    }

    private fun login(s: Activity, name: String, password: String) {
        type(s, R.id.edt_username, name)
        type(s, R.id.edt_password, password)
        click(s, R.id.btn_login)
    }

    @Test
    fun legacyLogInMovesTheAccount() {
        seedLegacyBob()
        val s = open(ActivityAccountLogin::class.java)
        // BOB matches the stored Bob regardless of case. The login signs in anonymously, loads
        // stats, missions, friends and countries into prefs and files, and moves the node.
        login(s, "BOB", "secret1")
        val user = auth.currentUser!!
        assertTrue(user.isAnonymous)
        assertEquals("Bob", prefs.getString("myNameNew", ""))
        assertEquals(1200, prefs.getInt("ChessmyOnlinePoints", 0))
        assertEquals("claimed", prefs.getString(app.getString(R.string.beginner), ""))
        assertEquals(listOf("alice"), s.getFriendsList())
        assertEquals(listOf("DK"), s.getCountryList())
        assertEquals(500L, readNode("usersNew/${user.uid}/missions/exp").value)
        assertEquals("Bob", readNode("usernames/bob/username").value)
        assertFalse(readNode("users/bob").exists())
        assertTrue(startedHome(s))
    }

    @Test
    fun logInRefusalsAndBan() {
        seedLegacyBob()
        val s = open(ActivityAccountLogin::class.java)
        // A name with a forbidden character is refused with a toast.
        login(s, "b/b", "secret1")
        assertEquals("Username cannot contain / . # [ ] $", toast())
        // Three wrong tries are reported; the next one sets the ban (failedAttempts == 3)
        repeat(3) {
            login(s, "bob", "wrong1")
            assertEquals("Username or password is wrong", toast())
            assertEquals("", text(s, R.id.edt_password))
        }
        assertFalse(isBanned())
        login(s, "bob", "wrong1")
        assertTrue(isBanned())
        // During the ban even the right password is refused, and no user is signed in.
        login(s, "bob", "secret1")
        assertEquals("You have entered wrong password too many times, please wait 5 minutes", toast())
        assertNull(auth.currentUser)
    }

    @Test
    fun forgotPasswordSendsResetMail() {
        val s = open(ActivityAccountLogin::class.java)
        click(s, R.id.txt_forgot_password)
        assertEquals(ActivityForgotPassword::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        auth.createUserWithEmailAndPassword("a@b.se", "secret1")
        auth.signOut()
        // The address with a leading space still succeeds, so it is trimmed. Both outcomes finish
        // the screen, while an empty field shows the failure and stays open.
        for ((email, result) in listOf("x@b.se" to "Could not send a reset e-mail to this address", " a@b.se" to "Password reset e-mail sent")) {
            val forgot = open(ActivityForgotPassword::class.java)
            type(forgot, R.id.edt_forgot_email, email)
            click(forgot, R.id.btn_forgot_send)
            assertEquals(result, toast())
            assertTrue(forgot.isFinishing)
        }
        val empty = open(ActivityForgotPassword::class.java)
        click(empty, R.id.btn_forgot_send)
        assertEquals("Could not send a reset e-mail to this address", toast())
        assertFalse(empty.isFinishing)
    }

    // A registered user "Bob" (a@b.se, secret1) with his nodes online, on the account screen
    private fun accountScreen(): ActivityAccount {
        auth.createUserWithEmailAndPassword("a@b.se", "secret1")
        val uid = auth.currentUser!!.uid
        prefs.edit().putString("myNameNew", "Bob").apply()
        db.child("usersNew/$uid").setValue(DalnevikAccountNew("Bob"))
        db.child("usernames/bob").setValue(UsernameNode(uid, "Bob"))
        return open(ActivityAccount::class.java)
    }

    private fun changePassword(s: Activity, old: String, new: String): String {
        click(s, R.id.btn_change_password)
        val dialog = ShadowDialog.getLatestDialog()
        type(dialog, R.id.edt_current_password, old)
        type(dialog, R.id.edt_new_password, new)
        click(dialog, R.id.btn_password_ok)
        return toast()
    }

    @Test
    fun accountScreenChangePasswordAndLogOut() {
        // An anonymous user sees ACCOUNT NOT REGISTERED and no password, log-out or delete
        // buttons.
        auth.signInAnonymously()
        val anonymous = open(ActivityAccount::class.java)
        assertEquals("ACCOUNT NOT REGISTERED", text(anonymous, R.id.edt_account_email))
        for (id in listOf(R.id.btn_change_password, R.id.btn_logout, R.id.btn_delete_account1))
            assertEquals(View.GONE, anonymous.v<View>(id).visibility)

        val s = accountScreen()
        assertEquals("Bob", text(s, R.id.edt_username))
        assertEquals("a@b.se", text(s, R.id.edt_account_email))
        // Length is checked first, then equality, then the current password; success is confirmed
        // by reauthenticating with the new one.
        assertEquals("Old and new password 6-19 characters", changePassword(s, "secret1", "short"))
        assertEquals("Old and new password are equal", changePassword(s, "secret1", "secret1"))
        assertEquals("Wrong password", changePassword(s, "wrong12", "secret2"))
        assertEquals("Password successfully changed", changePassword(s, "secret1", "secret2"))
        assertTrue(auth.currentUser!!.reauthenticate(EmailAuthProvider.getCredential("a@b.se", "secret2")).isSuccessful)

        click(s, R.id.btn_logout)
        // Cancel keeps the user. OK signs out, clears myNameNew and returns to MainActivity.
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm_cancel)
        assertNotNull(auth.currentUser)
        click(s, R.id.btn_logout)
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm_ok)
        assertNull(auth.currentUser)
        assertEquals("", prefs.getString("myNameNew", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }

    @Test
    fun deleteAccountRemovesItAndSignsOut() {
        val s = accountScreen()
        val uid = auth.currentUser!!.uid
        ActivityBaseNew.writeObjectFile(s, "list", listOf("alice"))
        fun delete(password: String) {
            click(s, R.id.btn_delete_account1)
            val dialog = ShadowDialog.getLatestDialog()
            type(dialog, R.id.edt_delete_password, password)
            dialog.v<View>(R.id.btn_password_ok_delete).performClick()
            // Advances the main looper 1.6 seconds so that work the delete flow posts with a delay
            // runs before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        }
        delete("wrong12")
        assertEquals("Wrong password", toast())
        assertTrue(readNode("usersNew/$uid").exists())
        // The right password removes both nodes, signs out, frees the e-mail for a new account,
        // empties the friends file and restarts MainActivity.
        delete("secret1")
        assertFalse(readNode("usersNew/$uid").exists())
        assertFalse(readNode("usernames/bob").exists())
        assertNull(auth.currentUser)
        assertTrue(auth.createUserWithEmailAndPassword("a@b.se", "secret1").isSuccessful)
        assertTrue(s.getFriendsList().isEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }
}
