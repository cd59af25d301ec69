/*
 * Stateless checks for account input, plus two visibility helpers that the account screens call
 * with possibly null views.
 */
package com.dalnevik.henrik.boardgames

import android.util.Patterns
import android.view.View

/**
 * Checks for usernames, passwords and e-mails, and two small view helpers used by the account screens.
 */
object BannedNames {
    private val banned = listOf("admin", "moderator", "support", "official", "fuck", "shit", "bitch", "cunt")

    /** True when the name contains a banned word, ignoring case. */
    fun isBanned(name: String): Boolean {
        val lower = name.lowercase()
        // Matches substrings, so "Administrator" is rejected because its lowercase form contains
        // "admin".
        return banned.any { lower.contains(it) }
    }

    /** Passwords have 6-19 characters. */
    fun isValidPassword(password: String): Boolean = password.length in 6..19

    /**
     * matches() requires the whole string to fit Android's e-mail pattern, so text after a valid
     * address fails.
     */
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun setVisible(view: View?, visible: Boolean) {
        // GONE also frees the view's space; a null view is ignored.
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** A disabled view is also drawn half transparent. */
    fun setViewEnabled(view: View?, enabled: Boolean) {
        view?.isEnabled = enabled
        view?.alpha = if (enabled) 1f else 0.5f
    }
}
