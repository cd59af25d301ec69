package com.dalnevik.henrik.boardgames.account

// The login details of a legacy account, under users/<name>/account
class Account(var username: String? = null, var password: String? = null, var countryISO: String? = null)
