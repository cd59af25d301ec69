/*
 * Runs an e-mail signup screen that collects an e-mail, username, password and country, and
 * creates a Firebase Auth user. Continue or the keyboard's done action calls validateInputs, which
 * flags every bad field and, only when all pass, calls checkUsernameAvailable; that looks up the
 * lowercased name under "usernames" and, if free, calls createAuthUser, which saves an account and
 * opens ActivityBackground. On start, a stored name and password that pass canSubmit lock the
 * fields and start loadLegacyAccount, whose result in newAccount is later read by createAuthUser
 * to carry games, friends and missions over. Repeated taken-username results set a five-minute ban
 * kept in a string preference.
 */
package com.dalnevik.henrik.boardgames.signup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chess.online.boardfree.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.listeners.OnCountryPickerListener
import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.BannedNames
import com.dalnevik.henrik.boardgames.Helpclasses.LoadingDialog
import com.dalnevik.henrik.boardgames.account.DalnevikAccount
import com.dalnevik.henrik.boardgames.account.DalnevikAccountNew
import kotlinx.android.synthetic.main.activity_signup_email.*

class ActivitySignupEmail : ActivityBaseNew() {

    // Built in onCreate; the listeners read it through getLoadingDialog() and null-check it.
    private var loadingDialog: LoadingDialog? = null
    // Counts taken-username results in this activity instance only; it is not persisted and goes
    // back to 0 once a ban is written.
    private var attemptCount = 0
    // False means the password is masked as far as togglePasswordVisible is concerned; each toggle
    // flips it.
    private var passwordVisible = false
    // Assigned in onCreate and read by createAuthUser for account creation and the new user's uid.
    private lateinit var auth: FirebaseAuth
    // Set only by createNewAccount from the loadLegacyAccount callback; stays null if no legacy
    // record was found or the read has not finished.
    private var newAccount: DalnevikAccountNew? = null
    // Points at the "usernames" node once onCreate runs; checkUsernameAvailable looks up
    // lowercased names beneath it.
    lateinit var database: DatabaseReference

    fun getLoadingDialog(): LoadingDialog? {
        return loadingDialog
    }

    fun getNewAccount(): DalnevikAccountNew? {
        return newAccount
    }

