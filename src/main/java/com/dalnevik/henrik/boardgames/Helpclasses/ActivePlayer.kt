package com.dalnevik.henrik.boardgames.Helpclasses

import java.io.Serializable

// A player as stored in a match node and inside saved games
class ActivePlayer(
    var userId: String = "",
    var points: Int = 1000,
    var avatar: String = "default",
    var country: String = "US",
    var extraData: String? = null
) : Serializable
