/*
 * Runs the account screen for a signed-in user: it shows the stored username and email, and offers
 * logout, password change and account deletion. The last three buttons are hidden for anonymous
 * sessions. The two password dialogs check input locally, then hand off to changePassword or
 * deleteAccount. Those reauthenticate with Firebase, using the user's email and the typed
 * password, before doing the sensitive operation. A single non-cancelable loading dialog, built in
 * onCreate, is shown while these network calls run and is dismissed in every completion branch.
 */
package com.dalnevik.henrik.boardgames.account

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.chess.online.boardfree.R
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.BannedNames
import com.dalnevik.henrik.boardgames.Helpclasses.ConfirmDialog
import com.dalnevik.henrik.boardgames.Helpclasses.LoadingDialog

class ActivityAccount : ActivityBaseNew() {


    /**
     * Collects the current password for deletion. Valid input closes the dialog, shows the loading
     * dialog and starts deleteAccount. Rejected input only shows a toast and keeps the dialog
     * open, so the user can retry.
     */
    private fun showDeleteAccountDialog() {
        try {
            val dialog = Dialog(this@ActivityAccount)
            val view = layoutInflater.inflate(R.layout.dialog_delete_account, null)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Opens the soft keyboard together with the dialog, so the password field focused
            // below can be typed into at once.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            val edtPassword = view.findViewById<EditText>(R.id.edt_delete_password)
            view.findViewById<Button>(R.id.btn_password_ok_delete).setOnClickListener {
                val password = edtPassword.text.toString()
                if (BannedNames.isValidPassword(password)) {
                    dialog.dismiss()
                    getLoadingDialog()?.show()
                    deleteAccount(password)
                } else {
                    showToast("Password 6-19 characters")
                }
            }
            edtPassword?.requestFocus()
            dialog.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Collects the old and new passwords. Both must pass the same check as the delete dialog, and
     * they must differ: typing the same string twice only shows a toast and leaves the dialog
     * open. The loading dialog is shown inside changePassword rather than here.
     */
    private fun showChangePasswordDialog() {
        try {
            val dialog = Dialog(this)
            val view = layoutInflater.inflate(R.layout.dialog_change_password, null)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            val edtPassword = view.findViewById<EditText>(R.id.edt_current_password)
            val edtNewPassword = view.findViewById<EditText>(R.id.edt_new_password)
            view.findViewById<Button>(R.id.btn_password_ok).setOnClickListener {
                val password = edtPassword.text.toString()
                val newPassword = edtNewPassword.text.toString()
                if (BannedNames.isValidPassword(password) && BannedNames.isValidPassword(newPassword)) {
                    if (password != newPassword) {
                        dialog.dismiss()
                        changePassword(password, newPassword)
                    } else {
                        showToast("Old and new password are equal")
                    }
                } else {
                    showToast("Old and new password 6-19 characters")
                }
            }
            edtPassword?.requestFocus()
            dialog.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Needs a signed-in user with an email, since both are force-unwrapped. onCreate hides the
     * delete button for anonymous sessions.
     */
    private fun deleteAccount(password: String) {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser!!
        val uid = currentUser.uid
        val email: String = currentUser.email!!
        val credential = EmailAuthProvider.getCredential(email, password)
        // Firebase refuses deletion and password updates unless the sign-in is recent, so the
        // typed password is first checked by reauthenticating. Any failure here is reported as a
        // wrong password.
        currentUser.reauthenticate(credential)
                .addOnCompleteListener(OnCompleteListener<Void> { task: Task<Void> ->
                    if (task.isSuccessful) {
                        // The records are removed before the Firebase user is deleted, and the
                        // removals are not awaited. The 1500 ms delay below is the only spacing
                        // between them and the user deletion.
                        deleteUserRecords(uid, myUsernameNew)
                        Handler().postDelayed({
                            currentUser.delete()
                                    .addOnCompleteListener(OnCompleteListener<Void> { task: Task<Void> ->
                                        getLoadingDialog()?.dismiss()
                                        if (task.isSuccessful) {
                                            signOut()
                                        } else {
                                            // The account stays, so its records are written back
                                            saveUserAccount(uid, buildAccount())
                                            showToast("Error occured. Please check your internet connection")
                                        }
                                    })
                        }, 1500)
                    } else {
                        getLoadingDialog()?.dismiss()
                        showToast("Wrong password")
                    }
                })
    }

    /**
     * Shows the loading dialog itself, reauthenticates with the old password, and calls
     * updatePassword only if that succeeds. Each of the three outcomes dismisses the loading
     * dialog and shows one toast.
     */
    private fun changePassword(oldPassword: String, newPassword: String) {
        getLoadingDialog()?.show()

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser!!

        val email = currentUser.email!!
        val credential = EmailAuthProvider.getCredential(email, oldPassword)
        currentUser.reauthenticate(credential)
                .addOnCompleteListener(OnCompleteListener<Void> { task1: Task<Void> ->
                    if (task1.isSuccessful) {
                        currentUser.updatePassword(newPassword)
                                .addOnCompleteListener(OnCompleteListener<Void> { task2: Task<Void> ->
                                    val message: String
                                    if (task2.isSuccessful) {
                                        getLoadingDialog()?.dismiss()
                                        message = "Password successfully changed"
                                    } else {
                                        getLoadingDialog()?.dismiss()
                                        message = "Error changing password"
                                    }
                                    showToast(message)
                                })
                    } else {
                        getLoadingDialog()?.dismiss()
                        showToast("Wrong password")
                    }
                })
    }

    /**
     * Removes the profile node keyed by uid and the usernames entry keyed by the lowercased name;
     * for example, "PlayerOne" frees "playerone". A null username throws at the force-unwrap.
     */
    private fun deleteUserRecords(uid: String, username: String?) {
        mRootRef.child("usersNew").child(uid).removeValue()
        mRootRef.child("usernames").child(username!!.toLowerCase()).removeValue()
    }

    fun showLogoutDialog() {
        val confirm = ConfirmDialog(this)
        // Confirming the question calls signOut.
        confirm.setupQuestion(getString(R.string.log_out_question), null,
                getString(R.string.log_out_are_you_sure),
                getString(R.string.cancel),
                getString(R.string.log_out)) { signOut() }
        confirm.setTitleColor(Color.parseColor("#ff1919"))
        confirm.showDialog()
    }


    /**
     * Created once in onCreate and shared by both password flows. It is null until then, which is
     * why the callbacks use safe calls.
     */
    private var loadingDialog: LoadingDialog? = null


    fun getLoadingDialog(): LoadingDialog? {
        return loadingDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        initRootRef()

        val edtUsername: EditText = findViewById(R.id.edt_username)
        edtUsername.setText(myUsernameNew)
        val edtEmail: EditText = findViewById(R.id.edt_account_email)
        // Registered users see their Firebase email. Anonymous sessions see a fixed placeholder,
        // so the force-unwrap is only reached for registered users.
        edtEmail.setText(if (!isSignedInAnonymously) FirebaseAuth.getInstance().currentUser!!.email else "ACCOUNT NOT REGISTERED")

        BannedNames.setVisible(findViewById(R.id.btn_change_password), !isSignedInAnonymously)
        BannedNames.setVisible(findViewById(R.id.btn_logout), !isSignedInAnonymously)
        BannedNames.setVisible(findViewById(R.id.btn_delete_account1), !isSignedInAnonymously)

        val btnBack: ImageButton? = findViewById(R.id.btn_back_account)
        btnBack?.setOnClickListener { onBackPressed() }
        val btnLogout: Button? = findViewById(R.id.btn_logout)
        btnLogout?.setOnClickListener { showLogoutDialog() }

        val btnChangePassword: Button = findViewById(R.id.btn_change_password)
        btnChangePassword.setOnClickListener { showChangePasswordDialog() }

        val btnDeleteAccount: Button = findViewById(R.id.btn_delete_account1)
        btnDeleteAccount.setOnClickListener { showDeleteAccountDialog() }

        loadingDialog = LoadingDialog(this)
        loadingDialog!!.setTitle(getString(R.string.loading))
        // Made non-cancelable so the user cannot close it while a reauthentication, update or
        // delete is still pending; each completion branch dismisses it instead.
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.create()
    }
}
