package com.dalnevik.henrik.boardgames.missions

// Mission counters of an account; zero counters are sent as null
class MissionsData(
    var dailyGameBonus: Int? = null,
    var exp: Int? = null,
    var myFriendGames: Int? = null,
    var gameStreak: Int? = null,
    var myOnlineWins: Int? = null,
    var totalOnlineGames: Int? = null,
    var number_one: Int? = null,
    var top_25: Int? = null,
    var watchedVideos: Int? = null,
    var completedList: HashMap<String, String>? = null,
    var countryList: HashMap<String, String>? = null
)
