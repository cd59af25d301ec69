package com.dalnevik.henrik.boardgames.account

import com.dalnevik.henrik.boardgames.missions.MissionsData

// The account stored under usersNew/<uid>
class DalnevikAccountNew(
    var username: String = "",
    var countryISO: String = "US",
    var games: HashMap<String, GameStats>? = null,
    var friends: HashMap<String, String>? = null,
    var missions: MissionsData? = null,
    var packageName: String = ""
)
