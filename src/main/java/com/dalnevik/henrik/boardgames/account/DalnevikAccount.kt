package com.dalnevik.henrik.boardgames.account

import com.dalnevik.henrik.boardgames.missions.MissionsData

// A legacy account stored under users/<name>
class DalnevikAccount(
    var username: String = "",
    var account: Account? = null,
    var games: HashMap<String, GameStats>? = null,
    var friends: HashMap<String, String>? = null,
    var missions: MissionsData? = null
)