    // Loads an existing account stored under the given username
    private fun loadLegacyAccount(username: String) {
        // Shown for the duration of the one-shot read; both callbacks dismiss it.
        loadingDialog?.showDialog()
        val usernameRef = mRootRef.child("users").child(username)
        usernameRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                getLoadingDialog()?.dismissDialog()
                // A missing node, or one without a "username" child, leaves newAccount null, so
                // createAuthUser takes its fallback path.
                if (hasUsernameChild(snapshot)){
                    val account = snapshot.getValue(DalnevikAccount::class.java)
                    if (account != null) {
                        createNewAccount(account)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                getLoadingDialog()?.dismissDialog()
            }
        })
    }

    // Scans only direct children; a missing or empty snapshot has no children and yields false.
    private fun hasUsernameChild(snapshot: DataSnapshot): Boolean{
        for(s in snapshot.children){
            if (s.key == "username"){
                return true
            }
        }
        return false
    }

    // Name and country come from the stored values, not from the legacy record; only games,
    // friends and missions are taken from it, plus this app's package name.
    private fun createNewAccount(account: DalnevikAccount){
        val username = myName
        val country = country
        val games = account.games
        val friends = account.friends
        val missions = account.missions
        val packageName = applicationContext.packageName
        newAccount = DalnevikAccountNew(username, country, games, friends, missions, packageName)
    }

    // Covers the username, password and country views and the visibility icon; the e-mail field
    // and the continue button are not touched. Only the taken-username path turns them back on.
    private fun setFieldsEnabled(enabled: Boolean){
        BannedNames.setViewEnabled(txt_username_label, enabled)
        BannedNames.setViewEnabled(edt_signup_username, enabled)
        BannedNames.setViewEnabled(txt_password_label, enabled)
        BannedNames.setViewEnabled(edt_signup_password, enabled)
        BannedNames.setViewEnabled(txt_country_label, enabled)
        BannedNames.setViewEnabled(txt_country, enabled)
        BannedNames.setViewEnabled(img_country, enabled)
        BannedNames.setViewEnabled(img_password_visible, enabled)
    }

    // Reads the stored myName and myPassword, not the text fields, so it reflects saved values at
    // call time.
    private fun canSubmit(): Boolean {
        val password = myPassword
        return myName != "" && BannedNames.isValidPassword(password)
    }

    // The preference holds an expiry time in milliseconds as text; an empty string means no ban.
    // Example: saved as 301000, a check at 200000 returns true and one at 301000 returns false.
    private fun isTempBanned(): Boolean{
        val now = System.currentTimeMillis()
        val tempban = getStringPref("password_tempban")
        return if (tempban != ""){
            now < tempban.toLong()
        } else {
            false
        }
    }

    // Calls one to six raise the count to 6; the seventh sees 6, writes the ban and resets to 0.
    private fun countAttempt(){
        if (attemptCount == 6){
            showToast("You have tried too many times, please wait 5 minutes")
            // 300000 ms is five minutes from now.
            val saveString = (System.currentTimeMillis() + 300000).toString()
            saveStringPref("password_tempban", saveString)
            attemptCount = 0
        } else {
            attemptCount++
        }
    }

    // Checked in this order: ban, then network, then the query. The first two only show a toast
    // and never show the loading dialog.
    private fun checkUsernameAvailable(email: String, username: String, password: String){
        var message : String
        if (isTempBanned()){
            message = "You have tried too many times, please wait 5 minutes"
            showToast(message)
        } else if (isNetworkAvailable()){
            loadingDialog?.showDialog()
            // Lowercasing makes names differing only in case map to the same child.
            val lowercaseUsername = username.toLowerCase()
            val usernameQuery = database.child(lowercaseUsername)
            usernameQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    getLoadingDialog()?.dismissDialog()
                    showToast("Error occured. Please check your internet connection")
                }
                override fun onDataChange(usernames: DataSnapshot) {
                    // No child means the name is free; the dialog stays up here and createAuthUser
                    // dismisses it when auth completes.
                    if (!usernames.exists()) {
                        createAuthUser(email, username, password)
                    } else {
                        // Fields are re-enabled so the user can change the name, and this result
                        // counts toward the ban.
                        setFieldsEnabled(true)
                        countAttempt()
                        message = "Username already in use"
                        txt_username_label.text = message
                        txt_username_label.setTextColor(ContextCompat.getColor(this@ActivitySignupEmail, R.color.red))
                        val dialog = getLoadingDialog()
                        if (dialog != null) {
                            // Dismissing is skipped while the activity is finishing or when the
                            // dialog is already hidden.
                            if (!isFinishing && dialog.isDialogShowing()) {
                                dialog.dismissDialog()
                            }
                        }
                    }
                }
            })
        } else {
            message = "You need an internet connection"
            showToast(message)
        }
    }

    private fun createAuthUser(email: String, username: String, password: String){
        // The listener is tied to this activity's lifecycle as the first argument to
        // addOnCompleteListener.
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this, object : OnCompleteListener<AuthResult>{
                override fun onComplete(task: Task<AuthResult>) {
                    val dialog = getLoadingDialog()
                    if (dialog != null) {
                        dialog.dismissDialog()
                    }
                    if (task.isSuccessful) {
                        // Stores the typed username, which may differ from the stored myName.
                        saveStringPref("myNameNew", username)
                        var accountNew : DalnevikAccountNew
                        var userCopied = false
                        // This holds an account only if loadLegacyAccount found one under the
                        // stored name before this point. Its games, friends and missions are then
                        // saved under the new uid.
                        val extraAccount = getNewAccount()
                        if (extraAccount != null) {
                            accountNew = extraAccount
                            // The account is saved locally and under the new user's uid, then
                            // removal of the legacy users node for the lowercased stored name is
                            // started.
                            saveAccount(accountNew)
                            val uid = auth.currentUser!!.uid
                            saveUserAccount(uid, accountNew)
                            val myName = myName.toLowerCase()
                            val usernameRef = mRootRef.child("users")
                            val usernameQuery = usernameRef.child(myName)
                            // The removal is not awaited; userCopied depends only on a Task being
                            // returned.
                            val currentData = usernameQuery.removeValue()
                            if (currentData != null) {
                                userCopied = true
                            }
                        }
                        // Reached when no legacy account was carried over.
                        if (!userCopied) {
                            if (canSubmit()) {
                                accountNew = buildAccount()
                            } else {
                                // This uses the typed username rather than myName.
                                accountNew = DalnevikAccountNew(username, country, packageName = applicationContext.packageName)
                            }
                            saveAccount(accountNew)
                            val uid = auth.currentUser!!.uid
                            saveUserAccount(uid, accountNew)
                        }
                        val intent = Intent(this@ActivitySignupEmail, ActivityBackground::class.java)
                        // NEW_TASK with CLEAR_TASK clears the back stack, so Back does not return
                        // to signup.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("menuItem", 1)
                        startActivity(intent)
                        // Clearing the stored name makes canSubmit false on any later start of
                        // this screen.
                        saveStringPref("myName", "")
                    } else {
                        // A collision shows a fixed message; any other failure shows the exception
                        // message, or the same fixed text when that message is null.
                        val error = if (task.exception is FirebaseAuthUserCollisionException) "E-mail already in use"
                            else task.exception?.message ?: "E-mail already in use"
                        txt_email_label.text = error
                        txt_email_label.setTextColor(ContextCompat.getColor(this@ActivitySignupEmail, R.color.red))
                    }
                }
            })
    }

    // All three checks run before acting, so every bad field is marked at once. Example: a bad
    // e-mail and a short password turn both labels red and no query is made.
    private fun validateInputs(email: String, username: String, password: String){
        val emailValidationResult = BannedNames.isValidEmail(email)
        // validateUsername returns null for a valid name, otherwise the text to show.
        val usernameError = validateUsername(username)
        val usernameValidationResult = usernameError == null
        val passwordValidationResult = BannedNames.isValidPassword(password)

        if (!emailValidationResult){
            val error = "E-mail - Please enter a valid e-mail address"
            txt_email_label.text = error
            txt_email_label.setTextColor(ContextCompat.getColor(this, R.color.red))
        }

        if (!usernameValidationResult){
            if (usernameError != null) {
                txt_username_label.text = usernameError
            }
            txt_username_label.setTextColor(ContextCompat.getColor(this, R.color.red))
        }
        if (!passwordValidationResult){
            val error = "App Password 6-19 characters"
            txt_password_label.text = error
            txt_password_label.setTextColor(ContextCompat.getColor(this, R.color.red))
        }

        // The username check, and with it any network traffic, runs only when all three checks
        // pass.
        if (emailValidationResult && usernameValidationResult && passwordValidationResult){
            checkUsernameAvailable(email, username, password)
        }
    }

    // Any edit restores all three labels, not just the edited field's; the e-mail watcher skips
    // this when the e-mail field ends up empty.
    fun addLabelResetWatchers(){
        edt_signup_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val emailFieldValue = edt_signup_email.text.toString()
                if (emailFieldValue != ""){
                    setLabelTexts()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        edt_signup_username.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setLabelTexts()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        edt_signup_password.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                setLabelTexts()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }
    // The selection updates the flag and name and saves the country code; the picker's country is
    // force-unwrapped.
    private fun showCountryPicker(){
        val picker = CountryPicker.Builder()
        picker.with(this)
        picker.listener(object : OnCountryPickerListener{
            override fun onSelectCountry(country: Country?) {
                img_country.setImageResource(getCountryFlag(country!!.code))
                txt_country.text = country.name
                saveStringPref("myCountry", country.code)
            }
        })
        picker.build().showDialog(this)
    }
    // Undoes the red error state that validateInputs, checkUsernameAvailable and createAuthUser
    // set.
    private fun setLabelTexts(){
        txt_email_label.text = "E-mail"
        txt_email_label.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))
        txt_username_label.text = "Username"
        txt_username_label.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))
        txt_password_label.text = "App Password"
        txt_password_label.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))
    }
    // If the password is currently visible it is masked and the not-visible icon shown, and the
    // reverse otherwise.
    fun togglePasswordVisible(){
        if (passwordVisible){
            img_password_visible.setImageResource(R.drawable.ic_not_visible)
            edt_signup_password.transformationMethod = PasswordTransformationMethod()
        } else {
            img_password_visible.setImageResource(R.drawable.ic_visible)
            edt_signup_password.transformationMethod = null
        }
        // Puts the cursor back at the end of the text after the transformation change.
        edt_signup_password.setSelection(edt_signup_password.text.length)
        passwordVisible = !passwordVisible
    }
    // An empty stored country falls back to the SIM's country, then to US; a stored two-letter
    // code is looked up and shown without being saved again; any other value is replaced with US.
    private fun initCountry(){
        if (country == ""){
            val picker = CountryPicker.Builder()
            picker.with(this)
            val localeCountry = picker.build()
            val country = localeCountry.countryFromSIM
            if (country != null) {
                img_country.setImageResource(getCountryFlag(country.code))
                txt_country.text = country.name
                saveStringPref("myCountry", country.code)
            } else {
                img_country.setImageResource(getCountryFlag("US"))
                txt_country.text = "United States"
                saveStringPref("myCountry", "US")
            }
        } else {
            val picker = CountryPicker.Builder()
            picker.with(this)
            val localeCountry = picker.build()
            // Example: "NO" is looked up by ISO code, while a stored "Norway" (length 6) is reset
            // to US.
            if (country.length == 2){
                val country = localeCountry.getCountryByISO(country)
                img_country.setImageResource(
                    getCountryFlag(
                        country.code
                    )
                )
                txt_country.text = country.name
            } else {
                img_country.setImageResource(getCountryFlag("US"))
                txt_country.text = "United States"
                saveStringPref("myCountry", "US")
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_email)

        // Availability checks use "usernames", while loadLegacyAccount and createAuthUser read
        // from "users" under mRootRef.
        database = FirebaseDatabase.getInstance().reference.child("usernames")

        val dialog = LoadingDialog(this)
        dialog.setTitle(getString(R.string.loading))
        // Not cancelable, so the user cannot dismiss it while a read or auth call is pending.
        dialog.setCancelable(false)
        dialog.setup()
        loadingDialog = dialog

        addLabelResetWatchers()
        btn_signup_continue.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val email = edt_signup_email.text.toString()
                val username = edt_signup_username.text.toString()
                val password = edt_signup_password.text.toString()

                validateInputs(email, username, password)
            }
        })
        // Set before onCreate returns, so it is ready before any click can call createAuthUser.
        auth = Firebase.auth

        // Done on the password keyboard runs the same validation as the continue button and
        // consumes the event; other actions return false and are left to the default handling.
        edt_signup_password.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when(actionId){
                    EditorInfo.IME_ACTION_DONE -> {
                        val email = edt_signup_email.text.toString()
                        val username = edt_signup_username.text.toString()
                        val password = edt_signup_password.text.toString()

                        validateInputs(email, username, password)
                        return true
                    }
                }
                return false
            }
        })

        initCountry()
        // Prefills the fields from the stored values.
        edt_signup_username.setText(myName)
        edt_signup_email.setText(myEmail)
        edt_signup_password.setText(myPassword)
        img_password_visible.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                togglePasswordVisible()
            }
        })
        txt_country.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showCountryPicker()
            }
        })
        img_country.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showCountryPicker()
            }
        })
        // With a stored name and valid password the fields stay locked while the legacy record
        // loads; they are turned back on only by a taken-username result.
        if (canSubmit()){
            setFieldsEnabled(false)
            loadLegacyAccount(myName.toLowerCase())
        }
    }
}
