/*
 * Logs in with a legacy username and password stored in the realtime database and converts that
 * account to the new format. attemptLogin checks a local five-minute lockout and the username,
 * then reads users/<lowercased name>/account once and compares the stored name and password. On a
 * match, loadLegacyAccount reads the whole node, and signInWithAccount signs in anonymously and
 * saves the converted account locally and under the new uid. It then removes the old node and
 * restarts into the main screen. Failed comparisons feed a counter that sets the lockout.
 */
package com.dalnevik.henrik.boardgames.account

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.chess.online.boardfree.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.LoadingDialog

class ActivityAccountLogin : ActivityBaseNew() {
    private var loadingDialog: LoadingDialog? = null
    /**
     * Kept only for the life of this activity instance; the lockout end time it triggers is
     * persisted in preferences.
     */
    private var failedAttempts: Int = 0
    private lateinit var auth: FirebaseAuth

    /**
     * Returns true while the saved end time lies in the future. An empty stored value means no
     * lockout has been recorded.
     */
    private fun isTempBanned(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val bannedUntil = getStringPref("password_tempban")
        if (bannedUntil != "") {
            if (currentTimeMillis < bannedUntil.toLong()) {
                return true
            }
        }
        return false
    }

    private fun onLoginFailed() {
        loadingDialog?.dismiss()
        findViewById<EditText>(R.id.edt_password).setText("")

        // The check runs before the increment, so the first three failures raise the counter to 1,
        // 2 and 3. The fourth failure sets the lockout to now plus 300000 ms, resets the counter
        // and shows only the lockout message.
        if (failedAttempts == 3) {
            showToast("You have entered wrong password too many times, please wait 5 minutes")
            saveStringPref("password_tempban", (System.currentTimeMillis() + 5 * 60 * 1000).toString())
            failedAttempts = 0
        } else {
            failedAttempts++
            showToast("Username or password is wrong")
        }
    }

    /**
     * Copies the legacy fields into DalnevikAccountNew and falls back to "US" when the nested
     * country is null; the nested account object itself must be present. The package name is
     * passed as the apiKey field.
     */
    private fun toNewAccount(account: DalnevikAccount): DalnevikAccountNew {
        val username = account.username
        val countryISO = account.account!!.countryISO ?: "US"
        val games = account.games
        val friends = account.friends
        val missions = account.missions
        val apiKey = applicationContext.packageName
        return DalnevikAccountNew(username, countryISO, games, friends, missions, apiKey)
    }

    private fun signInWithAccount(account: DalnevikAccount) {
        auth.signInAnonymously().addOnCompleteListener(this, OnCompleteListener<AuthResult> { task: Task<AuthResult> ->
            if (task.isSuccessful) {
                getLoadingDialog()?.let {
                    if (!isFinishing && it.isShowing()) {
                        it.dismiss()
                    }
                }
                val newAccount = toNewAccount(account)
                saveStringPref("myNameNew", newAccount.username)
                // Clears the old preference key, leaving myNameNew as the only stored username.
                saveStringPref("myName", "") // Overwrite last username
                saveAccount(newAccount)
                val uid = auth.currentUser!!.uid
                this.saveUserAccount(uid, newAccount)
                // Once the legacy node is gone, a later login with the same credentials finds no
                // account and goes through onLoginFailed.
                mRootRef.child("users").child(newAccount.username!!.toLowerCase()).removeValue()
                val intent = Intent(this@ActivityAccountLogin, ActivityBackground::class.java)
                // Starts ActivityBackground in a fresh task with menuItem 1, which removes this
                // login screen and everything beneath it from the back stack.
                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.putExtra("menuItem", 1)
                startActivity(intent)
            } else {
                getLoadingDialog()?.dismiss()
                showToast("Error occured. Please check your internet connection")
            }
        })
    }

    /**
     * The lockout check and username validation both run before any network call, and their toasts
     * leave the loading dialog hidden.
     */
    private fun attemptLogin(username: String, password: String) {
        if (isTempBanned()) {
            showToast("You have entered wrong password too many times, please wait 5 minutes")
            return
        }

        val usernameError: String? = validateUsername(username)
        if (usernameError != null) {
            showToast(usernameError)
            return
        }

        loadingDialog?.show()
        // The node key is the lowercased name, and the stored name is also compared
        // case-insensitively, so "Bob" and "bob" reach the same account. The password must match
        // exactly.
        val loweredUsername = username.toLowerCase()
        mRootRef.child("users").child(loweredUsername).child("account")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val existingAccount = dataSnapshot.getValue(Account::class.java)
                    // A missing node, a name mismatch and a wrong password all lead to
                    // onLoginFailed and the same message.
                    if (existingAccount == null
                            || existingAccount.username!!.toLowerCase() != loweredUsername
                            || existingAccount.password != password) {
                        onLoginFailed()
                    } else {
                        loadLegacyAccount(loweredUsername)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    getLoadingDialog()?.dismiss()
                    showToast("Error occured. Please check your internet connection")
                }
            })
    }


    /**
     * Reads the full legacy node, one level above the account child checked in attemptLogin,
     * because toNewAccount also needs the games, friends and missions stored there.
     */
    private fun loadLegacyAccount(usernameLower: String) {
        mRootRef.child("users").child(usernameLower).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val account: DalnevikAccount? = dataSnapshot.getValue(DalnevikAccount::class.java)
                if (account != null) {
                    signInWithAccount(account)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                getLoadingDialog()?.dismiss()
                showToast("Error occured. Please check your internet connection")
            }
        })
    }

    fun getLoadingDialog(): LoadingDialog? {
        return loadingDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)
        loadingDialog = LoadingDialog(this)
        loadingDialog!!.setTitle(getString(R.string.loading))
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.create()
        auth = Firebase.auth

        findViewById<TextView>(R.id.txt_forgot_password).setOnClickListener { view: View -> startActivityForResult(Intent(this, ActivityForgotPassword::class.java), 987) }
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { view: View -> onBackPressed() }
        findViewById<Button>(R.id.btn_login).setOnClickListener { view: View ->
            attemptLogin(findViewById<EditText>(R.id.edt_username).text.toString(),
                    findViewById<EditText>(R.id.edt_password).text.toString())
        }
        // Pressing Done on the keyboard runs the same login as the button. Returning true consumes
        // the action, and any other action falls through to default handling.
        findViewById<EditText>(R.id.edt_password).setOnEditorActionListener { textView: TextView, actionId: Int, keyEvent: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin(findViewById<EditText>(R.id.edt_username).text.toString(),
                        findViewById<EditText>(R.id.edt_password).text.toString())
                return@setOnEditorActionListener true
            }
            false
        }
    }
}
