/*
 * A screen with one e-mail field and a send button. The button checks the trimmed address, asks
 * FirebaseAuth for a reset mail, shows the result in a toast and closes the screen.
 */
package com.dalnevik.henrik.boardgames.account

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.google.firebase.auth.FirebaseAuth

// Asks the sign-in service to send a password reset e-mail
class ActivityForgotPassword : ActivityBaseNew() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        val failed = "Could not send a reset e-mail to this address"
        findViewById<Button>(R.id.btn_forgot_send).setOnClickListener {
            val email = findViewById<EditText>(R.id.edt_forgot_email).text.toString().trim()
            // The service refuses an empty address outright
            if (email.isEmpty()) {
                showToast(failed)
                // Leaves only the click handler, so the screen stays open for another try.
                return@setOnClickListener
            }
            FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener { task ->
                showToast(if (task.isSuccessful) "Password reset e-mail sent" else failed)
                // Closes whether the request succeeded or not.
                finish()
            }
        }
    }
}
