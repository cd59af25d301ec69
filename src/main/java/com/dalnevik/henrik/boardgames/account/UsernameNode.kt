/*
 * Pairs a username with an account uid as one stored record.
 */
package com.dalnevik.henrik.boardgames.account

class UsernameNode(var uid: String = "", var username: String = "")
